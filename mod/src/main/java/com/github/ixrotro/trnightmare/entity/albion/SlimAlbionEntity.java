/*
 * Runs a boss mob built on AlbionEntity that picks among three timed attacks: a close slash, a
 * sweeping arm whip and a mouth beam. think chooses and starts an action with begin. perform is
 * then called each tick with that action id and its tick count; it lands hits at fixed ticks and
 * calls end once the action's length is reached. Slash cooldown is set when a slash starts and
 * counts down every tick, while whip and beam cooldowns are set when their action ends and count
 * down only while acting() is false. Body points scale with bounding-box height, and the beam's
 * endpoint is synced to clients through entity data.
 */
package com.github.ixrotro.trnightmare.entity.albion;

import com.github.ixrotro.trnightmare.config.mob.AlbionConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class SlimAlbionEntity extends AlbionEntity {
    /**
     * Action ids passed to begin and matched in perform; the tick constants below are counted
     * against the tick value perform receives.
     */
    public static final int SLASH = 1;
    public static final int WHIP = 2;
    public static final int BEAM = 3;
    public static final int SLASH_TICKS = 22;
    public static final int SLASH_HIT = 11;
    public static final int WHIP_TICKS = 40;
    public static final int WHIP_FROM = 14;
    public static final int WHIP_TO = 26;
    public static final int BEAM_TICKS = 46;
    public static final int BEAM_FIRE = 26;
    public static final int BEAM_SHOW = 14;
    /**
     * Model height in units; px() converts units to world blocks, so a 10-block-tall entity gives
     * 0.05 per unit and its mouth sits 188 * 0.05 = 9.4 blocks up.
     */
    public static final double HEIGHT_PX = 200.0;
    /**
     * Swing angles measured from forward(); positive angles lean toward left() for the left arm,
     * and whip() mirrors them for the right arm.
     */
    public static final double WHIP_START = Math.toRadians(120.0);
    public static final double WHIP_FINISH = Math.toRadians(-110.0);
    /**
     * Caps blocks destroyed per whip() call, counted across all sub-steps of that tick.
     */
    private static final int CUTS_PER_TICK = 96;
    /**
     * Stays the zero vector until the first beam fires, then holds the last beam endpoint.
     */
    private static final EntityDataAccessor<Vector3f> BEAM_END =
            SynchedEntityData.defineId(SlimAlbionEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Holds UUIDs already hit by the current whip so each target takes damage at most once per
     * swing; think clears it when a whip starts.
     */
    private final Set<UUID> struck = new HashSet<>();
    private int slashCooldown;
    /**
     * Nonzero starting values hold back the whip and beam for 60 and 80 idle ticks after spawn.
     */
    private int whipCooldown = 60;
    private int beamCooldown = 80;

    public SlimAlbionEntity(EntityType<? extends SlimAlbionEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AlbionEntity.baseAttributes()
                .add(Attributes.MAX_HEALTH, 2600.0D)
                .add(Attributes.ATTACK_DAMAGE, 180.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.24D);
    }

    public static boolean checkSlimAlbionSpawnRules(
            EntityType<SlimAlbionEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        AlbionConfig cfg = AlbionConfig.get();
        return albionSpawnRules(type, level, reason, pos, random,
                cfg.slimNaturalSpawn, cfg.slimSpawnChance,
                cfg.slimHellSpawn, cfg.slimHellSpawnChance, cfg.slimSpawnSpacing);
    }

    // Smoothstep-eased swing angle over the whip's active ticks.
    public static double whipAngle(float progress) {
        // Maps the 12-tick window from tick 14 to 26 onto 0..1, clamped outside it; progress 0.5
        // is tick 20, ratio 0.5, eased 0.5, so the angle is midway at 5 degrees.
        float ratio = Mth.clamp((progress * (float) WHIP_TICKS - WHIP_FROM) / (float) (WHIP_TO - WHIP_FROM), 0.0F, 1.0F);
        float eased = ratio * ratio * (3.0F - 2.0F * ratio);
        return Mth.lerp(eased, WHIP_START, WHIP_FINISH);
    }

    @Override
    protected double configHealth() {
        return AlbionConfig.get().slimHealth;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BEAM_END, new Vector3f());
    }

    public Vec3 beamEnd() {
        Vector3f v = entityData.get(BEAM_END);
        return new Vec3(v.x(), v.y(), v.z());
    }

    private double px() {
        return getBbHeight() / HEIGHT_PX;
    }

    public Vec3 mouth() {
        double s = px();
        // Mouth point: 12 units ahead and 188 units above the feet.
        return position().add(forward().scale(12.0 * s)).add(0.0, 188.0 * s, 0.0);
    }

    public Vec3 shoulder(int side) {
        double s = px();
        // side 1 shifts the shoulder toward left(), side -1 away from it, 12.5 units either way.
        return position().add(left().scale(side * 12.5 * s)).add(0.0, 146.0 * s, 0.0);
    }

    private Vec3 whipTip(int side, double angle) {
        AlbionConfig cfg = AlbionConfig.get();
        double s = px();
        // Reach is the configured whip range with a floor of 4, scaled by size(); angle 0 points
        // straight ahead and the tip sits 26 units above the feet.
        double reach = Math.max(4.0, cfg.whipRange) * size();
        Vec3 dir = forward().scale(Math.cos(angle)).add(left().scale(Math.sin(angle) * side));
        return position().add(dir.scale(reach)).add(0.0, 26.0 * s, 0.0);
    }

    @Override
    protected void tickCooldowns() {
        // Counts down even mid-action, unlike the whip and beam cooldowns.
        if (slashCooldown > 0) {
            slashCooldown--;
        }
        if (!acting()) {
            whipCooldown = Math.max(0, whipCooldown - 1);
            beamCooldown = Math.max(0, beamCooldown - 1);
        }
    }

    @Override
    protected boolean think(LivingEntity target, double gap, boolean sees) {
        AlbionConfig cfg = AlbionConfig.get();
        RandomSource random = getRandom();
        double size = size();
        // Checks run in priority order: a ready slash in close range always wins; the whip then
        // has a 1-in-6 chance per call and the beam a 1-in-12 chance, and the beam needs sight of
        // the target.
        if (gap < 6.0 * size && slashCooldown <= 0) {
            swapArm();
            // Floored at SLASH_TICKS so the cooldown lasts at least as long as the 22-tick swing,
            // even if the configured value is lower.
            slashCooldown = Math.max(SLASH_TICKS, cfg.slashCooldown);
            begin(SLASH);
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.5F, 0.4F);
            return true;
        }
        if (gap > 3.0 && gap < cfg.whipRange * size && whipCooldown <= 0 && random.nextInt(6) == 0) {
            swapArm();
            struck.clear();
            begin(WHIP);
            playSound(SoundEvents.RAVAGER_ROAR, 2.5F, 0.6F);
            return true;
        }
        if (sees && gap > 8.0 && gap < cfg.beamRange && beamCooldown <= 0 && random.nextInt(12) == 0) {
            begin(BEAM);
            // A 90-degree turn limit snaps the aim at the start; perform then refines it by 5
            // degrees per tick.
            aimFrom(mouth(), target, 90.0F);
            playSound(SoundEvents.BEACON_ACTIVATE, 3.0F, 0.6F);
            return true;
        }
        return false;
    }

    @Override
    protected void perform(int action, int tick, @Nullable LivingEntity target) {
        // All hits and block changes run server-side only; clients just see the action and the
        // synced beam end.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        AlbionConfig cfg = AlbionConfig.get();
        switch (action) {
            case SLASH -> {
                face(target, 25.0F);
                if (tick == SLASH_HIT) {
                    slash(level, cfg);
                }
                if (tick >= SLASH_TICKS) {
                    end();
                }
            }
            case WHIP -> {
                // Tracks the target only during wind-up, so the swing commits to one direction
                // once it starts.
                if (tick < WHIP_FROM) {
                    face(target, 14.0F);
                }
                if (tick == WHIP_FROM) {
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 3.0F, 0.3F);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 2.5F, 0.5F);
                }
                // Ticks 15 to 26 each sweep the arc from the previous tick's angle to the current
                // one, so together they cover the whole eased swing from tick 14 to 26.
                if (tick > WHIP_FROM && tick <= WHIP_TO) {
                    whip(level, cfg, tick);
                }
                if (tick >= WHIP_TICKS) {
                    whipCooldown = cfg.whipCooldown;
                    end();
                }
            }
            case BEAM -> {
                // Aims until tick 26, fires once, then holds until tick 46 before ending.
                if (tick < BEAM_FIRE) {
                    face(target, 8.0F);
                    aimFrom(mouth(), target, 5.0F);
                }
                if (tick == BEAM_FIRE) {
                    beam(level, cfg);
                }
                if (tick >= BEAM_TICKS) {
                    beamCooldown = cfg.beamCooldown;
                    end();
                }
            }
            // An unrecognized action ends at once.
            default -> end();
        }
    }

    private void slash(ServerLevel level, AlbionConfig cfg) {
        Vec3 fwd = forward();
        double size = size();
        // Reach and the probe box are measured from the front of the body, offset by half the
        // width.
        double reach = getBbWidth() * 0.5 + 6.5 * size;
        Vec3 center = position()
                .add(fwd.scale(getBbWidth() * 0.5 + 3.0 * size))
                .add(0.0, getBbHeight() * 0.25, 0.0);
        boolean hit = false;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(4.5 * size, getBbHeight() * 0.4, 4.5 * size), this::hostileTo)) {
            // Distance is checked in the horizontal plane only; vertical reach comes from the
            // box's height inflation.
            Vec3 flat = new Vec3(target.getX() - getX(), 0.0, target.getZ() - getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) {
                continue;
            }
            // Keeps targets within about 84 degrees of facing (dot of at least 0.1); a target
            // almost exactly at the center skips this test.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.1) {
                continue;
            }
            // Clearing invulnerability lets the hit land even if the target was hurt moments ago.
            target.invulnerableTime = 0;
            if (target.hurt(damageSources().mobAttack(this), (float) cfg.slashDamage)) {
                hit = true;
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(1.4)).add(0.0, 0.3, 0.0));
                target.hurtMarked = true;
            }
        }
        playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 2.5F, 0.45F);
    }

    private void whip(ServerLevel level, AlbionConfig cfg, int tick) {
        int side = leftArm() ? 1 : -1;
        // Angle change this tick, mirrored for the right arm (side -1). steps keeps each sub-step
        // at most 0.06 rad, so a 0.3 rad change gives 5 segment checks.
        double from = side * whipAngle((tick - 1) / (float) WHIP_TICKS);
        double to = side * whipAngle(tick / (float) WHIP_TICKS);
        Vec3 shoulder = shoulder(side);
        int steps = Math.max(1, (int) Math.ceil(Math.abs(to - from) / 0.06));
        // Block cutting needs both the config flag and the mobGriefing game rule.
        boolean cut = cfg.whipCutsBlocks && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        int cuts = 0;
        double size = size();
        for (int i = 1; i <= steps; i++) {
            double angle = Mth.lerp((double) i / steps, from, to);
            // Side 1 is passed because the angle already carries the arm's sign.
            Vec3 tip = whipTip(1, angle);
            Vec3 span = tip.subtract(shoulder);
            double length = span.length();
            Vec3 dir = span.scale(1.0 / Math.max(1.0E-4, length));
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(shoulder, tip).inflate(2.0), this::hostileTo)) {
                if (struck.contains(target.getUUID())) {
                    continue;
                }
                Vec3 center = target.getBoundingBox().getCenter();
                // Projects the target's center onto the shoulder-to-tip segment; it counts as hit
                // if within 1.6 * size plus half its width of that point.
                double along = Mth.clamp(center.subtract(shoulder).dot(dir), 0.0, length);
                if (center.distanceTo(shoulder.add(dir.scale(along))) > 1.6 * size + target.getBbWidth() * 0.5) {
                    continue;
                }
                struck.add(target.getUUID());
                target.invulnerableTime = 0;
                if (target.hurt(damageSources().mobAttack(this), (float) cfg.whipDamage)) {
                    // Tangent of the arc (derivative of cos·forward + sin·left), flipped to match
                    // the swing's direction, so knockback follows the sweep.
                    Vec3 sweep = forward().scale(-Math.sin(angle))
                            .add(left().scale(Math.cos(angle)))
                            .scale(Math.signum(to - from));
                    target.setDeltaMovement(target.getDeltaMovement().add(sweep.scale(2.2)).add(0.0, 0.5, 0.0));
                    target.hurtMarked = true;
                    level.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 2.0F, 0.5F);
                }
            }
            if (cut) {
                // Cuts along the arm every 0.9 blocks from 3 * size out, at two heights. It skips
                // air, fluids, block entities, unbreakable blocks (negative hardness) and blocks
                // harder than whipMaxHardness; destroyBlock with false drops no items.
                for (double d = 3.0 * size; d <= length && cuts < CUTS_PER_TICK; d += 0.9) {
                    BlockPos pos = BlockPos.containing(shoulder.add(dir.scale(d)));
                    for (int dy = 0; dy <= 1 && cuts < CUTS_PER_TICK; dy++) {
                        BlockPos at = pos.above(dy);
                        BlockState state = level.getBlockState(at);
                        if (state.isAir() || !state.getFluidState().isEmpty()
                                || level.getBlockEntity(at) != null) {
                            continue;
                        }
                        float hardness = state.getDestroySpeed(level, at);
                        if (hardness < 0.0F || hardness > cfg.whipMaxHardness) {
                            continue;
                        }
                        if (level.destroyBlock(at, false, this)) {
                            cuts++;
                        }
                    }
                }
            }
        }
    }

    private void beam(ServerLevel level, AlbionConfig cfg) {
        Vec3 mouth = mouth();
        // Fires along the stored aim pitch and body yaw. The ray stops at the first colliding
        // block, ignores fluids, and runs the full range (at least 4) on a miss.
        Vec3 dir = Vec3.directionFromRotation(aimPitch(), yBodyRot);
        double range = Math.max(4.0, cfg.beamRange);
        BlockHitResult hit = level.clip(new ClipContext(mouth, mouth.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? mouth.add(dir.scale(range)) : hit.getLocation();
        // Syncs the endpoint so clients can draw the beam to where it stopped.
        entityData.set(BEAM_END, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        double length = end.subtract(mouth).length();
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, this);
        // Same segment test as the whip, but with a fixed 1.4 radius not scaled by size.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(mouth, end).inflate(2.0), this::hostileTo)) {
            Vec3 center = target.getBoundingBox().getCenter();
            double along = Mth.clamp(center.subtract(mouth).dot(dir), 0.0, length);
            if (center.distanceTo(mouth.add(dir.scale(along))) > 1.4 + target.getBbWidth() * 0.5) {
                continue;
            }
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) cfg.beamDamage)) {
                target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(1.4)).add(0.0, 0.3, 0.0));
                target.hurtMarked = true;
            }
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.5F, 1.1F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.8F);
    }
}
