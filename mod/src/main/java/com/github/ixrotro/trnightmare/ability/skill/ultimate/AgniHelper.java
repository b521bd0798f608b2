package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.session.TemptationHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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

/**
 * Logic for Agni and its abilities: the acquisition gate, the flame boost authority, the Blast Blow
 * flame rider, the homing blazeball dash and the periodic blaze wave.
 */
public final class AgniHelper {
    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "agni");

    /** Cumulative Blaze Powder eaten, kept as a custom stat. */
    public static final ResourceLocation STAT_BLAZE_POWDER_EATEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "agni_blaze_powder_eaten");

    /** Cumulative kills made with blazeball, kept as a custom stat. */
    public static final ResourceLocation STAT_BLAZE_BALL_KILLS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "agni_blazeball_kills");

    /** Flame-boost authority id. */
    private static final ResourceLocation FLAME_AUTHORITY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "agni_flame_authority");
    /** Flame boost multiplier applied while Agni's flame authority is active. */
    private static final double FLAME_AUTHORITY_BOOST = 6.0;

    private static final double BLAZE_WAVE_RADIUS = 10.0;
    private static final double BLAZEBALL_SPEED = 1.4D;
    /** Dash speed of the maximum blazeball. */
    private static final double MAX_BLAZEBALL_SPEED = 1.8D;

    /** Blaze Powder that must have been eaten before Agni can be obtained. */
    private static final int BLAZE_POWDER_REQUIRED = 10;

    private AgniHelper() {
    }

    /** Total Blaze Powder eaten, read from the statistic; 0 off the server. */
    public static int blazePowderEaten(Player player) {
        // Stats exist only on the server player, so on the client this is always 0 and
        // canObtainAgni is false.
        return player instanceof ServerPlayer sp
                ? sp.getStats().getValue(Stats.CUSTOM.get(STAT_BLAZE_POWDER_EATEN)) : 0;
    }

    /** Record one eaten Blaze Powder on the statistic. */
    public static void trackBlazePowderEat(Player player) {
        player.awardStat(Stats.CUSTOM.get(STAT_BLAZE_POWDER_EATEN), 1);
    }

    /** True when the entity holds Raguel. */
    public static boolean hasRaguel(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.RAGUEL.get()).isPresent();
    }

    /**
     * Agni requires Raguel, mastered Flame Domination, Flame Manipulation and Heat Wave, being in the
     * Nether, and enough Blaze Powder eaten.
     */
    public static boolean canObtainAgni(Player player) {
        if (!hasRaguel(player)) return false;
        if (!SkillUtils.isSkillMastered(player, ExtraSkills.FLAME_DOMINATION.get())) return false;
        if (!SkillUtils.isSkillMastered(player, ExtraSkills.FLAME_MANIPULATION.get())) return false;
        if (!SkillUtils.isSkillMastered(player, ExtraSkills.HEAT_WAVE.get())) return false;
        if (!player.level().dimension().equals(Level.NETHER)) return false;
        return blazePowderEaten(player) >= BLAZE_POWDER_REQUIRED;
    }

    /**
     * Apply or remove Agni's flame authority. When applied, the lower flame manipulation and
     * domination boosts are stripped first so they do not stack with Agni's own multiplier.
     */
    public static void applyFlameAuthority(LivingEntity entity, boolean on) {
        if (on) {
            // The lower boosts must be removed before multiplying. Otherwise the manipulation or
            // domination multiplier would stack with the x6.
            stripLowerFlameBoosts(entity);
            AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.FLAME_BOOST, FLAME_AUTHORITY_BOOST);
            AttributeHelper.applyDominationDegradation(entity, TensuraAttributes.FLAME_RESIST_DEGRADATION,
                    FlameManipulationSkill.CONFIG.resistDegradationAcquirement);
        } else {
            // Turning the authority off removes only Agni's own multiplier and degradation. The
            // stripped lower boosts are not put back here.
            AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST, FLAME_AUTHORITY_BOOST);
            AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.FLAME_RESIST_DEGRADATION);
        }
    }

    private static void stripLowerFlameBoosts(LivingEntity entity) {
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST,
                FlameManipulationSkill.CONFIG.manipulationBoost);
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.FLAME_BOOST,
                FlameManipulationSkill.CONFIG.dominationBoost);
    }

    /**
     * Blast Blow's Agni rider: a physical hit either instakills a much weaker target or deals extra
     * heat-wave flame damage (higher once mastered), and grants a mastery point.
     */
    public static void handleBlastBlowHit(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                          DamageSource source, boolean mastered) {
        // Only physical attacks trigger the rider.
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return;
        // The instakill is checked first. When it fires, no flame damage is dealt and no mastery
        // point is given.
        if (shouldInstakill(attacker, target)) {
            target.kill();
            return;
        }
        com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.Agni cfg = agniCfg();
        float flame = (mastered ? cfg.blastBlowFlameDamageMastered : cfg.blastBlowFlameDamage);
        DamageSource flameSrc = LegacyTensuraDamageSources.heatWave(attacker);
        target.hurt(flameSrc, flame);
        instance.addMasteryPoint(attacker);
    }

    private static com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.Agni agniCfg() {
        return ConfigRegistry.getConfig(
                com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.class).Agni;
    }

    /** True when the target's max EP is below the configured fraction of the attacker's, using the
     *  stricter ratio against targets with an ultimate. False when either side's max EP is not positive. */
    private static boolean shouldInstakill(LivingEntity attacker, LivingEntity target) {
        double ownerEp = EnergyHelper.getMaxEP(attacker);
        double targetEp = EnergyHelper.getMaxEP(target);
        // Without this guard, an attacker with zero EP could compare against a zero threshold.
        // Non-positive EP on either side never instakills.
        if (ownerEp <= 0 || targetEp <= 0) return false;
        com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.Agni cfg = agniCfg();
        boolean targetUlt = com.github.ixrotro.trnightmare.ability.session.TemptationHelper.targetHasUltimate(target);
        double threshold = targetUlt ? cfg.blastBlowKillEpRatioUltimate : cfg.blastBlowKillEpRatioNoUltimate;
        // Example: with an owner max EP of 10000 and a ratio of 0.1, a target below 1000 max EP is
        // killed outright.
        return targetEp < ownerEp * threshold;
    }

    // ---- blazeball -------------------------------------------------------------------------

    /**
     * Blazeball while held: dashes the caster toward the nearest hostile (or along the look
     * direction), burning everything it passes through. The maximum form homes from farther, moves
     * faster, hits harder over a wider box and spawns hellfire. Returns true to keep holding.
     */
    public static boolean tickBlazeball(ManasSkillInstance instance, LivingEntity entity, int heldTicks, boolean maximum) {
        // On the client it only keeps the hold going. Movement, damage and spawning happen on the
        // server.
        if (entity.level().isClientSide()) return true;

        // Continuous fire particles around the caster.
        EndorseRaguelHelper.spawnSuperheatStyleFlames(entity);

        // Find the nearest hostile or just use look direction.
        LivingEntity nearest = findNearestHostile(entity, maximum ? 16.0 : 12.0);
        Vec3 dir;
        if (nearest != null) {
            // Homing feel: aim toward nearest enemy
            dir = nearest.position().add(0, nearest.getBbHeight() * 0.5, 0)
                    .subtract(entity.position()).normalize();
        } else {
            dir = entity.getLookAngle().normalize();
        }
        double speed = maximum ? MAX_BLAZEBALL_SPEED : BLAZEBALL_SPEED;
        // Move the caster along at that speed.
        entity.setDeltaMovement(dir.scale(speed));
        // Flags the entity so the changed velocity is sent to clients. Without it, a player's
        // client would not follow the dash.
        entity.hurtMarked = true;

        // Flame damage to anything the caster passes.
        float damage = maximum ? 200.0F : 75.0F;
        double inflate = maximum ? 2.0 : 1.0;
        AABB box = entity.getBoundingBox().inflate(inflate);
        DamageSource flameSrc = LegacyTensuraDamageSources.heatWave(entity);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == entity || !target.isAlive() || target.isAlliedTo(entity)) continue;
            // A kill is counted only when this hit landed and killed the target.
            if (target.hurt(flameSrc, damage) && !target.isAlive()) {
                instance.getOrCreateTag().putInt("blazeball_kills",
                        instance.getOrCreateTag().getInt("blazeball_kills") + 1);
                if (entity instanceof Player p) {
                    p.awardStat(Stats.CUSTOM.get(STAT_BLAZE_BALL_KILLS), 1);
                }
            }
        }

        // In the maximum form, spawn a hellfire field every 10 ticks.
        if (maximum && heldTicks % 10 == 0) {
            attachHellfireAura(entity);
        }

        // The heldTicks > 0 check skips tick 0, so the first mastery point comes at tick 20.
        if (heldTicks % 20 == 0 && heldTicks > 0) instance.addMasteryPoint(entity);
        return true;
    }

    /** Spawn a hellfire field owned by the caster at its position. */
    private static void attachHellfireAura(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Hellfire hellfire = new Hellfire(level, entity);
        hellfire.setPos(entity.getX(), entity.getY(), entity.getZ());
        hellfire.setOwner(entity);
        level.addFreshEntity(hellfire);
    }

    /** Nearest living non-allied entity within {@code range} blocks, or {@code null} if none. */
    @Nullable private static LivingEntity findNearestHostile(LivingEntity entity, double range) {
        LivingEntity best = null;
        // Starting at range squared drops entities in the corners of the cubic search box, leaving
        // a spherical range.
        double bestDist = range * range;
        for (LivingEntity other : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(range))) {
            if (other == entity || !other.isAlive() || other.isAlliedTo(entity)) continue;
            double d = entity.distanceToSqr(other);
            if (d < bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    // ---- blaze wave ------------------------------------------------------------------------

    /**
     * Blaze wave while held: once a second, deals flame damage to every non-allied living entity
     * within {@link #BLAZE_WAVE_RADIUS} blocks and grants a mastery point. Returns true to keep holding.
     */
    public static boolean tickBlazeWave(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Pulses at ticks 0, 20, 40 and so on, so the first wave hits as soon as the hold starts.
        if (heldTicks % 20 != 0) return true;
        AABB box = entity.getBoundingBox().inflate(BLAZE_WAVE_RADIUS);
        DamageSource flameSrc = LegacyTensuraDamageSources.heatWave(entity);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == entity || !target.isAlive() || target.isAlliedTo(entity)) continue;
            // A fixed 50 per pulse, not taken from config.
            target.hurt(flameSrc, 50.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.5, 6);
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 2.0, 12);
        instance.addMasteryPoint(entity);
        return true;
    }

    /**
     * The maximum blazeball needs the skill mastered and at least 1000 blazeball kills. The count is
     * the larger of the instance tag and, for server players, the kill statistic.
     */
    public static boolean canUseMaximumBlazeball(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery is required first. Kills alone never unlock the maximum form.
        if (!instance.isMastered(entity)) return false;
        int kills = instance.getOrCreateTag().getInt("blazeball_kills");
        if (entity instanceof ServerPlayer sp) {
            // Both counters are incremented together in tickBlazeball. Taking the larger one keeps
            // progress if either counter is lost.
            kills = Math.max(kills, sp.getStats().getValue(Stats.CUSTOM.get(STAT_BLAZE_BALL_KILLS)));
        }
        return kills >= 1000;
    }
}
