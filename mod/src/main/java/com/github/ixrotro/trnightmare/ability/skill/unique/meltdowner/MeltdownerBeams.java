package com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;
import com.github.ixrotro.trnightmare.network.play2client.MeltdownerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All of Meltdowner's beams: the aimed single beam (held, it becomes a continuous stream or the
 * Lance), Rapid Fire volleys, and the Electron Rain.
 *
 * <p><b>Penetration:</b> the ray is clipped against block colliders. A struck block soft enough is
 * melted (when the shot melts) and the ray continues; otherwise the ray tunnels through up to the
 * shot's penetration count and stops at the next block. Targets farther away than a passed wall are
 * struck with the cover flag set.</p>
 */
public final class MeltdownerBeams {

    private static final String TAG_ARMED = "MeltdownerArmed";
    private static final String TAG_STREAM = "MeltdownerStream";
    private static final String TAG_STREAM_TICK = "MeltdownerStreamTick";
    private static final String TAG_STREAM_START = "MeltdownerStreamStart";
    private static final String TAG_RAIN = "MeltdownerRain";
    private static final String TAG_RAIN_X = "MeltdownerRainX";
    private static final String TAG_RAIN_Y = "MeltdownerRainY";
    private static final String TAG_RAIN_Z = "MeltdownerRainZ";

    private static final int STREAM_NONE = 0;
    private static final int STREAM_THIN = 1;
    private static final int STREAM_LANCE = 2;

    /** One beam's parameters, grouped so the fire path has a single shape for beam, card, and rain. */
    public record Shot(double range, double damage, int pierce, int penetration, float width,
            int mode, boolean melt, int fx) {}

    /** Where the ray stopped (effect length) and how many hostiles took it. */
    public record Result(Vec3 end, int hits) {}

    private MeltdownerBeams() {}

    /** The muzzle: a point in front of the eyes, offset to the side and down to hand height. */
    static Vec3 hand(LivingEntity owner, Vec3 look) {
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down makes the cross product with the up axis near zero. The x
        // axis then stands in for the side direction so normalize never divides by zero.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        return owner.getEyePosition().add(look.scale(0.7)).add(side.scale(0.30)).subtract(0.0, 0.30, 0.0);
    }

    /**
     * One ray: melts or tunnels through the blocks in its way, strikes up to the shot's pierce count
     * of valid targets along it, and, when splittable, splits at the first card close to its line.
     */
    public static Result fire(Skill skill, ManasSkillInstance instance, LivingEntity owner,
                              Vec3 from, Vec3 dir, Shot shot, boolean splittable) {
        MeltdownerConfig cfg = Meltdowner.cfg();
        ServerLevel level = (ServerLevel) owner.level();
        // The range is at least one block, so the clip segment is never empty.
        Vec3 end = from.add(dir.scale(Math.max(1.0, shot.range())));
        Vec3 start = from;
        // Distances of the walls the ray punched through: a hostile past one is sheltered.
        List<Double> walls = new ArrayList<>();
        MeltdownerCards.Card split = null;
        if (splittable) {
            // The nearest card ahead of the muzzle whose distance from the ray is within 0.9 blocks.
            double tEnd = from.distanceTo(end);
            for (MeltdownerCards.Card card : MeltdownerCards.cards(owner)) {
                Vec3 toCard = card.pos().subtract(from);
                double along = toCard.dot(dir);
                // dir is treated as a unit vector, so along is a distance in blocks. Cards within
                // 0.3 of the muzzle are skipped. tEnd starts at the full range and shrinks to each
                // accepted card, so only a nearer card can replace one already found.
                if (along <= 0.3 || along >= tEnd) continue;
                // 0.81 is 0.9 squared, the perpendicular distance from the ray to the card.
                if (toCard.subtract(dir.scale(along)).lengthSqr() <= 0.81) {
                    tEnd = along;
                    split = card;
                }
            }
            // The beam is cut at the card's foot point on the ray, so blocks and targets behind
            // the card are not reached by this ray.
            if (split != null) end = from.add(dir.scale(tEnd));
        }
        int penetrated = 0;
        // Caps the number of blocks melted or passed on one ray at 64, even with large penetration
        // counts.
        for (int guard = 0; guard < 64; guard++) {
            BlockHitResult hit = level.clip(
                    new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (hit.getType() == HitResult.Type.MISS) break;
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            double wallAt = from.distanceTo(hit.getLocation());
            // A negative destroy speed marks an unbreakable block. Such a block is never melted or
            // tunnelled and always stops the ray.
            if (shot.melt() && hardness >= 0.0F && hardness <= cfg.meltMaxHardness
                    && ElectromasterWorld.mayBreak(level, pos, owner)) {
                // The melt: the block goes away and the ray keeps going.
                level.destroyBlock(pos, false, owner);
                walls.add(wallAt);
                // The block is gone, so the next clip restarts at the hit point without hitting it
                // again.
                start = hit.getLocation();
            } else if (penetrated < shot.penetration() && hardness >= 0.0F) {
                // The tunnel: continue from where the ray leaves the block.
                penetrated++;
                walls.add(wallAt);
                // Clipping the block's box from the far end back toward the entry point finds the
                // exit face. A miss falls back to the entry point, which the nudge below still
                // moves past.
                Vec3 exit = new AABB(pos).clip(end, hit.getLocation()).orElse(hit.getLocation());
                // The 0.02 step past the exit face keeps the next clip from hitting the same face
                // again.
                start = exit.add(dir.scale(0.02));
            } else {
                // The ray ends on the first block it can neither melt nor tunnel. Targets and
                // effects use this shortened end.
                end = hit.getLocation();
                // The block lies before any card, so the ray never reaches the card.
                split = null;
                break;
            }
        }

        Vec3 stop = end;
        // Hit tolerance grows with beam width. Width 1.0 gives 0.6 and width 0.55 gives 0.465.
        double slop = 0.3 + shot.width() * 0.3;
        // The inflated box is a coarse prefilter. The exact test is the ray clipping each target's
        // box widened by slop.
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(from, stop).inflate(slop + 1.0),
                entity -> ElectromasterWorld.valid(owner, entity)
                        && entity.getBoundingBox().inflate(slop).clip(from, stop).isPresent()));
        // Nearest first, so the pierce limit always spends its hits on the closest targets.
        candidates.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(from)));
        int hits = 0;
        for (LivingEntity target : candidates) {
            if (hits >= Math.max(1, shot.pierce())) break;
            double distance = Math.sqrt(target.distanceToSqr(from));
            boolean behindCover = false;
            for (double wall : walls) {
                // Wall distances run from the muzzle to the wall surface, and target distance runs
                // to the target's position. Any wall nearer than the target counts as cover.
                if (wall < distance) {
                    behindCover = true;
                    break;
                }
            }
            Meltdowner.strike(skill, instance, owner, target, shot.damage(), shot.mode(), behindCover);
            hits++;
        }

        // A negative fx sends no packet. The continuous stream passes -1 and sends its own effect
        // with a lifetime.
        if (shot.fx() >= 0) MeltdownerFxPacket.send(owner, shot.fx(), from, stop, shot.width(), 0);

        if (split != null) {
            // The card is spent before its rays fire. Those rays are not splittable, so a split
            // never chains into another card.
            MeltdownerCards.consume(owner, split);
            int splits = Math.max(1, Meltdowner.has(owner, instance, Meltdowner.Upgrade.EXTRA_CARDS)
                    ? cfg.cardSplitsUpgraded : cfg.cardSplits);
            // Each split ray carries the shot damage times the share. For example, damage 10 with
            // share 0.5 gives 5 per ray.
            hits += split(skill, instance, owner, List.of(split.pos()), splits,
                    shot.damage() * Math.max(0.0, cfg.splitDamageShare), shot.mode(), dir);
            level.playSound(null, split.pos().x, split.pos().y, split.pos().z,
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.2F, 1.6F);
        }
        return new Result(stop, hits);
    }

    /**
     * Fires {@code count} split rays from the given origins, cycling through them, at the valid
     * targets nearest the first origin; without targets the rays fan out instead.
     */
    static int split(Skill skill, ManasSkillInstance instance, LivingEntity owner, List<Vec3> origins,
                     int count, double perSplitDamage, int mode, Vec3 fallback) {
        // Nothing to fire from, no rays, or no damage: no ray is fired and 0 hits are returned.
        if (origins.isEmpty() || count <= 0 || perSplitDamage <= 0.0) return 0;
        MeltdownerConfig cfg = Meltdowner.cfg();
        double range = Math.max(2.0, cfg.splitRange);
        Vec3 home = origins.get(0);
        List<LivingEntity> targets = new ArrayList<>(owner.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(home, home).inflate(range),
                entity -> ElectromasterWorld.valid(owner, entity)
                        && entity.getBoundingBox().getCenter().distanceToSqr(home) <= range * range));
        targets.sort(Comparator.comparingDouble(t -> t.getBoundingBox().getCenter().distanceToSqr(home)));

        Shot shot = new Shot(range, perSplitDamage, 2, 1, 0.35F, mode, false, 1);
        // One ray per index, fired from the origin at that index.
        RandomSource rng = owner.getRandom();
        int hits = 0;
        for (int i = 0; i < count; i++) {
            Vec3 from = origins.get(i % origins.size());
            Vec3 dir;
            if (!targets.isEmpty()) {
                // Rays cycle through targets nearest first. With 3 targets and 5 rays, rays 3 and
                // 4 go again to the two nearest, scattered.
                LivingEntity target = targets.get(i % targets.size());
                Vec3 aim = target.getBoundingBox().getCenter();
                if (i >= targets.size()) {
                    // More rays than targets: scatter the surplus across the target's body.
                    aim = aim.add(
                            (rng.nextDouble() - 0.5) * target.getBbWidth(),
                            (rng.nextDouble() - 0.5) * target.getBbHeight(),
                            (rng.nextDouble() - 0.5) * target.getBbWidth());
                }
                dir = aim.subtract(from);
            } else if (origins.size() > 1) {
                // Nothing to shoot at: each origin fires outward, away from the owner's body.
                dir = from.subtract(owner.position().add(0.0, owner.getBbHeight() * 0.6, 0.0));
            } else {
                // With one origin and no target the rays spread evenly around fallback, tilted 35
                // degrees. Four rays land 90 degrees apart.
                dir = Meltdowner.rotate(fallback, 2.0F * (float) Math.PI * i / count, Math.toRadians(35.0));
            }
            // Skips a ray whose origin sits on its aim point, since that direction cannot be
            // normalized.
            if (dir.lengthSqr() < 1.0E-6) continue;
            // Not splittable, so split rays never consume cards.
            hits += fire(skill, instance, owner, from, dir.normalize(), shot, false).hits();
        }
        return hits;
    }

    /** Halberds and grand cards also split, from where they hang. */
    private static void extraSplits(Skill skill, ManasSkillInstance instance, LivingEntity owner,
                                    double damage, Vec3 look) {
        double share = damage * Math.max(0.0, Meltdowner.cfg().splitDamageShare);
        List<Vec3> halberds = MeltdownerCards.halberdPoints(instance, owner);
        if (!halberds.isEmpty()) split(skill, instance, owner, halberds, halberds.size(), share, 3, look);
        List<Vec3> grand = MeltdownerCards.grandPoints(instance, owner);
        if (!grand.isEmpty()) split(skill, instance, owner, grand, grand.size(), share, 4, look);
    }

    private static void fireSounds(LivingEntity owner, Vec3 at, float pitch) {
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.0F, 1.6F * pitch);
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.PLAYERS, 0.9F, 0.5F * pitch);
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0F, 1.8F);
    }

    // --- beam ---

    public static void beamPress(Skill skill, ManasSkillInstance instance, LivingEntity owner) {
        // Disarmed before any check, so a press that fails on cooldown, readiness or cost leaves
        // no stream to grow.
        instance.getOrCreateTag().putBoolean(TAG_ARMED, false);
        if (!Meltdowner.offCooldown(instance, owner, Meltdowner.MODE_BEAM) || !Meltdowner.ready(instance, owner)) return;
        MeltdownerConfig cfg = Meltdowner.cfg();
        if (!Meltdowner.pay(owner, cfg.beamMagiculeCost)) return;

        boolean focused = Meltdowner.has(owner, instance, Meltdowner.Upgrade.FOCUSED_BEAM);
        Vec3 look = owner.getViewVector(1.0F);
        Vec3 dir = Meltdowner.aim(instance, owner, look);
        Shot shot = new Shot(cfg.beamRange,
                cfg.beamDamage * (focused ? Math.max(1.0, cfg.focusedDamageMultiplier) : 1.0),
                Math.max(1, cfg.beamPierce),
                Math.max(0, focused ? cfg.focusedPenetration : cfg.beamPenetration),
                1.0F, 0, cfg.meltBlocks, 0);
        Vec3 from = hand(owner, look);
        Result result = fire(skill, instance, owner, from, dir, shot, true);
        extraSplits(skill, instance, owner, shot.damage(), look);
        owner.swing(InteractionHand.MAIN_HAND, true);
        fireSounds(owner, from, 1.0F);
        Meltdowner.addHeat(skill, instance, owner, cfg.beamHeat);
        instance.setCoolDown(Math.max(0, cfg.beamCooldownSeconds), Meltdowner.MODE_BEAM);
        // Arms the hold path: only a successful press can grow into a stream.
        instance.getOrCreateTag().putBoolean(TAG_ARMED, true);
        if (result.hits() > 0) instance.addMasteryPoint(owner);
    }

    /** The held input drives every stream phase. Returns whether the hold should continue. */
    public static boolean beamHeld(Skill skill, ManasSkillInstance instance, LivingEntity owner,
                                   int heldTicks) {
        boolean canLance = Meltdowner.ult(instance)
                && Meltdowner.has(owner, instance, Meltdowner.Upgrade.LANCE);
        if (!canLance && !instance.isMastered(owner)) return false;
        // The client keeps the hold alive. The server decides every stream phase.
        if (owner.level().isClientSide) return true;
        CompoundTag scroll = instance.getOrCreateTag();
        // Not armed: only the very first held tick is accepted.
        if (!scroll.getBoolean(TAG_ARMED)) return heldTicks == 0;
        MeltdownerConfig cfg = Meltdowner.cfg();
        long now = Meltdowner.now(owner);
        // The tick watchdog ends the stream once this stamp is more than four ticks old.
        scroll.putLong(TAG_STREAM_TICK, now);
        int stream = scroll.getInt(TAG_STREAM);

        if (stream == STREAM_NONE) {
            // Holding past the charge delay starts a stream: the Lance when available, otherwise
            // the thin continuous beam.
            int enterAt = canLance ? Math.max(1, cfg.lanceChargeTicks) : Math.max(1, cfg.continuousHoldTicks);
            // During the Lance charge, every fifth tick raises the pitch from 0.8 toward 1.8. The
            // negative width passes the charge fraction; with enterAt 40 and heldTicks 20 the
            // pitch is 1.3 and the width -0.5.
            if (canLance && heldTicks > 0 && heldTicks < enterAt && heldTicks % 5 == 0) {
                owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.8F + 1.0F * heldTicks / enterAt);
                // The charge announces itself at the hand: a growing, brightening point.
                Vec3 look = owner.getViewVector(1.0F);
                Vec3 at = hand(owner, look);
                MeltdownerFxPacket.send(owner, 2, at, at, -(float) heldTicks / enterAt, 7);
            }
            if (heldTicks < enterAt) return true;
            if (Meltdowner.locked(instance, owner)) return false;
            scroll.putInt(TAG_STREAM, canLance ? STREAM_LANCE : STREAM_THIN);
            scroll.putLong(TAG_STREAM_START, now);
            stream = scroll.getInt(TAG_STREAM);
        }

        boolean lance = stream == STREAM_LANCE;
        double maxSeconds = lance ? cfg.lanceMaxSeconds : cfg.continuousMaxSeconds;
        // The stream ends when its time runs out.
        if (now - scroll.getLong(TAG_STREAM_START) > Meltdowner.ticks(maxSeconds)) {
            endStream(instance, owner);
            return false;
        }
        int interval = Math.max(1, lance ? cfg.lanceIntervalTicks : cfg.continuousIntervalTicks);
        // Pulses fall on multiples of interval counted from the start, so the first one fires on
        // the entry tick.
        if ((now - scroll.getLong(TAG_STREAM_START)) % interval != 0) return true;

        // Per-second cost over 20 ticks a second. 40 per second with interval 4 costs 8 per pulse.
        double magicule = (lance ? cfg.lanceMagiculePerSecond : cfg.continuousMagiculePerSecond) * interval / 20.0;
        if (!Meltdowner.pay(owner, magicule)) {
            endStream(instance, owner);
            return false;
        }
        if (lance) {
            lancePulse(skill, instance, owner, interval);
            Meltdowner.addHeat(skill, instance, owner, cfg.lanceHeatPerSecond * interval / 20.0);
        } else {
            Vec3 look = owner.getViewVector(1.0F);
            Shot shot = new Shot(cfg.beamRange, cfg.continuousDamage,
                    Math.max(1, cfg.beamPierce), Math.max(0, cfg.beamPenetration), 0.55F, 0, cfg.meltBlocks, -1);
            Vec3 from = hand(owner, look);
            Result result = fire(skill, instance, owner, from, Meltdowner.aim(instance, owner, look), shot, false);
            // The lifetime of interval + 3 ticks lets each drawn beam overlap the next pulse.
            MeltdownerFxPacket.send(owner, 2, from, result.end(), shot.width(), interval + 3);
            Meltdowner.addHeat(skill, instance, owner, cfg.continuousHeatPerSecond * interval / 20.0);
            // Mastery only for a stream that hits something, and only on every fifth interval.
            if (result.hits() > 0 && now / interval % 5 == 0) instance.addMasteryPoint(owner);
        }
        if ((now - scroll.getLong(TAG_STREAM_START)) % 10 == 0) {
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.4F, lance ? 0.6F : 1.4F);
        }
        // The stream state is read back rather than assumed still running.
        return scroll.getInt(TAG_STREAM) != STREAM_NONE;
    }

    /**
     * One Lance pulse: walks a wide ray forward, melting soft blocks around it within the per-pulse
     * block budget, stops at the first block it cannot melt, and strikes every valid target within
     * the beam's radius.
     */
    private static void lancePulse(Skill skill, ManasSkillInstance instance, LivingEntity owner, int interval) {
        MeltdownerConfig cfg = Meltdowner.cfg();
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) owner.level();
        Vec3 look = owner.getViewVector(1.0F);
        Vec3 eye = owner.getEyePosition();
        Vec3 from = hand(owner, look);
        double range = Math.max(4.0, cfg.lanceRange);
        double radius = Math.max(0.5, cfg.lanceWidth);
        int budget = Math.max(0, cfg.lanceMaxBlocksPerPulse);
        Set<BlockPos> drilled = new HashSet<>();

        Vec3 end = eye.add(look.scale(range));
        // Steps go along the eye ray every 0.75 blocks from one block out. Targets are measured
        // from the hand.
        for (double d = 1.0; d <= range; d += 0.75) {
            Vec3 p = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(p);
            BlockState state = level.getBlockState(pos);
            // Air and fluids neither stop the Lance nor use budget.
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                float hardness = state.getDestroySpeed(level, pos);
                // A block on the axis that cannot be melted this pulse stops the beam.
                if (!cfg.meltBlocks || hardness < 0.0F || hardness > cfg.lanceMeltHardness || budget <= 0
                        || !ElectromasterWorld.mayBreak(level, pos, owner)) {
                    end = p;
                    break;
                }
            }
            // Melt the soft blocks within the beam radius around this step.
            if (cfg.meltBlocks) {
                for (int dx = -1; dx <= 1 && budget > 0; dx++) {
                    for (int dy = -1; dy <= 1 && budget > 0; dy++) {
                        for (int dz = -1; dz <= 1 && budget > 0; dz++) {
                            BlockPos b = pos.offset(dx, dy, dz);
                            if (drilled.contains(b)) continue;
                            BlockState s = level.getBlockState(b);
                            if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                            // Only the 3x3x3 cube around the step is scanned, so radii beyond
                            // about 1.3 melt nothing further.
                            if (b.getCenter().distanceToSqr(p) > (radius + 0.4) * (radius + 0.4)) continue;
                            // Neighbourhoods of successive 0.75 steps overlap. Each block within
                            // the radius is examined once per pulse.
                            drilled.add(b);
                            float hardness = s.getDestroySpeed(level, b);
                            if (hardness < 0.0F || hardness > cfg.lanceMeltHardness) continue;
                            if (ElectromasterWorld.mayBreak(level, b, owner)) { level.destroyBlock(b, false, owner); budget--; }
                        }
                    }
                }
            }
        }
        Vec3 stop = end;
        Vec3 axis = stop.subtract(from);
        double length = axis.length();
        if (length > 0.001) {
            Vec3 unit = axis.scale(1.0 / length);
            int hits = 0;
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, stop).inflate(radius + 1.0),
                    entity -> ElectromasterWorld.valid(owner, entity))) {
                Vec3 center = target.getBoundingBox().getCenter();
                // The clamp measures targets beyond either end against that endpoint.
                double along = Mth.clamp(center.subtract(from).dot(unit), 0.0, length);
                // The target's half width widens the radius, so large bodies are caught by their
                // edge.
                if (center.distanceTo(from.add(unit.scale(along))) <= radius + target.getBbWidth() * 0.5) {
                    Meltdowner.strike(skill, instance, owner, target, cfg.lanceDamage, 0, false);
                    hits++;
                }
            }
            // At most about once per second.
            if (hits > 0 && owner.tickCount % 20 < interval) instance.addMasteryPoint(owner);
        }
        MeltdownerFxPacket.send(owner, 2, from, stop, (float) radius, interval + 3);
    }

    /** Releasing the hold disarms the beam and ends any running stream. */
    public static void release(ManasSkillInstance instance, LivingEntity owner) {
        instance.getOrCreateTag().putBoolean(TAG_ARMED, false);
        endStream(instance, owner);
    }

    /**
     * With no stream running this does nothing, so release and tick may call it freely.
     */
    public static void endStream(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag scroll = instance.getOrCreateTag();
        int stream = scroll.getInt(TAG_STREAM);
        if (stream == STREAM_NONE) return;
        scroll.putInt(TAG_STREAM, STREAM_NONE);
        MeltdownerConfig cfg = Meltdowner.cfg();
        // Ending a stream starts the Lance's or the beam's cooldown.
        instance.setCoolDown(Math.max(0, stream == STREAM_LANCE
                ? cfg.lanceCooldownSeconds : cfg.beamCooldownSeconds), Meltdowner.MODE_BEAM);
        Vec3 at = owner.position();
        // Tells clients the stream has ended.
        MeltdownerFxPacket.send(owner, 3, at, at, 0.0F, 0);
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    // --- rapid fire ---

    public static void rapidPress(Skill skill, ManasSkillInstance instance, LivingEntity owner, boolean volley) {
        if (!Meltdowner.offCooldown(instance, owner, Meltdowner.MODE_RAPID) || !Meltdowner.ready(instance, owner)) return;
        MeltdownerConfig cfg = Meltdowner.cfg();
        if (!Meltdowner.pay(owner, volley ? cfg.rapidVolleyMagiculeCost : cfg.rapidMagiculeCost)) return;
        int count = Math.max(1, volley ? cfg.rapidVolleyBeams : cfg.rapidBeams);
        Vec3 look = owner.getViewVector(1.0F);
        Vec3 from = hand(owner, look);
        double spread = Math.toRadians(Math.max(0.0, (volley
                ? cfg.rapidVolleySpreadDegrees : cfg.rapidSpreadDegrees)));
        // Short range, narrow beams.
        Shot shot = new Shot(32.0, cfg.rapidDamage, 2, 1, 0.55F, 1, cfg.meltBlocks, 0);
        int hits = 0;
        for (int i = 0; i < count; i++) {
            Vec3 dir;
            // count - 1 is never zero here, because with count 1 only i == 0 runs. For count 7,
            // six fan beams sit 60 degrees apart. Odd indices use 0.6 of the spread and even ones
            // the full spread, giving inner and outer rings.
            if (i == 0) dir = look; // one true shot down the axis, then the fan around it
            else dir = Meltdowner.rotate(look, 2.0F * (float) Math.PI * (i - 1) / (count - 1),
                    spread * (0.6 + 0.4 * (i % 2 == 0 ? 1.0 : 0.0)));
            hits += fire(skill, instance, owner, from, Meltdowner.aim(instance, owner, dir), shot, true).hits();
        }
        extraSplits(skill, instance, owner, cfg.rapidDamage, look);
        owner.swing(InteractionHand.MAIN_HAND, true);
        fireSounds(owner, from, 1.3F);
        Meltdowner.addHeat(skill, instance, owner, volley ? cfg.rapidVolleyHeat : cfg.rapidHeat);
        instance.setCoolDown(Math.max(0, volley ? cfg.rapidVolleyCooldownSeconds : cfg.rapidCooldownSeconds), Meltdowner.MODE_RAPID);
        if (hits > 0) instance.addMasteryPoint(owner);
    }

    // --- electron rain ---

    public static void rainPress(Skill skill, ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag scroll = instance.getOrCreateTag();
        // TAG_RAIN holds the absolute tick at which the rain ends. A missing tag reads 0.
        if (scroll.getLong(TAG_RAIN) > Meltdowner.now(owner)) return; // rain already active
        if (!Meltdowner.offCooldown(instance, owner, Meltdowner.MODE_RAPID) || !Meltdowner.ready(instance, owner)) return;
        MeltdownerConfig cfg = Meltdowner.cfg();
        if (!Meltdowner.pay(owner, cfg.rainMagiculeCost)) return;
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getViewVector(1.0F);
        // A clip that hits nothing reports the segment's end, so the rain can centre in mid-air at
        // full range.
        BlockHitResult hit = owner.level().clip(new ClipContext(eye,
                eye.add(look.scale(Math.max(4.0, cfg.rainRange))), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        Vec3 center = hit.getLocation();
        int duration = Meltdowner.ticks(cfg.rainSeconds);
        scroll.putLong(TAG_RAIN, Meltdowner.now(owner) + duration);
        scroll.putDouble(TAG_RAIN_X, center.x);
        scroll.putDouble(TAG_RAIN_Y, center.y);
        scroll.putDouble(TAG_RAIN_Z, center.z);
        MeltdownerFxPacket.send(owner, 12, center, center, (float) Math.max(1.0, cfg.rainRadius), duration);
        owner.swing(InteractionHand.MAIN_HAND, true);
        owner.level().playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.6F, 1.6F);
        Meltdowner.addHeat(skill, instance, owner, cfg.rainHeat);
        instance.setCoolDown(Math.max(0, cfg.rainCooldownSeconds), Meltdowner.MODE_RAPID);
        instance.addMasteryPoint(owner);
    }

    public static void endRain(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(TAG_RAIN);
    }

    // --- tick ---

    public static void tick(Skill skill, ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag scroll = instance.getOrCreateTag();
        long now = Meltdowner.now(owner);
        // A stream whose hold has not been seen for more than four ticks is ended.
        if (scroll.getInt(TAG_STREAM) != STREAM_NONE
                && now - scroll.getLong(TAG_STREAM_TICK) > 4L) {
            endStream(instance, owner);
        }
        long until = scroll.getLong(TAG_RAIN);
        // No rain has been stored, or endRain removed it.
        if (until <= 0L) return;
        if (until <= now) {
            scroll.remove(TAG_RAIN);
            return;
        }
        if (now % 2 != 0) return; // ten pulses a second
        MeltdownerConfig cfg = Meltdowner.cfg();
        Vec3 center = new Vec3(scroll.getDouble(TAG_RAIN_X), scroll.getDouble(TAG_RAIN_Y),
                scroll.getDouble(TAG_RAIN_Z));
        double radius = Math.max(1.0, cfg.rainRadius);
        // Rounded per pulse at ten pulses a second. 25 per second gives 3, and anything under 5
        // per second still gives 1.
        int beams = Math.max(1, Math.round(cfg.rainBeamsPerSecond / 10.0F)); // per pulse
        RandomSource random = owner.getRandom();
        // Rain beams never melt and have no penetration, so each stops on the first block.
        Shot shot = new Shot(40.0, cfg.rainDamage, 3, 0, 0.6F, 1, false, 0);
        for (int i = 0; i < beams; i++) {
            // Uniform point in the disc, 18 blocks up, fired down with a slight random tilt.
            double theta = random.nextDouble() * (2.0F * (float) Math.PI);
            // The square root spreads points evenly over the disc's area instead of clustering
            // them at the centre.
            double distance = radius * Math.sqrt(random.nextDouble());
            // Fired from 18 blocks up. The 40-block range covers the drop plus the tilt.
            Vec3 from = center.add(Math.cos(theta) * distance, 18.0, Math.sin(theta) * distance);
            Vec3 dir = new Vec3((random.nextDouble() - 0.5) * 0.12, -1.0,
                    (random.nextDouble() - 0.5) * 0.12).normalize();
            fire(skill, instance, owner, from, dir, shot, false);
        }
        if (now % 6 == 0) {
            owner.level().playSound(null, center.x, center.y, center.z,
                    SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS,
                    1.0F, 0.7F + random.nextFloat() * 0.4F);
        }
    }
}
