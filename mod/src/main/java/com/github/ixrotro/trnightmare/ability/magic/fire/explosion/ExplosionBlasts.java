package com.github.ixrotro.trnightmare.ability.magic.fire.explosion;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeImpact;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared primitives for the Explosion Magic moves: ally/enemy gating that treats
 *  same-owner entities as allies, radius damage, knockback, explosion sound, burst FX and
 *  terrain breaking. Static-only. Effects ride {@link ExplosionMagicFxPacket}. */
public final class ExplosionBlasts {

    private ExplosionBlasts() {
    }

    /** Ally test that also respects ownership: the caster itself, plain team allies,
     *  entities owned by the caster, and the caster's own owner are all spared. */
    public static boolean ally(final LivingEntity caster, final LivingEntity target) {
        // Alliance is checked both ways, so either side's team relation spares the target.
        if (target == caster || target.isAlliedTo(caster) || caster.isAlliedTo(target)) {
            return true;
        }
        if (target instanceof OwnableEntity ownable) {
            final UUID ownerId = ownable.getOwnerUUID();
            if (ownerId != null && ownerId.equals(caster.getUUID())) {
                return true;
            }
        }
        // Also spares the entity that owns the caster.
        return caster instanceof OwnableEntity casterOwnable
                && target.getUUID().equals(casterOwnable.getOwnerUUID());
    }

    /** Harmful target predicate: not the caster, alive, not spectating, not an ally. */
    public static boolean enemy(final LivingEntity caster, final LivingEntity target) {
        return target != caster && target.isAlive() && !target.isSpectator()
                && !ally(caster, target);
    }

    /** True when the centre of the target's hitbox lies within {@code radius} of
     *  {@code center}, widened by half the target's width. */
    public static boolean inside(final LivingEntity target, final Vec3 center, final double radius) {
        // Example: radius 3 and a target 0.6 wide counts if its hitbox centre is within 3.3.
        return target.getBoundingBox().getCenter().distanceTo(center) <= radius + target.getBbWidth() * 0.5;
    }

    /** {@code hurt} with the invulnerability window reset first, so overlapping blasts
     *  are not swallowed by it. Does nothing for non-positive damage or dead targets. */
    public static boolean hurt(final LivingEntity target, final DamageSource source,
            final float damage) {
        if (damage <= 0.0F || !target.isAlive()) {
            return false;
        }
        // Clearing the invulnerability window lets several blasts on the same tick each deal
        // damage.
        target.invulnerableTime = 0;
        return target.hurt(source, damage);
    }

    /** Hurts and pushes every enemy around {@code center} that is {@link #inside} the
     *  radius and passes {@code filter}, returning the struck list so callers can layer
     *  further effects on top. */
    public static List<LivingEntity> blast(final ServerLevel level, final LivingEntity caster,
            final Vec3 center, final double radius, final float damagePeak,
            final DamageSource source, final double knockback, final Predicate<LivingEntity> filter) {
        final List<LivingEntity> hit = new ArrayList<>();
        // The search box is padded by 2 beyond the radius so targets counted by the width widening
        // in inside are found; inside does the exact test.
        for (final LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 2.0),
                e -> enemy(caster, e) && filter.test(e))) {
            if (!inside(target, center, radius)) {
                continue;
            }
            hurt(target, source, damagePeak);
            push(target, center, knockback);
            hit.add(target);
        }
        return hit;
    }

    /** Horizontal knockback away from {@code center} with a small upward lift, scaled by
     *  the target's knockback resistance. Entities tagged {@code NO_FORCED_MOVE} are
     *  exempt; a target standing on the centre is pushed in a random direction. */
    public static void push(final LivingEntity target, final Vec3 center, final double force) {
        if (force <= 0.0 || !target.isAlive() || target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
            return;
        }
        // Only the horizontal offset gives the direction; the upward part is a fixed quarter of
        // the scaled force, e.g. force 0.4 at no resistance gives 0.4 out and 0.1 up.
        Vec3 delta = target.position().subtract(center).multiply(1.0, 0.0, 1.0);
        // A target on the centre has no usable direction, so a random horizontal one is used.
        if (delta.lengthSqr() < 1.0e-4) {
            delta = new Vec3(target.getRandom().nextDouble() - 0.5, 0.0,
                    target.getRandom().nextDouble() - 0.5);
        }
        // Resistance of 1 or more cancels the push entirely.
        final double resist = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        final Vec3 shove = delta.normalize().scale(force * resist);
        target.push(shove.x, 0.25 * force * resist, shove.z);
        // Marks the velocity change so it is sent to the client.
        target.hurtMarked = true;
    }

    /** Sends an FX packet to the players around {@code at}. */
    public static void fx(final ServerLevel level, final Vec3 at, final ExplosionMagicFxPacket packet) {
        ExplosionMagicFxPacket.send(level, at, packet);
    }

    /** Plays the vanilla explosion sound at {@code at} on the PLAYERS channel. */
    public static void boom(final ServerLevel level, final Vec3 at, final float volume,
            final float pitch) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, volume, pitch);
    }

    /** Burst flash attributed to the caster (or to nobody when {@code caster} is null). */
    public static void blastFx(final ServerLevel level, @Nullable final LivingEntity caster,
            final Vec3 at, final double radius, final long seed) {
        // A null caster is sent as id -1.
        fx(level, at, new ExplosionMagicFxPacket(0,
                caster == null ? -1 : caster.getId(), -1, at, at, 0, (float) radius, seed));
    }


    /** Breaks blocks in a sphere around {@code center}, nearest first, up to the configured
     *  block budget. Requires the terrain config to be enabled, mob griefing and Tensura's
     *  skill-grief rule. Unbreakable blocks, fluids and blocks above the configured blast
     *  resistance are skipped. Nation land is broken freely when friendly to the caster,
     *  through {@link NationSiege#siegeBreak} when at war with the caster's nation, and
     *  left alone otherwise; unclaimed land is gated by FTB Chunks.
     *
     *  @return blocks actually broken */
    public static int terrain(final ServerLevel level, @Nullable final LivingEntity caster,
            final Vec3 center, final double radius, final float damage) {
        final NightmareExplosionMagicConfig.Terrain terrain =
                NightmareExplosionMagicConfig.get().Terrain;
        if (!terrain.enabled || radius <= 0.0 || terrain.maxBlocks <= 0) {
            return 0;
        }
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                || !TensuraGameRules.canSkillGrief(level)) {
            return 0;
        }

        // With no caster both attacker and actor are null, so nation land is never broken and FTB
        // Chunks is asked with no actor.
        final Nation attacker = caster == null ? null : SiegeImpact.nationOf(caster);
        final NationWorldData data = NationService.data(level.getServer());
        final UUID actor = caster == null ? null : caster.getUUID();
        // Siege force scales with blast damage and is never negative, e.g. damage 20 at 0.5 per
        // damage gives 10.
        final float peak = (float) Math.max(0.0, damage * terrain.siegeForcePerDamage);

        final List<BlockPos> cells = new ArrayList<>();
        // The cube is rounded up so it encloses the whole sphere, e.g. radius 2.3 gives reach 3,
        // 343 candidates, filtered to the sphere below.
        final int reach = Mth.ceil(radius);
        final BlockPos origin = BlockPos.containing(center);
        for (final BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-reach, -reach, -reach), origin.offset(reach, reach, reach))) {
            if (Vec3.atCenterOf(pos).distanceToSqr(center) <= radius * radius) {
                // betweenClosed hands out one reused mutable position, so each kept cell has to be
                // copied before it is stored.
                cells.add(pos.immutable());
            }
        }
        // Nearest blocks break first, so the budget is spent from the centre outwards.
        cells.sort(Comparator.comparingDouble(
                p -> Vec3.atCenterOf(p).distanceToSqr(center)));
        // One nation lookup per chunk, not per block.
        final Map<Long, Nation> owners = new HashMap<>();

        int broken = 0;
        for (final BlockPos pos : cells) {
            if (broken >= terrain.maxBlocks) {
                break;
            }
            // Unloaded, air, fluid and unbreakable cells are skipped without spending the block
            // budget.
            if (!level.isLoaded(pos)) {
                continue;
            }
            final BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }
            // A negative destroy speed marks an unbreakable block.
            if (state.getDestroySpeed(level, pos) < 0.0F
                    || state.getBlock().getExplosionResistance() > terrain.maxBlastResistance) {
                continue;
            }

            final long chunkKey = ChunkPos.asLong(pos);
            final Nation owner;
            // containsKey rather than a null check from get, because unclaimed chunks cache a null
            // owner and must not be looked up again.
            if (owners.containsKey(chunkKey)) {
                owner = owners.get(chunkKey);
            } else {
                owner = data.nationAt(level.dimension(), chunkKey);
                owners.put(chunkKey, owner);
            }

            if (owner != null) {
                // Friendliness is checked before war, so a friendly nation's land breaks freely
                // even if it is also at war with the attacker.
                if (caster != null && NationSiege.friendly(owner, caster)) {
                    if (level.destroyBlock(pos, terrain.dropBlocks, caster)) {
                        ++broken;
                    }
                    continue;
                }
                if (attacker != null && NationDiplomacy.atWar(owner, attacker)) {
                    // Siege force falls off with distance from the centre, never below 20%.
                    final float falloff = (float) Mth.clamp(
                            1.0 - Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(center)) / (radius + 0.5),
                            0.20, 1.0);
                    // Example: radius 4, block centre 3 away gives 1 - 3 / 4.5 ≈ 0.33 of peak; 4
                    // away gives 0.11, clamped up to 0.20.
                    final NationSiege.Result result =
                            NationSiege.siegeBreak(level, pos, attacker, peak * falloff);
                    // ABSORBED ends the loop at once, so later cells are never tried even if the
                    // budget is left.
                    if (result == NationSiege.Result.ABSORBED) {
                        // The whole detonation stops; blocks already broken stay broken.
                        return broken;
                    }
                    if (result == NationSiege.Result.BROKEN) {
                        ++broken;
                    }
                }
                // Land of any other nation is left standing.
                continue;
            }

            // Unclaimed land breaks only if FTB Chunks allows the edit and the block was actually
            // destroyed.
            if (!FtbChunksCompat.mayEdit(level, pos, actor)
                    || !level.destroyBlock(pos, terrain.dropBlocks, caster)) {
                continue;
            }
            ++broken;
        }
        return broken;
    }
}
