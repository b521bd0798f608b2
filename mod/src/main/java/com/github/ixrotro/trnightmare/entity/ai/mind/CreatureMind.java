/*
 * Keeps one mob's needs, mood, senses, home and running drive, and advances them from tick(Mob),
 * which does nothing unless the mob is a live Mindful on a server level. Each tick it rolls a
 * personality from the type's profile if none exists yet, fixes a home for ownerless mobs, and
 * builds a MindContext. It then ages needs, runs perception and guarding at fixed intervals, rolls
 * mood, and selects and ticks a drive, in that order. Drives read and change this mind through the
 * context, and claimed() reports whether the running drive steers movement. save and load
 * round-trip personality, needs, mood and home through NBT.
 */
package com.github.ixrotro.trnightmare.entity.ai.mind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Needs, mood, perception and a priority-ordered {@link Drive} list for a mob that
 * implements {@link Mindful}.
 *
 * <p>Every tick it ages its needs, periodically refreshes its senses and guards its
 * owner, rolls its mood and lets the highest-priority startable drive act.
 * Personality, needs, mood and home are saved; senses and remembered spots are not.
 */
public final class CreatureMind {

    /**
     * Upper bound for hunger and thirst; sleepPressure may climb to 24 times this, 2400.
     */
    public static final float NEED_MAX = 100f;

    /**
     * Intervals are tested as mob.tickCount modulo the value, so perception runs every 20th tick,
     * guarding every 10th and the drive scan every 5th.
     */
    private static final int PERCEIVE_INTERVAL = 20;
    private static final int GUARD_INTERVAL = 10;
    private static final int DRIVE_SCAN_INTERVAL = 5;

    /**
     * Perception inflates the box by half of this (16 blocks horizontally, 6 vertically); guarding
     * uses the full 32 horizontally and 16 vertically.
     */
    private static final double THREAT_SCAN = 32;
    /**
     * Block radii scaled by the loyalty reach in guard; with loyalty 0.5 the reach is 1.0, so an
     * enemy within 12 blocks of the owner or a passenger, or 10 of itself, counts as a threat.
     */
    private static final double OWNER_GUARD = 12;
    private static final double SELF_GUARD = 10;

    /** Places remembered this long count as recently visited and are not re-sought. */
    private static final long RECENT_SPOT_TICKS = 600;
    /** A place where a visit failed is avoided this long. */
    private static final long FAILED_SPOT_TICKS = 100;

    /**
     * Index 0 has the highest priority; tickDrives walks the list in this order.
     */
    private final List<Drive> drives;
    /**
     * Null until the first tick rolls one or load supplies one; personality() answers DEFAULT
     * meanwhile.
     */
    private @Nullable Personality personality;

    /**
     * Needs run from 0 (starved) to 100 (sated) and start at 80.
     */
    private float hunger = NEED_MAX * 0.8f;
    private float thirst = NEED_MAX * 0.8f;
    /** Ticks of wanting sleep. Accrues during its sleeping hours; burns off while resting or awake hours. */
    private float sleepPressure;
    /** Short-lived unrest from damage taken and players moving nearby. Not persisted. */
    private float disturbance;

    /**
     * moodTicks starts at 0, so the first tickMood call rolls a mood at once.
     */
    private Personality.Mood mood = Personality.Mood.ROAMING;
    private int moodTicks;

    private @Nullable GlobalPos home;

    /**
     * The drive that is running, or null when none is.
     */
    private @Nullable Drive current;
    /** Whether the current drive is directing movement this tick. */
    private boolean claimed;

    // Senses. The last unseen creature it caught the scent of. Not persisted.
    private @Nullable UUID scentSource;
    private @Nullable Vec3 scentPos;
    /**
     * Game time after which the scent is dropped, and game time before which no new scent is
     * taken.
     */
    private long scentUntil;
    private long scentCooldownUntil;

    // Places it has been, or failed to reach, so it does not go back there soon.
    // Transient, like the scent.
    private final List<Spot> recentSpots = new ArrayList<>();
    /**
     * Each list holds at most four spots; rememberSpot drops the oldest first.
     */
    private final List<Spot> failedSpots = new ArrayList<>();

    /**
     * until is the game time after which near() prunes the spot.
     */
    private record Spot(BlockPos pos, long until) {
    }

    public CreatureMind(List<Drive> drives) {
        // List.copyOf makes the list unmodifiable and rejects null entries.
        this.drives = List.copyOf(drives);
    }

    public static CreatureMind standard() {
        return new CreatureMind(Drives.standard());
    }

    public Personality personality() {
        return personality == null ? Personality.DEFAULT : personality;
    }

    public void setPersonality(Personality personality) {
        this.personality = personality;
    }

    // -- Needs ------------------------------------------------------------

    public float hunger() {
        return hunger;
    }

    public void feed(float amount) {
        // Clamped to 0..100, so a negative amount lowers hunger without going below zero.
        hunger = Mth.clamp(hunger + amount, 0, NEED_MAX);
    }

    public float thirst() {
        return thirst;
    }

    public void drink() {
        thirst = NEED_MAX;
    }

    public float sleepPressure() {
        return sleepPressure;
    }

    public void rested(float amount) {
        // Never goes below zero, however large the amount.
        sleepPressure = Math.max(0, sleepPressure - amount);
    }

    public float disturbance() {
        return disturbance;
    }

    public void disturb(float amount) {
        // No cap here; tickNeeds takes 1 off per tick.
        disturbance += amount;
    }

    public Personality.Mood mood() {
        return mood;
    }

    // -- Home -------------------------------------------------------------

    public @Nullable GlobalPos home() {
        return home;
    }

    public void setHome(@Nullable GlobalPos home) {
        this.home = home;
    }

    // -- The senses -------------------------------------------------------

    public boolean claimed() {
        return claimed;
    }

    /** A short trace of the current intent. */
    public @Nullable String activeDrive() {
        return current == null ? null : current.id();
    }

    /** Where it can smell a live lead, if anywhere. */
    public @Nullable Vec3 scentPos() {
        return scentPos;
    }

    public @Nullable UUID scentSource() {
        return scentSource;
    }

    /** Drops the current scent. */
    public void forgetScent() {
        // scentUntil and the cooldown are left alone, so a new scent still waits out the cooldown.
        scentPos = null;
        scentSource = null;
    }

    /** It has been around here before, or it tried to get here and failed. */
    public boolean recentSpot(BlockPos pos, long now) {
        // Calling near on both lists prunes their expired entries as a side effect.
        return near(recentSpots, pos, now) || near(failedSpots, pos, now);
    }

    public void rememberSpot(BlockPos pos, long now, boolean failed) {
        List<Spot> list = failed ? failedSpots : recentSpots;
        // A spot failed at time 1000 is avoided until 1100, and one visited at 1000 until 1600.
        list.add(new Spot(pos, now + (failed ? FAILED_SPOT_TICKS : RECENT_SPOT_TICKS)));
        while (list.size() > 4) {
            list.remove(0);
        }
    }

    /**
     * Walks every entry even after a hit, so all expired spots are removed; distSqr below 16 means
     * within 4 blocks.
     */
    private static boolean near(List<Spot> spots, BlockPos pos, long now) {
        boolean hit = false;
        Iterator<Spot> it = spots.iterator();
        while (it.hasNext()) {
            Spot spot = it.next();
            if (spot.until < now) {
                it.remove();
            } else if (spot.pos.distSqr(pos) < 16) {
                hit = true;
            }
        }
        return hit;
    }

    /** Abandon what it was doing and the claim on its movement. */
    public void interrupt(MindContext ctx) {
        // stop runs before the reference is cleared so the drive can undo its effects on the body.
        if (current != null) {
            current.stop(ctx);
            current = null;
        }
        claimed = false;
    }

    // -- The tick ---------------------------------------------------------

    public void tick(Mob mob) {
        if (!(mob instanceof Mindful self) || !(mob.level() instanceof ServerLevel level) || !mob.isAlive()) {
            return;
        }

        // The profile is looked up every tick, so reloaded profile data applies at once.
        CreatureProfile profile = PersonalityRegistry.INSTANCE.profile(mob.getType());
        if (personality == null) {
            // Rolled only once: pick chooses a personality id by weight, then rolled randomizes
            // that personality for this mob.
            personality = PersonalityRegistry.INSTANCE
                    .personality(profile.pick(mob.getRandom()))
                    .rolled(mob.getRandom());
        }
        // Only ownerless mobs get their current block as home; owned ones keep null until setHome.
        if (home == null && self.mindOwner() == null) {
            home = GlobalPos.of(level.dimension(), mob.blockPosition());
        }

        // now is the level's game time, the clock for scent and spot expiry.
        MindContext ctx = new MindContext(mob, self, this, profile, personality, level, level.getGameTime());

        tickNeeds(ctx);

        if (mob.tickCount % PERCEIVE_INTERVAL == 0) {
            perceive(ctx);
        }
        if (mob.tickCount % GUARD_INTERVAL == 0) {
            guard(ctx);
        }

        tickMood(ctx);
        tickDrives(ctx);
    }

    private void tickNeeds(MindContext ctx) {
        float greed = ctx.trait(Personality.Trait.GREED);
        // With hungerRate 1 and greed 0.5, hunger drains 0.004 per tick, emptying from 100 in
        // 25000 ticks; thirst at rate 1 empties in 20000.
        hunger = Math.max(0, hunger - 0.004f * ctx.profile().hungerRate() * (0.5f + greed));
        thirst = Math.max(0, thirst - 0.005f * ctx.profile().thirstRate());

        boolean night = !ctx.level().isDay();
        boolean sleepTime = switch (ctx.profile().sleeps()) {
            case NIGHT -> night;
            case DAY -> !night;
            case NEVER -> false;
        };
        // Having an attack target counts as busy, which keeps sleep pressure from growing.
        boolean busy = ctx.self().mindBusy() || ctx.mob().getTarget() != null;

        // Resting at level 3 or deeper drains 0.6 per tick whatever the hour.
        if (ctx.self().mindRestLevel() >= 3) {
            sleepPressure = Math.max(0, sleepPressure - 0.6f);
        } else if (sleepTime && !busy) {
            // Grows by 0.5 plus laziness per tick, capped at 2400.
            sleepPressure = Math.min(NEED_MAX * 24f,
                    sleepPressure + 0.5f + ctx.trait(Personality.Trait.LAZINESS));
        } else if (!sleepTime) {
            // Waking hours burn 2 per tick; during sleeping hours while busy it holds steady.
            sleepPressure = Math.max(0, sleepPressure - 2);
        }

        // Decays 1 per tick, and while hurtTime is positive it is held at 120 or above.
        disturbance = Math.max(0, disturbance - 1);
        if (ctx.mob().hurtTime > 0) {
            disturbance = Math.max(disturbance, 120f);
        }
    }

    /**
     * Scans nearby creatures: players moving close by without sneaking raise its
     * disturbance, and creatures it cannot see may leave a scent to follow.
     */
    private void perceive(MindContext ctx) {
        Mob mob = ctx.mob();
        if (scentPos != null && ctx.now() > scentUntil) {
            forgetScent();
        }

        // Excludes itself, dead entities and spectators; friends are skipped below.
        for (LivingEntity e : ctx.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(THREAT_SCAN / 2, 6, THREAT_SCAN / 2),
                e -> e != mob && e.isAlive() && !e.isSpectator())) {
            if (ctx.self().mindIsFriend(e)) {
                continue;
            }

            // Each moving, non-sneaking player within 8 blocks adds 25 per scan, so two such
            // players add 50.
            if (e instanceof Player player && !player.isShiftKeyDown()
                    && player.getDeltaMovement().horizontalDistanceSqr() > 0.001
                    && mob.distanceToSqr(player) < 64) {
                disturbance += 25;
            }

            // Only one scent at a time, taken from a creature it cannot see; with curiosity 0.5
            // each such creature has a 0.45 chance per scan. The lead lasts 400 ticks and the next
            // may come 300 to 699 ticks later.
            if (scentPos == null && ctx.now() > scentCooldownUntil
                    && !mob.hasLineOfSight(e)
                    && mob.getRandom().nextFloat() < 0.15f + 0.6f * ctx.trait(Personality.Trait.CURIOSITY)) {
                scentSource = e.getUUID();
                scentPos = e.position();
                scentUntil = ctx.now() + 400;
                scentCooldownUntil = ctx.now() + 300 + mob.getRandom().nextInt(400);
            }
        }
    }

    private void guard(MindContext ctx) {
        Mob mob = ctx.mob();
        Mindful self = ctx.self();
        LivingEntity owner = self.mindOwner();
        LivingEntity current = self.mindTarget();

        // Drops a target that has become a friend or died, which also frees it to pick a new
        // threat.
        if (current != null && (self.mindIsFriend(current) || !current.isAlive())) {
            self.mindAttack(null);
            current = null;
        }
        // Seeks threats only when the profile guards, it has an owner and no target, is not
        // sitting, and is not carrying the owner.
        if (!ctx.profile().guards() || owner == null || current != null
                || self.mindSitting() || owner.getVehicle() == mob) {
            return;
        }

        // Threats are judged against itself, its owner and every living passenger.
        var guarded = new ArrayList<LivingEntity>();
        guarded.add(mob);
        guarded.add(owner);
        mob.getPassengers().forEach(p -> {
            if (p instanceof LivingEntity l) {
                guarded.add(l);
            }
        });

        double reach = 0.6 + 0.8 * ctx.trait(Personality.Trait.LOYALTY);
        Mob threat = null;
        double best = Double.MAX_VALUE;

        for (Mob m : ctx.level().getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(THREAT_SCAN, 16, THREAT_SCAN),
                m -> m.isAlive() && !self.mindIsFriend(m))) {
            boolean danger = false;
            // A mob already targeting a guarded creature is a threat at any distance in the box.
            if (guarded.contains(m.getTarget())) {
                danger = true;
            } else if (m instanceof NeutralMob nm) {
                for (LivingEntity g : guarded) {
                    danger |= nm.isAngryAt(g);
                }
            }
            // Other enemies count only within 10 times reach of itself or 12 times reach of
            // another guarded creature.
            if (!danger && m instanceof Enemy) {
                for (LivingEntity g : guarded) {
                    double r = (g == mob ? SELF_GUARD : OWNER_GUARD) * reach;
                    danger |= m.distanceToSqr(g) <= r * r;
                }
            }
            // Of all threats the one nearest this mob is attacked.
            double d = mob.distanceToSqr(m);
            if (danger && d < best) {
                best = d;
                threat = m;
            }
        }

        if (threat != null) {
            self.mindAttack(threat);
        }
    }

    private void tickMood(MindContext ctx) {
        // A new mood is rolled only after the countdown ends, then every 800 to 2399 ticks.
        if (--moodTicks > 0) {
            return;
        }
        RandomSource random = ctx.random();
        moodTicks = 800 + random.nextInt(1600);

        // FOLLOWING is left out of both the total and the roll unless it has an owner.
        boolean tame = ctx.self().mindOwner() != null;
        float total = 0;
        for (var e : ctx.personality().moods().entrySet()) {
            if (e.getKey() == Personality.Mood.FOLLOWING && !tame) {
                continue;
            }
            total += e.getValue();
        }
        // With no usable weight the mood falls back to ROAMING.
        if (total <= 0) {
            mood = Personality.Mood.ROAMING;
            return;
        }

        // Weighted pick: with weights 3 and 1, the roll is in 0..4; a roll of 3.5 leaves 0.5 after
        // the first and -0.5 after the second, choosing the second. If rounding leaves the roll
        // above zero, the mood stays unchanged.
        float roll = random.nextFloat() * total;
        for (var e : ctx.personality().moods().entrySet()) {
            if (e.getKey() == Personality.Mood.FOLLOWING && !tame) {
                continue;
            }
            roll -= e.getValue();
            if (roll <= 0) {
                mood = e.getKey();
                return;
            }
        }
    }

    private void tickDrives(MindContext ctx) {
        boolean busy = ctx.self().mindBusy();
        boolean scan = ctx.mob().tickCount % DRIVE_SCAN_INTERVAL == 0;

        if (current != null) {
            // A busy body drops any non-urgent drive at once, not only on scan ticks.
            if (busy && !current.urgent()) {
                interrupt(ctx);
            } else if (scan && current.interruptible()) {
                for (Drive drive : drives) {
                    if (drive == current) {
                        break;
                    }
                    if ((!busy || drive.urgent()) && drive.canStart(ctx)) {
                        current.stop(ctx);
                        current = drive;
                        drive.start(ctx);
                        break;
                    }
                }
            }
        }

        // With nothing running, the first startable drive in priority order is started.
        if (current == null && scan) {
            for (Drive drive : drives) {
                if ((!busy || drive.urgent()) && drive.canStart(ctx)) {
                    current = drive;
                    drive.start(ctx);
                    break;
                }
            }
        }

        // A drive started this tick is also ticked this tick; returning false stops and clears it.
        if (current != null && !current.tick(ctx)) {
            current.stop(ctx);
            current = null;
        }
        claimed = current != null && current.claimsMovement();
    }

    // -- Persistence --------------------------------------------------------

    public CompoundTag save() {
        // Scent, spots, disturbance, moodTicks and the running drive are not written.
        CompoundTag tag = new CompoundTag();
        if (personality != null) {
            tag.put("Personality", personality.save());
        }
        tag.putFloat("Hunger", hunger);
        tag.putFloat("Thirst", thirst);
        tag.putFloat("SleepPressure", sleepPressure);
        tag.putString("Mood", mood.name());
        if (home != null) {
            // Home is stored as a block position plus the dimension id string, read back in load.
            tag.put("Home", NbtUtils.writeBlockPos(home.pos()));
            tag.putString("HomeDim", home.dimension().location().toString());
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("Personality")) {
            personality = Personality.load(tag.getCompound("Personality"));
        }
        // Needs are read only when Hunger is present; otherwise the starting values stay.
        if (tag.contains("Hunger")) {
            hunger = tag.getFloat("Hunger");
            thirst = tag.getFloat("Thirst");
            sleepPressure = tag.getFloat("SleepPressure");
        }
        try {
            // A missing or unknown mood name throws here and falls back to ROAMING.
            mood = Personality.Mood.valueOf(tag.getString("Mood"));
        } catch (IllegalArgumentException e) {
            mood = Personality.Mood.ROAMING;
        }
        if (tag.contains("Home") && tag.contains("HomeDim")) {
            // A malformed position or dimension id leaves the existing home in place.
            BlockPos pos = NbtUtils.readBlockPos(tag, "Home").orElse(null);
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("HomeDim"));
            if (pos != null && dim != null) {
                home = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim), pos);
            }
        }
    }
}
