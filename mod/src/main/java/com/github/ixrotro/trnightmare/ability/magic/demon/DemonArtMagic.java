package com.github.ixrotro.trnightmare.ability.magic.demon;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * The chant-and-release wrapper around {@link DemonArts}: once the cast time is held and energy suffices,
 * the art is performed, and on success mastery is added and the art's cooldown applied.
 */
public class DemonArtMagic extends Magic {

    private final DemonArt art;

    public DemonArtMagic(DemonArt art) {
        super(Magic.MagicType.MISC);
        this.art = art;
    }

    public DemonArt art() {
        return art;
    }

    public int getDefaultCastTime() {
        return art.cast();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return art.cost();
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Runs only on the server. A release before the cast time is reached does nothing at all.
        if (!(entity.level() instanceof ServerLevel level) || heldTicks < this.getCastingTime(instance, entity)) {
            return;
        }
        // The energy check comes before perform, so an out-of-energy release neither performs the
        // art nor starts a cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // Mastery and cooldown are applied only when perform reports success. A failed attempt can
        // be retried at once.
        if (DemonArts.perform(art, level, entity, instance)) {
            instance.addMasteryPoint(entity);
            SkillInstanceCompat.setCooldownForInstance(instance, art.cooldown());
        }
    }
}
