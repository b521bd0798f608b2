/*
 * Casts a single-target holy spell. While the key is held, applyCastingVisual adds a holy magic
 * circle on top of the inherited casting visual. On release, the entity in the caster's line of
 * sight gets the Isolate effect, but only if the key was held for the full cast time and both
 * energy pools suffice. Range and effect level switch to their mastered config values once the
 * instance is mastered.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Isolate: single-target magic. After a full cast, applies the Isolate
 * effect to the entity the caster is looking at.
 */
public class IsolateMagic extends HolyMagic {
    private static final NightmareHolyMagicConfig.Isolate CONFIG =
            ConfigRegistry.getConfig(NightmareHolyMagicConfig.class).Isolate;

    public int getDefaultCastTime() {
        // The config cast time is multiplied by 20 to give ticks; at Minecraft's 20 ticks per
        // second a castTime of 3 gives 60.
        return CONFIG.castTime * 20;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return CONFIG.spiritronCost;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.magiculeCost;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        super.applyCastingVisual(instance, entity, heldTicks, mode);
        MagicCircle.castMagicCircle(0.75F, 25, MagicCircleVariant.HOLY, entity, instance.getOrCreateTag(),
                0.75F, Vec3.ZERO, instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The target is looked up before the cast-time check, and range switches to rangeMastered
        // once the instance is mastered.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity,
                instance.isMastered(entity) ? (double) CONFIG.rangeMastered : CONFIG.range, 1.5, true);

        // A release before the full cast time, or with nothing targeted, ends silently with no
        // message and no mastery.
        if (heldTicks < this.getCastingTime(instance, entity) || target == null) {
            return;
        }

        // The spiritron check runs only when the energy check passes, since || stops at the first
        // true operand.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode) ||
                SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
            return;
        }
        this.addMasteryPoint(instance, entity);
        // Duration is isolateDuration × 20 ticks, so 5 gives 100; the level is the effect
        // amplifier, where 0 is level I, and the caster's UUID, this skill and the mode go to the
        // effect helper with it.
        TensuraMobEffect.addEffect(target, new MobEffectInstance(NightmareMobEffects.ISOLATE,
                CONFIG.isolateDuration * 20,
                instance.isMastered(entity) ? CONFIG.isolateLevelMastered : CONFIG.isolateLevel),
                entity.getUUID(), this, mode);
    }
}
