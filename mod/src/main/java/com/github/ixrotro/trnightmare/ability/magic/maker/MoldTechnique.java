/*
 * Builds a molding skill for one mold beast species, taking its element, form id and config
 * section from that species. Casting summons the beast through MoldBeastEntity.summon with one
 * damage source and two damage values, melee and special. Both values go through the shared damage
 * scaling. The cooldown is set only when the summon reports success.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.entity.maker.MoldBeastEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Molding: the {@code <element>_molding_<species>} skills, each summoning a
 * mold beast of its species. One instance per species.
 */
public class MoldTechnique extends MakeMagic {
    /**
     * The species supplies the element, the form id and the config section.
     */
    private final MoldBeastEntity.Species species;

    public MoldTechnique(MoldBeastEntity.Species species) {
        super(species.element(), species.form());
        this.species = species;
    }

    public MoldBeastEntity.Species species() { return this.species; }

    /** Molds spell under the `_molding_` infix: {@code <element>_molding_<species>}. */
    @Override
    public String spellId() {
        // Replaces the base _make_ infix, so the icon path also uses the _molding_ id: element
        // WOOD with form f gives wood_molding_f.
        return this.element().id() + "_molding_" + this.form();
    }

    private NightmareMakerMagicConfig.Molding cfg() { return this.species.cfg(); }

    public int getDefaultCastTime() { return this.cfg().castTicks; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return this.cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // WYRM gets a 3.2 chant circle, and every other species gets 2.4.
        return this.species == MoldBeastEntity.Species.WYRM ? 3.2F : 2.4F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Both damage values are scaled separately by the element multiplier, title bonus,
        // sandstorm and mastery.
        NightmareMakerMagicConfig.Molding cfg = this.cfg();
        // The cooldown only starts when the summon succeeded
        if (MoldBeastEntity.summon(entity, this.species,
                this.makeSource(instance, entity, mode),
                this.damage(instance, entity, cfg.meleeDamage),
                this.damage(instance, entity, cfg.specialDamage))) {
            instance.setCoolDown(cfg.cooldown, mode);
        }
    }
}
