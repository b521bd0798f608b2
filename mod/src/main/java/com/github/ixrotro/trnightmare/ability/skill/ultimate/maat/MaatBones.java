/*
 * Server-side bone techniques: a wave that schedules rows of bone strikes marching forward and
 * leaves its last row as a timed wall, and a cage that pins a picked target in place. Wave rows
 * run later through KarmaCombat.schedule and share one hit set per wave. Coloured rows record
 * positions, then judge them again SAMPLE_TICKS later. Walls and cages live in static collections
 * that only tick() (on expiry) or clear() empty, and tick() also pushes caged targets back inside.
 * nearestWall reads the wall list for lookups made elsewhere.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Bone techniques:
 * <ul>
 * <li>{@link #wave} — rows of bones surge forward; the last row stays as a wall for a while;</li>
 * <li>{@link #nearestWall} — lookup of the nearest live wall of an owner;</li>
 * <li>{@link #cage} — a cage of bones locks an enemy inside.</li>
 * </ul>
 * Coloured bones judge behaviour: the victim's position across three ticks is
 * compared against the config's move threshold — blue bones hit those that move,
 * orange bones hit those that stand still.
 */
public final class MaatBones {
    /**
     * Colour codes: WHITE strikes everything in a row, BLUE only entities judged moving, ORANGE
     * only those judged still; the colour also picks the cast sound's pitch.
     */
    public static final int WHITE = 0, BLUE = 1, ORANGE = 2;
    /** Ticks a bone row's effect stays visible. */
    public static final int ROW_LIFE = 16;

    /** Ticks between the two evaluations of a coloured strike. */
    private static final int SAMPLE_TICKS = 3;

    /**
     * Walls from every level and owner share one list; each entry stays until tick() sees its end
     * time pass, or clear() runs.
     */
    private static final List<Wall> WALLS = new ArrayList<>();
    /**
     * Keyed by target UUID, so a target has at most one cage; cage() replaces an existing entry
     * instead of stacking.
     */
    private static final Map<UUID, Cage> CAGES = new HashMap<>();

    /**
     * until is an absolute game time, compared against the wall's own level clock.
     */
    private record Wall(Level level, UUID owner, Vec3 center, long until) {}

    /**
     * Holds live entity references; tick() drops the cage once the target dies or leaves, or the
     * owner is removed.
     */
    private record Cage(LivingEntity owner, LivingEntity target, Vec3 center,
                        double radius, double height, long until) {}

    private MaatBones() {}

    private static MaatConfig cfg() {
        return MaatConfig.get();
    }

    /** Ground the rows stand on: nearest block surface within reach. */
    private static Vec3 ground(Level level, Vec3 at) {
        // Casts from one block above down to five below, so rows step onto ledges and into dips;
        // for at.y = 64 it searches 65 to 59 and keeps at unchanged on a miss.
        Vec3 from = at.add(0, 1.0, 0);
        Vec3 to = at.subtract(0, 5.0, 0);
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at : new Vec3(at.x, hit.getLocation().y, at.z);
    }

    /** The bone wave: rows march forward; the last one is left behind as a wall. */
    public static void wave(KarmaCombat.Kit kit, ManasSkillInstance instance, LivingEntity user, int colour) {
        MaatConfig cfg = cfg();
        if (KarmaCombat.cooling(instance, user, kit.soul())) {
            return;
        }
        // Clamping to one row keeps the step division below from dividing by zero.
        int rows = Math.max(1, cfg.boneRows);
        Vec3 forward = KarmaCombat.flatLook(user);
        // Sideways axis (up × forward), horizontal and perpendicular to the march; row width is
        // laid out along it.
        Vec3 axis = new Vec3(0, 1, 0).cross(forward).normalize();
        // Example: boneLength 8 and 4 rows give step 2, so rows sit 1.5, 3.5, 5.5 and 7.5 blocks
        // ahead of the cast position.
        double step = Math.max(1.0, cfg.boneLength) / rows;
        Vec3 start = user.position().add(forward.scale(1.5));
        long now = user.level().getGameTime();
        int rowTicks = Math.max(1, cfg.boneRowTicks);
        // One set captured by every row lambda, including the delayed coloured checks, so it
        // deduplicates hits across the whole wave.
        Set<UUID> hit = new HashSet<>();
        for (int i = 0; i < rows; i++) {
            final Vec3 at = start.add(forward.scale(i * step));
            final boolean last = i == rows - 1;
            // Row i fires at now + i·rowTicks, e.g. ticks 0, 2, 4, 6 for rowTicks 2; positions are
            // fixed at cast time, not from where the user stands when a row fires.
            KarmaCombat.schedule(user, now + (long) i * rowTicks,
                    () -> row(kit, instance, user, colour, at, axis, forward, hit, last));
        }
        // Cooldown starts at cast, before any scheduled row has run.
        instance.setCoolDown(Math.max(0, colour == WHITE
                ? cfg.boneCooldownSeconds : cfg.colouredBoneCooldownSeconds), kit.soul());
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.9F,
                colour == BLUE ? 0.6F : colour == ORANGE ? 1.2F : 0.9F);
    }

    /** Valid entities a row at {@code center} covers. */
    private static List<LivingEntity> inRow(LivingEntity user, Vec3 center, Vec3 axis, Vec3 forward) {
        MaatConfig cfg = cfg();
        // The query box is padded 1.5 blocks on x and z because it is axis-aligned while the row
        // may be diagonal; the filter then does the exact test in forward/axis coordinates.
        double half = Math.max(0.5, cfg.boneWidth) * 0.5;
        double height = Math.max(0.5, cfg.boneHeight);
        AABB box = new AABB(center.x - half - 1.5, center.y - 0.5, center.z - half - 1.5,
                center.x + half + 1.5, center.y + height, center.z + half + 1.5);
        return user.level().getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == user || !ElectromasterWorld.valid(user, e)) {
                return false;
            }
            Vec3 d = e.position().subtract(center);
            double w = e.getBbWidth() * 0.5;
            // Kept if within 0.6 plus half the entity width along forward, within half the row
            // width plus that along the axis, and vertically overlapping the span from 0.3 below
            // the ground to the row height.
            return Math.abs(d.dot(forward)) <= 0.6 + w
                    && Math.abs(d.dot(axis)) <= half + w
                    && e.getY() <= center.y + height && e.getY() + e.getBbHeight() >= center.y - 0.3;
        });
    }

    private static void row(KarmaCombat.Kit kit, ManasSkillInstance instance, LivingEntity user,
                            int colour, Vec3 at, Vec3 axis, Vec3 forward, Set<UUID> hit, boolean last) {
        // Rows act only on the server level; elsewhere the scheduled call does nothing.
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        MaatConfig cfg = cfg();
        // Ground is resolved when the row fires, so it follows terrain at that moment.
        Vec3 center = ground(level, at);
        // The row itself.
        KarmaFxPacket.send(level, colour, 15, center, axis,
                (float) Math.max(0.5, cfg.boneWidth), ROW_LIFE, level.getRandom().nextLong());
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BONE_BLOCK_PLACE,
                SoundSource.PLAYERS, 0.7F, 0.8F + level.getRandom().nextFloat() * 0.4F);
        if (last) {
            // Seconds to ticks rounded up, at least one: 2.5 s gives 50 ticks.
            int life = Math.max(1, Mth.ceil(cfg.boneWallSeconds * 20.0));
            WALLS.add(new Wall(level, user.getUUID(), center, level.getGameTime() + life));
            KarmaFxPacket.send(level, colour, 16,
                    center, axis, (float) Math.max(0.5, cfg.boneWidth), life, level.getRandom().nextLong());
        }
        // White rows strike at once with no behaviour check.
        if (colour == WHITE) {
            for (LivingEntity e : inRow(user, center, axis, forward)) {
                strike(kit, instance, user, e, hit, cfg.boneSpiritualDamage, cfg.boneDamage);
            }
            return;
        }
        // Coloured rows judge behaviour across three ticks.
        Map<LivingEntity, Vec3> before = new HashMap<>();
        // Snapshot of positions for entities in the row now; the delayed check compares against
        // it.
        for (LivingEntity e : inRow(user, center, axis, forward)) {
            before.put(e, e.position());
        }
        KarmaCombat.schedule(user, level.getGameTime() + SAMPLE_TICKS, () -> {
            // Per-tick threshold times the sample span: moveThreshold 0.1 allows 0.3 blocks over
            // three ticks.
            double threshold = Math.max(0.0, cfg.moveThreshold) * SAMPLE_TICKS;
            for (LivingEntity e : inRow(user, center, axis, forward)) {
                Vec3 was = before.get(e);
                // Entities that entered the row after the snapshot have no earlier position and
                // count as moving.
                boolean moving = was == null || e.position().distanceTo(was) > threshold;
                if (colour == BLUE ? moving : !moving) {
                    strike(kit, instance, user, e, hit, cfg.colouredBoneSpiritualDamage, cfg.colouredBoneDamage);
                }
            }
        });
    }

    private static void strike(KarmaCombat.Kit kit, ManasSkillInstance instance, LivingEntity user,
                               LivingEntity e, Set<UUID> hit, double spiritual, double gravity) {
        // Set.add returns false for an entity already hit by any row of this wave.
        if (!hit.add(e.getUUID())) {
            return; // each entity is hit at most once per wave
        }
        if (KarmaCombat.soulHit(kit, instance, user, e, spiritual, gravity, kit.soul())) {
            e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.BONE_BLOCK_BREAK,
                    SoundSource.PLAYERS, 0.8F, 1.3F);
            // Mastery is granted only when the entity that landed is the first one added to this
            // wave's hit set, so at most once per wave.
            if (hit.size() == 1) {
                instance.addMasteryPoint(user);
            }
        }
    }

    /**
     * The nearest live bone wall of {@code owner} within {@code radius} of
     * {@code from} ({@code null} → no wall). Horizontal distance only.
     */
    @Nullable
    public static Vec3 nearestWall(LivingEntity owner, Vec3 from, double radius) {
        long now = owner.level().getGameTime();
        Vec3 best = null;
        // Squared distances throughout; starting at radius² excludes walls beyond the radius.
        double bestDist = radius * radius;
        for (Wall wall : WALLS) {
            // Only unexpired walls in the same level instance belonging to this owner qualify.
            if (wall.level != owner.level() || !wall.owner.equals(owner.getUUID()) || wall.until <= now) {
                continue;
            }
            double d = new Vec3(wall.center.x - from.x, 0, wall.center.z - from.z).lengthSqr();
            // d is squared, so 1.0 means one block horizontally.
            if (d <= bestDist && d > 1.0) { // skip walls closer than one block
                bestDist = d;
                best = wall.center;
            }
        }
        return best;
    }

    /** Bone cage around the picked target; a new cage replaces the target's old one. */
    public static void cage(KarmaCombat.Kit kit, ManasSkillInstance instance, LivingEntity user) {
        MaatConfig cfg = cfg();
        if (KarmaCombat.cooling(instance, user, kit.soul())) {
            return;
        }
        // Pick range is at least 4 blocks.
        LivingEntity target = KarmaCombat.pick(user, Math.max(4.0, cfg.cageRange));
        if (target == null) {
            KarmaSkill.message(user, Component.translatable("trnightmare.maat.cage.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        int life = Math.max(1, Mth.ceil(cfg.cageSeconds * 20.0));
        // Half the target's width plus the configured gap (at least 0.3): width 0.6 and cageRadius
        // 1 give 1.3.
        double radius = target.getBbWidth() * 0.5 + Math.max(0.3, cfg.cageRadius);
        double height = target.getBbHeight() + 0.6;
        Vec3 center = target.position();
        // The replaced cage gets the same end effect tick() sends when a cage ends.
        Cage old = CAGES.remove(target.getUUID());
        if (old != null) {
            KarmaFxPacket.send(old.target, 18, old.center, old.center, 0.0F, 0);
        }
        CAGES.put(target.getUUID(), new Cage(user, target, center, radius, height,
                user.level().getGameTime() + life));
        KarmaFxPacket.send(target, 17, center, new Vec3(radius, height, 0),
                (float) radius, life);
        // The hit's result is ignored; mastery and cooldown follow regardless of whether it
        // landed.
        KarmaCombat.soulHit(kit, instance, user, target, 0.0, cfg.cageDamage, kit.soul());
        instance.addMasteryPoint(user);
        instance.setCoolDown(Math.max(0, cfg.cageCooldownSeconds), kit.soul());
        KarmaSkill.message(user, Component.translatable("trnightmare.maat.cage.closed",
                target.getDisplayName()).withStyle(ChatFormatting.WHITE));
        user.level().playSound(null, center.x, center.y, center.z, SoundEvents.BONE_BLOCK_PLACE,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        user.level().playSound(null, center.x, center.y, center.z, SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.PLAYERS, 0.8F, 0.6F);
    }

    /** Whether {@code entity} is caged. */
    public static boolean caged(LivingEntity entity) {
        return CAGES.containsKey(entity.getUUID());
    }

    public static void tick() {
        if (!WALLS.isEmpty()) {
            // Each wall is tested against its own level's game time.
            WALLS.removeIf(w -> w.until <= w.level.getGameTime());
        }
        if (CAGES.isEmpty()) {
            return;
        }
        CAGES.values().removeIf(cage -> {
            LivingEntity t = cage.target;
            // The cage ends on target death or removal, owner removal, the two being in different
            // levels, or timeout.
            if (!t.isAlive() || t.isRemoved() || cage.owner.isRemoved()
                    || t.level() != cage.owner.level() || t.level().getGameTime() >= cage.until) {
                KarmaFxPacket.send(t, 18, cage.center, cage.center, 0.0F, 0);
                return true; // cage expired or no longer valid
            }
            // Keep the target inside the cage.
            Vec3 off = new Vec3(t.getX() - cage.center.x, 0, t.getZ() - cage.center.z);
            // Free radius for the target's centre: cage radius 1.3 minus half of width 0.6 leaves
            // 1.0.
            double room = Math.max(0.05, cage.radius - t.getBbWidth() * 0.5);
            double len = off.length();
            // Farther than 0.75 past the free radius, the target is teleported to half the free
            // radius along the same bearing (len 2, room 1 puts it 0.5 out) and its height is
            // capped at the cage top.
            if (len > room + 0.75) {
                Vec3 back = len < 1.0E-6 ? Vec3.ZERO : off.scale(room * 0.5 / len);
                t.teleportTo(cage.center.x + back.x,
                        Math.min(t.getY(), cage.center.y + cage.height), cage.center.z + back.z);
                t.setDeltaMovement(Vec3.ZERO);
                // Setting hurtMarked makes the server send the changed motion to the client.
                t.hurtMarked = true;
            } else if (len > room) {
                Vec3 v = t.getDeltaMovement();
                Vec3 in = off.scale(-0.25 / Math.max(1.0E-6, len));
                t.setDeltaMovement(in.x, Math.min(v.y, 0.0), in.z);
                t.hurtMarked = true;
            }
            // Near the roof while rising, vertical speed is reversed and damped to −0.2×.
            if (t.getY() > cage.center.y + cage.height - t.getBbHeight() && t.getDeltaMovement().y > 0) {
                t.setDeltaMovement(t.getDeltaMovement().multiply(1, -0.2, 1));
                t.hurtMarked = true;
            }
            return false;
        });
    }

    /**
     * Drops all walls and cages at once without sending any end effects.
     */
    public static void clear() {
        WALLS.clear();
        CAGES.clear();
    }
}
