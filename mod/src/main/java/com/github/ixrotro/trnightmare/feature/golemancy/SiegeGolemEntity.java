package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Siege golem — a wall-breaker. It punches through blocks owned by nations its owner's nation is
 * at war with, either on the way to its target or around its guard anchor. Speed comes from the
 * config; the frame ignores knockback.
 */
public class SiegeGolemEntity extends AbstractConstructEntity {
    /** Max blocks struck per punch event. */
    private static final int MAX_BLOCKS_PER_PUNCH = 3;

    @Nullable private Vec3 lastSiegeSpot;
    private int siegeCooldown;

    public SiegeGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override protected double baseHealth() { return GolemancyConfig.get().siegeHealth; }
    @Override protected double baseDamage() { return GolemancyConfig.get().siegeDamage; }
    @Override protected double baseArmor() { return GolemancyConfig.get().siegeArmor; }
    @Override protected double typeDrainMultiplier() { return GolemancyConfig.get().siegeDrainMultiplier; }
    @Override public int bodyRgb() { return GolemType.SIEGE.color(variant()); }
    @Override public double repairValue(ItemStack stack) { return GolemType.SIEGE.repairValue(stack); }

    /** Configured speed (at least 0.05) and full knockback resistance. */
    @Override
    public void applyStats() {
        super.applyStats();
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(Math.max(0.05, GolemancyConfig.get().siegeSpeed));
        AttributeInstance kb = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(1.0);
    }

    /** The nation that ordered this golem's siege — its owner's nation. */
    @Nullable
    public Nation attackerNation() {
        UUID owner = ownerId();
        if (owner == null || getServer() == null) return null;
        return NationService.data(getServer()).nationOf(owner);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level) || !isAlive() || isDormant() || isStalled() || isSplit()
                || assembleTicks() > 0) return;
        // Punch on a fixed cadence.
        if (siegeCooldown > 0) { siegeCooldown--; return; }
        // At least 5 ticks between punches whatever the config says.
        siegeCooldown = Math.max(5, GolemancyConfig.get().siegePunchTicks);
        siegeTick(level);
    }

    private void siegeTick(ServerLevel level) {
        var attacker = attackerNation();
        // Clearing the last spot makes stuck detection start over once siege work resumes.
        if (attacker == null) { lastSiegeSpot = null; return; } // no nation — no siege work
        LivingEntity target = getTarget();
        BlockPos guard = guardPos();
        // Head toward the target; with none, toward the guard anchor while guarding.
        Vec3 push = target != null ? target.position()
                : (mode() == GolemMode.GUARD && guard != null ? Vec3.atBottomCenterOf(guard) : null);
        if (push == null) { lastSiegeSpot = null; return; }
        // Horizontal offset only, so height difference never counts toward "far away".
        Vec3 flat = push.subtract(position()).multiply(1, 0, 1);

        List<BlockPos> hits = new ArrayList<>();
        // Within 3 blocks (9 = 3²) of the anchor with no target, the 3×3×3 block above the anchor
        // is checked instead of drilling.
        if (target == null && guard != null && flat.lengthSqr() < 9.0) {
            for (int dy = 0; dy <= 2; dy++)
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    consider(level, guard.offset(dx, dy, dz), attacker, hits);
        } else {
            // Stuck: it moved less than 0.3 since the last punch while the goal is still more
            // than 2 blocks away.
            Vec3 here = position();
            boolean blocked = lastSiegeSpot != null
                    && here.distanceToSqr(lastSiegeSpot) < 0.09 && flat.lengthSqr() > 4.0;
            // Updated every punch cycle, so "stuck" means no progress over one cooldown.
            lastSiegeSpot = here;
            if (blocked) {
                // Drill forward into the wall ahead: a column three blocks high.
                Vec3 toward = flat.normalize();
                // Samples 0.7 blocks beyond the edge of the golem's own box.
                double reach = getBbWidth() * 0.5 + 0.7;
                for (int dy = 0; dy <= 2; dy++)
                    consider(level, BlockPos.containing(
                            here.x + toward.x * reach, here.y + dy + 0.2, here.z + toward.z * reach), attacker, hits);
            }
        }

        if (hits.isEmpty()) return; // nothing to break — no punch

        BlockPos primary = hits.get(0);
        getLookControl().setLookAt(primary.getX() + 0.5, primary.getY() + 0.5, primary.getZ() + 0.5);
        level().broadcastEntityEvent(this, (byte) 4); // arm-swing animation on every watcher

        // Example: force 10, stat scale 1.5, overcharge bonus 0.25 gives 10 × 1.5 × 1.25 = 18.75.
        // A negative config force becomes 0.
        float force = (float) (Math.max(0, GolemancyConfig.get().siegeForce) * tier().statScale()
                * (isOvercharged() ? (1.0 + GolemancyConfig.get().overchargeDamageBonus) : 1.0));
        boolean broke = false;
        // Strike up to MAX_BLOCKS_PER_PUNCH blocks; stop early once a blow is absorbed.
        int rounds = 0;
        // A blow that is ABSORBED stops the punch. Otherwise at most 3 blocks are struck, even if
        // hits holds up to 27.
        for (BlockPos pos : hits) {
            var how = NationSiege.siegeBreak(level, pos, attacker, force);
            broke |= how == NationSiege.Result.BROKEN;
            if (how == NationSiege.Result.ABSORBED) break;
            if (++rounds >= MAX_BLOCKS_PER_PUNCH) break;
        }
        level.playSound(null, primary, broke ? SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR : SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.HOSTILE, 1.4f, 0.55f);
        // Charge drains once per punch that found a block, not per block struck.
        drainCharge(Math.max(0, GolemancyConfig.get().drainCombatPerSecond));
    }

    /** Collect a besiegeable enemy-nation block at {@code p} into {@code out} (skips air and non-solid blocks). */
    private void consider(ServerLevel level, BlockPos p, Nation attacker, List<BlockPos> out) {
        // Skips positions already collected, so the same block is never struck twice in one punch.
        if (out.contains(p)) return;
        BlockState state = level.getBlockState(p);
        if (state.isAir() || state.getCollisionShape(level, p).isEmpty()) return;
        var owner = NationService.nationAt(
                level.getServer(), level.dimension(), new ChunkPos(p));
        // A block qualifies only if another nation owns its chunk, that nation is at war with the
        // attacker, and NationSiege allows it.
        if (owner != null && owner != attacker && NationDiplomacy.atWar(owner, attacker)
                && NationSiege.canSiege(level, p, attacker)) out.add(p.immutable());
    }

    /** A real hit: shove the target and bash it. The wall-breaking happens in {@code siegeTick}. */
    @Override
    protected void onHitTarget(LivingEntity target) {
        double resist = target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        Vec3 dir = target.position().subtract(position()).multiply(1, 0, 1);
        // Skips the shove when the two are horizontally on top of each other, so a zero vector is
        // never normalized.
        if (dir.lengthSqr() > 1.0E-4) {
            // Full resistance (1.0) cancels the shove; 0.5 halves it to 0.55 sideways and 0.125
            // up.
            dir = dir.normalize().scale(1.1 * Math.max(0, 1.0 - resist));
            target.setDeltaMovement(target.getDeltaMovement().add(dir.x, 0.25 * Math.max(0, 1.0 - resist), dir.z));
            // hurtMarked sends the changed velocity to clients.
            target.hurtMarked = true;
        }
        playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.3f, 0.55f);
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.STONE_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(SoundEvents.IRON_GOLEM_STEP, 1.2f, 0.5f); }
}
