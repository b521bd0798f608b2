/*
 * Runs two delayed earth attacks on the server: an eruption at an aimed ground point that goes off
 * after a warning, and a line of blades that travels along the ground a little each tick.
 * catastrophe and gladius check the aim, the ground and the energy, then queue state in static
 * lists; every effect happens on later ticks, when the server tick handler works through those
 * lists. An eruption slows hostiles while its warning runs, then damages and launches them, and
 * may dig a crater whose removed blocks are queued to be put back. When the server stops, every
 * pending crater is refilled at once and all queues are emptied.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.gideon;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GideonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class GideonCombat {

    /**
     * A queued catastrophe: center is the ground point, power scales the damage, and at is the
     * game time of detonation.
     */
    private record Eruption(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Vec3 center,
                            double radius, double power, long at) {}

    /**
     * Mutable state of one gladius wave: travelled is the distance covered along dir, capped at
     * length, and hit holds the UUIDs already struck so each entity is hurt once per wave.
     */
    private final static class Blades {
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final Vec3 origin;
        final Vec3 dir;
        final double length;
        final double speed;
        final double width;
        final double power;
        final Set<UUID> hit = new HashSet<>();
        double travelled = 0;
        /**
         * Last ground height reached; the next ground scan starts here, so the wave follows the
         * terrain instead of the origin height.
         */
        double y;
        boolean dead;

        Blades(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Vec3 origin, Vec3 dir,
               double length, double speed, double width, double power) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.origin = origin;
            this.dir = dir;
            this.length = length;
            this.speed = speed;
            this.width = width;
            this.power = power;
            this.y = origin.y;
        }
    }

    // Blocks a crater removed, waiting to be put back.
    private record Removed(BlockPos pos, BlockState state) {}
    /**
     * A crater waiting to be refilled at game time at; area is the box searched for entities left
     * inside restored blocks.
     */
    private record Restore(ServerLevel level, List<Removed> blocks, AABB area, long at) {}

    /**
     * The queues are shared by every level and owner; each entry carries its own level, and
     * entries whose owner has died or changed level are dropped.
     */
    private final static List<Eruption> ERUPTIONS = new ArrayList<>();
    private final static List<Blades> BLADES = new ArrayList<>();
    private final static List<Restore> RESTORES = new ArrayList<>();

    private GideonCombat() {}

    private static NightmareUltSkillConfig.Gideon cfg() {
        return GideonSkill.cfg();
    }

    /**
     * Builds the damage through GraceSkill with the earth elemental type and the given mode, then
     * tags it with the earth element when it is a Tensura source.
     */
    private static DamageSource source(LivingEntity owner, ManasSkillInstance instance, int mode) {
        DamageSource source = GraceSkill.source(owner, instance, TensuraDamageTypes.EARTH_ELEMENTAL, mode);
        if (source instanceof TensuraDamageSource tds) tds.tensura$setElement(Element.EARTH);
        return source;
    }

    private static void fail(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            // The true flag puts the red message on the action bar; non-player owners get no
            // feedback.
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
    }

    // Scans down from `up` blocks above the point for a solid block with open space above it.
    // Returns the standing position (one above solid) or null when nothing is found.
    private static @Nullable Vec3 ground(ServerLevel level, Vec3 at, int up, int down) {
        // Scans from up blocks above to down blocks below, taking the highest match; with at.y
        // 64.3 and up 2 it starts at y 66, and a solid 63 with open 64 returns y 64 at the same x
        // and z.
        BlockPos start = BlockPos.containing(at.x, at.y + up, at.z);
        for (int i = 0; i <= up + down; i++) {
            BlockPos pos = start.below(i);
            if (level.getBlockState(pos).blocksMotion() && !level.getBlockState(pos.above()).blocksMotion()) {
                return new Vec3(at.x, pos.getY() + 1, at.z);
            }
        }
        return null;
    }

    /**
     * Drops the vertical part and normalizes; a near-vertical vector (squared length under 0.0001)
     * falls back to the yaw facing, where yaw 0 is +Z and yaw 90 gives (-1, 0, 0).
     */
    private static Vec3 flat(Vec3 v, float yaw) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        if (f.lengthSqr() < 0.0001) {
            double yr = Math.toRadians(yaw);
            return new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        }
        return f.normalize();
    }

    private static float yawOf(Vec3 dir) {
        // Inverse of flat's yaw fallback: (-1, 0, 0) gives atan2(1, 0), which is 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    /**
     * Aims at a targeted entity within range, otherwise at the looked-at block; a miss or no
     * ground fails with a message, and energy is checked only once a valid center exists. Returns
     * true once the eruption is queued.
     */
    public static boolean catastrophe(ManasSkillInstance instance, LivingEntity owner, ServerLevel level, double power) {
        NightmareUltSkillConfig.Gideon c = cfg();
        double range = Math.max(4.0, c.catastropheRange);

        Entity target = LegacySkillHelper.getTargetingEntity(owner, range, false, true);
        Vec3 aim;
        if (target != null) {
            aim = target.position();
        } else {
            BlockHitResult hit = LegacySkillHelper.getPlayerPOVHitResult(level, owner,
                    ClipContext.Fluid.NONE, (float) range);
            if (hit.getType() == HitResult.Type.MISS) {
                fail(owner, "trnightmare.gideon.no_ground");
                return false;
            }
            aim = hit.getLocation();
        }

        // Snaps the aim to ground found between 2 above and 16 below it.
        Vec3 center = ground(level, aim, 2, 16);
        if (center == null) {
            fail(owner, "trnightmare.gideon.no_ground");
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(owner, 0, c.catastropheCost)) return false;

        double radius = Math.max(2.0, c.catastropheRadius);
        // At least one tick, so detonation always falls on a later server tick; a warn of 40
        // detonates 40 game ticks after now.
        int warn = Math.max(1, c.catastropheWarnTicks);
        ERUPTIONS.add(new Eruption(level, owner, instance, center, radius, power,
                level.getGameTime() + warn));

        owner.swing(InteractionHand.MAIN_HAND, true);
        CreationFxPacket.send(level, owner.getId(), 10,
                warn, center, (float) radius, owner.getYRot(), (float) power);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2F, 0.4F);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.STONE_BREAK,
                SoundSource.PLAYERS, 1.5F, 0.5F);
        return true;
    }

    /**
     * Fires toward a targeted entity when there is one, else along the look direction, both
     * flattened to the ground plane. The wave starts on ground at most 1 above or 4 below the
     * owner, moves at least 0.25 blocks per tick and has a half-width of at least 0.5.
     */
    public static boolean gladius(ManasSkillInstance instance, LivingEntity owner, ServerLevel level, double power) {
        NightmareUltSkillConfig.Gideon c = cfg();
        double length = Math.max(2.0, c.gladiusLength);

        Entity target = LegacySkillHelper.getTargetingEntity(owner, length, false, true);
        Vec3 dir = target != null
                ? flat(target.position().subtract(owner.position()), owner.getYRot())
                : flat(owner.getLookAngle(), owner.getYRot());

        Vec3 start = ground(level, owner.position(), 1, 4);
        if (start == null) {
            fail(owner, "trnightmare.gideon.no_ground");
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(owner, 0, c.gladiusCost)) return false;

        BLADES.add(new Blades(level, owner, instance, start, dir, length,
                Math.max(0.25, c.gladiusSpeed), Math.max(0.5, c.gladiusWidth), power));
        owner.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        return true;
    }

    /**
     * Each server tick advances eruptions, then blades, then the restores that are due.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickEruptions();
        tickBlades();
        tickRestores(false);
    }

    /**
     * Refills pending craters before clearing so dug blocks are not lost; queued eruptions and
     * blades are dropped without going off.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        tickRestores(true);
        ERUPTIONS.clear();
        BLADES.clear();
        RESTORES.clear();
    }

    private static boolean gone(LivingEntity owner, ServerLevel level) {
        return !owner.isAlive() || owner.level() != level;
    }

    /**
     * Due eruptions are collected and detonated only after the loop ends, so erupt never runs
     * during the iteration over ERUPTIONS. Each entry reads its own level's game time.
     */
    private static void tickEruptions() {
        if (ERUPTIONS.isEmpty()) return;
        var it = ERUPTIONS.iterator();
        List<Eruption> due = new ArrayList<>();
        while (it.hasNext()) {
            Eruption e = it.next();
            if (gone(e.owner(), e.level())) {
                it.remove();
                continue;
            }
            long now = e.level().getGameTime();
            if (now >= e.at()) {
                it.remove();
                due.add(e);
            } else if (now % 5 == 0) {
                // Slow the targets inside the area while the warning runs.
                for (LivingEntity target : victims(e)) {
                    // Slowness amplifier 2 for 10 ticks, not ambient, no particles, icon shown.
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 2, false, false, true), e.owner());
                }
                if (now % 10 == 0) {
                    e.level().playSound(null, e.center().x, e.center().y, e.center().z,
                            SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.6F, 0.4F);
                }
            }
        }
        for (Eruption e : due) erupt(e);
    }

    // Hostile entities inside the eruption column.
    private static List<LivingEntity> victims(Eruption e) {
        double r = e.radius();
        Vec3 c = e.center();
        return e.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r, c.y - 3, c.z - r, c.x + r, c.y + r, c.z + r),
                t -> GraceSkill.hostile(e.owner(), t)
                        && ((t.getX() - c.x) * (t.getX() - c.x) + (t.getZ() - c.z) * (t.getZ() - c.z)) <= r * r);
    }

    private static void erupt(Eruption e) {
        NightmareUltSkillConfig.Gideon c = cfg();
        ServerLevel level = e.level();
        Vec3 center = e.center();
        double r = e.radius();
        DamageSource source = source(e.owner(), e.instance(), GideonSkill.MODE_CATASTROPHE);
        // The rim's damage share is clamped to the range 0 to 1.
        double edge = Math.max(0, Math.min(1, c.catastropheEdgeShare));

        for (LivingEntity target : victims(e)) {
            Vec3 to = new Vec3(target.getX() - center.x, 0, target.getZ() - center.z);
            double k = Math.min(1, to.length() / r); // 0 at centre, 1 at the rim
            // Damage falls linearly from full at the center to edge at the rim; with edge 0.4 and
            // a target at half radius, k is 0.5 and share = 1 - 0.6 * 0.5 = 0.7.
            double share = 1.0 + (edge - 1.0) * k;
            GraceSkill.strike(target, source, c.catastropheDamage * e.power() * share);
            // Outward push grows from 0.2 at the center to 0.7 at the rim; a target exactly at the
            // center gets none, since a zero vector cannot be normalized.
            Vec3 out = to.lengthSqr() < 0.0001 ? Vec3.ZERO : to.normalize().scale(0.5 * k + 0.2);
            // Keeps 20% of horizontal speed, drops vertical speed and adds lift scaled from 1.0
            // times catastropheLaunch at the center to 0.7 at the rim.
            target.setDeltaMovement(target.getDeltaMovement()
                    .multiply(0.2, 0, 0.2)
                    .add(out.x, c.catastropheLaunch * (0.7 + 0.3 * (1 - k)), out.z));
            // Marks the velocity change so it is sent to clients.
            target.hurtMarked = true;
        }

        // The crater needs both the config switch and the game rule that allows skill griefing.
        if (c.catastropheCrater && TensuraGameRules.canSkillGrief(level)) {
            crater(level, center, c);
        }

        CreationFxPacket.send(level, e.owner().getId(), 11,
                0, center, (float) r, e.owner().getYRot(), (float) e.power());
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 3.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 2.0F, 0.35F);
    }

    // Digs a round crater of earth-breakable blocks and remembers them so they can be restored later.
    private static void crater(ServerLevel level, Vec3 center, NightmareUltSkillConfig.Gideon c) {
        int r = Math.max(1, c.craterRadius);
        int depth = Math.max(1, c.craterDepth);
        // center sits on top of a block, so half a block down is the block beneath it.
        BlockPos base = BlockPos.containing(center.x, center.y - 0.5, center.z);
        List<Removed> removed = new ArrayList<>();

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Round hole, deepest at the middle.
                double d2 = (double) (dx * dx + dz * dz) / (r * r);
                if (d2 > 1.0) continue;
                int deep = (int) Math.round(depth * (1.0 - d2));
                if (deep <= 0) continue;

                // Topmost surface block in a 7-tall column around the base.
                BlockPos top = null;
                // Searches from 3 above to 3 below the base so slopes still find a surface.
                for (int dy = 3; dy >= -3; dy--) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (level.getBlockState(pos).blocksMotion()
                            && !level.getBlockState(pos.above()).blocksMotion()) {
                        top = pos;
                        break;
                    }
                }
                if (top == null) continue;

                for (int dy = 0; dy < deep; dy++) {
                    BlockPos pos = top.below(dy);
                    BlockState state = level.getBlockState(pos);
                    // Skipped blocks stay in place but still count toward the depth, so a column
                    // never digs past deep blocks below its top.
                    if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                    if (state.hasBlockEntity() || state.getDestroySpeed(level, pos) < 0) continue;
                    if (!state.is(TensuraBlockTags.EARTH_SKILL_BREAKABLE)) continue;
                    removed.add(new Removed(pos.immutable(), state));
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // When nothing was removed or restore seconds is 0 or less, nothing is queued and the
        // blocks stay removed; the delay is in seconds at 20 ticks each.
        if (!removed.isEmpty() && c.craterRestoreSeconds > 0) {
            // The box reaches r + 1 sideways and depth + 4 up and down from the base, covering
            // anyone standing in or near the hole.
            AABB area = new AABB(base).inflate(r + 1.0, depth + 4.0, r + 1.0);
            RESTORES.add(new Restore(level, removed, area,
                    level.getGameTime() + c.craterRestoreSeconds * 20L));
        }
    }

    // Puts removed blocks back bottom-up once due, or all of them when the server stops.
    private static void tickRestores(boolean all) {
        if (RESTORES.isEmpty()) return;
        var it = RESTORES.iterator();
        while (it.hasNext()) {
            Restore restore = it.next();
            // With all set, the due time is ignored.
            if (!all && restore.level().getGameTime() < restore.at()) continue;
            it.remove();

            List<Removed> blocks = new ArrayList<>(restore.blocks());
            // Lowest first, so each refilled block goes in above the ones already refilled beneath
            // it.
            blocks.sort(Comparator.comparingInt(b -> b.pos().getY()));
            for (Removed block : blocks) {
                // Only refill positions that are still empty.
                if (restore.level().getBlockState(block.pos()).isAir()) {
                    restore.level().setBlock(block.pos(), block.state(), 3);
                }
            }

            // The floor coming up under someone's feet must not suffocate them.
            for (LivingEntity living : restore.level().getEntitiesOfClass(LivingEntity.class, restore.area())) {
                // Up to 8 lifts, each to the next whole block above the current floor; y 62.4
                // becomes 63.
                for (int i = 0; i < 8 && living.isInWall(); i++) {
                    living.setPos(living.getX(), Math.floor(living.getY()) + 1, living.getZ());
                }
            }
        }
    }

    private static void tickBlades() {
        if (BLADES.isEmpty()) return;
        var it = BLADES.iterator();
        while (it.hasNext()) {
            Blades b = it.next();
            if (gone(b.owner, b.level)) {
                it.remove();
                continue;
            }
            // Step a block at a time so the ground check and hits see every block.
            double next = Math.min(b.length, b.travelled + b.speed);
            for (double d = Math.floor(b.travelled) + 1; d <= next && !b.dead; d += 1) {
                step(b, d);
            }
            b.travelled = next;
            // A wave ends when it finds no ground or reaches its full length.
            if (b.dead || b.travelled >= b.length) it.remove();
        }
    }

    private static void step(Blades b, double d) {
        NightmareUltSkillConfig.Gideon c = cfg();
        // Point d blocks from the origin along the flat direction; its height comes from the
        // ground scan below.
        Vec3 along = b.origin.add(b.dir.scale(d));

        // Follow the terrain up to two blocks up or four down; no ground ends the run.
        Vec3 g = ground(b.level, new Vec3(along.x, b.y, along.z), 2, 4);
        if (g == null) {
            b.dead = true;
            return;
        }
        b.y = g.y;
        double w = b.width;
        DamageSource source = source(b.owner, b.instance, GideonSkill.MODE_GLADIUS);

        // Hit box spans the half-width on each side, from half a block below the ground to 3 above
        // it, and skips anyone this wave has already struck.
        for (LivingEntity target : b.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(g.x - w, g.y - 0.5, g.z - w, g.x + w, g.y + 3, g.z + w),
                t -> GraceSkill.hostile(b.owner, t) && !b.hit.contains(t.getUUID()))) {
            b.hit.add(target.getUUID());
            GraceSkill.strike(target, source, c.gladiusDamage * b.power);
            // Keeps 20% of horizontal speed, drops vertical speed, pushes 0.4 along the wave and
            // adds gladiusLaunch upward.
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.2, 0, 0.2)
                    .add(b.dir.x * 0.4, c.gladiusLaunch, b.dir.z * 0.4));
            target.hurtMarked = true;
        }

        // Effect every second block, sound every fourth.
        int index = (int) Math.round(d);
        if (index % 2 == 0) {
            CreationFxPacket.send(b.level, b.owner.getId(), 12,
                    0, g, (float) w, yawOf(b.dir), (float) (0.8 + 0.2 * (index % 3)));
        }
        if (index % 4 == 0) {
            b.level.playSound(null, g.x, g.y, g.z, SoundEvents.STONE_BREAK, SoundSource.PLAYERS,
                    1.4F, 0.5F + 0.1F * (index % 3));
        }
    }
}
