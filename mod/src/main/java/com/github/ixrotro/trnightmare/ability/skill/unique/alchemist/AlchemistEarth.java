/*
 * Casts the earth-shaping alchemy techniques: a spike line, a launch pillar, a wall, a cage, a pit
 * and a bridge. Each cast fills an AlchemistTerrain.Plan through lift, dig or place calls, then
 * charges magicules through EquivalentExchange, and only then commits the plan as a timed
 * construct. The charge must come after the plan is filled, because the from-nothing surcharge
 * depends on how many planned blocks were conjured rather than moved. After committing, most casts
 * record an AlchemistCombos.Link, send an AlchemistFxPacket and play a sound. The spike line
 * differs: it pays its base cost up front and schedules one spikeAt call per column, and those
 * calls share a set of already-hit entities.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder for the earth casts; the private constructor keeps it from being
 * instantiated.
 */
public final class AlchemistEarth {

    private AlchemistEarth() {}

    /** Construct lifetime: the configured span (seconds) x (1 + Construct Duration). */
    public static int duration(AlchemistCasting.Ctx c, int seconds) {
        double boost = Math.max(0.0, EquivalentExchange.flag(c.player(), "construct_duration"));
        // Converts seconds to ticks and scales by the bonus, which is clamped so it is never
        // negative; seconds below 1 count as 1. Example: 10 s with a 0.5 bonus gives 10*20*1.5 =
        // 300 ticks, and 0 s with no bonus gives 20 ticks.
        return (int) Math.round(Math.max(1, seconds) * 20.0 * (1.0 + boost));
    }

    public static float damage(AlchemistCasting.Ctx c, double base, float hardness) {
        double bonus = Math.max(0.0, EquivalentExchange.flag(c.player(), "earth_damage"));
        // Damage is the base times the terrain hardness factor times (1 + bonus), with the bonus
        // clamped at zero so a negative flag cannot lower damage. Example: base 6, factor 1.5 and
        // bonus 0.2 give 10.8.
        return (float) (base * AlchemistTerrain.hardnessFactor(hardness) * (1.0 + bonus));
    }

    public static void hurt(AlchemistCasting.Ctx c, LivingEntity target, float amount) {
        // Every earth hit goes through the skill's own damage source, typed as earth elemental and
        // credited to the caster.
        target.hurt(c.skill().createSource(c.instance(), c.player(), TensuraDamageTypes.EARTH_ELEMENTAL, 0),
                amount);
    }

    public static AlchemistTerrain.Plan plan(AlchemistCasting.Ctx c) {
        // Starts an empty plan for the caster with the resolved supply attached; the supply can be
        // null, which spikeAt checks for. The pit builds its plan without this helper, so it has
        // no supply.
        return new AlchemistTerrain.Plan(c.level(), c.player())
                .supply(AlchemistSupply.resolve(c.player(), c.instance()));
    }

    /** Hits needed to break the cage, mastery raising it toward the full escape count. */
    public static int cageHits(AlchemistCasting.Ctx c) {
        AlchemistConfig cfg = c.cfg();
        ManasSkillInstance inst = c.instance();
        // Progress is 1 when mastered and 0 when the maximum mastery is not positive, which avoids
        // dividing by zero; otherwise it is the mastery ratio clamped to 0..1.
        double progress = inst.isMastered(c.player()) ? 1.0
                : inst.getMaxMastery() <= 0 ? 0.0
                : net.minecraft.util.Mth.clamp(
                        inst.getMastery() / inst.getMaxMastery(), 0.0, 1.0);
        // Example: 3 escape hits, 4 mastery hits and progress 0.6 give 3 + floor(2.4) = 5; a
        // negative mastery bonus is treated as 0.
        int hits = cfg.cageEscapeHits
                + (int) Math.floor(Math.max(0, cfg.cageEscapeHitsMastery) * progress);
        // The result is never below cageBlockHits, and never below 1. With cageBlockHits 6, the 5
        // computed above becomes 6.
        return Math.max(Math.max(1, cfg.cageBlockHits), hits);
    }

    /** Boss-tier targets cannot be held for long. */
    public static boolean strong(LivingEntity target) {
        // Players are never treated as strong, so a caged player never gets a shatter timer.
        if (target instanceof Player) return false;
        double healthLimit = AlchemistConfig.get().cageStrongHealth;
        // A boss always counts as strong; a limit of 0 or less switches off the max-health test.
        return BloodRite.isBoss(target)
                || (healthLimit > 0.0 && target.getMaxHealth() >= healthLimit);
    }

    /** Schedules the shattering of a cage after the configured delay. */
    public static void scheduleShatter(AlchemistCasting.Ctx c, @Nullable TransmutationData.Construct cage,
                                       LivingEntity target) {
        // A null construct means no cage was committed, so nothing is scheduled.
        if (cage == null) return;
        ServerLevel level = c.level();
        // Seconds become ticks, and a negative setting is clamped to an immediate shatter.
        int delay = (int) Math.round(Math.max(0.0, c.cfg().cageShatterSeconds) * 20.0);
        AlchemistCasting.schedule(level, delay, () -> {
            TransmutationData data = TransmutationData.get(level);
            // By the time this runs the cage may already have been broken or expired, or its chunk
            // unloaded; restoring is skipped in those cases.
            if (!data.alive(cage) || !AlchemistTerrain.loaded(level, cage)) return;
            AlchemistTerrain.restore(level, cage, true);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.ANVIL_DESTROY, SoundSource.HOSTILE, 1.0F, 0.6F);
            // The notice goes only to a living caster, though the cage is restored either way.
            if (c.player().isAlive()) {
                AlchemistCasting.message(c.player(), Component.translatable(
                                "trnightmare.alchemist.cage.shattered", target.getDisplayName())
                        .withStyle(ChatFormatting.GRAY));
            }
        });
    }

    /* ---------------- shared casting helpers ---------------- */

    /** Extra MP for the share of the plan's blocks conjured from nothing. */
    private static double nothingExtra(AlchemistCasting.Ctx c, AlchemistTerrain.Plan plan, double cost) {
        // There is no surcharge when nothing was conjured or nothing was lifted; this also guards
        // the division below.
        if (plan.fromNothing() <= 0 || plan.lifted() <= 0) return 0.0;
        // Example: 10 lifted blocks with 4 from nothing, a 50 MP cost and a multiplier of 3 give
        // 50*0.4*2 = 40 extra. A multiplier of 1 or less adds nothing.
        double share = (double) plan.fromNothing() / plan.lifted();
        return EquivalentExchange.mp(c.player(), c.instance(), cost) * share
                * Math.max(0.0, c.cfg().fromNothingCostMultiplier - 1.0);
    }

    /** Pays the base cost of a plan plus its from-nothing surcharge. */
    private static boolean payPlan(AlchemistCasting.Ctx c, AlchemistTerrain.Plan plan, double cost) {
        // Base cost and surcharge are paid in a single call, so the cast is charged in full or not
        // at all.
        double total = EquivalentExchange.mp(c.player(), c.instance(), cost)
                + nothingExtra(c, plan, cost);
        return EquivalentExchange.pay(c.player(), total);
    }

    /** A small dust eruption at the base of whatever just rose. */
    private static void eruption(AlchemistCasting.Ctx c, AlchemistTerrain.Plan plan, Vec3 base, double height,
                                 float radius) {
        int color = AlchemistTerrain.color(c.level(), plan.material());
        AlchemistFxPacket.send(c.level(), c.player().getId(), 2, base,
                base.add(0.0, height, 0.0), radius, 20, color);
    }

    /** Tells the caster there is no ground to work with. */
    private static void noGround(AlchemistCasting.Ctx c) {
        AlchemistCasting.message(c.player(), Component.translatable("trnightmare.alchemist.no_ground")
                .withStyle(ChatFormatting.RED));
    }

    /* ---------------- spike ---------------- */

    /**
     * Raises a row of spikes from the ground toward the aimed point. Targets
     * caught in them take earth damage and are knocked up.
     */
    public static boolean spikeLine(AlchemistCasting.Ctx c) {
        AlchemistConfig config = c.cfg();
        Vec3 origin = c.player().position();
        // The aim is flattened to horizontal. If it is under 1.5 blocks away, the aim's own flat
        // direction is used instead, so the code never normalises a near-zero vector.
        Vec3 dir = c.aim().point().subtract(origin);
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        double distance = flat.length();
        if (distance < 1.5) flat = c.aim().flat();
        else flat = flat.scale(1.0 / distance);
        // Example: an aim 6 blocks away gives length 7.5, within [4, range], so steps is 7.
        double length = Mth.clamp(distance + 1.5, 4.0,
                AlchemistCasting.range(AlchemyMethod.SPIKE_LINE, c.player()));
        int steps = Math.max(3, (int) Math.floor(length));

        // The base cost is paid once, before any column rises; if it fails, nothing is scheduled.
        if (!EquivalentExchange.pay(c.player(),
                EquivalentExchange.mp(c.player(), c.instance(), config.spikeMagicules))) return false;

        // Shared by every scheduled column, so an entity is damaged at most once per line.
        Set<Integer> hit = new HashSet<>();
        // Unit steps along a diagonal can land in the same column twice; keys use y 0, so only x
        // and z dedupe.
        Set<Long> done = new HashSet<>();
        // Every column searches for ground around the caster's feet height at cast time, even if
        // the caster moves afterwards.
        int floorY = net.minecraft.util.Mth.floor(origin.y) - 1;
        // Each column's share of the raw configured cost, used by spikeAt to size its own
        // surcharge. Example: 30 over 6 steps gives 5.
        double costSlice = config.spikeMagicules / steps;
        for (int i = 0; i < steps; i++) {
            // The first spike rises 1.5 blocks ahead, and each later one a block further out.
            Vec3 point = origin.add(flat.scale(1.5 + i));
            int x = net.minecraft.util.Mth.floor(point.x);
            int z = net.minecraft.util.Mth.floor(point.z);
            if (!done.add(BlockPos.asLong(x, 0, z))) continue;
            // Heights ramp up over the first 60% of the line. Example: spikeHeight 4 and 5 steps
            // give heights 2, 3, 4, 4, 4.
            int height = 1 + (int) Math.round((Math.max(1, config.spikeHeight) - 1)
                    * Math.min(1.0, (i + 1) / (steps * 0.6)));
            int y = floorY;
            // Column i is delayed i ticks, so the spikes run outward one after another.
            AlchemistCasting.schedule(c.level(), i, () -> spikeAt(c, x, z, y, height, hit, costSlice,
                    config.spikeDamage, AlchemyMethod.SPIKE_LINE));
        }
        // The combo link is recorded at once, at the line's midpoint with stone as its material,
        // before any column has actually risen.
        AlchemistCombos.record(c.player(), new AlchemistCombos.Link(AlchemyMethod.SPIKE_LINE,
                c.level().getGameTime(), origin.add(flat.scale(length * 0.5)), flat, null,
                c.aim().entity(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),
                floorY, 0, 0));
        return true;
    }

    /** Raises a single spike column, tipped with iron when ore lies beside it, and hurts what it catches. */
    public static void spikeAt(AlchemistCasting.Ctx c, int x, int z, int floorY, int height,
                               Set<Integer> hit, double costSlice, double damageBase,
                               AlchemyMethod source) {
        ServerLevel level = c.level();
        // The caster may die or change dimension between scheduling and running; the column is
        // then skipped.
        if (!c.player().isAlive() || c.player().level() != level) return;
        AlchemistConfig config = c.cfg();
        // Integer.MIN_VALUE signals that no ground was found near this column.
        int top = AlchemistTerrain.surface(level, x, z, floorY, 3, 6);
        if (top == Integer.MIN_VALUE) return;
        // Each column gets its own plan, so each commits as a separate construct.
        AlchemistTerrain.Plan plan = plan(c);
        net.minecraft.world.level.block.state.BlockState iron = null;
        // Only with terrain editing on and no supply does the spike look for iron ore in the eight
        // neighbouring columns. A found ore is swapped for deepslate below y 0, or stone
        // otherwise, and the spike gets an iron tip.
        if (AlchemistTerrain.terrainOn() && plan.supply == null) {
            net.minecraft.core.BlockPos ore = findIronOre(plan, x, z, top,
                    height + Math.max(1, config.liftDepthPadding));
            if (ore != null) {
                iron = net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState();
                plan.put(ore, ore.getY() < 0
                        ? net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState()
                        : net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            }
        }
        // Lift returns the blocks raised; none means no charge, no construct and no damage.
        int lifted = AlchemistTerrain.lift(plan, x, z, top, height, iron, true);
        if (lifted <= 0) return;
        // Example: 2 conjured blocks, a 5 slice and a multiplier of 3 give 20. A caster who is not
        // free and cannot afford it loses this column before anything is committed.
        double voidExtra = plan.fromNothing() * costSlice
                * Math.max(0.0, config.fromNothingCostMultiplier - 1.0);
        if (voidExtra > 0.0) {
            if (EquivalentExchange.free(c.player())
                    || EquivalentExchange.magicules(c.player()) >= voidExtra) {
                EquivalentExchange.spend(c.player(), voidExtra);
            } else return;
        }
        float hardness = plan.hardness();
        AlchemistTerrain.commit(plan, source, duration(c, config.spikeDurationSeconds), 1);
        Vec3 base = new Vec3(x + 0.5, top + 1.0, z + 0.5);
        eruption(c, plan, base, lifted, 0.7F);
        level.playSound(null, base.x, base.y, base.z, SoundEvents.POINTED_DRIPSTONE_LAND,
                SoundSource.PLAYERS, 1.0F,
                0.6F + level.getRandom().nextFloat() * 0.3F);

        // Covers the column plus 0.4 blocks of padding on each side, from the ground top to 1.2
        // blocks above the spike's tip.
        AABB box = new AABB(x - 0.4, top + 1.0, z - 0.4, x + 1.4, top + lifted + 2.2, z + 1.4);
        float amount = damage(c, damageBase, hardness);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> ElectromasterWorld.valid(c.player(), entity))) {
            // An entity already struck by an earlier column of this line is skipped.
            if (!hit.add(target.getId())) continue;
            hurt(c, target, amount);
            // Movable targets have their horizontal speed halved and upward speed raised to at
            // least spikeKnockUp; hurtMarked flags the motion for syncing to clients.
            if (!ArtSupport.noForcedMove(target)) {
                Vec3 motion = target.getDeltaMovement();
                target.setDeltaMovement(motion.x * 0.5,
                        Math.max(motion.y, config.spikeKnockUp), motion.z * 0.5);
                target.hurtMarked = true;
            }
        }
    }

    /** A movable iron ore in the columns around the spike, or null. */
    private static net.minecraft.core.BlockPos findIronOre(
            AlchemistTerrain.Plan plan, int x, int z, int top, int scan) {
        // Scans the eight neighbouring columns down from top for scan blocks; the first match in
        // dx, then dz, then descending y order wins.
        ServerLevel level = plan.level;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue; // Skip the spike's own column.
                for (int y = top; y > top - scan; y--) {
                    probe.set(x + dx, y, z + dz);
                    net.minecraft.world.level.block.state.BlockState state
                            = level.getBlockState(probe);
                    if (AlchemistTerrain.ironOre(state)
                            && AlchemistTerrain.movable(level, probe, state)
                            && AlchemistTerrain.editable(plan, probe)) {
                        // The probe is mutable and reused, so an immutable copy is returned.
                        return probe.immutable();
                    }
                }
            }
        }
        return null;
    }

    /* ---------------- pillar ---------------- */

    /** Raises a solid column under the aimed creature, or the caster, launching it skyward. */
    public static boolean pillar(AlchemistCasting.Ctx c) {
        AlchemistConfig config = c.cfg();
        LivingEntity aimed = c.aim().entity();
        // The caster lifts itself when nothing is aimed at or while sneaking.
        boolean self = aimed == null || c.player().isShiftKeyDown();
        LivingEntity target = self ? c.player() : aimed;
        // Only other targets are checked for immovability; self-launch is always allowed.
        if (!self && ArtSupport.noForcedMove(target)) {
            AlchemistCasting.message(c.player(), Component.translatable(
                    "trnightmare.alchemist.immovable").withStyle(ChatFormatting.RED));
            return false;
        }
        ServerLevel level = c.level();
        AlchemistTerrain.Plan plan = plan(c);
        int x = target.getBlockX();
        int z = target.getBlockZ();
        int floorY = AlchemistTerrain.surface(level, x, z,
                net.minecraft.util.Mth.floor(target.getY()) - 1, 1, 4);
        if (floorY == Integer.MIN_VALUE) {
            noGround(c);
            return false;
        }
        // Wide targets get a 2x2 column.
        int reach = target.getBbWidth() > 1.2F ? 1 : 0;
        // Holds the tallest lift across the one or four columns; 0 means nothing rose. The 2x2
        // extends toward +x and +z, which the eruption centre offsets by reach*0.5 to match.
        int topY = 0;
        for (int dx = 0; dx <= reach; dx++)
            for (int dz = 0; dz <= reach; dz++)
                topY = Math.max(topY, AlchemistTerrain.lift(plan, x + dx, z + dz, floorY,
                        Math.max(1, config.pillarHeight), null, true));
        if (topY <= 0) {
            noGround(c);
            return false;
        }
        // Payment follows the lifts because the surcharge depends on the plan's conjured share.
        if (!payPlan(c, plan, config.pillarMagicules)) return false;

        float hardness = plan.hardness();
        net.minecraft.world.level.block.state.BlockState block = plan.material();
        TransmutationData.Construct column = AlchemistTerrain.commit(plan,
                AlchemyMethod.PILLAR_LAUNCH, duration(c, config.pillarDurationSeconds), 2);
        // The link's last value is floorY + topY + 1; the target is null for a self-launch.
        AlchemistCombos.record(c.player(), new AlchemistCombos.Link(AlchemyMethod.PILLAR_LAUNCH,
                level.getGameTime(), new Vec3(x + 0.5, floorY + 1.0, z + 0.5), c.aim().flat(),
                column, self ? null : target, block, floorY, reach, floorY + topY + 1));

        Vec3 motion = target.getDeltaMovement();
        // Vertical speed is replaced outright by pillarLaunch, and fall distance is reset at the
        // launch. The caster is never damaged by its own pillar.
        target.setDeltaMovement(motion.x, config.pillarLaunch, motion.z);
        target.hurtMarked = true;
        target.fallDistance = 0.0F;
        if (!self) hurt(c, target, damage(c, config.pillarDamage, hardness));

        eruption(c, plan, new Vec3(x + 0.5 + reach * 0.5, floorY + 1.0, z + 0.5 + reach * 0.5),
                topY, 1.0F + reach);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /* ---------------- wall ---------------- */

    /** Raises a wall a few blocks ahead. */
    public static boolean wall(AlchemistCasting.Ctx c) {
        return raiseWall(c) != null;
    }

    /** Raises the wall and returns the handle the combo system works with. */
    @Nullable
    public static AlchemistCombos.Link raiseWall(AlchemistCasting.Ctx c) {
        AlchemistConfig config = c.cfg();
        ServerLevel level = c.level();
        // The wall stands wallDistance ahead (at least 1.5). If a block rather than an entity is
        // aimed at within 8 blocks, it stands at that ground point instead.
        Vec3 facing = c.aim().flat();
        Vec3 center = c.player().position().add(facing.scale(Math.max(1.5, config.wallDistance)));
        if (c.aim().entity() == null && c.aim().block() != null
                && c.aim().ground().distanceTo(c.player().position()) <= 8.0) {
            center = c.aim().ground();
        }
        // Facing rotated 90 degrees in the horizontal plane, giving the wall's run direction.
        Vec3 side = new Vec3(-facing.z, 0.0, facing.x);
        int width = Math.max(1, config.wallWidth);
        int floorY = net.minecraft.util.Mth.floor(center.y) - 1;
        AlchemistTerrain.Plan plan = plan(c);
        Set<Long> done = new HashSet<>();
        // Example: width 5 walks offsets -2 to 2 in half-block steps, so diagonal walls leave no
        // gaps. Repeated columns are deduped, and the 1e-6 absorbs floating drift in the loop
        // bound.
        double span = (width - 1) / 2.0;
        for (double offset = -span; offset <= span + 1.0e-6; offset += 0.5) {
            Vec3 point = center.add(side.scale(offset));
            int x = net.minecraft.util.Mth.floor(point.x);
            int z = net.minecraft.util.Mth.floor(point.z);
            if (!done.add(BlockPos.asLong(x, 0, z))) continue;
            int top = AlchemistTerrain.surface(level, x, z, floorY, 3, 6);
            AlchemistTerrain.lift(plan, x, z, top, Math.max(1, config.wallHeight), null, true);
        }
        // Nothing planned means no column found ground to raise.
        if (plan.isEmpty()) {
            noGround(c);
            return null;
        }
        if (!payPlan(c, plan, config.wallMagicules)) return null;

        net.minecraft.world.level.block.state.BlockState block = plan.material();
        TransmutationData.Construct construct = AlchemistTerrain.commit(plan, AlchemyMethod.WALL,
                duration(c, config.wallDurationSeconds), Math.max(1, config.wallBlockHits));
        eruption(c, plan, center, config.wallHeight, width);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.STONE_PLACE,
                SoundSource.PLAYERS, 1.4F, 0.5F);
        // The same link is recorded for combos and returned to callers of raiseWall.
        AlchemistCombos.Link link = new AlchemistCombos.Link(AlchemyMethod.WALL,
                level.getGameTime(), center, facing, construct, c.aim().entity(),
                block, floorY, width, config.wallHeight);
        AlchemistCombos.record(c.player(), link);
        return link;
    }

    /* ---------------- cage ---------------- */

    /** Traps the aimed creature in a cage raised from the ground. */
    public static boolean cage(AlchemistCasting.Ctx c) {
        // A cage needs an aimed creature, so it never traps the caster.
        LivingEntity target = c.aim().entity();
        if (target == null) {
            AlchemistCasting.message(c.player(), Component.translatable(
                    "trnightmare.alchemist.no_target").withStyle(ChatFormatting.RED));
            return false;
        }
        double cost = c.cfg().cageMagicules;
        // Runs the public cagePlan and commitCage, with payment in between, so a failed payment
        // commits nothing.
        AlchemistTerrain.Plan plan = cagePlan(c, target);
        if (plan == null) return false;
        if (!payPlan(c, plan, cost)) return false;
        commitCage(c, target, plan);
        return true;
    }

    /** The cage's plan, or null when there is no ground to build it on. */
    public static AlchemistTerrain.Plan cagePlan(AlchemistCasting.Ctx c, LivingEntity target) {
        ServerLevel level = c.level();
        int cx = target.getBlockX();
        int cz = target.getBlockZ();
        int floorY = AlchemistTerrain.surface(level, cx, cz,
                net.minecraft.util.Mth.floor(target.getY()) - 1, 1, 6);
        // Refuses when there is no ground or the target floats more than 3 blocks above the
        // ground's top.
        if (floorY == Integer.MIN_VALUE || target.getY() - (floorY + 1) > 3.0) {
            noGround(c);
            return null;
        }
        // Radius 1 makes a 3x3 ring and radius 2 a 5x5 ring for wide targets; interior height is
        // ceil(height)+1, at least 2. Example: height 1.8 gives 3.
        int radius = target.getBbWidth() > 1.2F ? 2 : 1;
        int interior = Math.max(2, net.minecraft.util.Mth.ceil(target.getBbHeight()) + 1);
        AlchemistTerrain.Plan plan = plan(c);
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // Only cells on the ring's edge are lifted; the inside is left open for the
                // target.
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                AlchemistTerrain.lift(plan, cx + dx, cz + dz, floorY, interior, null, true);
            }
        if (plan.isEmpty()) {
            noGround(c);
            return null;
        }
        net.minecraft.world.level.block.state.BlockState stone = plan.material();
        // Roofs the inside at floorY + interior; with radius 1 this is the single block over the
        // target.
        for (int dx = -radius + 1; dx <= radius - 1; dx++)
            for (int dz = -radius + 1; dz <= radius - 1; dz++)
                AlchemistTerrain.place(plan, new BlockPos(cx + dx, floorY + interior, cz + dz),
                        stone, false);
        return plan;
    }

    /** Settles the imprisoned, builds the walls and arms the shatter timer for strong targets. */
    public static void commitCage(AlchemistCasting.Ctx c, LivingEntity target, AlchemistTerrain.Plan cage) {
        AlchemistConfig config = c.cfg();
        // Movable targets are centred on their block and stilled so they sit inside the ring.
        if (!ArtSupport.noForcedMove(target)) {
            target.teleportTo(target.getBlockX() + 0.5, target.getY(), target.getBlockZ() + 0.5);
            target.setDeltaMovement(Vec3.ZERO);
            target.hurtMarked = true;
        }
        TransmutationData.Construct construct = AlchemistTerrain.commit(cage,
                AlchemyMethod.CAGE, duration(c, config.cageDurationSeconds), cageHits(c));
        eruption(c, cage, new Vec3(target.getX(), target.getY(), target.getZ()),
                target.getBbHeight() + 1.0, 2.5F);
        c.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 1.2F, 0.6F);
        // Only strong targets get a timed shatter; others stay caged until the cage is broken or
        // expires.
        if (strong(target)) scheduleShatter(c, construct, target);
    }

    /* ---------------- pit ---------------- */

    /** Digs a shallow crater under the aimed creature or point. */
    public static boolean pit(AlchemistCasting.Ctx c) {
        AlchemistConfig config = c.cfg();
        ServerLevel level = c.level();
        LivingEntity aimed = c.aim().entity();
        // Centres on the aimed creature when there is one, otherwise on the aimed ground point.
        Vec3 center = aimed != null ? aimed.position() : c.aim().ground();
        int cx = net.minecraft.util.Mth.floor(center.x);
        int cz = net.minecraft.util.Mth.floor(center.z);
        int floorY = AlchemistTerrain.surface(level, cx, cz,
                net.minecraft.util.Mth.floor(center.y) - 1, 1, 6);
        if (floorY == Integer.MIN_VALUE) {
            noGround(c);
            return false;
        }
        // A bare plan with no supply attached, unlike the other casts.
        AlchemistTerrain.Plan plan = new AlchemistTerrain.Plan(level, c.player());
        int radius = Math.max(0, config.pitRadius);
        net.minecraft.world.level.block.state.BlockState sample
                = net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // Each column finds its own surface near the centre floor. sample ends up as the
                // last dug surface block, which feeds the link material and the effect colour.
                int y = AlchemistTerrain.surface(level, cx + dx, cz + dz, floorY, 1, 2);
                if (y == Integer.MIN_VALUE) continue;
                sample = level.getBlockState(new BlockPos(cx + dx, y, cz + dz));
                AlchemistTerrain.dig(plan, cx + dx, cz + dz, y, Math.max(1, config.pitDepth));
            }
        if (plan.isEmpty()) {
            noGround(c);
            return false;
        }
        // A flat cost with no from-nothing surcharge, since digging conjures nothing.
        if (!EquivalentExchange.pay(c.player(),
                EquivalentExchange.mp(c.player(), c.instance(), config.pitMagicules))) return false;
        TransmutationData.Construct hole = AlchemistTerrain.commit(plan, AlchemyMethod.PIT,
                duration(c, config.pitDurationSeconds), 1);
        Vec3 at = new Vec3(cx + 0.5, floorY + 1.0, cz + 0.5);
        AlchemistCombos.record(c.player(), new AlchemistCombos.Link(AlchemyMethod.PIT,
                level.getGameTime(), at, c.aim().flat(), hole, aimed,
                AlchemistTerrain.solidify(level, new BlockPos(cx, floorY, cz),
                        sample, floorY), floorY, radius, Math.max(1, config.pitDepth)));
        // Effect size is the crater's full width of 2*radius + 1.
        AlchemistFxPacket.send(level, c.player().getId(), 3, at,
                new Vec3(radius * 2 + 1, config.pitDepth, radius * 2 + 1), radius * 2 + 1.0F, 24,
                AlchemistTerrain.color(level, sample));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GRAVEL_BREAK,
                SoundSource.PLAYERS, 1.4F, 0.5F);
        return true;
    }

    /* ---------------- bridge ---------------- */

    /** Lays a walkable bridge from the caster toward the aimed point. */
    public static boolean bridge(AlchemistCasting.Ctx c) {
        AlchemistConfig config = c.cfg();
        ServerLevel level = c.level();
        Vec3 origin = c.player().position();
        Vec3 facing = c.aim().flat();
        Vec3 aim = c.aim().point().subtract(origin);
        double horizontal = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // The span is clamped to between 3 and bridgeLength, and never below 3.
        double span = Mth.clamp(horizontal, 3.0, Math.max(3, config.bridgeLength));
        // Height change counts only when a block is aimed at. A drop of more than one block sets
        // the slope to half a block per column up or down.
        double dropTarget = c.aim().block() == null ? 0.0 : aim.y;
        double slope = dropTarget > 1.0 ? 0.5 : dropTarget < -1.0 ? -0.5 : 0.0;
        // The 0.01 keeps a caster standing exactly on a block top from flooring into the block
        // below.
        int startY = net.minecraft.util.Mth.floor(origin.y + 0.01);
        net.minecraft.world.level.block.state.BlockState block
                = block(config.bridgeBlock, net.minecraft.world.level.block.Blocks.STONE_BRICKS);
        net.minecraft.world.level.block.state.BlockState slab
                = block(config.bridgeSlab, net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB);
        // Forces bottom slabs so half-height steps sit on the lower half of the block.
        if (slab.hasProperty(net.minecraft.world.level.block.SlabBlock.TYPE))
            slab = slab.setValue(net.minecraft.world.level.block.SlabBlock.TYPE,
                    net.minecraft.world.level.block.state.properties.SlabType.BOTTOM);
        AlchemistTerrain.Plan plan = plan(c);
        Set<Long> done = new HashSet<>();
        int run = 0;
        // Walks from 1 block ahead in 0.4 steps; run counts distinct columns, so the slope
        // advances once per column.
        for (double travelled = 1.0; travelled <= span + 1.0e-6; travelled += 0.4) {
            Vec3 point = origin.add(facing.scale(travelled));
            int x = net.minecraft.util.Mth.floor(point.x);
            int z = net.minecraft.util.Mth.floor(point.z);
            if (!done.add(BlockPos.asLong(x, 0, z))) continue;
            run++;
            // Example: startY 64, slope 0.5 and run 3 give 65.5, capped at the aimed height and
            // rounded to the nearest half.
            double surface = startY + slope * run;
            if (slope > 0.0) surface = Math.min(surface, origin.y + dropTarget);
            else if (slope < 0.0) surface = Math.max(surface, origin.y + dropTarget);
            surface = Math.round(surface * 2.0) / 2.0;
            int block2 = net.minecraft.util.Mth.floor(surface);
            // A half height places a slab in that block, with its top at +0.5. A whole height
            // places a full block one below, with its top at that height; 65.5 gives a slab at 65
            // and 66 a block at 65.
            if (surface - block2 >= 0.5)
                AlchemistTerrain.place(plan, new BlockPos(x, block2, z), slab, config.bridgeOverFluids);
            else AlchemistTerrain.place(plan, new BlockPos(x, block2 - 1, z), block,
                    config.bridgeOverFluids);
        }
        if (plan.isEmpty()) {
            AlchemistCasting.message(c.player(), Component.translatable(
                    "trnightmare.alchemist.no_room").withStyle(ChatFormatting.RED));
            return false;
        }
        // Stone is counted only for planned blocks that the supply does not cover.
        if (!EquivalentExchange.payWith(c.player(), c.instance(), config.bridgeMagicules,
                EquivalentExchange.STONE,
                Math.max(0, plan.size() - plan.suppliedCount()))) return false;
        // A permanent bridge is committed with duration 0.
        int duration = config.bridgePermanent ? 0 : duration(c, config.bridgeDurationSeconds);
        AlchemistTerrain.commit(plan, AlchemyMethod.BRIDGE, duration, 1);
        Vec3 mid = origin.add(facing.scale(span * 0.5));
        AlchemistFxPacket.send(level, c.player().getId(), 1, origin.add(0.0, 0.1, 0.0),
                origin.add(facing.scale(span)).add(0.0, 0.1, 0.0), 1.0F, 12, 0);
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.STONE_PLACE,
                SoundSource.PLAYERS, 1.2F, 0.8F);
        return true;
    }

    /**
     * Resolves a block id from the config; an unparsable id, an unknown id or air falls back to
     * the given default.
     */
    private static net.minecraft.world.level.block.state.BlockState block(
            String id, net.minecraft.world.level.block.Block fallback) {
        net.minecraft.resources.ResourceLocation name
                = net.minecraft.resources.ResourceLocation.tryParse(id);
        net.minecraft.world.level.block.Block block
                = name == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getOptional(name).orElse(null);
        if (block == null || block == net.minecraft.world.level.block.Blocks.AIR) block = fallback;
        return block.defaultBlockState();
    }

}
