/*
 * Supplies the creature behaviors ("drives") that a mind runs, each a small state machine with
 * canStart, start, tick and stop working through a MindContext. canStart checks conditions, often
 * on a tick-count throttle, and several drives cache their target (food, spot, intruder, item,
 * leader) in a field there, so start and tick depend on canStart having run first. tick returns
 * true while the behavior should go on and false once it has finished or given up, and stop clears
 * the cached state or sets a cooldown. The drives coordinate through shared creature state: rest
 * levels via mindRest, animations via mindAction with the ACT_ names, and mindActing, which
 * several drives poll to wait for an action to end.
 */
package com.github.ixrotro.trnightmare.entity.ai.mind;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Drives {
    /**
     * Action names passed to mindAction: Scent plays sniff, Drink plays drink, Eat plays eat, and
     * both GuardHome and Threaten play threaten.
     */
    public static final String ACT_SNIFF = "sniff";
    public static final String ACT_DRINK = "drink";
    public static final String ACT_EAT = "eat";
    public static final String ACT_THREATEN = "threaten";

    private Drives() {
    }

    /**
     * Creates a new instance of each of the fourteen drives on every call, so their per-instance
     * fields (targets, timers, cooldowns) are never shared between two callers; the list is
     * immutable and keeps this order.
     */
    public static List<Drive> standard() {
        return List.of(new Rescue(), new Flee(), new Sleep(), new GuardHome(), new Eat(),
                new Drink(), new Home(), new Hoard(), new Pack(), new Space(), new Threaten(),
                new Scent(), new Idle(), new MoodDrive());
    }

    static void moveTo(Mob mob, Vec3 pos, double speed) {
        mob.getNavigation().moveTo(pos.x, pos.y, pos.z, speed);
    }

    /**
     * Compares squared distances to avoid a square root, and widens the radius by half the hitbox
     * width; e.g. width 0.6 and extra 1.5 give r = 1.8, so a squared distance under 3.24 counts as
     * near.
     */
    static boolean near(Mob mob, Vec3 pos, double extra) {
        double r = extra + mob.getBbWidth() * 0.5;
        return mob.position().distanceToSqr(pos) < r * r;
    }

    /**
     * A flying companion flies up under its falling owner and catches
     * them. Only kicks in for owners that are actually falling right now.
     */
    public static final class Rescue extends Drive {
        /**
         * Written in start and cleared in stop; tick does not read it and re-derives the owner
         * through falling each tick instead.
         */
        @Nullable
        private Player owner;

        @Override
        public String id() {
            return "rescue_owner";
        }

        @Override
        public boolean urgent() {
            return true;
        }

        @Override
        public boolean interruptible() {
            return false;
        }

        /**
         * Returns the owner only while every catch condition holds, otherwise null; canStart,
         * start and tick all call it, so the rescue ends on the first tick any condition fails.
         * The range grows with loyalty: 0 gives 24 blocks, 0.5 gives 40, 1 gives 56.
         */
        @Nullable
        private Player falling(MindContext ctx) {
            if (!ctx.profile().rescues() || !ctx.self().mindCanFly() || ctx.self().mindSitting()) {
                return null;
            }
            if (!(ctx.self().mindOwner() instanceof Player player) || player.level() != ctx.mob().level()) {
                return null;
            }
            double range = 24.0 + 32.0 * ctx.trait(Personality.Trait.LOYALTY);
            // A fall distance over 4 means a real fall is under way; creative flight, elytra
            // gliding, water and riding all rule a rescue out, as does a player the creature
            // cannot carry.
            boolean falling = player.isAlive()
                    && !player.isPassenger()
                    && player.fallDistance > 4.0F
                    && !player.getAbilities().flying
                    && !player.isFallFlying()
                    && !player.isInWater()
                    && ctx.mob().distanceToSqr(player) < range * range
                    && ctx.self().mindCanCarry(player);
            return falling ? player : null;
        }

        @Override
        public boolean canStart(MindContext ctx) {
            return falling(ctx) != null;
        }

        @Override
        public void start(MindContext ctx) {
            owner = falling(ctx);
            // Rest level 0 wakes and stands the creature before it takes off.
            ctx.self().mindRest(0);
            ctx.self().mindSetFlying(true);
            ctx.self().mindHover(true);
            ctx.mob().playSound(SoundEvents.ENDER_DRAGON_FLAP, 2.0F, 1.0F);
        }

        @Override
        public boolean tick(MindContext ctx) {
            Player player = falling(ctx);
            if (player == null) {
                return false;
            }
            Mob mob = ctx.mob();
            ctx.self().mindSetFlying(true);

            // Aims at a point 1.5 blocks below the player's feet, so the creature climbs up
            // underneath rather than flying into them.
            Vec3 aim = player.position().add(0.0, -1.5, 0.0).subtract(mob.position());
            double dist = aim.length();
            // Catch radius is 2.5 plus the creature's width; if mindCatch declines, the player is
            // forced to ride the creature instead. Zeroing the fall distance cancels the damage
            // the fall would otherwise deal on landing.
            if (dist < 2.5 + mob.getBbWidth()) {
                if (!ctx.self().mindCatch(player)) {
                    player.startRiding(mob, true);
                }
                player.fallDistance = 0.0F;
                player.resetFallDistance();
                return false;
            }

            // Speed is min(1.6, 0.4 + 0.2 × dist), applied along the unit aim vector: at 5 blocks
            // that is 1.4 per tick, and from 6 blocks out it is capped at 1.6.
            Vec3 velocity = aim.scale(Math.min(1.6, 0.4 + dist * 0.2) / dist);
            // Keeps 30% of the current velocity and adds 70% of the new one, smoothing sharp
            // turns.
            mob.setDeltaMovement(mob.getDeltaMovement().scale(0.3).add(velocity.scale(0.7)));
            // atan2 gives radians measured from +x; multiplying by the degrees-per-radian factor
            // and subtracting 90 converts that to Minecraft yaw, where 0 faces +z.
            mob.setYRot((float) (Mth.atan2(aim.z, aim.x) * 57.2957763671875) - 90.0F);
            mob.yBodyRot = mob.getYRot();
            mob.getLookControl().setLookAt(player);
            // hurtMarked makes the server send the changed velocity to clients straight away.
            mob.hurtMarked = true;
            return true;
        }

        @Override
        public void stop(MindContext ctx) {
            ctx.self().mindHover(false);
            owner = null;
        }
    }

    /**
     * Runs from feared mobs nearby, or from a recent attacker when hurt
     * below a health fraction that shrinks with bravery. Gives up after
     * 5 seconds or once farther than 24 blocks away.
     */
    public static final class Flee extends Drive {
        /**
         * The threat chosen in start; while it is set, source skips its 10-tick throttle.
         */
        @Nullable
        private LivingEntity from;
        private int ticks;

        @Override
        public String id() {
            return "flee";
        }

        @Override
        public boolean urgent() {
            return true;
        }

        @Nullable
        private LivingEntity source(MindContext ctx) {
            Mob mob = ctx.mob();
            // Scans only on every 10th tick unless a flight is already in progress.
            if (mob.tickCount % 10 != 0 && from == null) {
                return null;
            }
            // Any feared living entity within 10 blocks wins over the attacker check; the first
            // one returned by the query is taken, not the nearest.
            for (LivingEntity other : ctx.level().getEntitiesOfClass(LivingEntity.class,
                    mob.getBoundingBox().inflate(10.0), e -> e != mob && e.isAlive())) {
                if (ctx.personality().fears(other)) {
                    return other;
                }
            }
            // Health threshold is 35% of max health scaled by (1 − bravery): bravery 0 flees below
            // 35%, bravery 0.5 below 17.5%, and bravery 1 never flees its attacker. The hit must
            // also have landed within the last 200 ticks.
            float bravery = ctx.trait(Personality.Trait.BRAVERY);
            LivingEntity attacker = mob.getLastHurtByMob();
            if (attacker != null && attacker.isAlive()
                    && mob.getHealth() < mob.getMaxHealth() * 0.35F * (1.0F - bravery)
                    && mob.tickCount - mob.getLastHurtByMobTimestamp() < 200) {
                return attacker;
            }
            return null;
        }

        @Override
        public boolean canStart(MindContext ctx) {
            return source(ctx) != null;
        }

        @Override
        public void start(MindContext ctx) {
            from = source(ctx);
            ticks = 0;
            ctx.self().mindRest(0);
            // Fleeing from its own current target drops that target so it does not keep attacking
            // while it runs.
            if (from != null && from == ctx.self().mindTarget()) {
                ctx.self().mindAttack(null);
            }
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            // Ends when the threat dies, after 100 ticks, or once beyond 24 blocks (576 is 24
            // squared).
            if (from == null || !from.isAlive() || ++ticks > 100 || mob.distanceToSqr(from) > 576.0) {
                return false;
            }
            // Repaths on ticks 1, 11, 21 and so on, asking for a spot up to 16 blocks away
            // horizontally and 7 vertically; a null result keeps the previous path. Mobs that are
            // not PathfinderMob never get a flee path.
            if (ticks % 10 == 1 && mob instanceof PathfinderMob path) {
                Vec3 away = DefaultRandomPos.getPosAway(path, 16, 7, from.position());
                if (away != null) {
                    moveTo(mob, away, 1.4);
                }
            }
            return true;
        }

        @Override
        public void stop(MindContext ctx) {
            from = null;
        }
    }

    /**
     * Steps the rest level (0 awake, 1 sitting, 3 asleep) toward what the
     * creature wants. Sleep needs the right time of day or enough sleep
     * pressure, the owner away, solid ground and little disturbance.
     */
    public static final class Sleep extends Drive {
        /**
         * Counts ticks toward the next one-level change of rest; reset whenever the level changes
         * or already matches what is wanted.
         */
        private int stepTimer;

        @Override
        public String id() {
            return "sleep";
        }

        /**
         * Returns the wanted rest level: 0, 1 (sitting) or 3 (asleep). A NEVER profile wants only
         * what sitting implies; a NIGHT profile's sleep time is night, and any other setting
         * sleeps by day.
         */
        private int want(MindContext ctx) {
            if (ctx.profile().sleeps() == CreatureProfile.Sleep.NEVER) {
                return ctx.self().mindSitting() ? 1 : 0;
            }
            boolean night = !ctx.level().isDay();
            boolean sleepTime = ctx.profile().sleeps() == CreatureProfile.Sleep.NIGHT ? night : !night;
            Mob mob = ctx.mob();
            // Being in the air, in water or carrying a rider forces level 0, even for a sitting
            // creature.
            if (!mob.onGround() || mob.isInWater() || mob.isVehicle()) {
                return 0;
            }
            int rest = ctx.self().mindRestLevel();
            LivingEntity owner = ctx.self().mindOwner();
            // The owner counts as away when there is none, when the creature is sitting, or beyond
            // 16 blocks (256 is 16 squared).
            boolean ownerAway = owner == null || ctx.self().mindSitting() || mob.distanceToSqr(owner) > 256.0;
            // Hysteresis: falling asleep needs both sleep time and pressure over 1200, but once at
            // level 3 it stays asleep while either it is sleep time or pressure is still over 300.
            boolean sleepy = rest >= 3
                    ? sleepTime || ctx.mind().sleepPressure() > 300.0F
                    : sleepTime && ctx.mind().sleepPressure() > 1200.0F;
            int want = 0;
            if (sleepy && ownerAway) {
                want = 3;
            } else if (ctx.self().mindSitting()) {
                want = 1;
            }
            // Disturbance over 60 overrides sleepiness, leaving only the sitting level.
            if (ctx.mind().disturbance() > 60.0F) {
                want = ctx.self().mindSitting() ? 1 : 0;
            }
            return want;
        }

        @Override
        public boolean canStart(MindContext ctx) {
            // Also starts whenever rest is above 0, so this drive can step a resting creature back
            // down to awake.
            return want(ctx) > 0 || ctx.self().mindRestLevel() > 0;
        }

        @Override
        public void start(MindContext ctx) {
            stepTimer = 0;
        }

        @Override
        public boolean tick(MindContext ctx) {
            int want = want(ctx);
            int rest = ctx.self().mindRestLevel();
            ctx.mob().getNavigation().stop();
            if (want == rest) {
                stepTimer = 0;
                return rest > 0;
            }
            // Moves one level per wait, 20 ticks when lowering and 40 when raising: 0 to 3 takes
            // 120 ticks through levels 1 and 2, while 3 to 0 takes 60.
            if (++stepTimer >= (want < rest ? 20 : 40)) {
                stepTimer = 0;
                int next = rest + (want > rest ? 1 : -1);
                ctx.self().mindRest(next);
                if (next == 3) {
                    ctx.mob().playSound(SoundEvents.RAVAGER_AMBIENT, 0.5F, 0.6F);
                }
            }
            // Runs on while either the wanted or the current level is above 0, ending only once
            // fully awake and not wanting rest.
            return want > 0 || ctx.self().mindRestLevel() > 0;
        }

        @Override
        public void stop(MindContext ctx) {
            // A sitting creature keeps its rest level; otherwise it is reset to awake.
            if (!ctx.self().mindSitting()) {
                ctx.self().mindRest(0);
            }
        }
    }

    /**
     * A hungry creature seeks out the nearest dropped food item, and --
     * if greedy enough and owner-less -- falls back on taking food from
     * a nearby container.
     */
    public static final class Eat extends Drive {
        /**
         * food and chest are both picked in canStart; tick consumes food first and then chest,
         * nulling each when done.
         */
        @Nullable
        private ItemEntity food;
        @Nullable
        private BlockPos chest;
        private int ticks;

        @Override
        public String id() {
            return "eat";
        }

        private boolean hungry(MindContext ctx) {
            // Limit is 60 plus up to 25 for greed above 0.6: greed 0.8 gives 60 + 25 × 0.5 = 72.5,
            // and greed at or below 0.6 gives 60. A null food item in the profile means it never
            // eats.
            float limit = 60.0F + 25.0F * Math.max(0.0F, ctx.trait(Personality.Trait.GREED) - 0.6F) / 0.4F;
            return ctx.profile().food() != null && ctx.mind().hunger() < limit && !ctx.self().mindSitting();
        }

        @Override
        public boolean canStart(MindContext ctx) {
            // Checked only on every 20th tick.
            if (!hungry(ctx) || ctx.mob().tickCount % 20 != 0) {
                return false;
            }
            Mob mob = ctx.mob();
            // Search reach is 8 + 6 × greed blocks horizontally (greed 0.5 gives 11) and 4
            // vertically; the nearest matching item wins.
            double r = 8.0 + 6.0 * ctx.trait(Personality.Trait.GREED);
            food = ctx.level().getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(r, 4.0, r),
                    i -> i.getItem().is(ctx.profile().food())).stream()
                    .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            chest = null;
            // Chests are raided only when no food item was found, the profile raids, there is no
            // owner and greed is above 0.6.
            if (food == null && ctx.profile().raids() && ctx.self().mindOwner() == null
                    && ctx.trait(Personality.Trait.GREED) > 0.6F) {
                chest = findChest(ctx, r);
            }
            return food != null || chest != null;
        }

        /**
         * Scans a box (2r+1) wide and 7 tall and returns the first container holding food in
         * iteration order, not the nearest. The position is made immutable because betweenClosed
         * reuses one mutable position.
         */
        @Nullable
        private BlockPos findChest(MindContext ctx, double r) {
            BlockPos origin = ctx.mob().blockPosition();
            int radius = (int) r;
            for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -3, -radius),
                    origin.offset(radius, 3, radius))) {
                BlockEntity be = ctx.level().getBlockEntity(pos);
                if (be instanceof BaseContainerBlockEntity container && hasFood(container, ctx)) {
                    return pos.immutable();
                }
            }
            return null;
        }

        private static boolean hasFood(Container container, MindContext ctx) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (container.getItem(i).is(ctx.profile().food())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            ctx.self().mindRest(0);
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            // Hard cap of 400 ticks.
            if (++ticks > 400) {
                return false;
            }
            // Waits out any action, such as the eat animation, before doing anything else.
            if (ctx.self().mindActing()) {
                return true;
            }
            if (food != null) {
                if (!food.isAlive()) {
                    return false;
                }
                // Within reach it takes one item off the stack and discards the entity if that
                // empties it.
                if (near(mob, food.position(), 1.5)) {
                    mob.getLookControl().setLookAt(food);
                    food.getItem().shrink(1);
                    if (food.getItem().isEmpty()) {
                        food.discard();
                    }
                    eat(ctx);
                    // With food and chest both null, the next ticks fall through to the final
                    // return, so the drive ends once the eat action finishes.
                    food = null;
                    return true;
                }
                if (ticks % 10 == 1) {
                    mob.getNavigation().moveTo(food, 1.0);
                }
                return true;
            }
            if (chest != null) {
                Vec3 at = Vec3.atCenterOf(chest);
                if (near(mob, at, 2.0)) {
                    // Re-reads the block entity in case it is gone, takes exactly one food item
                    // from the first matching slot, and clears chest even if no food was left.
                    if (ctx.level().getBlockEntity(chest) instanceof BaseContainerBlockEntity container) {
                        for (int i = 0; i < container.getContainerSize(); i++) {
                            ItemStack stack = container.getItem(i);
                            if (stack.is(ctx.profile().food())) {
                                stack.shrink(1);
                                container.setChanged();
                                mob.playSound(SoundEvents.CHEST_OPEN, 0.6F, 1.2F);
                                eat(ctx);
                                break;
                            }
                        }
                    }
                    chest = null;
                    return true;
                }
                if (ticks % 10 == 1) {
                    moveTo(mob, at, 1.0);
                }
                return true;
            }
            return ctx.self().mindActing();
        }

        /**
         * Restores 30 food and heals 8% of max health, e.g. 1.6 of 20.
         */
        private void eat(MindContext ctx) {
            ctx.mind().feed(30.0F);
            ctx.mob().heal(ctx.mob().getMaxHealth() * 0.08F);
            ctx.self().mindAction(ACT_EAT);
        }

        @Override
        public void stop(MindContext ctx) {
            food = null;
            chest = null;
        }
    }

    /**
     * A thirsty creature picks a dry standable spot next to surface water,
     * walks there, plays the drink action and then quenches its thirst.
     * Only creatures whose profile drinks ever reach for it.
     */
    public static final class Drink extends Drive {
        @Nullable
        private BlockPos spot;
        @Nullable
        private BlockPos water;
        private int ticks;
        private boolean drinking;

        @Override
        public String id() {
            return "drink";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            // Looks only when thirst is at most 50, the creature is not sitting, and only on every
            // 40th tick.
            if (!ctx.profile().drinks() || ctx.mind().thirst() > 50.0F || ctx.self().mindSitting()
                    || ctx.mob().tickCount % 40 != 0) {
                return false;
            }
            return findSpot(ctx);
        }

        /**
         * Tries up to 32 random columns within 12 blocks each way (nextInt(25) − 12 spans −12 to
         * 12), takes the top motion-blocking block and needs water there. The first horizontal
         * neighbour with no fluid, air above and a sturdy top face becomes the shore; spot is the
         * air block above it, where the creature stands. On failure the fields are left untouched.
         */
        private boolean findSpot(MindContext ctx) {
            Mob mob = ctx.mob();
            BlockPos origin = mob.blockPosition();
            RandomSource random = mob.getRandom();
            for (int i = 0; i < 32; i++) {
                int x = origin.getX() + random.nextInt(25) - 12;
                int z = origin.getZ() + random.nextInt(25) - 12;
                int y = ctx.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                BlockPos water = new BlockPos(x, y, z);
                if (!ctx.level().getFluidState(water).is(FluidTags.WATER)) {
                    continue;
                }
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos shore = water.relative(dir);
                    if (ctx.level().getFluidState(shore).isEmpty()
                            && ctx.level().getBlockState(shore.above()).isAir()
                            && ctx.level().getBlockState(shore).isFaceSturdy(ctx.level(), shore, Direction.UP)) {
                        spot = shore.above();
                        this.water = water;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            drinking = false;
            ctx.self().mindRest(0);
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            // Hard cap of 500 ticks.
            if (spot == null || ++ticks > 500) {
                return false;
            }
            // Drinking phase: faces the water until the drink action ends, and only then restores
            // thirst, so a drink cut short restores nothing.
            if (drinking) {
                if (water != null) {
                    mob.getLookControl().setLookAt(Vec3.atCenterOf(water));
                }
                if (!ctx.self().mindActing()) {
                    ctx.mind().drink();
                    return false;
                }
                return true;
            }
            // Arrival is measured to the bottom centre of the standing block.
            if (near(mob, Vec3.atBottomCenterOf(spot), 1.5)) {
                mob.getNavigation().stop();
                drinking = true;
                ctx.self().mindAction(ACT_DRINK);
                return true;
            }
            // Repaths every 10 ticks, and gives up as soon as navigation reports no path.
            if (ticks % 10 == 1 && !mob.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(),
                    spot.getZ() + 0.5, 1.0)) {
                return false;
            }
            return true;
        }

        @Override
        public void stop(MindContext ctx) {
            spot = null;
            water = null;
        }
    }

    /**
     * Tethered creatures drift back toward their home anchor.
     */
    public static final class Home extends Drive {
        @Override
        public String id() {
            return "return_home";
        }

        /**
         * Needs a home in this dimension and a creature that is not sitting; an owner in the same
         * level overrides the home. The radius is halved while PACING and 1.5× otherwise: home
         * radius 16 gives 8 or 24.
         */
        private boolean away(MindContext ctx) {
            GlobalPos home = ctx.mind().home();
            if (home == null || !home.dimension().equals(ctx.level().dimension()) || ctx.self().mindSitting()) {
                return false;
            }
            LivingEntity owner = ctx.self().mindOwner();
            if (owner != null && owner.level() == ctx.level()) {
                return false;
            }
            double r = ctx.profile().homeRadius() * (ctx.mind().mood() == Personality.Mood.PACING ? 0.5 : 1.5);
            return ctx.mob().blockPosition().distSqr(home.pos()) > r * r;
        }

        @Override
        public boolean canStart(MindContext ctx) {
            // Checked only on every 40th tick.
            return ctx.mob().tickCount % 40 == 0 && away(ctx);
        }

        @Override
        public boolean tick(MindContext ctx) {
            GlobalPos home = ctx.mind().home();
            if (home == null) {
                return false;
            }
            Vec3 target = Vec3.atBottomCenterOf(home.pos());
            // Ends within 0.4 × homeRadius, well inside the 1.5× start distance, so it does not
            // flip back and forth at the edge.
            if (near(ctx.mob(), target, ctx.profile().homeRadius() * 0.4)) {
                return false;
            }
            // Every 20 ticks, repaths; beyond 40 blocks a creature that can fly switches to
            // flying.
            if (ctx.mob().tickCount % 20 == 0) {
                double dist = ctx.mob().position().distanceTo(target);
                if (dist > 40.0 && ctx.self().mindCanFly()) {
                    ctx.self().mindSetFlying(true);
                }
                moveTo(ctx.mob(), target, 1.0);
            }
            return true;
        }
    }

    /**
     * An owner-less, aggressive creature near its home threatens players
     * and monsters that come within its home radius, and attacks them if
     * they stay too long.
     */
    public static final class GuardHome extends Drive {
        @Nullable
        private LivingEntity intruder;
        private int ticks;

        @Override
        public String id() {
            return "guard_home";
        }

        @Nullable
        private LivingEntity find(MindContext ctx) {
            // Only unowned creatures with aggression of at least 0.4 and a home in this dimension
            // guard.
            GlobalPos home = ctx.mind().home();
            if (home == null || ctx.self().mindOwner() != null
                    || !home.dimension().equals(ctx.level().dimension())
                    || ctx.trait(Personality.Trait.AGGRESSION) < 0.4F) {
                return null;
            }
            Mob mob = ctx.mob();
            Vec3 center = Vec3.atCenterOf(home.pos());
            // Guard radius is max(6, 0.4 × homeRadius) around the home centre, checked as a cube,
            // and the creature itself must be within radius + 24 blocks of home. Candidates are
            // non-friend players who are neither creative nor spectators, and Enemy mobs; the one
            // nearest the creature is chosen.
            double r = Math.max(6.0, ctx.profile().homeRadius() * 0.4);
            if (mob.position().distanceToSqr(center) > Math.pow(r + 24.0, 2)) {
                return null;
            }
            return ctx.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(r),
                    e -> e.isAlive() && e != mob && !ctx.self().mindIsFriend(e)
                            && (e instanceof Player p && !p.isCreative() && !p.isSpectator()
                            || e instanceof Enemy)).stream()
                    .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        }

        @Override
        public boolean canStart(MindContext ctx) {
            if (ctx.mob().tickCount % 10 != 0) {
                return false;
            }
            // The intruder cached here is what start and tick act on.
            intruder = find(ctx);
            return intruder != null;
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            ctx.self().mindRest(0);
            ctx.mob().getNavigation().stop();
            ctx.self().mindAction(ACT_THREATEN);
        }

        @Override
        public boolean tick(MindContext ctx) {
            if (intruder == null || !intruder.isAlive()) {
                return false;
            }
            ctx.mob().getLookControl().setLookAt(intruder);
            // Attacks after 60 ticks of threatening, or on the first tick if aggression is above
            // 0.75, after the threaten action has started in start.
            if (++ticks > 60 || ctx.trait(Personality.Trait.AGGRESSION) > 0.75F) {
                ctx.self().mindAttack(intruder);
                return false;
            }
            // Every 10 ticks re-runs the search; a different nearest intruder, or none, ends the
            // drive.
            if (ticks % 10 == 0 && find(ctx) != intruder) {
                return false; // intruder left on its own
            }
            return true;
        }

        @Override
        public void stop(MindContext ctx) {
            intruder = null;
        }
    }

    /**
     * Hoarders carry dropped piglin-loved items back to their home and
     * drop them there.
     */
    public static final class Hoard extends Drive {
        @Nullable
        private ItemEntity item;
        @Nullable
        private ItemStack carrying;
        private int ticks;

        @Override
        public String id() {
            return "hoard";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            GlobalPos home = ctx.mind().home();
            // Needs a hoarding profile, a home in this dimension, greed of at least 0.35 and no
            // sitting; checked only on every 40th tick.
            if (!ctx.profile().hoards() || home == null || !home.dimension().equals(ctx.level().dimension())
                    || ctx.mob().tickCount % 40 != 0 || ctx.trait(Personality.Trait.GREED) < 0.35F
                    || ctx.self().mindSitting()) {
                return false;
            }
            LivingEntity owner = ctx.self().mindOwner();
            if (owner != null && owner.level() == ctx.level()) {
                return false;
            }
            Mob mob = ctx.mob();
            Vec3 center = Vec3.atBottomCenterOf(home.pos());
            // Only piglin-loved items more than 4 blocks from home (16 is 4 squared) qualify, so
            // items already on the hoard are not picked up again; the nearest within 14 blocks
            // across and 5 up or down wins.
            item = ctx.level().getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(14.0, 5.0, 14.0),
                    i -> i.isAlive() && i.getItem().is(ItemTags.PIGLIN_LOVED)
                            && i.position().distanceToSqr(center) > 16.0).stream()
                    .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            return item != null;
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            carrying = null;
            ctx.self().mindRest(0);
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            GlobalPos home = ctx.mind().home();
            // Losing the home or running past 900 ticks drops anything carried at the creature's
            // feet.
            if (home == null || ++ticks > 900) {
                drop(ctx, mob.position());
                return false;
            }
            if (carrying == null) {
                if (item == null || !item.isAlive()) {
                    return false;
                }
                // Pickup takes a copy of the whole stack and discards the item entity, so carrying
                // now holds the only copy.
                if (near(mob, item.position(), 1.5)) {
                    carrying = item.getItem().copy();
                    item.discard();
                    item = null;
                    mob.playSound(SoundEvents.ITEM_PICKUP, 0.8F, 0.7F);
                } else if (ticks % 10 == 1) {
                    mob.getNavigation().moveTo(item, 1.0);
                }
                return true;
            }
            Vec3 center = Vec3.atBottomCenterOf(home.pos());
            if (near(mob, center, 2.5)) {
                // Drops within one block of the home centre on each horizontal axis and 0.2 above
                // it.
                drop(ctx, center.add((mob.getRandom().nextDouble() - 0.5) * 2.0, 0.2,
                        (mob.getRandom().nextDouble() - 0.5) * 2.0));
                return false;
            }
            if (ticks % 20 == 1) {
                moveTo(mob, center, 1.0);
            }
            return true;
        }

        /**
         * Does nothing when not carrying; the dropped item has no velocity and never despawns, so
         * the hoard stays put.
         */
        private void drop(MindContext ctx, Vec3 at) {
            if (carrying == null || carrying.isEmpty()) {
                return;
            }
            ItemEntity dropped = new ItemEntity(ctx.level(), at.x, at.y, at.z, carrying);
            dropped.setDeltaMovement(Vec3.ZERO);
            dropped.setUnlimitedLifetime();
            ctx.level().addFreshEntity(dropped);
            carrying = null;
        }

        @Override
        public void stop(MindContext ctx) {
            // Any carried item is dropped where the creature stands, so a drive interrupted
            // mid-carry loses nothing.
            drop(ctx, ctx.mob().position());
            item = null;
        }
    }

    /**
     * Pack-following: the same-type mob with the lowest entity id nearby
     * leads, and the others trail it loosely.
     */
    public static final class Pack extends Drive {
        @Nullable
        private Mob leader;

        @Override
        public String id() {
            return "pack_follow";
        }

        /**
         * Picks the lowest-id same-type mob within 32 blocks across and 12 up or down, considering
         * only ids below its own, so the lowest-id member of a group finds no leader and leads.
         * Owned creatures and non-pack profiles never follow.
         */
        @Nullable
        private Mob findLeader(MindContext ctx) {
            Mob mob = ctx.mob();
            if (!ctx.profile().packs() || ctx.self().mindOwner() != null) {
                return null;
            }
            return ctx.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(32.0, 12.0, 32.0),
                    e -> e != mob && e.isAlive() && e.getType() == mob.getType() && e.getId() < mob.getId()).stream()
                    .min(Comparator.comparingInt(Entity::getId)).orElse(null);
        }

        @Override
        public boolean canStart(MindContext ctx) {
            if (ctx.mob().tickCount % 20 != 0) {
                return false;
            }
            leader = findLeader(ctx);
            // Follow gap is 12 − 6 × sociability: 12 blocks at 0, 6 at 1. It starts only when the
            // leader is farther than that.
            double gap = 12.0 - 6.0 * ctx.trait(Personality.Trait.SOCIABILITY);
            return leader != null && ctx.mob().distanceToSqr(leader) > gap * gap;
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            if (leader == null || !leader.isAlive()) {
                return false;
            }
            double dist = mob.distanceTo(leader);
            // Stops once within 6 blocks, whatever the start gap was.
            if (dist < 6.0) {
                return false;
            }
            if (mob.tickCount % 10 == 0) {
                // A leader more than 4 blocks higher or over 18 blocks away makes a flier take
                // off; beyond 18 it also hurries at speed 1.35.
                boolean airborne = leader.getY() - mob.getY() > 4.0 || dist > 18.0;
                if (airborne && ctx.self().mindCanFly()) {
                    ctx.self().mindSetFlying(true);
                }
                mob.getNavigation().moveTo(leader, dist > 18.0 ? 1.35 : 1.0);
            }
            return true;
        }
    }

    /**
     * Minds overcrowding: a short walk away from the nearest same-type
     * creatures, and then a cooldown so it does not pace forever.
     */
    public static final class Space extends Drive {
        private int ticks;
        private long cooldown;

        @Override
        public String id() {
            return "personal_space";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            Mob mob = ctx.mob();
            // Checked every 10 ticks, only after the cooldown and when not sitting.
            if (mob.tickCount % 10 != 0 || ctx.now() < cooldown || ctx.self().mindSitting()) {
                return false;
            }
            // Space is personalSpace × (1.25 − 0.5 × sociability) plus width: personalSpace 2,
            // sociability 0.5 and width 1 give 2 × 1.0 + 1 = 3. Mobs riding it or being ridden by
            // it are ignored.
            double space = ctx.profile().personalSpace() * (1.25 - 0.5 * ctx.trait(Personality.Trait.SOCIABILITY))
                    + mob.getBbWidth();
            return !ctx.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(space),
                    e -> e != mob && e.isAlive() && e.getType() == mob.getType()
                            && e.getVehicle() != mob && mob.getVehicle() != e).isEmpty();
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            Mob mob = ctx.mob();
            // Flees the first same-type mob within 4 blocks, not the nearest; if none is that
            // close, no path is set and tick ends when navigation reports done.
            Mob crowd = ctx.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(4.0),
                    e -> e != mob && e.getType() == mob.getType()).stream().findFirst().orElse(null);
            if (crowd != null && mob instanceof PathfinderMob path) {
                Vec3 away = DefaultRandomPos.getPosAway(path, 8, 4, crowd.position());
                if (away != null) {
                    moveTo(mob, away, 0.6);
                }
            }
        }

        @Override
        public boolean tick(MindContext ctx) {
            // Lasts under 50 ticks, or less if the walk finishes first.
            return ++ticks < 50 && !ctx.mob().getNavigation().isDone();
        }

        @Override
        public void stop(MindContext ctx) {
            // Blocks a restart for 100 ticks after any end.
            cooldown = ctx.now() + 100L;
        }
    }

    /**
     * An owner-less, aggressive creature stares down a visible stranger
     * for a few seconds; very aggressive ones attack a stranger that
     * comes close.
     */
    public static final class Threaten extends Drive {
        @Nullable
        private Player stranger;
        private int ticks;
        private long cooldown;

        @Override
        public String id() {
            return "threaten";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            // Only unowned creatures past the cooldown, with aggression of at least 0.55,
            // threaten; checked every 10 ticks.
            if (ctx.self().mindOwner() != null || ctx.now() < cooldown
                    || ctx.mob().tickCount % 10 != 0) {
                return false;
            }
            float aggression = ctx.trait(Personality.Trait.AGGRESSION);
            if (aggression < 0.55F) {
                return false;
            }
            Mob mob = ctx.mob();
            // Takes the first visible non-friend survival player within 12 blocks.
            stranger = ctx.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(12.0),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator() && !ctx.self().mindIsFriend(p)
                            && mob.hasLineOfSight(p)).stream().findFirst().orElse(null);
            return stranger != null;
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            ctx.self().mindRest(0);
            ctx.mob().getNavigation().stop();
            ctx.self().mindAction(ACT_THREATEN);
        }

        @Override
        public boolean tick(MindContext ctx) {
            if (stranger == null || !stranger.isAlive()) {
                return false;
            }
            ctx.mob().getLookControl().setLookAt(stranger);
            // Aggression above 0.8 turns the stare into an attack once the player is within 5
            // blocks (25 is 5 squared).
            if (ctx.trait(Personality.Trait.AGGRESSION) > 0.8F && ctx.mob().distanceToSqr(stranger) < 25.0) {
                ctx.self().mindAttack(stranger);
                return false;
            }
            return ++ticks < 50;
        }

        @Override
        public void stop(MindContext ctx) {
            // Cooldown of 300 to 599 ticks.
            cooldown = ctx.now() + 300L + ctx.random().nextInt(300);
            stranger = null;
        }
    }

    /**
     * Follows a fresh scent: sniffs first, and if the scent's source is
     * in sight, looks at it (attacking it when hungry and it is prey);
     * otherwise walks to the scent and sniffs there.
     */
    public static final class Scent extends Drive {
        /**
         * stage 0 is the opening sniff, stage 1 walking to the scent; failures counts paths that
         * could not be made.
         */
        private int ticks;
        private int stage;
        private int failures;

        @Override
        public String id() {
            return "scent";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            Vec3 pos = ctx.mind().scentPos();
            // Skips scents at a spot already remembered as recent.
            return pos != null && !ctx.self().mindSitting()
                    && !ctx.mind().recentSpot(BlockPos.containing(pos), ctx.now());
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            stage = 0;
            failures = 0;
            ctx.self().mindRest(0);
            ctx.mob().getNavigation().stop();
            ctx.self().mindAction(ACT_SNIFF);
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            Vec3 pos = ctx.mind().scentPos();
            if (pos == null || ++ticks > 400) {
                return false;
            }
            if (stage == 0) {
                // Stage 0 waits for the sniff action from start to end.
                if (ctx.self().mindActing()) {
                    return true;
                }
                Entity source = ctx.mind().scentSource() == null ? null
                        : ctx.level().getEntity(ctx.mind().scentSource());
                // A living, visible source ends the trail right here: it is looked at, attacked if
                // hunger is under 60 and it is prey, and the spot is remembered.
                if (source instanceof LivingEntity living && living.isAlive() && mob.hasLineOfSight(living)) {
                    mob.getLookControl().setLookAt(living);
                    if (ctx.mind().hunger() < 60.0F && ctx.self().mindIsPrey(living)) {
                        ctx.self().mindAttack(living);
                    }
                    ctx.mind().rememberSpot(BlockPos.containing(pos), ctx.now(), false);
                    ctx.mind().forgetScent();
                    return false;
                }
                stage = 1;
            }
            // Reaching within 2 blocks records the spot, drops the scent and sniffs once more.
            if (near(mob, pos, 2.0)) {
                ctx.mind().rememberSpot(BlockPos.containing(pos), ctx.now(), false);
                ctx.mind().forgetScent();
                ctx.self().mindAction(ACT_SNIFF);
                return false;
            }
            // Repaths every 20 ticks; the third failed path records the spot with the true flag
            // and drops the scent.
            if (ticks % 20 == 1 && !mob.getNavigation().moveTo(pos.x, pos.y, pos.z, 0.8)) {
                if (++failures >= 3) {
                    ctx.mind().rememberSpot(BlockPos.containing(pos), ctx.now(), true);
                    ctx.mind().forgetScent();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Fires an idle action -- one from the creature's weighted idle
     * table -- at a personality-shaped cadence while standing around.
     */
    public static final class Idle extends Drive {
        /**
         * Earliest ctx.now() value for the next idle action.
         */
        private long next;

        @Override
        public String id() {
            return "idle_action";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            // Needs a non-empty idle table, ground contact, a rest level below 2 and no active
            // path.
            if (ctx.now() < next || ctx.personality().idle().isEmpty() || !ctx.mob().onGround()
                    || ctx.self().mindRestLevel() >= 2) {
                return false;
            }
            return ctx.mob().getNavigation().isDone();
        }

        @Override
        public void start(MindContext ctx) {
            float play = ctx.trait(Personality.Trait.PLAYFULNESS);
            // Next delay is 900 − 600 × playfulness plus 0 to 599 ticks: 900 to 1499 at
            // playfulness 0, 300 to 899 at 1.
            next = ctx.now() + (long) (900.0F - 600.0F * play + ctx.random().nextInt(600));
            float total = 0.0F;
            for (float w : ctx.personality().idle().values()) {
                total += w;
            }
            // Weighted pick: roll falls in [0, total), and each weight is subtracted in map order
            // until it reaches 0 or less. With weights 1 and 3 and a roll of 2.5, it is 1.5 after
            // the first and −1.5 after the second, so the second is chosen.
            float roll = ctx.random().nextFloat() * total;
            for (Map.Entry<String, Float> e : ctx.personality().idle().entrySet()) {
                roll -= e.getValue();
                if (roll <= 0.0F) {
                    ctx.mob().getNavigation().stop();
                    ctx.self().mindAction(e.getKey());
                    return;
                }
            }
        }

        @Override
        public boolean tick(MindContext ctx) {
            // Runs only while the chosen action plays.
            return ctx.self().mindActing();
        }
    }

    /**
     * Carries out the standing mood: RESTING stands still and rests, more
     * deeply after a while for lazy creatures; PACING walks to random
     * points around its anchor.
     */
    public static final class MoodDrive extends Drive {
        @Nullable
        private Vec3 anchor;
        private int ticks;

        @Override
        public String id() {
            return "mood";
        }

        @Override
        public boolean canStart(MindContext ctx) {
            Personality.Mood mood = ctx.mind().mood();
            // Sitting or having a target blocks it; RESTING also needs ground contact, PACING does
            // not.
            if (ctx.self().mindSitting() || ctx.self().mindTarget() != null) {
                return false;
            }
            return mood == Personality.Mood.RESTING && ctx.mob().onGround()
                    || mood == Personality.Mood.PACING;
        }

        @Override
        public void start(MindContext ctx) {
            ticks = 0;
            GlobalPos home = ctx.mind().home();
            // Paces around home when unowned and in the home's dimension, otherwise around where
            // it stood at start.
            anchor = home != null && home.dimension().equals(ctx.level().dimension())
                    && ctx.self().mindOwner() == null ? Vec3.atBottomCenterOf(home.pos()) : ctx.mob().position();
        }

        @Override
        public boolean tick(MindContext ctx) {
            Mob mob = ctx.mob();
            Personality.Mood mood = ctx.mind().mood();
            ticks++;
            if (mood == Personality.Mood.RESTING) {
                mob.getNavigation().stop();
                // Rests to level 1, or level 2 after 400 ticks for laziness over 0.4, raising one
                // level on each 40-tick mark.
                int want = ticks > 400 && ctx.trait(Personality.Trait.LAZINESS) > 0.4F ? 2 : 1;
                if (ctx.self().mindRestLevel() < want && ticks % 40 == 0) {
                    ctx.self().mindRest(ctx.self().mindRestLevel() + 1);
                }
                return true;
            }
            if (mood == Personality.Mood.PACING && anchor != null) {
                // When navigation is idle, on every 30th tick it walks to a random point on a ring
                // 3 to 7 blocks around the anchor; the angle multiplier is 2π.
                if (mob.getNavigation().isDone() && ticks % 30 == 0) {
                    double a = mob.getRandom().nextDouble() * 6.2831854820251465;
                    double r = 3.0 + mob.getRandom().nextDouble() * 4.0;
                    moveTo(mob, anchor.add(Math.cos(a) * r, 0.0, Math.sin(a) * r), 0.7);
                }
                return true;
            }
            // Any other mood ends the drive.
            return false;
        }

        @Override
        public void stop(MindContext ctx) {
            // Wakes the creature only if it is still RESTING and not sitting, leaving other
            // drives' rest levels alone.
            if (ctx.mind().mood() == Personality.Mood.RESTING && !ctx.self().mindSitting()) {
                ctx.self().mindRest(0);
            }
        }
    }
}
