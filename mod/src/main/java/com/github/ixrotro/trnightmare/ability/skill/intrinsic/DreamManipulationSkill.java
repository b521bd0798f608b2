/*
 * An intrinsic skill held as a channel: crouching players, or non-players at any time, are healed
 * and regain magicule and aura on each channel interval. Once the magicule pool is full, that
 * regeneration goes into a counter in the skill's tag. Nearby living entities that are not allied
 * are given or kept under drowsiness. Settings come from dm() on each call, with mastery raising
 * the heal, the radius and the debuff duration. All work happens inside onHeld, which is driven by
 * heldTicks.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DreamManipulationSkill extends Skill {

    /**
     * Default-constructed settings, used when the registry returns no config or the
     * DreamManipulation section is null.
     */
    private static final NightmareIntrinsicSkillConfig.DreamManipulation FALLBACK_DM =
            new NightmareIntrinsicSkillConfig.DreamManipulation();

    private static NightmareIntrinsicSkillConfig.DreamManipulation dm() {
        // The config is looked up on every call rather than cached in a field.
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.DreamManipulation != null ? root.DreamManipulation : FALLBACK_DM;
    }

    public DreamManipulationSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/heavymetal.png");
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return dm().magiculeCost;
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, LivingEntity entity, int heldTicks) {
        NightmareIntrinsicSkillConfig.DreamManipulation c = dm();
        Level level = livingEntity.level();

        // A player who is not crouching gets false and nothing else happens; non-players skip this
        // check.
        if (livingEntity instanceof Player player && !player.isCrouching()) {
            return false;
        }

        // The breath sound plays on every held server tick, and particles appear only on multiples
        // of particleIntervalTicks.
        if (!level.isClientSide()) {
            level.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                    SoundEvents.HORSE_BREATHE, SoundSource.PLAYERS, 1.0F, 1.0F);
            if (heldTicks % c.particleIntervalTicks == 0) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANT, 1.0, c.particleCount);
            }
        }

        // heldTicks > 0 excludes the first tick, where 0 % n is also 0; with an interval of 20,
        // points come at ticks 20, 40, 60 and so on.
        if (heldTicks % c.masteryIntervalTicks == 0 && heldTicks > 0) {
            instance.addMasteryPoint(livingEntity);
        }

        // Runs on tick 0 and then every channelTickInterval ticks. For example, flat 2 plus a
        // mastered fraction of 0.05 of 40 max health heals 4.
        if (heldTicks % c.channelTickInterval == 0) {
            float hpHeal = c.hpHealFlat + (instance.isMastered(livingEntity)
                    ? livingEntity.getMaxHealth() * c.hpHealMaxHealthFractionMastered : 0);
            float shpHeal = c.shpHealFlat + (instance.isMastered(livingEntity)
                    ? (float) livingEntity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * c.shpHealMaxFractionMastered : 0);
            livingEntity.heal(hpHeal);
            LegacySkillHelper.healSpiritualHealth(livingEntity, shpHeal);

            if (livingEntity instanceof Player player) {
                // While Magicule < Max, regenerate as usual; once Magicule is full, each regeneration
                // step instead accrues into storedMagicule (stacking without limit).
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double currentMP = cap.getMagicule();
                    float regenRate = c.mpApRegenRate;
                    // A partly full pool is capped at its maximum: with max 1000, current 990 and
                    // regen 30, it becomes 1000 and the other 20 is dropped. Only a pool that is
                    // already full feeds storedMagicule.
                    double manaRegen = LegacySkillHelper.mpRegen(player, maxMP, regenRate);
                    if (currentMP < maxMP) {
                        cap.setMagicule((float) Math.min(currentMP + manaRegen, maxMP));
                    } else {
                        // The stored amount lives in the skill instance's tag, not in the
                        // capability, and the instance is marked dirty after each write.
                        CompoundTag tag = instance.getOrCreateTag();
                        double stored = tag.getDouble("storedMagicule");
                        tag.putDouble("storedMagicule", stored + manaRegen);
                        instance.markDirty();
                    }
                    // AP has no stored spill — it just regenerates up to its maximum.
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                    double currentAP = cap.getAura();
                    double apRegen = LegacySkillHelper.apRegen(player, maxAP, regenRate);
                    if (currentAP < maxAP) {
                        cap.setAura((float) Math.min(currentAP + apRegen, maxAP));
                    }
                });
            }
        }

        // inflate grows the caster's bounding box by the radius on every axis, so the area is a
        // box, not a sphere.
        float radius = instance.isMastered(livingEntity) ? c.debuffRadiusMastered : c.debuffRadiusNormal;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                livingEntity.getBoundingBox().inflate(radius),
                e -> e != livingEntity && e.isAlive() && !e.isAlliedTo(livingEntity));

        if (!targets.isEmpty()) {
            for (LivingEntity target : targets) {
                // Players with invulnerable abilities, such as creative players, are never
                // debuffed.
                if (target instanceof Player p && p.getAbilities().invulnerable) continue;

                var drowsiness = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
                int duration = instance.isMastered(livingEntity) ? c.drowsinessDurationTicksMastered : c.drowsinessDurationTicksNormal;
                // A target without drowsiness gets the full duration, and continue skips the
                // extension on that same tick.
                if (drowsiness == null) {
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                            duration, 0, false, false));
                    continue;
                }

                // Already drowsy targets are extended only on channel ticks, counted from the
                // remaining time: 100 remaining plus an extension of 40 gives 140, so the debuff
                // keeps growing while the skill is held.
                if (heldTicks % c.channelTickInterval == 0) {
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                            drowsiness.getDuration() + c.drowsinessExtendTicks, 0, false, false));
                }
            }
        }

        return true;
    }
}
