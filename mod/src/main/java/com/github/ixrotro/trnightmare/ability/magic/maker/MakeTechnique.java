/*
 * Builds one Maker skill from an element and a technique kind, where the kind supplies the form
 * id, the chant circle size and which config section holds cast ticks, magicule cost, base damage
 * and cooldown. The shared hold-and-release flow calls canStart before chanting and again on
 * release, then calls cast. cast hands the element, a damage source and the scaled damage to the
 * matching MakerForms routine. The cooldown is set only when that routine reports success, so a
 * failed materialisation leaves the skill ready to use again.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * An element-keyed Maker technique: one class per element and technique kind
 * instead of separate copies, with the tuning drawn from
 * {@code NightmareMakerMagicConfig} by kind.
 */
public class MakeTechnique extends MakeMagic {
    /**
     * Technique kinds, each with its form id (the skill id tail) and its chant circle size.
     */
    public enum Kind {
        SAUCER("saucer", 1.6F),
        BOW("bow", 2.0F),
        PRISON("prison", 2.2F),
        RAMPART("rampart", 2.4F),
        GEYSER("geyser", 2.2F),
        TWIN_BLADES("twin_blades", 1.6F),
        GRAPPLING_HOOK("grappling_hook", 1.2F),
        UNLIMITED("unlimited", 3.6F);

        private final String form;
        /**
         * Chant circle size returned by circleSize; UNLIMITED has the largest circle, 3.6, and
         * GRAPPLING_HOOK the smallest, 1.2.
         */
        private final float circle;

        Kind(String form, float circle) {
            this.form = form;
            this.circle = circle;
        }

        public String form() { return this.form; }

        /**
         * Picks this kind's section of the config, which is fetched on every call. The switch has
         * no default, so a new kind needs a section here.
         */
        public NightmareMakerMagicConfig.Technique cfg() {
            NightmareMakerMagicConfig c = config();
            return switch (this) {
                case SAUCER -> c.Saucer;
                case BOW -> c.Bow;
                case PRISON -> c.Prison;
                case RAMPART -> c.Rampart;
                case GEYSER -> c.Geyser;
                case TWIN_BLADES -> c.TwinBlades;
                case GRAPPLING_HOOK -> c.GrapplingHook;
                case UNLIMITED -> c.Unlimited;
            };
        }
    }

    private final Kind kind;

    public MakeTechnique(MakeElement element, Kind kind) {
        super(element, kind.form());
        this.kind = kind;
    }

    public Kind kind() { return this.kind; }

    /**
     * Cast ticks come from the kind only, so every element of one kind chants for the same length.
     */
    public int getDefaultCastTime() { return this.kind.cfg().castTicks(); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return this.kind.cfg().magiculeCost();
    }

    @Override
    protected float circleSize() { return this.kind.circle; }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // TWIN_BLADES, GRAPPLING_HOOK and UNLIMITED cannot start while the caster already has that
        // form active. The other kinds have no such limit.
        return switch (this.kind) {
            case TWIN_BLADES -> !MakerForms.hasBlades(entity);
            case GRAPPLING_HOOK -> !MakerForms.hooked(entity);
            case UNLIMITED -> !MakerForms.hasUnlimited(entity);
            default -> true;
        };
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareMakerMagicConfig.Technique cfg = this.kind.cfg();
        // Base damage goes through the element multiplier, the title bonus, sandstorm scaling for
        // SAND and the mastery multiplier before it is passed on.
        float damage = this.damage(instance, entity, cfg.damage());
        boolean done = switch (this.kind) {
            case SAUCER -> MakerForms.startSaucer(level, entity, this.element(), this.makeSource(instance, entity, mode), damage);
            case BOW -> MakerForms.fireBow(level, entity, this.element(), this.makeSource(instance, entity, mode), damage);
            case PRISON -> MakerForms.startPrison(level, entity, this.element(), this.makeSource(instance, entity, mode), damage);
            // RAMPART takes neither a damage source nor damage, and TWIN_BLADES takes damage but
            // no source.
            case RAMPART -> MakerForms.startRampart(level, entity, this.element());
            case GEYSER -> MakerForms.startGeyser(level, entity, this.element(), this.makeSource(instance, entity, mode), damage);
            case TWIN_BLADES -> MakerForms.startBlades(level, entity, this.element(), damage);
            case GRAPPLING_HOOK -> MakerForms.fireHook(level, entity, this.element(), this.makeSource(instance, entity, mode), damage);
            case UNLIMITED -> MakerForms.startUnlimited(level, entity, this.element(), this.makeSource(instance, entity, mode), damage);
        };
        // done is the MakerForms result: false means nothing was formed, so there is no release
        // sound and no cooldown.
        if (done) {
            // Release cue: the element sound returns, louder and lower
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    this.element().formSound(), SoundSource.PLAYERS, 1.2F, 0.8F);
            instance.setCoolDown(cfg.cooldown(), mode);
        }
    }
}
