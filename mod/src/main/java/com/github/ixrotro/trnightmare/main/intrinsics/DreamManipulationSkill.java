/*
 * An intrinsic skill that, while it is held, heals the user, restores its energy, and puts
 * drowsiness on nearby living entities that are not its allies. A player must be crouching for any
 * of this to happen. Every call reads its tuning values fresh through dm(). Sound and particles
 * are only produced on the server, but the healing, mastery and debuff steps have no side check.
 * Once the skill is mastered, the heals scale with maximum health and maximum spiritual health,
 * and the debuff radius and duration switch to their mastered values.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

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
     * Shared default section, returned when the registry has no config or the config has no
     * DreamManipulation section, so callers never receive null.
     */
    private static final NightmareIntrinsicSkillConfig.DreamManipulation FALLBACK_DM = new NightmareIntrinsicSkillConfig.DreamManipulation();

    /**
     * Looked up on every call rather than cached, so tick handlers always see the config currently
     * registered.
     */
    private static NightmareIntrinsicSkillConfig.DreamManipulation dm() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.DreamManipulation == null) return FALLBACK_DM;
        return root.DreamManipulation;
    }

    public DreamManipulationSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/heavymetal.png");
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return dm().magiculeCost;
    }

    /**
     * Returns false, and does nothing, when a player is not crouching. Entities that are not
     * players pass this gate. Every other path returns true.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, LivingEntity entity, int heldTicks) {
        NightmareIntrinsicSkillConfig.DreamManipulation c = dm();
        Level level = living.level();

        if (living instanceof Player player && !player.isCrouching()) return false;

        if (!level.isClientSide()) {
            level.playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.HORSE_BREATHE, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Each interval field must be positive, because a modulo by zero throws
            // ArithmeticException. With an interval of 10, particles appear on held ticks 0, 10,
            // 20 and so on.
            if (heldTicks % c.particleIntervalTicks == 0) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANT, 1.0D, c.particleCount);
            }
        }

        // The heldTicks > 0 check means tick 0, the first held tick, never grants mastery, even
        // though 0 divides evenly by any interval.
        if (heldTicks % c.masteryIntervalTicks == 0 && heldTicks > 0) {
            instance.addMasteryPoint(living);
        }

        // Example: with hpHealFlat 2, a mastered fraction of 0.05 and max health 40, the heal is 2
        // + 40 × 0.05 = 4. Before mastery it is just 2.
        if (heldTicks % c.channelTickInterval == 0) {
            float hpHeal = c.hpHealFlat + (instance.isMastered(living) ? living.getMaxHealth() * c.hpHealMaxHealthFractionMastered : 0.0F);
            float shpHeal = c.shpHealFlat + (instance.isMastered(living) ? (float) living.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * c.shpHealMaxFractionMastered : 0.0F);
            living.heal(hpHeal);
            LegacySkillHelper.healSpiritualHealth(living, shpHeal);

            if (living instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double currentMP = cap.getMagicule();
                    float regenRate = c.mpApRegenRate;
                    double manaRegen = LegacySkillHelper.mpRegen(player, maxMP, regenRate);
                    // When the pool is only slightly below max, the result is clamped and the
                    // surplus is lost, not banked. For example, max 1000, current 990 and regen 50
                    // gives 1000, and 40 is discarded.
                    if (currentMP < maxMP) {
                        cap.setMagicule((float) Math.min(currentMP + manaRegen, maxMP));
                    } else {
                        // Magicule is full: bank the regen on the skill instance instead
                        CompoundTag tag = instance.getOrCreateTag();
                        double stored = tag.getDouble("storedMagicule");
                        // The bank keeps growing across channel ticks for as long as magicule
                        // stays full. markDirty flags the instance's changed tag.
                        tag.putDouble("storedMagicule", stored + manaRegen);
                        instance.markDirty();
                    }
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                    double currentAP = cap.getAura();
                    double apRegen = LegacySkillHelper.apRegen(player, maxAP, regenRate);
                    // Aura has no bank, so regeneration on a full aura pool is simply dropped.
                    if (currentAP < maxAP) {
                        cap.setAura((float) Math.min(currentAP + apRegen, maxAP));
                    }
                });
            }
        }

        // The search runs on every held tick, not only on channel ticks, and it excludes the user,
        // dead entities and allies.
        float radius = instance.isMastered(living) ? c.debuffRadiusMastered : c.debuffRadiusNormal;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                living.getBoundingBox().inflate(radius),
                e -> e != living && e.isAlive() && !e.isAlliedTo(living));

        if (!targets.isEmpty()) {
            for (LivingEntity target : targets) {
                // Players whose abilities are marked invulnerable are skipped entirely.
                if (target instanceof Player p && p.getAbilities().invulnerable) continue;

                MobEffectInstance drowsiness = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
                int duration = instance.isMastered(living) ? c.drowsinessDurationTicksMastered : c.drowsinessDurationTicksNormal;

                // A target without drowsiness gets the full duration at once, on any tick. One
                // that already has it is only extended on channel ticks, starting from its
                // remaining time: 100 ticks left plus an extension of 40 gives 140. The amplifier
                // stays 0, and the effect is applied with its ambient and visible flags off.
                if (drowsiness == null) {
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), duration, 0, false, false));
                } else if (heldTicks % c.channelTickInterval == 0) {
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), drowsiness.getDuration() + c.drowsinessExtendTicks, 0, false, false));
                }
            }
        }

        return true;
    }
}
