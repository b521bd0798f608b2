/*
 * Hijacks a holy magic circle in front of the caster. On release it selects the targeted circle
 * and checks that the hold reached the cast time and that the circle's owner is a living entity
 * with strictly less magicule than the caster. The circle's skill must also be a holy magic the
 * caster can pay for. If so, it runs that skill's release as the caster, adds mastery and kills
 * the circle; any other outcome sends a red failure message and plays the cast-fail sound.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Overdrive: takes over a targeted holy magic circle whose owner has less
 * magicule than the caster, releasing its spell as the caster and removing
 * the circle.
 */
public class OverdriveMagic extends HolyMagic {
    private static final NightmareHolyMagicConfig.Overdrive CONFIG =
            ConfigRegistry.getConfig(NightmareHolyMagicConfig.class).Overdrive;

    public int getDefaultCastTime() {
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
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        float range = instance.isMastered(entity) ? CONFIG.rangeMastered : CONFIG.range;
        MagicCircle projectile = ObjectSelectionHelper.getTargetingEntity(
                MagicCircle.class, entity, range, 0.5, false, true, false);
        // Starts as failed and is cleared only when the spell is actually taken over, so every
        // rejected path falls through to the same failure feedback.
        boolean failed = true;
        if (projectile != null && projectile.isAlive()) {
            // Magicule must be strictly greater, so a caster with 5000 against an owner with 5000
            // fails.
            if (heldTicks >= this.getCastingTime(instance, entity) &&
                    projectile.getOwner() instanceof LivingEntity owner &&
                    TensuraStorages.getExistenceFrom(entity).getMagicule() >
                            TensuraStorages.getExistenceFrom(owner).getMagicule() &&
                    projectile.getSkill() != null) {
                var skill = projectile.getSkill().getSkill();
                if (skill instanceof HolyMagic
                        && !EnergyHelper.isOutOfEnergy(entity, instance, mode)
                        && !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
                    // The borrowed skill runs on a fresh default instance in mode 0 with 10000
                    // held ticks, so a check like IsolateMagic's heldTicks < castingTime passes
                    // for any cast time up to 10000 ticks.
                    skill.onRelease(skill.createDefaultInstance(), entity, 10000, keyNumber, 0);
                    instance.addMasteryPoint(entity);
                    projectile.kill();
                    failed = false;
                }
            }
        }

        if (failed) {
            entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED));
            // A null player argument sends the sound to all nearby players, the caster included.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
    }
}
