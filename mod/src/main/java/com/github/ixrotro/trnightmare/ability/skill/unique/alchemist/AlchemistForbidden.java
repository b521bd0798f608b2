/*
 * Keeps at most one cannon per player in a map keyed by UUID. cannon() raises a breech from the
 * ground, charges MP and registers the cannon. The per-player tick() then fires a shell at each
 * shot interval, and stop() or clearAll() discard the cannon. Each shot's whole arc is stepped
 * tick by tick at firing time, and blast() is scheduled to run after the same number of ticks the
 * shell needs to fly. mass() does not touch the cannon map: it pays once, schedules a scatter of
 * spike pillars and then, a little later, cages on the nearest valid targets.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.skill.unique.AlchemistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Forbidden lanes: the cannon and Mass Transmutation.
 *
 * <p><b>Cannon</b> raises a breech from the ground beside the player for {@code cannonSeconds}
 * and fires shells at whatever the player aims at. Each shell follows a ballistic arc
 * (~{@link #SHELL_GRAVITY} per tick²) swept server-side against terrain and hostiles; on impact a
 * radial blast damages and shoves everything in range, tapering off towards the rim.
 *
 * <p><b>Mass</b> scatters many small spike pillars through the area and cages the closest
 * victims, using the same cage flow as {@link AlchemistEarth}.
 */
public final class AlchemistForbidden {
    /** downward acceleration of a shell, blocks/tick² */
    public static final double SHELL_GRAVITY = 0.04;

    /** the active cannon of each player */
    private static final Map<UUID, Cannon> CANNONS = new HashMap<>();

    /**
     * State of one running cannon. base is the centered point above the raised breech, which shots
     * start from and the range check measures from. until is the game tick when firing ends, and
     * next is the game tick of the next shot, moved forward by tick().
     */
    private static final class Cannon {
        private final Vec3 base;
        private final long until;
        private long next;

        private Cannon(Vec3 base, long until, long next) {
            this.base = base;
            this.until = until;
            this.next = next;
        }
    }

    private AlchemistForbidden() {}

    // ——— cannon ———————————————————————————————————————————————————————————————————————————————————

    public static boolean cannon(AlchemistCasting.Ctx ctx) {
        ServerPlayer player = ctx.player();
        // A second cast is refused before anything is charged or raised, so the running cannon has
        // to expire or be stopped first.
        if (CANNONS.containsKey(player.getUUID())) {
            // only one cannon per player at a time
            AlchemistCasting.message(player, Component.translatable(
                    "trnightmare.alchemist.cannon.active").withStyle(ChatFormatting.GRAY));
            return false;
        }
        AlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        Vec3 flat = ctx.aim().flat();
        // the breech stands off to the player's side, 1.6 out, pointed along the aim
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        // right is flat turned a quarter turn about the vertical, which is the player's right-hand
        // side. Aiming along +z from the origin puts the spot at (-1.6, y, 0.4).
        Vec3 spot = player.position().add(right.scale(1.6)).add(flat.scale(0.4));
        int x = Mth.floor(spot.x);
        int z = Mth.floor(spot.z);
        // Looks for ground in this column near the block under the player's feet.
        // Integer.MIN_VALUE is the not-found result checked just below.
        int s = AlchemistTerrain.surface(level, x, z, Mth.floor(player.getY()) - 1, 2, 4);
        if (s == Integer.MIN_VALUE) {
            AlchemistCasting.message(player, Component.translatable(
                    "trnightmare.alchemist.no_ground").withStyle(ChatFormatting.RED));
            return false;
        }
        AlchemistTerrain.Plan plan = AlchemistEarth.plan(ctx);
        // lift reports how many blocks the column can actually rise, and zero or less means
        // nothing can be raised here.
        int lifted = AlchemistTerrain.lift(plan, x, z, s, 2, null, true);
        if (lifted <= 0) {
            AlchemistCasting.message(player, Component.translatable(
                    "trnightmare.alchemist.no_room").withStyle(ChatFormatting.RED));
            return false;
        }
        // Material made from nothing adds 10% of the base MP times fromNothingCostMultiplier. For
        // example, a 200 MP base with multiplier 2 adds 40, so 240 MP is charged.
        double extra = plan.fromNothing() > 0
                ? EquivalentExchange.mp(player, ctx.instance(), cfg.cannonMagicules) * 0.1
                        * cfg.fromNothingCostMultiplier : 0.0;
        // If payment fails, the plan is never committed and no cannon is registered.
        if (!EquivalentExchange.pay(player, EquivalentExchange.mp(player, ctx.instance(),
                cfg.cannonMagicules) + extra)) {
            return false;
        }
        // Firing time in ticks, at least one second. A cannonSeconds of 6 gives 120 ticks, while 0
        // or a negative value still gives 20.
        int ticks = (int) Math.round(Math.max(1.0, cfg.cannonSeconds) * 20);
        // the raised column lasts a little past the firing time
        AlchemistTerrain.commit(plan, AlchemyMethod.CANNON, ticks + 30, 3);
        // The breech point sits one block above the top of the lifted column, centered on the
        // block.
        Vec3 base = new Vec3(x + 0.5, s + lifted + 1.0, z + 0.5);
        long now = level.getGameTime();
        // The first shot waits 8 ticks after the column rises, and later shots follow
        // cannonShotTicks.
        CANNONS.put(player.getUUID(), new Cannon(base, now + ticks, now + 8));
        // the mount effect for the firing time, and the eruption of the raised column
        AlchemistFxPacket.send(level, player.getId(),
                9, base, flat, 1.0F, ticks + 10,
                AlchemistTerrain.color(level, plan.material()));
        AlchemistFxPacket.send(level, player.getId(),
                2, base.subtract(0, lifted, 0), base, 1.2F, 20,
                AlchemistTerrain.color(level, plan.material()));
        level.playSound(null, base.x, base.y, base.z, SoundEvents.PISTON_EXTEND,
                SoundSource.PLAYERS, 1.2F, 0.5F);
        return true;
    }

    /** fires on the shot interval until the time runs out or the player strays over 48 blocks from the breech */
    public static void tick(AlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player) {
        Cannon cannon = CANNONS.get(player.getUUID());
        if (cannon == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // The distance is compared squared against 48² = 2304, so no square root is taken.
        if (now >= cannon.until || cannon.base.distanceToSqr(player.position()) > 48.0 * 48.0) {
            stop(player);
            return;
        }
        if (now >= cannon.next) {
            // The interval is floored at 4 ticks, so even a config of 1 fires at most five shots a
            // second.
            cannon.next = now + Math.max(4, AlchemistConfig.get().cannonShotTicks);
            // A new context is built for every shot, so each shell follows the player's current
            // look, out to 64 blocks.
            AlchemistCasting.Ctx ctx = new AlchemistCasting.Ctx(skill, instance, player, level,
                    AlchemyMethod.CANNON, AlchemistCasting.aim(player, 64.0), true);
            fire(ctx, cannon);
        }
    }

    /**
     * Picks the target, simulates the full shell flight at once, sends the flight effect and
     * schedules blast() for as many ticks as the simulated shell took.
     */
    private static void fire(AlchemistCasting.Ctx ctx, Cannon cannon) {
        ServerLevel level = ctx.level();
        AlchemistConfig cfg = ctx.cfg();
        LivingEntity aimed = ctx.aim().entity();
        // A living entity under the aim is targeted at half its height; otherwise the shell goes
        // to the aim point.
        Vec3 target = aimed != null
                ? aimed.position().add(0, aimed.getBbHeight() * 0.5, 0) : ctx.aim().point();
        Vec3 dir = target.subtract(cannon.base);
        // A target almost exactly at the breech would give a near-zero vector, so the horizontal
        // aim is used to keep normalize valid.
        if (dir.lengthSqr() < 1.0E-4) {
            dir = ctx.aim().flat();
        }
        dir = dir.normalize();
        Vec3 muzzle = cannon.base.add(0, 0.55, 0).add(dir.scale(1.3));
        double speed = Math.max(0.5, cfg.cannonShellSpeed);
        double dist = target.distanceTo(muzzle);
        // flight estimates the flight time in ticks. For example, 20 blocks at speed 2 gives 10
        // ticks, so the shell starts with an extra 0.04 × 10 × 0.5 = 0.2 blocks/tick of upward
        // speed.
        double flight = dist / speed;
        // aim where the arc actually passes: start the shell high enough that the gravity sag
        // (about SHELL_GRAVITY per tick²) is pre-compensated against the flight time
        Vec3 vel = target.subtract(muzzle).normalize().scale(speed).add(0, SHELL_GRAVITY * flight * 0.5, 0);

        // sweep the arc against terrain + hostiles (Electromaster's validity predicate)
        Vec3 pos = muzzle;
        Vec3 impact = null;
        int ticks = 0;
        // Each loop step moves the shell one tick, for at most 80 ticks. Gravity is applied after
        // the move, so over n ticks the shell drops 0.04 × n(n−1)/2 blocks.
        for (int t = 1; t <= 80; t++) {
            Vec3 next = pos.add(vel);
            BlockHitResult hit = level.clip(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, ctx.player()));
            // A block hit shortens the segment, so the entity check below only sees entities in
            // front of the terrain.
            Vec3 stop = hit.getType() == HitResult.Type.MISS ? null
                    : hit.getLocation();
            Vec3 end = stop == null ? next : stop;
            double best = Double.MAX_VALUE;
            // Among the valid entities whose slightly enlarged boxes the segment crosses, the one
            // nearest the segment start wins and replaces the block hit.
            for (Entity entity : level.getEntities(ctx.player(), new AABB(pos, end).inflate(1.0),
                    e -> ElectromasterWorld.valid(ctx.player(), e))) {
                Optional<Vec3> clip = entity.getBoundingBox().inflate(0.3).clip(pos, end);
                if (clip.isPresent() && clip.get().distanceToSqr(pos) < best) {
                    best = clip.get().distanceToSqr(pos);
                    stop = clip.get();
                }
            }
            if (stop != null) {
                impact = stop;
                ticks = t;
                break;
            }
            pos = next;
            vel = vel.add(0, -SHELL_GRAVITY, 0);
        }
        // A shell that hits nothing within 80 ticks detonates wherever its last step left it.
        if (impact == null) {
            impact = pos;
            ticks = 80;
        }
        Vec3 at = impact;
        // the shell's flight effect from muzzle to impact
        AlchemistFxPacket.send(level, ctx.player().getId(), 10,
                muzzle, at, 0.04F, ticks, 0);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.DRAGON_FIREBALL_EXPLODE,
                SoundSource.PLAYERS, 0.5F, 1.4F);
        // at is a final copy of impact so the lambda can capture it. Delaying by ticks makes the
        // damage land when the flight effect arrives.
        AlchemistCasting.schedule(level, ticks, () -> blast(ctx, at));
    }

    /** the impact: radial damage + knockback off the center */
    private static void blast(AlchemistCasting.Ctx ctx, Vec3 at) {
        ServerLevel level = ctx.level();
        AlchemistConfig cfg = ctx.cfg();
        // The blast radius is floored at 0.5 blocks.
        double radius = Math.max(0.5, cfg.cannonBlastRadius);
        float full = AlchemistEarth.damage(ctx, cfg.cannonDamage, 1.5F);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), e -> ElectromasterWorld.valid(ctx.player(), e))) {
            // Distance is measured from the target's body center. The check allows half the
            // target's width beyond the radius, so wide mobs at the edge are still caught.
            double d = target.position().add(0, target.getBbHeight() * 0.5, 0).distanceTo(at);
            if (d > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // full at the point, half at the rim — the taper
            AlchemistEarth.hurt(ctx, target, (float) (full * (1.0 - 0.5 * Math.min(1.0, d / radius))));
            if (!ArtSupport.noForcedMove(target)) {
                Vec3 push = target.position().subtract(at);
                // A target exactly at the center gets (0,1,0), whose zero x and z mean it only
                // receives the fixed 0.35 upward push.
                push = push.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : push.normalize();
                target.push(push.x * 0.6, 0.35, push.z * 0.6);
                // hurtMarked makes the server send the changed velocity to the client.
                target.hurtMarked = true;
            }
        }
        // the detonation effect
        AlchemistFxPacket.send(level, ctx.player().getId(), 11,
                at, Vec3.ZERO, (float) radius, 24, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    // ——— mass transmutation ———————————————————————————————————————————————————————————————————————

    public static boolean mass(AlchemistCasting.Ctx ctx) {
        ServerPlayer player = ctx.player();
        AlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        // The cost is paid up front, before any column or target is looked at, so a cast over
        // empty ground still spends it.
        if (!EquivalentExchange.pay(player, EquivalentExchange.mp(player, ctx.instance(),
                cfg.massMagicules))) {
            return false;
        }
        Vec3 center = ctx.aim().ground();
        double radius = Math.max(2.0, cfg.massRadius);
        int count = Math.max(1, cfg.massSpikes);
        // hit is one set shared by every scheduled spike and handed to each spikeAt call. columns
        // holds packed x/z keys with y fixed at 0.
        Set<Integer> hit = new HashSet<>();
        Set<Long> columns = new HashSet<>();
        // unit is each spike's share of massMagicules, passed to every spike.
        double unit = cfg.massMagicules / count;
        int refY = Mth.floor(center.y) - 1;
        AlchemistFxPacket.send(level, player.getId(), 0, center.add(0, 0.02, 0),
                new Vec3(0, 1, 0), (float) radius, 34,
                AlchemyType.FORBIDDEN.ordinal() | 0x10);
        for (int i = 0; i < count; i++) {
            // golden-angle scatter for an even spread over the disc
            double r = radius * Math.sqrt((i + 0.5) / count);
            double ang = i * 2.399963;
            int x = Mth.floor(center.x + Math.cos(ang) * r);
            int z = Mth.floor(center.z + Math.sin(ang) * r);
            // Two scatter points in the same block column would stack, so only the first one gets
            // a spike.
            if (!columns.add(BlockPos.asLong(x, 0, z))) {
                continue;
            }
            // Heights alternate between 2 and 3 blocks, with one more inside the inner 40% of the
            // radius.
            int h = 2 + (i % 2) + (r < radius * 0.4 ? 1 : 0);
            // The delay grows with distance, from 2 ticks at the center to 12 at the rim, so the
            // pillars ripple outward.
            int delay = 2 + (int) Math.round(r / radius * 10);
            AlchemistCasting.schedule(level, delay, () -> AlchemistEarth.spikeAt(ctx, x, z, refY, h,
                    hit, unit, cfg.spikeDamage, AlchemyMethod.MASS));
        }
        // cage the closest victims, staggered just behind the scatter
        List<LivingEntity> foes = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, 4.0, radius),
                e -> ElectromasterWorld.valid(player, e)
                        && e.position().distanceToSqr(center) <= radius * radius));
        // Sorting nearest first makes the cage cap pick the closest victims. The filter's
        // squared-distance test is a true sphere check, and the 4-block-tall query box only bounds
        // it.
        foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(center)));
        // A negative massCages is treated as zero cages.
        int cages = Math.min(foes.size(), Math.max(0, cfg.massCages));
        for (int i = 0; i < cages; i++) {
            LivingEntity foe = foes.get(i);
            // Cages start at tick 14, after the farthest spike at tick 12, and follow 2 ticks
            // apart. A foe that died in the meantime is skipped, and a null plan means no cage
            // fits there.
            AlchemistCasting.schedule(level, 14 + i * 2, () -> {
                if (!foe.isAlive()) {
                    return;
                }
                AlchemistTerrain.Plan plan = AlchemistEarth.cagePlan(ctx, foe);
                if (plan != null) {
                    AlchemistEarth.commitCage(ctx, foe, plan);
                }
            });
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.0F, 1.4F);
        return true;
    }

    // ——— lifecycle ————————————————————————————————————————————————————————————————————————————————

    public static void stop(ServerPlayer player) {
        // Removing the entry ends the cannon at once, and the teardown effect is sent only when a
        // cannon actually existed.
        Cannon cannon = CANNONS.remove(player.getUUID());
        if (cannon != null) {
            AlchemistFxPacket.send(player.serverLevel(), player.getId(),
                    13, cannon.base, Vec3.ZERO, 1.0F, 1, 0);
        }
    }

    public static void stop(Player player) {
        if (player instanceof ServerPlayer server) {
            stop(server);
        } else {
            // A player that is not a ServerPlayer has no server level to send the effect to, so
            // only the map entry is dropped.
            CANNONS.remove(player.getUUID());
        }
    }

    /**
     * Drops every cannon without sending any effect.
     */
    public static void clearAll() {
        CANNONS.clear();
    }
}
