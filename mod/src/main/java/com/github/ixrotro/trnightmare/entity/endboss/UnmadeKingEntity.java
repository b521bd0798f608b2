/*
 * Runs a flying boss that fights by erasing and restoring the floor of a circular court around its
 * home point. Each server tick, customServerAiStep first lets ErasedFloor apply or undo scheduled
 * block changes, then steers the boss with drift and either picks an action in choose or advances
 * the running one by its age in ticks. Erasures go through floor.schedule with a vanish time, an
 * optional return time and a group id; the patches map and group busy checks cap how many are open
 * at once. The floor state is saved under "Erased", read back lazily in floorLevel, and restored
 * in full on defeat or on an unsaved removal.
 */
package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Unmade King — a flying end boss that erases the floor of its court.
 * He schedules round patches under his foes to vanish and return, severs
 * lines across the court and drops warned lances. In the second stage he
 * spawns mirrored Shadows of players; in the last stage he unmakes whole
 * islands and collapses the court around them. Every erased block is
 * tracked by {@link ErasedFloor} and restored on defeat or removal.
 */
public class UnmadeKingEntity extends EndBossEntity {

    /**
     * Stage names, in order, for phases 1 to 3; mirrored() is true from phase 2 and unmade() from
     * phase 3.
     */
    public static final List<String> STAGES = List.of("crowned", "mirrored", "unmade");

    // ---- actions ----
    public static final int UNMAKE = 1, SEVER = 2, LANCES = 3, GRASP = 4, MIRROR = 5, AWAKEN = 6, COLLAPSE = 7;

    /**
     * Each action has a total length in ticks (the _TICKS value) and a tick at which its effect
     * fires (the _AT value), both measured by age().
     */
    public static final int UNMAKE_TICKS = 30, UNMAKE_AT = 10;
    /**
     * A severed line warns for SEVER_WARN ticks, then its blocks stay gone for SEVER_GONE ticks.
     */
    public static final int SEVER_TICKS = 46, SEVER_AT = 14, SEVER_WARN = 28, SEVER_GONE = 140;
    /**
     * The lance delay is staggered by 3 ticks per lance, so the lances land at 28, 31, 34 and so
     * on.
     */
    public static final int LANCES_TICKS = 40, LANCES_AT = 12, LANCE_DELAY = 28;
    public static final int GRASP_TICKS = 30, GRASP_HIT = 16;
    public static final int MIRROR_TICKS = 40, MIRROR_AT = 20;
    public static final int AWAKEN_TICKS = 50;
    public static final int COLLAPSE_TICKS = 140, COLLAPSE_AT = 60;

    /**
     * An erased island warns for 50 ticks and returns 100 ticks after it vanishes.
     */
    public static final int ISLAND_WARN = 50, ISLAND_GONE = 100;
    /**
     * Radii in blocks; with a snapped centre, PATCH_SIZE 1.6 takes a 3 by 3 square, since the
     * corner offsets (1,1) give 2 ≤ 2.56.
     */
    public static final double ISLAND_SIZE = 2.3, PATCH_SIZE = 1.6;
    public static final double HOVER = 3.2;

    /**
     * Fixed group ids: the collapse uses 999, and island i uses 1000 + i; patches and sever lines
     * draw from nextGroup, which counts up from 1.
     */
    public static final int COURT_GROUP = 999, ISLAND_GROUP = 1000;

    private final ErasedFloor floor = new ErasedFloor();
    /**
     * Erased-floor data read from a save, held until floorLevel can apply it with a server level.
     */
    @Nullable private CompoundTag floorLoad;

    /** group id -> gameTime its patch ends, for the cap. */
    private final Map<Integer, Long> patches = new HashMap<>();
    /**
     * Shared counter for patch and sever-line group ids; each call takes a fresh id.
     */
    private int nextGroup = 1;

    /**
     * Starting cooldowns in ticks; apart from graspCd, they only count down while no action runs.
     */
    private int unmakeCd = 60, severCd = 140, lancesCd = 40, graspCd = 20, mirrorCd = 40;

    public UnmadeKingEntity(EntityType<? extends UnmadeKingEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.WHITE);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24000.0)
                .add(Attributes.ATTACK_DAMAGE, 450.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FLYING_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 95.0)
                .add(Attributes.ARMOR_TOUGHNESS, 30.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 30000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 2.0E6)
                .add(TensuraAttributes.MAX_AURA, 1.0E6);
    }

    /**
     * Config values override the core stats that createAttributes gives as defaults.
     */
    @Override protected void applyStats(EndBossConfig c) {
        setCoreStats(c.kingHealth, c.kingSpiritualHealth, c.kingAttack, c.kingArmor);
    }

    @Override public List<String> bossStages() { return STAGES; }
    @Override protected String langKey() { return "trnightmare.unmade_king"; }

    /**
     * Every phase uses the same health fraction, which is 0.5 when no config is loaded.
     */
    @Override
    protected double phaseThreshold(int phase) {
        EndBossConfig cfg = EndBossConfig.get();
        return cfg == null ? 0.5 : cfg.kingPhaseHealth;
    }

    /**
     * Reports false while AWAKEN or COLLAPSE is running.
     */
    @Override protected boolean canAdvance() { return action() != COLLAPSE && action() != AWAKEN; }

    @Override public double arenaRadius() { return courtRadius(); }

    /**
     * Court radius is never below 6, and it is 14 without a config.
     */
    public double courtRadius() {
        EndBossConfig cfg = EndBossConfig.get();
        return cfg == null ? 14 : Math.max(6, cfg.kingCourtRadius);
    }

    public int islandCount() {
        EndBossConfig cfg = EndBossConfig.get();
        // Clamped to 3..16, so the ring always holds at least two islands and island() never
        // divides by zero.
        return cfg == null ? 8 : Mth.clamp(cfg.kingIslands, 3, 16);
    }

    public double islandRadius() {
        EndBossConfig cfg = EndBossConfig.get();
        // The upper bound of courtRadius() - 2 keeps the ring inside the court.
        return cfg == null ? 7 : Mth.clamp(cfg.kingIslandRadius, 4, courtRadius() - 2);
    }

    /** Island index -> its centre at ground height. Index 0 is the centre. */
    public Vec3 island(int i) {
        Vec3 h = home();
        if (i == 0) return h;
        // The ring islands (1..count-1) are spaced evenly on a circle of islandRadius; with the
        // defaults of 8 islands and radius 7, island 1 sits at home + (7, 0, 0) and island 2 sits
        // 2π/7 further round.
        int ring = islandCount() - 1;
        double a = (i - 1) * Mth.TWO_PI / ring;
        double r = islandRadius();
        return new Vec3(h.x + Math.cos(a) * r, h.y, h.z + Math.sin(a) * r);
    }

    public boolean unmade() { return phase() >= 3; }
    public boolean mirrored() { return phase() >= 2; }

    @Override
    protected void onPhase(int phase) {
        // Phase 2 plays AWAKEN and zeroes mirrorCd, so the first choice once AWAKEN ends is
        // MIRROR, which choose checks first.
        if (phase == 2) {
            begin(AWAKEN);
            say("trnightmare.unmade_king.mirror");
            playSound(SoundEvents.ENDERMAN_STARE, 4.0f, 0.4f);
            mirrorCd = 0;
        } else if (phase == 3) {
            begin(COLLAPSE);
            say("trnightmare.unmade_king.unmade");
            playSound(SoundEvents.END_PORTAL_SPAWN, 3.0f, 0.6f);
        }
    }

    @Override
    protected void registerGoals() {
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * Ignores steering input: the boss moves only by the velocity that drift sets, and that
     * velocity is damped to 60% after each move.
     */
    @Override
    public void travel(@NotNull Vec3 input) {
        this.move(MoverType.SELF, this.getDeltaMovement());
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
    }

    // ------------------------------------------------------------------
    // server tick: floor upkeep and the duel
    // ------------------------------------------------------------------

    private ServerLevel floorLevel() {
        // Pending save data is loaded once, on the first tick that has a server level; until then,
        // and after that, the floor layer is set to one block under home with the configured
        // depth, or 6 without a config.
        ServerLevel lvl = server();
        if (lvl != null) {
            EndBossConfig cfg = EndBossConfig.get();
            if (floorLoad != null) {
                floor.load(floorLoad, lvl);
                floorLoad = null;
            } else if (hasHome()) {
                floor.configure((int) Math.floor(home().y) - 1, cfg == null ? 6 : cfg.kingEraseDepth);
            }
        }
        return lvl;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // The floor is ticked before anything else, so blocks due this tick vanish or return
        // before actions schedule new ones.
        ServerLevel level = floorLevel();
        if (level != null) floor.tick(level);
        final long now = level().getGameTime();
        // Drops patches whose return time has passed, which frees room under the kingMaxErased
        // cap.
        patches.values().removeIf(end -> end <= now);

        if (graspCd > 0) graspCd--;

        if (!acting()) {
            // These cooldowns pause while an action runs, so long actions do not shorten the wait
            // for the next choice.
            if (unmakeCd > 0) unmakeCd--;
            if (severCd > 0) severCd--;
            if (lancesCd > 0) lancesCd--;
            if (mirrorCd > 0) mirrorCd--;
        }

        LivingEntity target = getTarget();
        // A dead target counts as no target, both for drift and for choose.
        if (target != null && !target.isAlive()) target = null;

        drift(target);

        if (!acting()) {
            choose(target);
            return;
        }
        int t = age();

        switch (action()) {
            case UNMAKE -> {
                // From phase 3 on, UNMAKE erases a whole island instead of patches under foes.
                if (t == UNMAKE_AT) { if (unmade()) unmakeIsland(); else unmakePatches(); }
                if (t >= UNMAKE_TICKS) end();
            }
            case SEVER -> {
                // The boss turns toward the target only before the strike tick, so the line keeps
                // the heading it had at that tick.
                if (t < SEVER_AT) face(target, 10);
                if (t == SEVER_AT) sever(target);
                if (t >= SEVER_TICKS) end();
            }
            case LANCES -> {
                if (t == LANCES_AT) lances();
                if (t >= LANCES_TICKS) end();
            }
            case GRASP -> {
                face(target, 14);
                if (t == GRASP_HIT) grasp();
                if (t >= GRASP_TICKS) end();
            }
            case MIRROR -> {
                if (t == MIRROR_AT) mirror();
                if (t >= MIRROR_TICKS) end();
            }
            case AWAKEN -> {
                if (t >= AWAKEN_TICKS) end();
            }
            // COLLAPSE does its own timing, including the call to end().
            case COLLAPSE -> collapse(t);
            default -> end();
        }
    }

    /** Float: beside his foe on the court, sinking when it pounces. */
    private void drift(@Nullable LivingEntity target) {
        // There are three modes: circling slowly 1.5 blocks around a point above home in the last
        // stage; chasing during GRASP (or hovering over home with no target); and otherwise
        // hovering on the home-to-target line.
        if (!hasHome()) return;
        Vec3 h = home();
        Vec3 want;
        if (unmade() || action() == COLLAPSE) {
            want = new Vec3(h.x + Math.cos(tickCount * 0.01) * 1.5,
                    h.y + HOVER + 1.0,
                    h.z + Math.sin(tickCount * 0.01) * 1.5);
        } else if (target == null || action() == GRASP) {
            if (action() == GRASP && target != null) {
                // During GRASP the boss closes in at up to 0.6 blocks per step while more than 2
                // blocks away horizontally, and sinks to just above the target but never lower
                // than 0.6 above home.
                Vec3 d = target.position().subtract(position()).multiply(1, 0, 1);
                Vec3 toward = d.lengthSqr() > 4 ? d.normalize().scale(0.6) : Vec3.ZERO;
                want = position().add(toward);
                want = new Vec3(want.x, Math.max(target.getY() + 0.5, h.y + 0.6), want.z);
            } else {
                want = h.add(0, HOVER, 0);
            }
        } else {
            Vec3 rel = target.position().subtract(h).multiply(1, 0, 1);
            // The boss sits halfway toward the target but at most 0.55 of the court radius; with
            // the default radius 14, a target 10 blocks out gives 5, and one 20 blocks out gives
            // 7.7.
            double r = Math.min(rel.length() * 0.5, courtRadius() * 0.55);
            // Guards against normalising a zero vector when the target stands on home.
            Vec3 dir = rel.lengthSqr() < 1.0e-4 ? Vec3.ZERO : rel.normalize();
            want = h.add(dir.scale(r)).add(0, HOVER, 0);
            // hold position when the foe is already close
            if (target.distanceTo(this) < 3.0) {
                want = position();
            }
        }
        Vec3 d = want.subtract(position());
        double len = d.length();
        double speed = action() == GRASP ? 0.25 : 0.12;
        // Caps the speed at 0.12 blocks per tick (0.25 in GRASP); a shorter remaining distance is
        // taken in full, so the boss stops on the point without overshooting.
        this.setDeltaMovement(len > speed ? d.scale(speed / len) : d);
        if (target != null) face(target, 6);
    }

    private void choose(@Nullable LivingEntity target) {
        if (target == null) return;
        double dist = distanceTo(target);

        // Priority order: MIRROR whenever it is ready, then GRASP in melee range, then a roll of
        // 0..3 where 0 or 1 tries UNMAKE and 2 tries SEVER; a roll of 3, or a roll whose action is
        // still cooling down, falls through to LANCES.
        if (mirrored() && mirrorCd <= 0) {
            mirrorCd = unmade() ? 400 : 300;
            begin(MIRROR);
            playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 3.0f, 0.5f);
            return;
        }
        // graspCd counts down even during actions, so GRASP can follow right after another action.
        if (dist < 4.5 && graspCd <= 0) {
            graspCd = 50;
            begin(GRASP);
            playSound(SoundEvents.WARDEN_ATTACK_IMPACT, 2.0f, 0.5f);
            return;
        }
        int roll = random.nextInt(4);
        if (unmakeCd <= 0 && roll <= 1) {
            unmakeCd = unmade() ? 150 : 130;
            begin(UNMAKE);
            playSound(SoundEvents.ENDER_EYE_DEATH, 3.0f, 0.5f);
            return;
        }
        if (severCd <= 0 && roll == 2) {
            severCd = unmade() ? 160 : 190;
            begin(SEVER);
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0f, 0.4f);
            return;
        }
        if (lancesCd <= 0) {
            lancesCd = unmade() ? 80 : 95;
            begin(LANCES);
            playSound(SoundEvents.AMETHYST_CLUSTER_PLACE, 3.0f, 0.5f);
        }
    }

    // ------------------------------------------------------------------
    // the court floor, rewound by ErasedFloor
    // ------------------------------------------------------------------

    private int eraseTicks() {
        // Erased patches stay gone at least 20 ticks, or 160 ticks without a config.
        EndBossConfig cfg = EndBossConfig.get();
        return cfg == null ? 160 : Math.max(20, cfg.kingEraseTicks);
    }

    private int eraseWarning() {
        EndBossConfig cfg = EndBossConfig.get();
        // The warning lasts at least 10 ticks, or 40 without a config.
        return cfg == null ? 40 : Math.max(10, cfg.kingEraseWarning);
    }

    /**
     * Schedules a round patch of blocks to vanish, optionally returning after
     * {@code gone} ticks (negative = holes stay).
     */
    private void erasePatch(ServerLevel level, Vec3 c, double radius, int warn, int gone, int group) {
        // Each block column whose centre lies within the radius is scheduled to vanish at now +
        // warn and to return at now + warn + gone; for example, with warn 40 and gone 160 it
        // vanishes at now + 40 and returns at now + 200.
        long now = level.getGameTime();
        int x0 = (int) Math.floor(c.x - radius), x1 = (int) Math.floor(c.x + radius);
        int z0 = (int) Math.floor(c.z - radius), z1 = (int) Math.floor(c.z + radius);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                double dx = (x + 0.5) - c.x, dz = (z + 0.5) - c.z;
                if (dx * dx + dz * dz > radius * radius) continue;
                floor.schedule(x, z, now + warn, gone < 0 ? -1 : now + warn + gone, group);
            }
        }
        // Effect 17 marks the area from the start, and it lasts through the warning and the gone
        // time plus 12 ticks.
        EndFxEntity.visual(level, 17, new Vec3(c.x, home().y, c.z),
                new Vec3(c.x, home().y, c.z), (float) radius, warn + Math.max(0, gone) + 12, warn);
    }

    /**
     * Centres a point on its block column, so patch shapes are symmetric around the foe's block.
     */
    private Vec3 snap(Vec3 p) {
        return new Vec3(Math.floor(p.x) + 0.5, p.y, Math.floor(p.z) + 0.5);
    }

    /** Small round holes under up to three nearby foes. */
    private void unmakePatches() {
        ServerLevel level = server();
        if (level == null) return;
        EndBossConfig cfg = EndBossConfig.get();
        // The cap counts all open patches from earlier casts, not just this cast, and it is at
        // least 1.
        int max = cfg == null ? 6 : Math.max(1, cfg.kingMaxErased);
        int warn = eraseWarning();
        int gone = eraseTicks();
        int n = 0;
        for (LivingEntity v : foesByDistance(courtRadius() + 4)) {
            // At most three patches per cast, nearest foes first.
            if (patches.size() >= max || n >= 3) break;
            Vec3 at = snap(v.position());
            // Foes outside the court radius get no patch, but they still sit in the list for the
            // next foe.
            if (at.subtract(home()).horizontalDistance() > courtRadius()) continue;
            int group = nextGroup++;
            erasePatch(level, at, PATCH_SIZE, warn, gone, group);
            // The recorded end time matches the return time scheduled in erasePatch, so the entry
            // expires when the blocks come back.
            patches.put(group, level.getGameTime() + warn + gone);
            n++;
        }
    }

    /** Unmakes one whole island: the idle island with the most foes on it,
     *  with a small random tiebreak. */
    private void unmakeIsland() {
        ServerLevel level = server();
        if (level == null) return;
        EndBossConfig cfg = EndBossConfig.get();
        // With kingMaxErasedIslands at 0, no island is ever unmade.
        int max = cfg == null ? 2 : Math.max(0, cfg.kingMaxErasedIslands);
        int busy = 0;
        for (int i = 0; i < islandCount(); i++) if (floor.groupBusy(ISLAND_GROUP + i)) busy++;
        if (busy >= max) return;
        int best = -1;
        int bestScore = -1;
        List<LivingEntity> foes = foes(courtRadius() + 4);
        for (int i = 0; i < islandCount(); i++) {
            if (floor.groupBusy(ISLAND_GROUP + i)) continue;
            // Each foe within 3.1 blocks adds 3, and the random start of 0 or 1 can only decide
            // between islands with the same number of foes; for example, one foe gives 3 or 4,
            // while an empty island gives 0 or 1.
            int score = random.nextInt(2);
            Vec3 c = island(i);
            for (LivingEntity v : foes) {
                if (v.position().subtract(c).horizontalDistance() < ISLAND_SIZE + 0.8) score += 3;
            }
            // A strict greater-than keeps the earlier island on equal scores.
            if (score > bestScore) { bestScore = score; best = i; }
        }
        if (best < 0) return;
        erasePatch(level, island(best), ISLAND_SIZE, ISLAND_WARN, ISLAND_GONE, ISLAND_GROUP + best);
    }

    /** Severs a line across the court through the target. */
    private void sever(@Nullable LivingEntity target) {
        ServerLevel level = server();
        if (level == null || !hasHome()) return;
        Vec3 h = home();
        Vec3 through = target == null ? h : new Vec3(target.getX(), h.y, target.getZ());
        // The line runs along the boss-to-target heading or at right angles to it, each half the
        // time; with no target it passes through home at a random angle.
        double a = target == null ? random.nextDouble() * Mth.PI
                : Math.atan2(target.getZ() - getZ(), target.getX() - getX())
                + Mth.HALF_PI * (random.nextBoolean() ? 0 : 1);
        Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
        double r = courtRadius();
        // The line runs out 2r each way from the target point and is clipped to the court circle,
        // so it spans the court wall to wall.
        Vec3 from = clip(through.subtract(dir.scale(r * 2)), through, r);
        Vec3 to = clip(through.add(dir.scale(r * 2)), through, r);
        setAim(to);
        EndFxEntity.spawn(level, 14,
                from.add(0, 0.05, 0), to.add(0, 0.05, 0),
                1.0f, 48, SEVER_WARN, this, damage(1.1));
        if (unmade()) return; // in the last stage the line does not erase the floor

        long now = level.getGameTime();
        double len = from.distanceTo(to);
        // Sampling every half block; for a 28-block line that gives 56 steps and 57 samples, and
        // the seen set keeps columns hit twice from being scheduled twice.
        int steps = (int) Math.ceil(len * 2.0);
        Set<Long> seen = new HashSet<>();
        int group = nextGroup++;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            int x = (int) Math.floor(p.x), z = (int) Math.floor(p.z);
            if (seen.add(BlockPos.asLong(x, 0, z))) {
                floor.schedule(x, z, now + SEVER_WARN, now + SEVER_WARN + SEVER_GONE, group);
            }
        }
        EndFxEntity.visual(level, 17, from, to, 0.6f, SEVER_GONE + 40, SEVER_WARN);
    }

    /** Clip a beam endpoint to where its line exits the court circle. */
    private Vec3 clip(Vec3 p, Vec3 through, double r) {
        Vec3 h = home();
        Vec3 d = p.subtract(through);
        double len = d.length();
        // A zero-length direction has no exit point, so the endpoint is kept as it is.
        if (len < 1.0e-4) return p;
        Vec3 u = d.scale(1.0 / len);
        Vec3 o = through.subtract(h);
        double b = o.x * u.x + o.z * u.z;
        double c = o.x * o.x + o.z * o.z - r * r;
        double disc = b * b - c;
        // A line that misses the circle keeps its unclipped endpoint.
        if (disc < 0) return p;
        // Solves |o + t·u| = r with u a unit vector, which gives t² + 2bt + c = 0, and takes the
        // far root -b + √(b² - c); for a line through home with r 14, b is 0, c is -196 and t is
        // 14, and the result is clamped to 0..len.
        double t = -b + Math.sqrt(disc);
        return through.add(u.scale(Math.min(len, Math.max(0, t))));
    }

    /** Warned lances over the court, aimed ahead of moving foes. */
    private void lances() {
        ServerLevel level = server();
        if (level == null) return;
        // The lance count rises by stage: 4, then 5, then 6.
        int n = unmade() ? 6 : mirrored() ? 5 : 4;
        List<LivingEntity> foes = foesByDistance(courtRadius() + 6);
        Vec3 h = home();
        for (int i = 0; i < n; i++) {
            Vec3 at;
            // The first pass aims at each foe (nearest first) at its horizontal velocity times 12;
            // the second pass aims at the same foes jittered up to ±2.5 blocks; any further lances
            // fall at random points 2 blocks out or more; for example, 1 foe and 5 lances give 1
            // direct, 1 jittered and 3 random.
            if (!foes.isEmpty() && i < foes.size() * 2) {
                LivingEntity v = foes.get(i % foes.size());
                at = v.position().add(v.getDeltaMovement().multiply(12, 0, 12));
                if (i >= foes.size()) at = at.add((random.nextDouble() - 0.5) * 5, 0, (random.nextDouble() - 0.5) * 5);
            } else {
                double a = random.nextDouble() * Mth.TWO_PI;
                double d = 2.0 + random.nextDouble() * (courtRadius() - 3);
                at = new Vec3(h.x + Math.cos(a) * d, h.y, h.z + Math.sin(a) * d);
            }
            at = onFloor(at.add(0, 1, 0));
            // The i·3 stagger makes the lances land one after another instead of all at once.
            EndFxEntity.spawn(level, 15, at, Vec3.ZERO, 1.8f,
                    LANCE_DELAY + i * 3 + 20, LANCE_DELAY + i * 3, this, damage(1.0));
        }
    }

    /** A close sweep in front of him; hits leave the victim fragile. */
    private void grasp() {
        Vec3 f = fwd();
        for (LivingEntity victim : foes(5.0)) {
            Vec3 rel = victim.position().subtract(position()).multiply(1, 0, 1);
            double d = rel.length();
            // The reach grows with half the victim's width, so wide mobs are hit at their edge.
            if (d > 4.8 + victim.getBbWidth() * 0.5) continue;
            // Only targets in front are hit, where the cosine is at least 0.3, about 72° either
            // side; a victim almost at the boss's centre skips the cone test.
            if (d > 1.0e-3 && rel.normalize().dot(f) < 0.3) continue;
            if (blast(victim, TensuraDamageTypes.DARKNESS_ELEMENTAL, 1.2,
                    f.scale(0.25).add(0, 0.2, 0))) {
                // Fragility is applied only when blast reports a hit, and it lasts 100 ticks at
                // level 0.
                victim.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 100, 0), this);
            }
        }
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 3.0f, 0.4f);
    }

    /**
     * Shadows: one per player who has none yet, up to the cap, spawned at the
     * player's position mirrored through home.
     */
    private void mirror() {
        ServerLevel level = server();
        if (level == null || !hasHome()) return;
        EndBossConfig cfg = EndBossConfig.get();
        int cap = cfg == null ? 4 : Math.max(0, cfg.kingShadows);
        // Shadows spawned in this call are added to alive, so both the cap and the per-player
        // check count them.
        List<UnmadeShadowEntity> alive = minions(UnmadeShadowEntity.class, courtRadius() + 24);
        Vec3 h = home();
        for (LivingEntity v : foesByDistance(courtRadius() + 6)) {
            if (alive.size() >= cap) break;
            if (!(v instanceof Player player)) continue;
            UUID id = player.getUUID();
            boolean has = false;
            for (UnmadeShadowEntity s : alive) if (id.equals(s.copied())) has = true;
            if (has) continue;
            Vec3 rel = player.position().subtract(h);
            // Reflects the player's horizontal offset through home; for example, a player at home
            // + (5, 0, 3) gets a shadow at home + (-5, 0, -3), at the player's own height plus
            // 0.2.
            Vec3 at = new Vec3(h.x - rel.x, player.getY() + 0.2, h.z - rel.z);
            UnmadeShadowEntity shadow = spawnMinion(EndBossRegistration.UNMADE_SHADOW.get(), at);
            if (shadow != null) {
                shadow.bind(this, player);
                alive.add(shadow);
                EndFxEntity.visual(level, 5, at.add(0, 1, 0), Vec3.ZERO, 1.6f, 22, 4);
            }
        }
    }

    /** Is this block within one of the islands? */
    private boolean inIsland(int x, int z) {
        for (int i = 0; i < islandCount(); i++) {
            Vec3 c = island(i);
            double dx = (x + 0.5) - c.x, dz = (z + 0.5) - c.z;
            // Uses the same radius test as erasePatch, so the blocks kept here are exactly the
            // blocks an island erase would take.
            if (dx * dx + dz * dz <= ISLAND_SIZE * ISLAND_SIZE) return true;
        }
        return false;
    }

    /** The collapse: marks every island, then erases the rest of the court for good. */
    private void collapse(int t) {
        ServerLevel level = server();
        if (level == null || !hasHome()) {
            if (t >= COLLAPSE_TICKS) end();
            return;
        }
        // At tick 2 the islands are marked with an effect that lasts 40 ticks, ending 20 ticks
        // before the court vanishes at COLLAPSE_AT.
        if (t == 2) {
            for (int i = 0; i < islandCount(); i++) {
                EndFxEntity.visual(level, 1, island(i).add(0, 0.06, 0),
                        Vec3.ZERO, (float) ISLAND_SIZE + 0.4f, COLLAPSE_AT - 20, 3);
            }
        }
        if (t == COLLAPSE_AT) {
            // release every open patch ...
            for (int g : new ArrayList<>(patches.keySet())) floor.release(g, level.getGameTime());
            patches.clear();
            // ... then erase the court outside the islands, rim first, wave moving inward
            Vec3 h = home();
            double r = courtRadius();
            long now = level.getGameTime();
            int x0 = (int) Math.floor(h.x - r), x1 = (int) Math.floor(h.x + r);
            int z0 = (int) Math.floor(h.z - r), z1 = (int) Math.floor(h.z + r);
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    double dx = (x + 0.5) - h.x, dz = (z + 0.5) - h.z;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > r) continue;
                    if (inIsland(x, z)) continue;
                    // Each block vanishes (r - d)·2.5 ticks from now and never returns; with r 14,
                    // the rim goes at once and a block 8 blocks from home goes 15 ticks later.
                    floor.schedule(x, z, now + (long) ((r - d) * 2.5), -1, COURT_GROUP);
                }
            }
            playSound(SoundEvents.END_PORTAL_FRAME_FILL, 4.0f, 0.4f);
        }
        if (t >= COLLAPSE_TICKS) {
            // Once the collapse ends, UNMAKE waits 120 ticks before it can be chosen again.
            unmakeCd = 120;
            end();
        }
    }

    /** True while the collapse action runs. */
    public boolean collapsing() {
        return action() == COLLAPSE;
    }

    @Override
    protected void onDefeat() {
        ServerLevel level = server();
        if (level != null) {
            // Applies any pending save data first, so blocks erased before a reload are restored
            // as well.
            floorLevel();
            floor.restoreAll(level);
        }
        for (UnmadeShadowEntity s : minions(UnmadeShadowEntity.class, courtRadius() + 32)) s.discard();
    }

    @Override
    public void remove(@NotNull Entity.RemovalReason reason) {
        // Removed without being saved: every hole goes back, right now.
        if (!reason.shouldSave() && level() instanceof ServerLevel level && !floor.isEmpty()) {
            floor.restoreAll(level);
        }
        super.remove(reason);
    }

    // ------------------------------------------------------------------
    // persistence
    // ------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // If the loaded data has not been applied yet, it is written back as it is, so a save
        // before the first server tick keeps it.
        if (floorLoad != null) {
            tag.put("Erased", floorLoad);
        } else {
            tag.put("Erased", floor.save(level().getGameTime()));
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Erased")) floorLoad = tag.getCompound("Erased");
    }

    // ------------------------------------------------------------------
    // voice
    // ------------------------------------------------------------------

    @Override public boolean isPushable() { return false; }
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.ENDERMAN_AMBIENT; }
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.END_PORTAL_SPAWN; }
    @Override protected float getSoundVolume() { return 2.5f; }
    @Override public float getVoicePitch() { return 0.4f + this.random.nextFloat() * 0.05f; }
}
