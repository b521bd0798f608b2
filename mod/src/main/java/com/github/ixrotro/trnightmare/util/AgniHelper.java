/*
 * Runs the Agni skill's server-side effects, starting with an unlock check that needs Raguel,
 * three mastered flame skills, being in the Nether and ten eaten blaze powders tracked as a player
 * stat. A toggle swaps the lower flame boosts for a stronger authority multiplier. Blast Blow
 * turns physical hits into an instakill or an extra heat-wave hit. Blazeball drives the user
 * toward the nearest non-allied living entity on each held tick, burning whatever it touches and
 * counting kills in the instance tag and in a player stat. Blaze Wave pulses area damage once a
 * second, and the kill counts gate a maximum Blazeball that flies faster, homes farther, hits
 * harder and spawns Hellfire.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.session.TemptationHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.extra.FlameManipulationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.field.Hellfire;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class AgniHelper {

        public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "agni");

        private static final ResourceLocation FLAME_AUTHORITY = ResourceLocation.fromNamespaceAndPath("trnightmare", "agni_flame_authority");

        /**
         * The same value is passed when the multiplier is applied and when it is removed, so both
         * calls depend on this one constant.
         */
        private static final double FLAME_AUTHORITY_BOOST = 6.0D;

        private static final double BLAZE_WAVE_RADIUS = 10.0D;

        private static final double BLAZEBALL_SPEED = 1.4D;

        private static final double MAX_BLAZEBALL_SPEED = 1.8D;

        /**
         * Number of eaten blaze powders, read from the stat, that canObtainAgni requires.
         */
        private static final int BLAZE_POWDER_REQUIRED = 10;

    private AgniHelper() {}

    /**
     * Only the server-side player type has readable stats here; any other player reports 0, so the
     * unlock check can only pass on the server.
     */
    public static int blazePowderEaten(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer.getStats().getValue(Stats.CUSTOM.get(STAT_BLAZE_POWDER_EATEN));
        }
        return 0;
    }

    /**
     * Adds one to the stat that blazePowderEaten reads.
     */
    public static void trackBlazePowderEat(Player player) {
        player.awardStat(Stats.CUSTOM.get(STAT_BLAZE_POWDER_EATEN), 1);
    }

      public static boolean hasRaguel(LivingEntity entity) {
                return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.RAGUEL.get()).isPresent();
        }


      /**
       * All six conditions must hold at once, so leaving the Nether blocks the unlock even with
       * enough powder eaten. The stat lookup comes last, after the ownership, mastery and
       * dimension checks.
       */
      public static boolean canObtainAgni(Player player) {
                if (!hasRaguel(player)) {
                        return false;
                }
                if (!SkillUtils.isSkillMastered(player, ExtraSkills.FLAME_DOMINATION.get())) {
                        return false;
                }
                if (!SkillUtils.isSkillMastered(player, ExtraSkills.FLAME_MANIPULATION.get())) {
                        return false;
                }
                if (!SkillUtils.isSkillMastered(player, ExtraSkills.HEAT_WAVE.get())) {
                        return false;
                }
                if (!player.level().dimension().equals(Level.NETHER)) {
                        return false;
                }
                return blazePowderEaten(player) >= BLAZE_POWDER_REQUIRED;
        }

    /**
     * Turning on first removes the Flame Manipulation and Flame Domination multipliers, so only
     * the 6x authority multiplier remains. Turning off removes just the authority multiplier and
     * the degradation, and does not re-add the lower boosts.
     */
    public static void applyFlameAuthority(LivingEntity entity, boolean on) {
        if (on) {
            stripLowerFlameBoosts(entity);
            AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.FLAME_BOOST, FLAME_AUTHORITY_BOOST);
            AttributeHelper.applyDominationDegradation(entity, TensuraAttributes.FLAME_RESIST_DEGRADATION, FlameManipulationSkill.CONFIG.resistDegradationAcquirement);
        } else {
            AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST, FLAME_AUTHORITY_BOOST);
            AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.FLAME_RESIST_DEGRADATION);
        }
    }

    private static void stripLowerFlameBoosts(LivingEntity entity) {
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST, FlameManipulationSkill.CONFIG.manipulationBoost);
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST, FlameManipulationSkill.CONFIG.dominationBoost);
    }

    /**
     * Only physical attacks trigger this. An instakill replaces the flame hit and grants no
     * mastery. Otherwise a heat-wave hit of the configured amount lands, and one mastery point is
     * added.
     */
    public static void handleBlastBlowHit(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, boolean mastered) {
        if (!TensuraDamageHelper.isPhysicalAttack(source)) {
            return;
        }
        if (shouldInstakill(attacker, target)) {
            target.kill();
            return;
        }
        NightmareUltSkillConfig.Agni cfg = agniCfg();
        float flame = mastered ? cfg.blastBlowFlameDamageMastered : cfg.blastBlowFlameDamage;
        DamageSource flameSrc = LegacyTensuraDamageSources.heatWave(attacker);
        target.hurt(flameSrc, flame);
        instance.addMasteryPoint(attacker);
    }

    private static NightmareUltSkillConfig.Agni agniCfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Agni;
    }

    // Targets far enough below the attacker's max EP die outright; the ratio is stricter for ultimate holders.
    private static boolean shouldInstakill(LivingEntity attacker, LivingEntity target) {
        double ownerEp = EnergyHelper.getMaxEP(attacker);
        double targetEp = EnergyHelper.getMaxEP(target);
        // Zero or negative EP on either side never triggers an instakill.
        if (ownerEp <= 0.0D || targetEp <= 0.0D) {
            return false;
        }
        NightmareUltSkillConfig.Agni cfg = agniCfg();
        boolean targetUlt = TemptationHelper.targetHasUltimate(target);
        double threshold = targetUlt ? cfg.blastBlowKillEpRatioUltimate : cfg.blastBlowKillEpRatioNoUltimate;
        // Example: an owner with 100000 max EP and a ratio of 0.1 kills any target below 10000 max
        // EP.
        return targetEp < ownerEp * threshold;

    }

    /**
     * Called once per held tick. On the client it only returns. On the server it spawns flames,
     * steers, damages and awards progress. It returns true in every case.
     */
    public static boolean tickBlazeball(ManasSkillInstance instance, LivingEntity entity, int heldTicks, boolean maximum) {
        if (entity.level().isClientSide()) {
            return true;
        }

        EndorseRaguelHelper.spawnSuperheatStyleFlames(entity);

        LivingEntity target = findNearestHostile(entity, maximum ? 16.0D : 12.0D);
        Vec3 dir;
        // The aim point is the target's mid-height within 12 blocks, or 16 at maximum; with no
        // target the user flies along its look direction. The velocity is overwritten, not added
        // to, and hurtMarked makes the server send the new motion.
        if (target != null) {
            dir = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(entity.position()).normalize();
        } else {
            dir = entity.getLookAngle().normalize();
        }
        double speed = maximum ? MAX_BLAZEBALL_SPEED : BLAZEBALL_SPEED;
        entity.setDeltaMovement(dir.scale(speed));
        entity.hurtMarked = true;

        // Maximum raises the damage from 75 to 200 per call and doubles how much the hit box is
        // grown.
        float damage = maximum ? 200.0F : 75.0F;
        double inflate = maximum ? 2.0D : 1.0D;
        AABB box = entity.getBoundingBox().inflate(inflate);
        DamageSource flameSrc = LegacyTensuraDamageSources.heatWave(entity);
        for (LivingEntity victim : entity.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (victim == entity || !victim.isAlive() || victim.isAlliedTo(entity)) {
                continue;
            }
            // A kill is counted only when this hit landed and killed the target.
            if (victim.hurt(flameSrc, damage) && !victim.isAlive()) {
                instance.getOrCreateTag().putInt("blazeball_kills", instance.getOrCreateTag().getInt("blazeball_kills") + 1);
                if (entity instanceof Player player) {
                    player.awardStat(Stats.CUSTOM.get(STAT_BLAZE_BALL_KILLS), 1);
                }
            }
        }

        // At maximum, a Hellfire field spawns every 10 held ticks, including tick 0. Mastery is
        // added every 20 held ticks, but not at tick 0.
        if (maximum && heldTicks % 10 == 0) {
            attachHellfireAura(entity);
        }

        if (heldTicks % 20 == 0 && heldTicks > 0) {
            instance.addMasteryPoint(entity);
        }

        return true;
    }

    /**
     * The new Hellfire is owned by the user and placed at its current position; nothing spawns
     * outside a ServerLevel.
     */
    private static void attachHellfireAura(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Hellfire hellfire = new Hellfire(level, entity);
        hellfire.setPos(entity.getX(), entity.getY(), entity.getZ());
        hellfire.setOwner(entity);
        level.addFreshEntity(hellfire);
    }

    @Nullable
    private static LivingEntity findNearestHostile(LivingEntity entity, double range) {
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity other : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(range))) {
            if (other == entity || !other.isAlive() || other.isAlliedTo(entity)) {
                continue;
            }
            double d = entity.distanceToSqr(other);
            if (d < bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    /**
     * Damage, particles and a mastery point happen only when heldTicks is a multiple of 20, tick 0
     * included. For example, holding through ticks 0, 20 and 40 gives three pulses of 50 to every
     * non-allied living entity in the 10-block inflated box.
     */
    public static boolean tickBlazeWave(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (heldTicks % 20 != 0) {
            return true;
        }
        AABB box = entity.getBoundingBox().inflate(BLAZE_WAVE_RADIUS);
        DamageSource flameSrc = LegacyTensuraDamageSources.heatWave(entity);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target != entity && target.isAlive() && !target.isAlliedTo(entity)) {
                target.hurt(flameSrc, 50.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.5D, 6);
            }
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 2.0D, 12);

        instance.addMasteryPoint(entity);
        return true;
    }

      /**
       * Needs mastery and 1000 kills. For server players the larger of the tag count and the stat
       * is used, so either source alone can meet the bar; a tag of 400 with a stat of 1000 passes.
       */
      public static boolean canUseMaximumBlazeball(ManasSkillInstance instance, LivingEntity entity) {
                if (!instance.isMastered(entity)) {
                        return false;
                }
                int kills = instance.getOrCreateTag().getInt("blazeball_kills");
                if (entity instanceof ServerPlayer player) {
                        kills = Math.max(kills, player.getStats().getValue(Stats.CUSTOM.get(STAT_BLAZE_BALL_KILLS)));
                }
                return kills >= 1000;
        }

        /**
         * Custom stat keys passed to Stats.CUSTOM.get. The eaten-powder key is shared by
         * blazePowderEaten and trackBlazePowderEat, and the kill key is shared by the Blazeball
         * kill award and canUseMaximumBlazeball.
         */
        public static final ResourceLocation STAT_BLAZE_POWDER_EATEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "agni_blaze_powder_eaten");

        public static final ResourceLocation STAT_BLAZE_BALL_KILLS = ResourceLocation.fromNamespaceAndPath("trnightmare", "agni_blazeball_kills");
}
