package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;
import com.github.ixrotro.trnightmare.feature.nation.NationDeterrence;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The Sentinel Golem - a guard that holds its ground and <strong>knocks a target back</strong> on each hit.
 *
 * <p>It <em>watches a post</em>: in {@code GUARD} mode it attacks threats within a config radius of its guard point.
 * While on a post inside its nation's territory it counts as a deterrent (see {@code NationDeterrence}).
 */
public class SentinelGolemEntity extends AbstractConstructEntity implements NationDeterrence.Deterrent {

    public SentinelGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected double baseHealth() {
        return GolemancyConfig.get().sentinelHealth;
    }

    @Override
    protected double baseDamage() {
        return GolemancyConfig.get().sentinelDamage;
    }

    @Override
    protected double baseArmor() {
        return GolemancyConfig.get().sentinelArmor;
    }

    @Override
    protected double typeDrainMultiplier() {
        return GolemancyConfig.get().sentinelDrainMultiplier;
    }

    @Override
    public int bodyRgb() {
        return GolemType.SENTINEL.color(variant());
    }

    @Override
    public double repairValue(ItemStack stock) {
        return GolemType.SENTINEL.repairValue(stock);
    }

    @Override
    protected void addExtraGoals() {
        // Target goals with lower priority numbers are tried first.
        targetSelector.addGoal(4, new WatchPostGoal(this));
    }

    /** The nation of this sentinel's owner, if the owner belongs to one. */
    @Nullable
    public Nation ownerNation() {
        UUID owner = ownerId();
        // With no owner, or on the client where there is no server, the sentinel has no nation.
        if (owner == null || getServer() == null) {
            return null;
        }
        return NationService.data(getServer()).nationOf(owner);
    }

    public boolean onPost(Nation nation) {
        BlockPos post = guardPos();
        // The 8-block post distance is fixed (squared, 64) and does not depend on
        // sentinelGuardRadius. The post's chunk must be owned in this dimension.
        return mode() == GolemMode.GUARD && post != null && !isDormant()
                && nation.owns(level().dimension(), ChunkPos.asLong(post))
                && blockPosition().distSqr(post) <= 8.0 * 8.0;
    }

    @Override
    public double deterrence(Nation nation) {
        // A negative configured reduction counts as no deterrence.
        return onPost(nation) ? Math.max(0.0, GolemancyConfig.get().sentinelRaidReduction) : 0.0;
    }

    @Override
    public boolean withinGuard(Entity target) {
        BlockPos post = guardPos();
        if (post == null) {
            return true; // no post, no range limit
        }
        // A small allowance past the guard radius.
        double limit = Math.max(2.0, GolemancyConfig.get().sentinelGuardRadius) * 1.25;
        return target.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5) <= limit * limit;
    }

    /**
     * Whether {@code target} is something to attack: if the owner has a nation, anything that nation treats as
     * hostile; otherwise any {@link Enemy}.
     */
    public boolean threat(LivingEntity target) {
        // wantsToAttack is checked before any nation lookup.
        if (!wantsToAttack(target)) {
            return false;
        }
        Nation nation = ownerNation();
        // Without a nation, only mobs implementing Enemy count as threats.
        return nation == null ? target instanceof Enemy : NationDefenses.hostile(nation, target);
    }

    /** The shove: a knockback weakened by the target's knockback resistance. */
    @Override
    protected void onHitTarget(LivingEntity target) {
        // Vanilla knockback applies the resistance: with resistance 0.4, the push is
        // 0.6 × 0.6 = 0.36. Resistance of 1 or more gives no push.
        double knockback = 0.6;
        // The vector points from the target toward the golem, and vanilla knockback pushes
        // opposite to it, so the target is shoved away from the golem.
        target.knockback(knockback, getX() - target.getX(), getZ() - target.getZ());
        playSound(SoundEvents.ANVIL_LAND, 0.4F, 1.6F);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.STONE_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.STONE_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.IRON_GOLEM_STEP, 0.7F, 1.1F);
    }

    /**
     * The guard-post rule: while in {@code GUARD} mode with no current target, look for a threat inside the guard
     * radius around the post and take the nearest one.
     */
    static final class WatchPostGoal extends TargetGoal {

        private final SentinelGolemEntity sentinel;
        @Nullable
        private LivingEntity found;

        WatchPostGoal(SentinelGolemEntity sentinel) {
            // The true argument requires line of sight to the target.
            super(sentinel, true);
            this.sentinel = sentinel;
            // The TARGET flag makes this goal exclusive with the other target goals.
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (sentinel.mode() != GolemMode.GUARD || sentinel.getTarget() != null) {
                return false;
            }
            // Throttled: only scan on about one call in five.
            if (sentinel.getRandom().nextInt(5) != 0) {
                return false;
            }
            BlockPos post = sentinel.guardPos();
            if (post == null) {
                return false;
            }
            double radius = Math.max(2.0, GolemancyConfig.get().sentinelGuardRadius);
            List<LivingEntity> threats = sentinel.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(post).inflate(radius, 6.0, radius), sentinel::threat);
            // "Nearest" is measured from the sentinel, not the post. The radius × 2 range keeps
            // hits anywhere in the box reachable from a sentinel standing near the post.
            found = sentinel.level().getNearestEntity(threats,
                    TargetingConditions.forCombat().range(radius * 2.0), sentinel,
                    sentinel.getX(), sentinel.getEyeY(), sentinel.getZ());
            // found is kept so that start() can use it.
            return found != null;
        }

        @Override
        public void start() {
            // The target is set before super.start(), as vanilla nearest-target goals do. The
            // continue check then follows the mob's current target.
            sentinel.setTarget(found);
            super.start();
        }
    }
}
