/*
 * Runs a boss fight as a server-side state machine. Each AI tick lowers the cooldowns, and when no
 * action is running, choose picks one by a fixed priority plus a random roll, sets that action's
 * cooldown and begins it. While an action runs, the switch fires its effects at exact cue ticks of
 * age() and ends it at its duration. Grafts are found by scanning a box around home for live,
 * non-withering grafts this boss owns: sow plants them, creep and graft use grown ones, and
 * engraft withers them all. The phase change starts ENGRAFT, which lowers the graft cap and
 * unlocks LASH and BLOOM.
 */
package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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
 * Chorus Gardener: an end boss that plants {@link ChorusGraftEntity} grafts around its arena, sends
 * path vines and seed pods from them, and teleports onto grown grafts. Once engrafted it withers its
 * grafts, grows limbs and adds vine lashes and seed blooms.
 */
public class GardenerEntity extends EndBossEntity {

    /**
     * engrafted() treats phase 2 and above as the second stage.
     */
    public static final List<String> STAGES = List.of("tending", "engrafted");

    // actions
    public static final int PRUNE = 1, GRAFT = 2, SOW = 3, CREEP = 4, SEEDS = 5, STOMP = 6, ENGRAFT = 7, LASH = 8, BLOOM = 9;

    // durations / cue ticks
    public static final int PRUNE_TICKS = 34, PRUNE_A = 12, PRUNE_B = 24;
    /**
     * Before GRAFT_JUMP the chosen graft may be lost, which ends the action early; at that tick
     * the teleport happens.
     */
    public static final int GRAFT_TICKS = 44, GRAFT_JUMP = 24;
    public static final int SOW_TICKS = 30, SOW_AT = 14;
    public static final int CREEP_TICKS = 30, CREEP_AT = 10;
    public static final int SEEDS_TICKS = 30, SEEDS_AT = 14;
    public static final int STOMP_TICKS = 32, STOMP_AT = 18;
    /**
     * Grafts wither at tick 8, limbGrowth ramps between ticks 34 and 70, the burst stomp lands at
     * 72 and the action ends at 90.
     */
    public static final int ENGRAFT_TICKS = 90, ENGRAFT_PULL = 8, ENGRAFT_GROW = 34, ENGRAFT_GROWN = 70, ENGRAFT_BURST = 72;
    /**
     * LASH_WARN is handed to each vine's spawn call, and the sound at tick 28 marks LASH_AT plus
     * LASH_WARN.
     */
    public static final int LASH_TICKS = 42, LASH_AT = 6, LASH_WARN = 22;
    public static final int BLOOM_TICKS = 36, BLOOM_AT = 18;

    /**
     * Used both as the greatest target distance for choosing LASH and as the length of each lash
     * vine.
     */
    public static final double LASH_REACH = 13;
    /**
     * Angle in radians by which each vine is turned off the facing direction, about 21.8 degrees.
     */
    public static final double LASH_SPREAD = 0.38;

    /**
     * Cooldowns in ticks. pruneCd and stompCd fall on every AI tick, while the rest fall only
     * while idle, so for example the first GRAFT needs 120 idle ticks.
     */
    private int pruneCd = 20, graftCd = 120, sowCd = 0, creepCd = 90, seedsCd = 60, stompCd = 0, lashCd = 40, bloomCd = 100;
    /**
     * Counts consecutive choose calls with a foe within 3.5 blocks and resets to zero when none is
     * near.
     */
    private int crowded;
    /**
     * Set in choose, read by graft at the jump tick, and cleared once the teleport is done.
     */
    @Nullable
    private ChorusGraftEntity graftTarget;

    public GardenerEntity(EntityType<? extends GardenerEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 15000.0)
                .add(Attributes.ATTACK_DAMAGE, 230.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 85.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 16500.0)
                .add(TensuraAttributes.MAX_MAGICULE, 800000.0)
                .add(TensuraAttributes.MAX_AURA, 400000.0);
    }

    @Override protected void applyStats(EndBossConfig cfg) {
        setCoreStats(cfg.gardenerHealth, cfg.gardenerSpiritualHealth, cfg.gardenerAttack, cfg.gardenerArmor);
    }

    @Override public List<String> bossStages() { return STAGES; }
    @Override protected String langKey() { return "trnightmare.chorus_gardener"; }
    /**
     * The same threshold is used for every phase, and it is 0.5 when no config is loaded.
     */
    @Override protected double phaseThreshold(int phase) { EndBossConfig cfg = EndBossConfig.get(); return cfg == null ? 0.5 : cfg.gardenerGraftHealth; }
    /**
     * Returns false while GRAFT runs, so a phase change cannot start in the middle of a teleport.
     */
    @Override protected boolean canAdvance() { return action() != GRAFT; }

    /**
     * At least 6 blocks, or 15 with no config.
     */
    @Override public double arenaRadius() { EndBossConfig cfg = EndBossConfig.get(); return cfg == null ? 15 : Math.max(6, cfg.gardenerArena); }

    public boolean engrafted() { return phase() >= 2; }

    /**
     * Zero before the phase change. During ENGRAFT it ramps linearly, so at age 52 it is
     * (52-34)/36 = 0.5; after ENGRAFT ends it stays 1.
     */
    public float limbGrowth(float partial) {
        if (!engrafted()) return 0f;
        if (action() == ENGRAFT) return Mth.clamp((actionAge(partial) - ENGRAFT_GROW) / (float) (ENGRAFT_GROWN - ENGRAFT_GROW), 0f, 1f);
        return 1f;
    }

    /**
     * Engrafting removes two from the cap but keeps at least one: a config of 6 gives 6 then 4,
     * and a config of 2 gives 2 then 1.
     */
    private int maxGrafts() {
        EndBossConfig cfg = EndBossConfig.get();
        int n = cfg == null ? 6 : Math.max(1, cfg.gardenerGrafts);
        return engrafted() ? Math.max(1, n - 2) : n;
    }

    /**
     * The phase number is ignored; any phase change starts ENGRAFT.
     */
    @Override
    protected void onPhase(int phase) {
        begin(ENGRAFT);
        say("trnightmare.chorus_gardener.engraft");
        playSound(SoundEvents.CHORUS_FLOWER_GROW, 4.0f, 0.4f);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * Box centred on home, arenaRadius+6 horizontally and 8 vertically. Without a home it returns
     * the immutable List.of(), which is why callers that mutate copy it first.
     */
    public List<ChorusGraftEntity> grafts() {
        if (!hasHome()) return List.of();
        double r = arenaRadius() + 6;
        return level().getEntitiesOfClass(ChorusGraftEntity.class, new AABB(home(), home()).inflate(r, 8, r),
                g -> g.isAlive() && !g.withering() && g.ownedBy(this));
    }

    // =====================================================================
    //  AI core
    // =====================================================================

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Prune and stomp keep cooling down during actions; the other cooldowns pause until the
        // boss is idle.
        if (pruneCd > 0) pruneCd--;
        if (stompCd > 0) stompCd--;
        if (!acting()) {
            if (graftCd > 0) graftCd--;
            if (sowCd > 0) sowCd--;
            if (creepCd > 0) creepCd--;
            if (seedsCd > 0) seedsCd--;
            if (lashCd > 0) lashCd--;
            if (bloomCd > 0) bloomCd--;
        }
        LivingEntity target = getTarget();
        // A dead target is handled as no target at all.
        if (target != null && !target.isAlive()) target = null;

        // An idle tick only chooses, so a newly begun action gets its first switch pass on a later
        // tick.
        if (!acting()) {
            choose(target);
            return;
        }
        // Cues compare with ==, so each effect fires on exactly one tick.
        int t = age();

        switch (action()) {
            case PRUNE -> {
                face(target, 14f);
                // Two swings, at ticks 12 and 24.
                if (t == PRUNE_A || t == PRUNE_B) prune();
                if (t >= PRUNE_TICKS) end();
            }
            case GRAFT -> graft(t);
            case SOW -> {
                // Fewer grafts per sow once engrafted, matching the lower cap.
                if (t == SOW_AT) sow(engrafted() ? 2 : 3);
                if (t >= SOW_TICKS) end();
            }
            case CREEP -> {
                face(target, 8f);
                if (t == CREEP_AT) creep();
                if (t >= CREEP_TICKS) end();
            }
            case SEEDS -> {
                face(target, 10f);
                if (t == SEEDS_AT) seeds(3, false);
                if (t >= SEEDS_TICKS) end();
            }
            case STOMP -> {
                if (t == STOMP_AT) stomp(5.0f, 1.0);
                if (t >= STOMP_TICKS) end();
            }
            case ENGRAFT -> engraft(t);
            case LASH -> {
                // Turning stops once the lash fires at tick 6, so the vines keep the facing they
                // had at that moment.
                if (t < LASH_AT) face(target, 12f);
                if (t == LASH_AT) lash();
                if (t == 28) playSound(SoundEvents.CHORUS_FLOWER_DEATH, 3.0f, 0.4f);
                if (t >= LASH_TICKS) end();
            }
            case BLOOM -> {
                face(target, 8f);
                if (t == BLOOM_AT) seeds(6, true);
                if (t >= BLOOM_TICKS) end();
            }
            // An unknown action id ends at once.
            default -> end();
        }
    }

    /**
     * Priority order: sow, stomp, graft, prune, lash, bloom, creep, seeds, and otherwise walk.
     * leash runs on every idle tick, even with no target.
     */
    private void choose(@Nullable LivingEntity target) {
        leash(1.0);
        if (target == null) return;

        double dist = distanceTo(target);
        int near = foes(3.5).size();
        crowded = near > 0 ? crowded + 1 : 0;

        List<ChorusGraftEntity> garden = grafts();

        // Sow wins whenever it is off cooldown and the garden is below the cap.
        if (sowCd <= 0 && garden.size() < maxGrafts()) {
            // An empty garden is resown sooner, after 160 idle ticks instead of 260.
            sowCd = garden.isEmpty() ? 160 : 260;
            begin(SOW);
            playSound(SoundEvents.CHORUS_FLOWER_GROW, 2f, 0.6f);
            return;
        }
        // Needs more than 30 crowded idle ticks in a row.
        if (crowded > 30 && stompCd <= 0) {
            stompCd = 120;
            crowded = 0;
            begin(STOMP);
            return;
        }
        // A target farther than 9 blocks always tries; a nearer one gets a 1-in-4 chance per tick.
        // If pickGraft finds nothing, graftCd is left at zero and choice falls through.
        if (graftCd <= 0 && (dist > 9 || random.nextInt(4) == 0)) {
            ChorusGraftEntity pick = pickGraft(target, garden);
            if (pick != null) {
                graftCd = engrafted() ? 150 : 200;
                graftTarget = pick;
                pick.mark();
                setAim(pick.position());
                begin(GRAFT);
                playSound(SoundEvents.CHORUS_FRUIT_TELEPORT, 2f, 0.5f);
                return;
            }
        }
        // Prune reach grows with half the boss's width.
        if (dist < 4.5 + getBbWidth() * 0.5 && pruneCd <= 0) {
            pruneCd = engrafted() ? 40 : 50;
            begin(PRUNE);
            playSound(SoundEvents.SHEEP_SHEAR, 2.5f, 0.5f);
            return;
        }

        // The roll spans 0 to 4 when engrafted, else 0 to 3. Lash takes 0 and 1, bloom takes 2,
        // and creep takes any roll of 2 or less not already used, so before engrafting creep gets
        // 3 in 4.
        int roll = random.nextInt(engrafted() ? 5 : 4);
        if (engrafted() && lashCd <= 0 && dist < LASH_REACH && roll <= 1) {
            lashCd = 110;
            begin(LASH);
            playSound(SoundEvents.CHORUS_FLOWER_GROW, 3f, 0.4f);
            return;
        }
        if (engrafted() && bloomCd <= 0 && roll == 2) {
            bloomCd = 160;
            begin(BLOOM);
            return;
        }
        if (creepCd <= 0 && !garden.isEmpty() && roll <= 2) {
            creepCd = engrafted() ? 120 : 140;
            begin(CREEP);
            return;
        }
        // Seeds are thrown only at targets more than 4 blocks away.
        if (seedsCd <= 0 && dist > 4) {
            seedsCd = 100;
            begin(SEEDS);
            return;
        }
        // The path to the target is refreshed only every fifth tick.
        if (tickCount % 5 == 0 && dist > 3) getNavigation().moveTo(target, 0.9);
        getLookControl().setLookAt(target, 30f, 30f);
    }

    /** A grown graft about four blocks from the target, skipping ones too close to the target or to
     *  the boss; ties are broken by a random jitter. */
    @Nullable
    private ChorusGraftEntity pickGraft(LivingEntity target, List<ChorusGraftEntity> garden) {
        // Returns null when no graft is grown or all are too close. For example, a graft 6 from
        // the target scores 2 plus up to 2 of jitter, and one 4.5 away scores 0.5 to 2.5, so close
        // scores can swap.
        ChorusGraftEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (ChorusGraftEntity g : garden) {
            if (!g.grown()) continue;
            double toTarget = g.distanceTo(target);
            if (toTarget < 2.5) continue;
            if (g.distanceTo(this) < 5) continue;
            double score = Math.abs(toTarget - 4.0) + random.nextDouble() * 2.0;
            if (score < bestScore) { bestScore = score; best = g; }
        }
        return best;
    }

    // =====================================================================
    //  Beats
    // =====================================================================

    /** Frontal shear swing: strikes foes in a cone ahead of the boss. */
    private void prune() {
        Vec3 f = fwd();
        for (LivingEntity victim : foes(5.5)) {
            // Height is flattened out so that only horizontal range and angle count.
            Vec3 rel = victim.position().subtract(position()).multiply(1, 0, 1);
            double d = rel.length();
            // Reach is 5 blocks plus half the victim's width; foes(5.5) only pre-filters.
            if (d > 5.0 + victim.getBbWidth() * 0.5) continue;
            // A dot product of at least 0.45 keeps victims within about 63 degrees of the facing.
            // A victim at the boss's own position skips the angle test and is always hit.
            if (d > 0.001 && rel.normalize().dot(f) < 0.45) continue;
            strike(victim, 1.0, f.scale(0.3).add(0, 0.15, 0));
        }
        playSound(SoundEvents.SHEEP_SHEAR, 3f, 0.4f);
        playSound(SoundEvents.ANVIL_PLACE, 0.8f, 1.8f);
    }

    /** Teleports onto the chosen graft at the jump tick, withering it, and stomps the landing spot.
     *  Ends early if the graft is lost before the jump. */
    private void graft(int t) {
        ChorusGraftEntity g = graftTarget;
        ServerLevel level = server();
        // The early end only applies before the jump; afterwards graftTarget is null by design and
        // the action just runs out.
        if ((g == null || !g.isAlive() || g.withering()) && t < GRAFT_JUMP) {
            end();
            return;
        }
        if (t == GRAFT_JUMP) {
            if (level != null && g != null) {
                EndFxEntity.visual(level, 5, position().add(0, 1.5, 0), Vec3.ZERO, 2.0f, 24, 0);
                // The position is read before wither is called.
                Vec3 at = g.position();
                g.wither();
                teleportTo(at.x, at.y, at.z);
                // Velocity and the path are cleared so the boss does not carry movement from
                // before the teleport.
                setDeltaMovement(Vec3.ZERO);
                getNavigation().stop();
                EndFxEntity.visual(level, 5, at.add(0, 1.5, 0), Vec3.ZERO, 2.4f, 24, 1);
                // root stomp at the arrival point
                EndFxEntity.spawn(level, 2, at.add(0, 0.05, 0), Vec3.ZERO,
                        4.0f, 22, 0, this, damage(0.8));
                playSound(SoundEvents.CHORUS_FRUIT_TELEPORT, 3f, 0.7f);
                graftTarget = null;
            }
        }
        if (t >= GRAFT_TICKS) end();
    }

    /** SOW: plant grafts at well-spaced floor spots around home. */
    private void sow(int n) {
        ServerLevel level = server();
        if (level == null || !hasHome()) return;
        // A copy, so grafts planted in this loop count toward both spacing and the cap.
        List<ChorusGraftEntity> garden = new ArrayList<>(grafts());
        Vec3 h = home();
        double r = arenaRadius();
        int planted = 0;
        // At most 30 random tries; stops early once n are planted or the cap is reached.
        for (int tries = 0; tries < 30 && planted < n && garden.size() < maxGrafts(); tries++) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            // With r = 15 the distance runs from max(4, 5.25) = 5.25 to 5.25+8.25 = 13.5 blocks.
            double d = Math.max(4, r * 0.35) + random.nextDouble() * (r * 0.55);
            Vec3 at = onFloor(new Vec3(h.x + Math.cos(a) * d, h.y + 2, h.z + Math.sin(a) * d));
            // Rejects spots with no floor or more than 3 blocks above or below home.
            if (!hasFloor(at.add(0, 0.2, 0), 1.5) || Math.abs(at.y - h.y) > 3) continue;
            boolean crowd = at.distanceTo(position()) < 3;
            // New grafts keep 4.5 blocks from other grafts and 3 from the boss.
            for (ChorusGraftEntity other : garden) if (other.position().distanceTo(at) < 4.5) crowd = true;
            if (crowd) continue;
            garden.add(ChorusGraftEntity.plant(level, this, at));
            planted++;
        }
    }

    /** CREEP: the grown grafts nearest each foe send a path vine toward and past them. */
    private void creep() {
        ServerLevel level = server();
        if (level == null) return;
        List<LivingEntity> foes = foesByDistance(arenaRadius() + 6);
        if (foes.isEmpty()) return;
        List<ChorusGraftEntity> garden = new ArrayList<>(grafts());
        garden.removeIf(g -> !g.grown());
        int n = 0;
        for (LivingEntity v : foes) {
            // Re-sorted for each foe, so each foe is reached from its own nearest grafts.
            garden.sort((a, b) -> Double.compare(a.distanceToSqr(v), b.distanceToSqr(v)));
            for (ChorusGraftEntity g : garden) {
                // The vine total across all foes is capped at 3, or 4 once engrafted.
                if (n >= (engrafted() ? 4 : 3)) break;
                Vec3 from = g.position().add(0, 0.05, 0);
                Vec3 dir = v.position().subtract(from).multiply(1, 0, 1);
                // A graft standing exactly under the foe is skipped.
                if (dir.lengthSqr() < 0.001) continue;
                // The lifetime grows with distance: at 13 blocks it is 16+10+36 = 62 ticks.
                Vec3 to = from.add(dir.normalize().scale(dir.length() + 4));   // +4: grow PAST them
                EndFxEntity.spawn(level, 4, from, to, 1.1f,
                        16 + (int) (dir.length() / 1.3) + 36, 0, this, damage(0.9));
                g.mark();
                n++;
                // The global count breaks every second vine. With a cap of 3 and two foes, the
                // first gets 2 vines and the second 1.
                if (n % 2 == 0) break;
            }
        }
        playSound(SoundEvents.CHORUS_FLOWER_GROW, 3f, 0.5f);
    }

    /** Basket on the canopy. */
    public Vec3 basket() {
        // Half a block ahead and 3.4 up from the feet.
        return position().add(fwd().scale(0.5)).add(0, 3.4, 0);
    }

    /**
     * Throws n pods, cycling over foes. The first pass hits each foe's position led by ten ticks
     * of its velocity; later pods scatter up to 3 blocks each way. With no foes, each pod lands 7
     * blocks from the boss in a random direction. Launch times are staggered by 3 ticks per pod.
     */
    private void seeds(int n, boolean bloom) {
        ServerLevel level = server();
        if (level == null) return;
        List<LivingEntity> foes = foesByDistance(28);
        Vec3 from = bloom ? position().add(0, 4.6, 0) : basket();
        for (int i = 0; i < n; i++) {
            Vec3 at;
            if (!foes.isEmpty()) {
                LivingEntity v = foes.get(i % foes.size());
                double spread = i < foes.size() ? 0 : 3;
                at = v.position().add(v.getDeltaMovement().multiply(10, 0, 10))
                        .add((random.nextDouble() - 0.5) * spread * 2, 0, (random.nextDouble() - 0.5) * spread * 2);
            } else {
                double a = random.nextDouble() * (float) (Math.PI * 2);
                at = position().add(Math.cos(a) * 7, 0, Math.sin(a) * 7);
            }
            // The point is dropped onto the floor from one block above.
            at = onFloor(at.add(0, 1, 0));
            EndFxEntity.spawn(level, 3, from, at, 2.2f, 22 + i * 3, 0, this, damage(0.8));
        }
        playSound(SoundEvents.CHORUS_FLOWER_DEATH, 2.5f, 0.8f);
    }

    private void stomp(float radius, double scale) {
        ServerLevel level = server();
        if (level == null) return;
        // A single area effect at the feet, scaled by the given damage factor.
        EndFxEntity.spawn(level, 2, position().add(0, 0.05, 0), Vec3.ZERO,
                radius, 24, 0, this, damage(scale));
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.8f);
    }

    /** Phase change: wither all grafts toward the boss, regrow the limbs, then burst with a root stomp. */
    private void engraft(int t) {
        ServerLevel level = server();
        // Withered grafts leave grafts(), so the garden is empty afterwards and SOW takes priority
        // once the 20-tick sowCd set at the end runs out.
        if (t == ENGRAFT_PULL && level != null) {
            for (ChorusGraftEntity g : grafts()) {
                EndFxEntity.visual(level, 5, g.position().add(0, 1.6, 0), position().add(0, 2.6, 0), 1f, 40, 3);
                g.wither();
            }
        }
        if (t == ENGRAFT_GROW) playSound(SoundEvents.CHORUS_FLOWER_GROW, 4f, 0.3f);
        // A wider but weaker stomp than the regular one, with radius 6.5 at 0.6 damage.
        if (t == ENGRAFT_BURST) stomp(6.5f, 0.6);
        if (t >= ENGRAFT_TICKS) { sowCd = 20; end(); }
    }

    /** Two path vines fanning out ahead at plus and minus LASH_SPREAD, after a warning delay. */
    private void lash() {
        ServerLevel level = server();
        if (level == null) return;
        Vec3 f = fwd();
        // Runs once for each side, -1 and +1.
        for (int side = -1; side <= 1; side += 2) {
            double a = side * LASH_SPREAD;
            // Standard rotation of the facing vector about the vertical axis by angle a.
            Vec3 d = new Vec3(f.x * Math.cos(a) - f.z * Math.sin(a), 0, f.x * Math.sin(a) + f.z * Math.cos(a));
            // Each vine starts one block out from the boss.
            Vec3 from = position().add(d.scale(1.0)).add(0, 0.05, 0);
            Vec3 to = safeLanding(from, from.add(d.scale(LASH_REACH)));
            EndFxEntity.spawn(level, 6, from, to, 1.3f, 46, LASH_WARN, this, damage(1.3));
        }
    }

    // =====================================================================
    //  misc
    // =====================================================================

    @Override public boolean isPushable() { return false; }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.CHORUS_FLOWER_GROW; }
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.CHORUS_FLOWER_DEATH; }
    @Override protected float getSoundVolume() { return 2.0f; }
    /**
     * Pitch falls between 0.6 and 0.7.
     */
    @Override public float getVoicePitch() { return 0.6f + random.nextFloat() * 0.1f; }
}
