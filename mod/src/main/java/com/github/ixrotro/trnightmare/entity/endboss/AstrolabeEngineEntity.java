package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * End boss: the Astrolabe Engine.
 *
 * <h3>Boss-behaviour profile</h3>
 * <ul>
 *   <li><b>Boss Stages:</b> one per phase (whole → unbound).</li>
 *   <li><b>Attack Patterns:</b> constellation links between star points, a rotating
 *       sweep beam, meteors aimed at foes, a pulse when foes crowd close, and the
 *       "ring break" on entering the unbound stage.</li>
 *   <li><b>Multipart:</b> three {@link AstrolabeRingEntity} rings that, once detached,
 *       orbit the arena and either roll through a foe or fire an aimed beam.</li>
 *   <li><b>Phase Awareness:</b> {@code unbound} below the configured health share,
 *       when the rings come free.</li>
 * </ul>
 */
public class AstrolabeEngineEntity extends EndBossEntity {

    @Override public List<String> bossStages() { return STAGES; }

    @Override
    protected String langKey() { return "trnightmare.astrolabe_engine"; }

    public static final List<String> STAGES = List.of("whole", "unbound");

    // Actions.
    public static final int CONSTELLATION = 1;
    public static final int SWEEP = 2;
    public static final int METEOR = 3;
    public static final int PULSE = 4;
    public static final int BREAK = 5; // "ring break" — detach the three AstrolabeRingEntity discs

    public static final int CONST_TICKS = 56;
    public static final int CONST_AT = 12;
    public static final int CONST_WARN = 40;      // delay before the links strike
    public static final int CONST_RING_WARN = 32; // shorter delay in the unbound stage
    public static final int SWEEP_AT = 14;
    public static final int SWEEP_WARN = 30;
    public static final int SWEEP_TICKS = 90;     // a long pattern to dodge
    public static final int METEOR_TICKS = 40;
    public static final int METEOR_AT = 14;
    public static final int METEOR_DELAY = 30;     // crater warn before each meteor
    public static final int PULSE_TICKS = 26;
    public static final int PULSE_AT = 8;
    public static final int BREAK_TICKS = 70;     // length of the ring-break action
    public static final int BREAK_AT = 24;

    // Ring tuning.
    public static final int RING_DETACH = 40;
    public static final int RING_WINDUP = 26;
    public static final int RING_ROLL = 22;
    public static final int RING_RETURN = 20;
    public static final int RING_AIM = 34;
    public static final int RING_AIM_AT = 10;
    public static final int RING_AIM_WARN = 22;
    public static final int RINGS = 3;
    public static final double CORE = 2.0;        // height of the core above the feet
    public static final double HOVER = 1.2;
    public static final double RING_ORBIT = 8.5;

    /**
     * With these opening cooldowns the pulse is available at once, constellation after 40 idle
     * ticks, meteor after 90 and sweep after 160.
     */
    private int constCd = 40;
    private int sweepCd = 160;
    private int meteorCd = 90;
    private int pulseCd = 0;
    private int crowded;

    private final List<AstrolabeRingEntity> rings = new ArrayList<>();
    /**
     * There is one hit set per ring index, holding entity ids.
     */
    private final List<Set<Integer>> rollHits = List.of(new HashSet<>(), new HashSet<>(), new HashSet<>());

    public AstrolabeEngineEntity(EntityType<? extends AstrolabeEngineEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.BLUE);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16000.0)
                .add(Attributes.ATTACK_DAMAGE, 250.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FLYING_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 88.0)
                .add(Attributes.ARMOR_TOUGHNESS, 24.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 17500.0)
                .add(TensuraAttributes.MAX_MAGICULE, 1200000.0)
                .add(TensuraAttributes.MAX_AURA, 300000.0);
    }

    @Override protected void applyStats(EndBossConfig cfg) {
        setCoreStats(cfg.astrolabeHealth, cfg.astrolabeSpiritualHealth, cfg.astrolabeAttack, cfg.astrolabeArmor);
    }

    @Override
    protected double phaseThreshold(int phase) {
        EndBossConfig cfg = EndBossConfig.get();
        // The phase number is not used; one health share sets the single stage change.
        return cfg == null ? 0.5 : cfg.astrolabeRingHealth;
    }

    @Override
    public double arenaRadius() {
        EndBossConfig cfg = EndBossConfig.get();
        // The arena radius is at least 8, which keeps radius - 4 in the star and meteor scatter
        // and radius - 3 in the ring orbit positive.
        return cfg == null ? 15.0 : Math.max(8.0, cfg.astrolabeArena);
    }

    /** Unbound: the rings are free. */
    public boolean unbound() { return phase() >= 2; }

    /** Whether the three rings are still attached to the engine at this moment
     *  (always before the unbound stage, and until the break point of the ring break). */
    public boolean ringsAttached(float partial) {
        // Rings count as attached through the whole stage before unbound, and during the ring
        // break until BREAK_AT, so for the first 24 ticks of that action they are still drawn on
        // the engine.
        return !unbound() || (action() == BREAK && actionAge(partial) < BREAK_AT);
    }

    @Override
    protected void onPhase(int phase) {
        begin(BREAK); // the rings pop free as the phase opens
        say("trnightmare.astrolabe_engine.unbound");
        playSound(SoundEvents.BEACON_DEACTIVATE, 4.0F, 0.5F);
    }

    @Override
    protected boolean canAdvance() { return action() != CONSTELLATION && action() != SWEEP; }

    @Override
    protected void registerGoals() {
        // Only target goals: hover() alone moves the engine.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** The engine's core, where the rings detach from. */
    public Vec3 core() { return position().add(0, CORE, 0); }

    @Override
    public void travel(@NotNull Vec3 input) {
        // Input is ignored and there is no gravity, so the engine moves only by the velocity
        // hover() sets.
        this.move(MoverType.SELF, this.getDeltaMovement());
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
    }

    @Override
    protected void customServerAiStep() {
        // Cooldowns tick down only while idle, so time spent in an action does not shorten the
        // wait for the next one.
        super.customServerAiStep();
        if (!acting()) {
            if (constCd > 0) constCd--;
            if (sweepCd > 0) sweepCd--;
            if (meteorCd > 0) meteorCd--;
            if (pulseCd > 0) pulseCd--;
        }
        hover();
        if (unbound()) driveRings();

        LivingEntity t = getTarget();
        // A dead target is treated as no target for this tick.
        if (t != null && !t.isAlive()) t = null;
        if (t != null) setAim(t.position());

        if (!acting()) { choose(t); return; }
        int age = age();
        switch (action()) {
            case CONSTELLATION -> {
                if (age == CONST_AT) constellation();
                if (age >= CONST_TICKS) end();
            }
            case SWEEP -> {
                if (age == SWEEP_AT) sweep(t);
                if (age >= SWEEP_TICKS) end();
            }
            case METEOR -> {
                if (age == METEOR_AT) meteors();
                if (age >= METEOR_TICKS) end();
            }
            case PULSE -> {
                if (age == PULSE_AT) pulse();
                if (age >= PULSE_TICKS) end();
            }
            case BREAK -> {
                if (age == BREAK_AT) detachRings();
                if (age >= BREAK_TICKS) end();
            }
            default -> end();
        }
    }

    private void hover() {
        if (!hasHome()) return;
        Vec3 h = home();
        // The hover circle turns 0.004 rad per tick, about 1571 ticks per lap. Its radius is 3
        // when idle and 1.5 while acting, with a vertical bob of ±0.25.
        double a = tickCount * 0.004;
        double r = acting() ? 1.5 : 3.0;
        Vec3 want = new Vec3(h.x + Math.cos(a) * r, h.y + HOVER + Math.sin(tickCount * 0.05) * 0.25, h.z + Math.sin(a) * r);
        Vec3 d = want.subtract(position());
        double len = d.length();
        // Speed is capped at 0.08 blocks per tick toward the hover point, and a shorter step lands
        // on the point exactly.
        Vec3 v = len > 0.08 ? d.scale(0.08 / len) : d;
        setDeltaMovement(v);
        LivingEntity t = getTarget();
        if (t != null) face(t, 3.0F);
    }

    private void choose(@Nullable LivingEntity t) {
        if (t == null) return;
        int near = foes(3.5).size();
        // This counts consecutive idle ticks with a foe within 3.5 blocks, and resets as soon as
        // none is there.
        crowded = near > 0 ? crowded + 1 : 0;

        // Foes staying close for a while trigger the pulse.
        if (crowded > 25 && pulseCd <= 0) {
            pulseCd = 100; crowded = 0;
            begin(PULSE);
            playSound(SoundEvents.BEACON_POWER_SELECT, 3.0F, 1.4F);
            return;
        }

        // When sweep is ready it is picked one time in three. Otherwise roll 0 falls through to
        // constellation, so constellation is picked two times in three. Meteor is the fallback,
        // and when none is ready nothing starts this tick.
        int roll = random.nextInt(3);
        if (sweepCd <= 0 && roll == 0) {
            sweepCd = unbound() ? 200 : 240;
            begin(SWEEP); playSound(SoundEvents.BEACON_AMBIENT, 3.0F, 1.5F); return;
        }
        if (constCd <= 0 && roll <= 1) {
            constCd = unbound() ? 100 : 120;
            begin(CONSTELLATION); playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0F, 0.8F); return;
        }
        if (meteorCd <= 0) {
            meteorCd = unbound() ? 80 : 100;
            begin(METEOR); playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 3.0F, 0.5F);
        }
    }

    private Vec3 floorAt(double x, double z) {
        Vec3 h = home();
        return new Vec3(x, h.y, z);
    }

    private Vec3 clampArena(Vec3 p, double margin) {
        Vec3 h = home();
        Vec3 rel = p.subtract(h).multiply(1, 0, 1);
        double max = arenaRadius() - margin;
        if (rel.length() > max) rel = rel.normalize().scale(max);
        return new Vec3(h.x + rel.x, h.y, h.z + rel.z);
    }

    // --- constellation -------------------------------------------------------

    /** Lay out a random star net of damaging links over the arena. */
    private void constellation() {
        ServerLevel level = server();
        if (level == null) return;
        EndBossConfig cfg = EndBossConfig.get();
        int n = unbound()
                ? (cfg == null ? 7 : Math.max(3, cfg.astrolabeRingStars))
                : (cfg == null ? 5 : Math.max(3, cfg.astrolabeStars));
        int warn = unbound() ? CONST_RING_WARN : CONST_WARN;

        // Star points: one near each foe (nearest first), then random positions across the arena.
        List<Vec3> stars = new ArrayList<>();
        List<LivingEntity> foes = foesByDistance(arenaRadius() + 6.0);
        Vec3 h = home();
        for (LivingEntity v : foes) {
            // Stopping at n - 1 keeps at least one star for the scatter, even with many foes.
            if (stars.size() >= n - 1) break;
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = 1.5 + random.nextDouble() * 1.5;
            stars.add(clampArena(v.position().add(Math.cos(a) * d, 0, Math.sin(a) * d), 1.0));
        }
        // Fill to density: a jittered whole-arena scatter, spread well apart.
        int guard = 0;
        // After 40 attempts the net may have fewer than n stars when the 4-block spacing keeps
        // rejecting points.
        while (stars.size() < n && guard++ < 40) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // The distance from home runs from 3 to radius - 1. With a radius of 15 that is 3 to
            // 14 blocks, and the arena minimum of 8 keeps the range positive.
            double d = 3.0 + random.nextDouble() * (arenaRadius() - 4.0);
            Vec3 p = floorAt(h.x + Math.cos(a) * d, h.z + Math.sin(a) * d);
            boolean close = false;
            for (Vec3 s : stars) if (s.distanceTo(p) < 4.0) { close = true; break; }
            if (!close) stars.add(p);
        }
        // Greedy nearest-neighbour tour so the lines cross the arena (the net).
        List<Vec3> path = new ArrayList<>();
        // The list is never empty here. With no stars yet, the first scatter attempt has nothing
        // to be too close to and is always accepted.
        Vec3 cur = stars.remove(random.nextInt(stars.size()));
        path.add(cur);
        while (!stars.isEmpty()) {
            Vec3 best = stars.get(0);
            for (Vec3 s : stars) if (s.distanceToSqr(cur) < best.distanceToSqr(cur)) best = s;
            stars.remove(best);
            path.add(best);
            cur = best;
        }
        // Each link strikes a little later than the one before it.
        for (int i = 0; i + 1 < path.size(); i++) {
            Vec3 a = path.get(i).add(0, 1, 0);
            Vec3 b = path.get(i + 1).add(0, 1, 0);
            // Link i strikes at warn + 2i. In the whole stage that is 40, 42, 44 and so on, and
            // each effect lasts warn + 20 ticks.
            EndFxEntity.spawn(level, 11, a, b, 0.45F, warn + 10 + 10, warn + i * 2, this, damage(0.9));
        }
        // Close the loop only when the net is dense enough.
        if (path.size() >= 5) {
            Vec3 a = path.get(path.size() - 1).add(0, 1, 0);
            Vec3 b = path.get(path.size() / 2).add(0, 1, 0);
            EndFxEntity.spawn(level, 11, a, b, 0.45F, warn + 10 + 10, warn + path.size() * 2, this, damage(0.9));
        }
    }

    // --- sweep ---------------------------------------------------------------

    /** A beam rotating a full circle around the engine. */
    private void sweep(@Nullable LivingEntity t) {
        ServerLevel level = server();
        if (level == null || !hasHome()) return;
        Vec3 c = new Vec3(getX(), home().y + 0.5, getZ());
        // Start a quarter turn off the foe's bearing and sweep a full circle either way.
        double start = t == null ? random.nextDouble() * Mth.TWO_PI
                : Math.atan2(t.getZ() - getZ(), t.getX() - getX()) + Math.PI / 2.0;
        double span = (random.nextBoolean() ? 1.0 : -1.0) * Mth.TWO_PI;
        // meta: x = start yaw, y = sweep span, z = length.
        Vec3 meta = new Vec3(start, span, arenaRadius() + 2.0);
        // The beam is centred on the engine at floor height, and its length of arenaRadius + 2
        // reaches past the arena edge.
        EndFxEntity.spawn(level, 13, c, meta, 0.45F, 76, SWEEP_WARN, this, damage(1.0));
    }

    // --- meteors -------------------------------------------------------------

    /** A burst of meteor craters, staggered one after another. */
    private void meteors() {
        ServerLevel level = server();
        if (level == null) return;
        int n = unbound() ? 5 : 3;
        List<LivingEntity> foes = foesByDistance(arenaRadius() + 6.0);
        Vec3 h = home();
        for (int i = 0; i < n; i++) {
            Vec3 at;
            // Each foe draws up to two meteors, nearest first. The first pass aims where the foe
            // will be if it keeps its current velocity for 14 ticks, and the second adds up to 3
            // blocks of jitter. Example: 2 foes, unbound (n = 5): i = 0,1 aimed, i = 2,3 jittered,
            // i = 4 scattered.
            if (!foes.isEmpty() && i < foes.size() * 2) {
                // First shots near actual foes (and where they're heading), then a scatter.
                LivingEntity v = foes.get(i % foes.size());
                at = v.position().add(v.getDeltaMovement().multiply(14, 0, 14));
                if (i >= foes.size()) at = at.add((random.nextDouble() - 0.5) * 6.0, 0, (random.nextDouble() - 0.5) * 6.0);
            } else {
                double a = random.nextDouble() * Mth.TWO_PI;
                double d = 3.0 + random.nextDouble() * (arenaRadius() - 4.0);
                at = new Vec3(h.x + Math.cos(a) * d, h.y, h.z + Math.sin(a) * d);
            }
            // The point is pulled 0.5 inside the arena, then raised a block before being dropped
            // onto the floor.
            at = onFloor(clampArena(at, 0.5).add(0, 1, 0));
            // The meteors land 4 ticks apart, at 30, 34, 38 and so on, and each crater stays 20
            // ticks after its impact.
            EndFxEntity.spawn(level, 12, at, Vec3.ZERO, 2.2F, METEOR_DELAY + i * 4 + 20, METEOR_DELAY + i * 4, this, damage(1.0));
        }
    }

    // --- pulse ---------------------------------------------------------------

    /** A damaging pulse around the engine at floor level. */
    private void pulse() {
        ServerLevel level = server();
        if (level == null) return;
        EndFxEntity.spawn(level, 2, new Vec3(getX(), hasHome() ? home().y + 0.05 : getY(), getZ()),
                Vec3.ZERO, 5.5F, PULSE_TICKS - 2, 2, this, damage(0.9));
    }

    // --- rings ---------------------------------------------------------------

    /** The live rings of this engine; when fewer than three are known, nearby rings
     *  owned by it are collected again. */
    private List<AstrolabeRingEntity> rings() {
        // The list starts empty on a new engine object. Live rings in the world that point back to
        // this engine are found again and added, with no duplicates.
        rings.removeIf(r -> !r.isAlive());
        if (rings.size() < RINGS && level() instanceof ServerLevel) {
            for (AstrolabeRingEntity r : level().getEntitiesOfClass(AstrolabeRingEntity.class,
                    getBoundingBox().inflate(arenaRadius() + 10.0),
                    found -> found.isAlive() && found.engine() == this && !rings.contains(found))) {
                rings.add(r);
            }
        }
        return rings;
    }

    /** The "ring break": detach every ring of the three that is missing. */
    private void detachRings() {
        ServerLevel level = server();
        if (level == null) return;
        List<AstrolabeRingEntity> have = rings();
        for (int i = 0; i < RINGS; i++) {
            final int idx = i;
            // Only indices with no live ring are spawned, so two rings never share an index.
            if (have.stream().noneMatch(r -> r.index() == idx)) {
                rings.add(AstrolabeRingEntity.detach(level, this, i, core()));
            }
        }
        playSound(SoundEvents.IRON_TRAPDOOR_OPEN, 3.0F, 0.5F);
        playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 3.0F, 0.6F);
    }

    /** Where ring {@code i} keeps to: an orbit around home, evenly spaced, at
     *  staggered heights. */
    private Vec3 orbitPos(int i) {
        Vec3 h = home();
        // The rings sit 120 degrees apart and turn 0.012 rad per tick.
        double a = tickCount * 0.012 + i * Mth.TWO_PI / RINGS;
        double r = Math.min(RING_ORBIT, arenaRadius() - 3.0);
        // Base heights are 2.6, 3.5 and 4.4 above home, plus a ±0.3 bob.
        return new Vec3(h.x + Math.cos(a) * r,
                h.y + 2.6 + i * 0.9 + Math.sin(tickCount * 0.04 + i) * 0.3,
                h.z + Math.sin(a) * r);
    }

    /** Positions a ring so that its center sits at {@code center} (the ring's
     *  position lies 1.6 below its center). */
    private static void place(AstrolabeRingEntity ring, Vec3 center) {
        // The same 1.6 offset is added back wherever a roll endpoint is turned into a centre.
        ring.setPos(center.x, center.y - 1.6F, center.z);
    }

    /** Per-tick ring brain: detach missing rings, then run each ring's own state
     *  machine — orbit, wind up and roll through a foe, return, aim a beam, or
     *  move out from the core after detaching. */
    private void driveRings() {
        // This matches the attached window in ringsAttached. Rings are not moved until the break
        // point, and on that tick detachRings in the action switch spawns any missing ones.
        if (action() == BREAK && age() < BREAK_AT) return; // held tight until the break
        // Outside the ring break, a ring that has died is replaced on the next 20-tick check.
        // Skipping BREAK keeps this from spawning a ring at the same time as the break point.
        if (action() != BREAK && tickCount % 20 == 0 && rings().size() < RINGS) {
            detachRings();
        }
        // Cap how many rings act at once.
        int busy = 0;
        // Modes 0 (orbit) and 5 (moving out after detaching) are idle. The other modes (windup,
        // roll, aim, return) count toward the cap of two checked below.
        for (AstrolabeRingEntity r : rings()) if (r.mode() != 0 && r.mode() != 5) busy++;
        LivingEntity t = getTarget();
        Vec3 h = home();
        for (AstrolabeRingEntity ring : rings()) {
            int i = ring.index();
            int ma = (int) ring.modeAge(0);
            Vec3 orbit = orbitPos(i);
            Vec3 radial = orbit.subtract(h).multiply(1, 0, 1);
            switch (ring.mode()) {
                case 0 -> { // orbit
                    place(ring, orbit);
                    ring.orient(radial, ring.spin() + 0.06F);
                    if (ring.cooldown > 0) ring.cooldown--;
                    if (ring.cooldown <= 0 && t != null && busy < 2 && action() != BREAK) {
                        // The count goes up at once, so two rings leaving orbit on the same tick
                        // still respect the cap of two.
                        busy++;
                        // Ring modes are 0 orbit, 1 windup, 2 roll, 3 aim, 4 return and 5 detach.
                        // A free ring picks a roll or an aimed beam with even odds.
                        if (random.nextBoolean()) startRoll(ring, t);
                        else ring.mode(3);
                    }
                }
                case 1 -> { // roll windup
                    float k = Mth.clamp(ma / (float) RING_WINDUP, 0, 1);
                    // Smoothstep eases in and out. For example, 0.25 becomes 0.156 and 0.5 stays
                    // 0.5.
                    k = k * k * (3 - 2 * k);
                    // Move from the orbit to the roll start and turn edge-on to the roll.
                    Vec3 start = ring.rollFrom.add(0, 1.6F, 0);
                    place(ring, orbit.lerp(start, k));
                    Vec3 dir = ring.rollTo.subtract(ring.rollFrom).multiply(1, 0, 1);
                    Vec3 side = new Vec3(-dir.z, 0, dir.x);
                    ring.orient(radial.lerp(side, k), ring.spin() + 0.06F + 0.3F * k);
                    // The hit set is cleared when each roll begins, so a foe can be struck once
                    // per roll.
                    if (ma >= RING_WINDUP) { ring.mode(2); rollHits.get(i).clear(); playSound(SoundEvents.GRINDSTONE_USE, 3.0F, 0.6F); }
                }
                case 2 -> { // roll
                    float k = Mth.clamp(ma / (float) RING_ROLL, 0, 1);
                    Vec3 c = ring.rollFrom.lerp(ring.rollTo, k).add(0, 1.6F, 0);
                    place(ring, c);
                    Vec3 dir = ring.rollTo.subtract(ring.rollFrom).multiply(1, 0, 1);
                    double speed = dir.length() / RING_ROLL;
                    // Spin advances by the distance covered each tick divided by 1.6. A 16-block
                    // roll over 22 ticks gives about 0.73 blocks and 0.45 rad per tick.
                    ring.orient(new Vec3(-dir.z, 0, dir.x), ring.spin() + (float) (speed / 1.6F));
                    // Hits whoever it passes (once each), and knocks them aside.
                    for (LivingEntity v : foesAround(c, 1.6, 2.0)) {
                        if (rollHits.get(i).add(v.getId())) {
                            Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize();
                            // A foe exactly on the roll line is pushed to the positive side.
                            double s = Math.signum(v.position().subtract(c).dot(side));
                            blast(v, TensuraDamageTypes.LIGHT_ELEMENTAL, 1.1, side.scale(0.5 * (s == 0 ? 1 : s)).add(0, 0.35, 0));
                        }
                    }
                    // The return starts from rollTo, where the roll ended.
                    if (ma >= RING_ROLL) ring.mode(4);
                }
                case 4 -> { // return to orbit
                    float k = Mth.clamp(ma / (float) RING_RETURN, 0, 1);
                    k = k * k * (3 - 2 * k);
                    place(ring, ring.rollTo.add(0, 1.6F, 0).lerp(orbit, k));
                    ring.orient(radial, ring.spin() + 0.1F);
                    // The cooldown back in orbit is 110 to 149 ticks.
                    if (ma >= RING_RETURN) { ring.mode(0); ring.cooldown = 110 + random.nextInt(40); }
                }
                case 3 -> { // aim a beam
                    Vec3 c = ring.center();
                    place(ring, c);
                    // With no target, the ring faces inward toward home.
                    Vec3 look = t == null ? radial.scale(-1) : t.position().add(0, 1.0, 0).subtract(c);
                    float k = Mth.clamp(ma / (float) RING_AIM_AT, 0, 1);
                    // The blend grows from 0.25 to 0.75 over RING_AIM_AT ticks, so the ring turns
                    // faster as it locks on.
                    ring.orient(ring.normal().lerp(look.normalize(), 0.25 + 0.5 * k), ring.spin() + 0.2F);
                    // The beam fires only on that exact tick. With no target then, the ring still
                    // holds until RING_AIM without firing.
                    if (ma == RING_AIM_AT && t != null) {
                        ServerLevel level = server();
                        if (level != null) {
                            Vec3 d = t.position().add(0, 1.0, 0).subtract(c).normalize();
                            Vec3 end = c.add(d.scale(22));
                            EndFxEntity.spawn(level, 11, c, end, 0.7F, 38, RING_AIM_WARN, this, damage(1.0));
                        }
                    }
                    // The cooldown after aiming is 100 to 139 ticks.
                    if (ma >= RING_AIM) { ring.mode(0); ring.cooldown = 100 + random.nextInt(40); }
                }
                case 5 -> { // move out from the core after detaching
                    float k = Mth.clamp(ma / (float) RING_DETACH, 0, 1);
                    k = k * k * (3 - 2 * k);
                    place(ring, core().lerp(orbit, k));
                    ring.orient(radial, ring.spin() + 0.12F);
                    if (ma >= RING_DETACH) ring.mode(0);
                }
                default -> ring.mode(0);
            }
        }
    }

    private void startRoll(AstrolabeRingEntity ring, LivingEntity t) {
        Vec3 h = home();
        Vec3 tp = new Vec3(t.getX(), h.y, t.getZ());
        Vec3 rp = new Vec3(ring.getX(), h.y, ring.getZ());
        Vec3 dir = tp.subtract(rp);
        // A ring straight above the foe has no horizontal direction, so the roll runs along +X.
        dir = dir.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : dir.normalize();
        // Roll along a line through the foe, 8 blocks to either side.
        ring.rollFrom = clampArena(tp.subtract(dir.scale(8.0)), 1.5);
        ring.rollTo = clampArena(tp.add(dir.scale(8.0)), 1.5);
        ring.mode(1);
        ServerLevel level = server();
        if (level != null) EndFxEntity.visual(level, 18, ring.rollFrom.add(0, 0.05, 0), ring.rollTo.add(0, 0.05, 0), 1.4F, 52, 26);
        playSound(SoundEvents.CHAIN_PLACE, 2.0F, 0.5F);
    }

    /** A ring struck by something: pass a share of the damage on to the engine. */
    public boolean ringHurt(DamageSource source, float amount) {
        EndBossConfig cfg = EndBossConfig.get();
        // The share is clamped to 0–1. With the default of 0.6, 100 damage to a ring becomes 60 to
        // the engine.
        double share = cfg == null ? 0.6 : Mth.clamp(cfg.astrolabeRingShare, 0.0, 1.0);
        return hurt(source, (float) (amount * share));
    }

    /** Take the three discs down with the engine so none are left drifting. */
    @Override
    public void die(@NotNull DamageSource source) {
        super.die(source);
        if (!level().isClientSide()) {
            for (AstrolabeRingEntity r : level().getEntitiesOfClass(AstrolabeRingEntity.class,
                    new AABB(position(), position()).inflate(48), found -> found.engineId() == getId())) {
                r.discard();
            }
        }
    }

    @Override public boolean isPushable() { return false; }

    protected SoundEvent getAmbientSound() { return SoundEvents.BEACON_AMBIENT; }
    protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    protected SoundEvent getDeathSound() { return SoundEvents.BEACON_DEACTIVATE; }
    protected float getSoundVolume() { return 2.0F; }
    public float getVoicePitch() { return 0.6F + this.random.nextFloat() * 0.1F; }
}
