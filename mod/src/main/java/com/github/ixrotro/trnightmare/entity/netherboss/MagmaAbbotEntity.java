/*
 * Runs the Magma Abbot nether boss on the server. Each AI step counts down the attack cooldowns,
 * picks a new action through choose when idle, and otherwise drives the current action by its age
 * in ticks until end is called. Synced entity data holds the tick each gate opened, the jammed
 * flag, the tick the lava began rising and the gate being turned, so gateAge and lavaLevel can be
 * worked out from game time on either side. A phase change starts the JAM action, which sets the
 * jammed flag, raises platforms and starts the lava. After that, each step re-raises platforms
 * when none remain and burns foes standing in the lava.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Magma Abbot - nether boss that opens lava gates around its arena. Once
 * jammed it raises molten platforms and floods the arena with rising lava.
 */
public class MagmaAbbotEntity extends NetherBossEntity {

    /**
     * Two stage names, returned by bossStages.
     */
    public static final List<String> STAGES = List.of("sluices", "jammed");
    /**
     * Action ids passed to begin and matched against action() in the step's switch; any other id
     * reaching the switch just ends the action.
     */
    public static final int PALMS = 1;
    public static final int SWEEP = 2;
    public static final int MANTRA = 3;
    public static final int TURN = 4;
    public static final int GEYSER = 5;
    public static final int LEAP = 6;
    public static final int JAM = 7;

    /**
     * Each *_TICKS value is the action age at which it ends, and the other values are ages at
     * which a hit lands. For example, palms strike at 8, 16 and 26 and finish at 34.
     */
    public static final int PALMS_TICKS = 34;
    public static final int PALM_A = 8;
    public static final int PALM_B = 16;
    public static final int PALM_C = 26;
    public static final int SWEEP_TICKS = 30;
    public static final int SWEEP_HIT = 16;
    public static final int MANTRA_TICKS = 30;
    public static final int MANTRA_AT = 12;
    public static final int TURN_TICKS = 36;
    public static final int TURN_AT = 12;
    public static final int GEYSER_TICKS = 34;
    public static final int GEYSER_AT = 8;
    /**
     * The leap launches at age 10, and 44 is a hard stop if it never lands.
     */
    public static final int LEAP_CROUCH = 10;
    public static final int LEAP_MAX = 44;
    /**
     * Jam timeline: the gates break at 14, platforms rise at 16, lava starts at 46 and the action
     * ends at 110.
     */
    public static final int JAM_TICKS = 110;
    public static final int JAM_BREAK = 14;
    public static final int JAM_PLATFORMS = 16;
    public static final int JAM_LAVA = 46;
    /**
     * The lava takes 60 ticks to climb from the floor to 0.7 blocks above it.
     */
    public static final int LAVA_RISE = 60;
    public static final float LAVA_LEVEL = 0.7f;

    /** Gate count. */
    public static final int GATES = 4;

    /**
     * One tick stamp per gate. Loops index this list for i below GATES, so its size must match
     * GATES.
     */
    private static final List<EntityDataAccessor<Integer>> GATE = List.of(
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.INT),
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.INT),
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.INT),
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.INT));
    private static final EntityDataAccessor<Boolean> JAMMED =
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.BOOLEAN);
    /** Game tick the lava started rising. */
    private static final EntityDataAccessor<Integer> LAVA_START =
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.INT);
    /** Gate being turned by the current TURN action (-1 for none). */
    private static final EntityDataAccessor<Integer> TURN_GATE =
        SynchedEntityData.defineId(MagmaAbbotEntity.class, EntityDataSerializers.INT);

    /**
     * Cooldowns in server ticks; the starting values delay each attack's first use after spawning.
     */
    private int palmsCd = 10, sweepCd = 40, mantraCd = 80, turnCd = 60, geyserCd = 60, leapCd = 120;
    /**
     * Leap landing state; choose resets landed before each leap, and landedAt is the action age at
     * touchdown.
     */
    private boolean landed;
    private int landedAt;

    public MagmaAbbotEntity(EntityType<? extends MagmaAbbotEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
    }

    /**
     * Base attributes only; applyStats later passes the configured health, spiritual health,
     * attack and armor to setCoreStats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 17000.0)
            .add(Attributes.ATTACK_DAMAGE, 260.0)
            .add(Attributes.ATTACK_KNOCKBACK, 1.5)
            .add(Attributes.MOVEMENT_SPEED, 0.28)
            .add(Attributes.FOLLOW_RANGE, 48.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ARMOR, 90.0)
            .add(Attributes.ARMOR_TOUGHNESS, 25.0)
            .add(Attributes.STEP_HEIGHT, 1.1)
            .add(Attributes.SAFE_FALL_DISTANCE, 32.0)
            .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 18000.0)
            .add(TensuraAttributes.MAX_MAGICULE, 300000.0)
            .add(TensuraAttributes.MAX_AURA, 600000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default stamp of -100000 makes every gate's age huge, so at spawn all gates read as
        // long idle and pass gateFor's age filter.
        for (var gate : GATE) builder.define(gate, -100000);
        builder.define(JAMMED, false);
        // The same default makes lavaLevel clamp to fully risen whenever the jammed flag is set
        // without a real start tick.
        builder.define(LAVA_START, -100000);
        builder.define(TURN_GATE, -1);
    }

    @Override
    protected void applyStats(NetherBossConfig cfg) {
        setCoreStats(cfg.abbotHealth, cfg.abbotSpiritualHealth, cfg.abbotAttack, cfg.abbotArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.magma_abbot";
    }

    @Override
    protected double phaseThreshold(int phase) {
        NetherBossConfig cfg = NetherBossConfig.get();
        // Ignores the phase argument and falls back to 0.5 when no config is loaded.
        return cfg == null ? 0.5 : cfg.abbotJamHealth;
    }

    @Override
    protected boolean canAdvance() {
        // Returns false only while LEAP is the current action.
        return action() != LEAP;
    }

    /** The arena reaches out to the gate ring. */
    @Override
    public double arenaRadius() {
        return gateRadius();
    }

    public double gateRadius() {
        NetherBossConfig cfg = NetherBossConfig.get();
        // Clamped to at least 6, with a fallback of 13.
        return cfg == null ? 13.0 : Math.max(6.0, cfg.abbotGateRadius);
    }

    /** Half-width of one flood, perpendicular to the gate ray. */
    public double floodHalf() {
        NetherBossConfig cfg = NetherBossConfig.get();
        // The width is clamped to at least 2 and then halved, so the default of 7 gives a
        // half-width of 3.5.
        return (cfg == null ? 7.0 : Math.max(2.0, cfg.abbotFloodWidth)) * 0.5;
    }

    public int gateWarning() {
        NetherBossConfig cfg = NetherBossConfig.get();
        // Warning is at least 10 ticks and flood at least 20; with the defaults, warning plus
        // flood is 140 ticks. That sum is both the flood effect's lifetime and the age a gate must
        // pass before gateFor picks it again.
        return cfg == null ? 40 : Math.max(10, cfg.abbotGateWarning);
    }

    public int floodTicks() {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 100 : Math.max(20, cfg.abbotFloodTicks);
    }

    /** Gates are spaced a quarter turn apart around the arena. */
    public static double gateAngle(int i) {
        // The factor is a float quarter turn in radians, so gate 0 lies on +x, 1 on +z, 2 on -x
        // and 3 on -z, because gatePos uses cos for x and sin for z.
        return i * 1.5707964F;
    }

    public Vec3 gatePos(int i) {
        double a = gateAngle(i);
        // Gates sit at home's height, on the ring of gateRadius.
        return home().add(Math.cos(a) * gateRadius(), 0, Math.sin(a) * gateRadius());
    }

    /** Ticks since gate i last opened. */
    public float gateAge(int i, float partial) {
        // Game time minus the stored stamp, plus the partial tick. For example, a stamp of 1000 at
        // time 1040 with partial 0.5 gives 40.5.
        return level().getGameTime() - entityData.get(GATE.get(i)) + partial;
    }

    public boolean jammed() {
        return entityData.get(JAMMED);
    }

    public int turnGate() {
        return entityData.get(TURN_GATE);
    }

    /** The lava's current level, as a height above the arena floor. */
    public float lavaLevel(float partial) {
        if (!jammed()) return 0f;
        // k is the fraction of LAVA_RISE elapsed, clamped to 0..1 and eased with smoothstep. After
        // 30 ticks k is 0.5, which gives 0.5·0.5·2 = 0.5 and a level of 0.35; from 60 ticks on,
        // the level is 0.7.
        float k = Mth.clamp((level().getGameTime() - entityData.get(LAVA_START) + partial) / LAVA_RISE, 0f, 1f);
        return LAVA_LEVEL * k * k * (3 - 2 * k);
    }

    // ---- phase shift ------------------------------------------------------
    @Override
    protected void onPhase(int phase) {
        // Whatever the phase number, this always starts JAM.
        begin(JAM);
        say("trnightmare.magma_abbot.jam");
        playSound(SoundEvents.BELL_BLOCK, 4f, 0.4f);
    }

    // ---- goals ------------------------------------------------------------
    @Override
    protected void registerGoals() {
        // No attack or movement goals are added; chasing and attacking are driven from
        // customServerAiStep.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Cooldown multiplier: cooldowns are shorter while jammed. */
    private float pace() {
        // Applied only to the palms, sweep and mantra cooldowns. For example, 44 × 0.8 = 35.2
        // rounds to 35.
        return jammed() ? 0.8f : 1f;
    }

    // ---- brain ------------------------------------------------------------
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Palms and sweep cool down every tick, even mid-action; the other four only count down
        // while idle.
        if (palmsCd > 0) palmsCd--;
        if (sweepCd > 0) sweepCd--;
        if (!acting()) {
            if (mantraCd > 0) mantraCd--;
            if (turnCd > 0) turnCd--;
            if (geyserCd > 0) geyserCd--;
            if (leapCd > 0) leapCd--;
        }

        if (jammed()) {
            // Re-raise the platforms once none are left (the jam raises its own),
            // and burn anyone standing in the lava.
            if (platforms().isEmpty() && action() != JAM) raisePlatforms(10);
            // Burns are checked every 10 ticks once the lava passes 0.35, which the smoothstep
            // reaches 30 ticks after LAVA_START.
            if (tickCount % 10 == 0 && lavaLevel(0f) > LAVA_LEVEL * 0.5f) lavaBurn();
        }

        LivingEntity target = getTarget();
        // A dead target is treated as absent; the action branches and their helpers accept null.
        if (target != null && !target.isAlive()) target = null;

        // While idle, choose may begin an action, and the return means that action is first
        // stepped on the next tick.
        if (!acting()) {
            choose(target);
            return;
        }
        int t = age();
        switch (action()) {
            case PALMS -> {
                face(target, 18f);
                // Only the third strike is the strong, scorching one.
                if (t == PALM_A || t == PALM_B || t == PALM_C) palm(t == PALM_C);
                if (t >= PALMS_TICKS) end();
            }
            case SWEEP -> {
                if (t == SWEEP_HIT) sweep();
                if (t >= SWEEP_TICKS) end();
            }
            case MANTRA -> {
                face(target, 10f);
                if (t == MANTRA_AT) mantra();
                if (t >= MANTRA_TICKS) end();
            }
            case TURN -> {
                int g = turnGate();
                // Turns toward the chosen gate for the whole action, and opens it at TURN_AT.
                if (g >= 0) faceTo(gatePos(g), 15f);
                if (t == TURN_AT) openGates(target);
                if (t >= TURN_TICKS) {
                    // Cleared at the end so no gate stays marked as turned.
                    entityData.set(TURN_GATE, -1);
                    end();
                }
            }
            case GEYSER -> {
                face(target, 12f);
                if (t == GEYSER_AT) geysers(target);
                if (t >= GEYSER_TICKS) end();
            }
            case LEAP -> leap(target, t);
            case JAM -> jam(t);
            default -> end();
        }
    }

    /**
     * Checks options in a fixed priority, and the first that fits wins. Before the jam, TURN has
     * no distance check, so it fires whenever its cooldown runs out. After the jam, GEYSER needs
     * the target on a platform, and LEAP needs a distance between 5 and 14. Mantra gets a
     * one-in-three roll on each idle tick it is ready. If nothing fits, the abbot walks toward the
     * target.
     */
    private void choose(@Nullable LivingEntity target) {
        // Runs before the target check, so it also applies with no target.
        leash(1.0);
        if (target == null) return;
        double dist = distanceTo(target);
        boolean jam = jammed();

        // Turn the gate nearest the target that isn't already flooding.
        if (!jam && turnCd <= 0) {
            turnCd = 150;
            int g = gateFor(target);
            entityData.set(TURN_GATE, g);
            begin(TURN);
            playSound(SoundEvents.BELL_BLOCK, 3f, 0.5f);
            return;
        }
        if (jam && geyserCd <= 0 && onPlatform(target)) {
            geyserCd = 110;
            begin(GEYSER);
            return;
        }
        // Reach grows with half the abbot's width; a width of 2 gives a reach of 4.8.
        if (dist < 3.8 + getBbWidth() * 0.5 && palmsCd <= 0) {
            palmsCd = Math.round(44f * pace());
            begin(PALMS);
            return;
        }
        if (dist < 5 + getBbWidth() * 0.5 && sweepCd <= 0) {
            sweepCd = Math.round(70 * pace());
            begin(SWEEP);
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2f, 0.4f);
            return;
        }
        if (jam && leapCd <= 0 && dist > 5 && dist < 14) {
            leapCd = 200;
            landed = false;
            begin(LEAP);
            return;
        }
        if (mantraCd <= 0 && dist < 11 && random.nextInt(3) == 0) {
            mantraCd = Math.round(140 * pace());
            begin(MANTRA);
            return;
        }
        // The path is re-requested every 5 ticks, while the look target is updated every tick.
        if (tickCount % 5 == 0) getNavigation().moveTo(target, 1.0);
        getLookControl().setLookAt(target, 30f, 30f);
    }

    /**
     * Takes the target's angle around home and converts each gate difference to degrees (57.29… is
     * 180/π). It wraps the result into -180..180 and keeps the nearest gate whose last flood has
     * run out. A target straight along +z gives a = π/2, so gate 1 scores 0. If no gate qualifies,
     * it returns 0.
     */
    private int gateFor(LivingEntity target) {
        Vec3 rel = target.position().subtract(home());
        double a = Math.atan2(rel.z, rel.x);
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < GATES; i++) {
            double d = Math.abs(Mth.wrapDegrees((a - gateAngle(i)) * 57.2957763671875));
            if (d < bestD && gateAge(i, 0) > gateWarning() + floodTicks()) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    // ---- powers -----------------------------------------------------------
    /** Opens the turned gate, and the opposite one too below 75% health. */
    private void openGates(@Nullable LivingEntity target) {
        ServerLevel level = server();
        if (level == null) return;
        // Falls back to gate 0 when TURN_GATE holds -1.
        int g = Math.max(0, turnGate());
        List<Integer> gates = new ArrayList<>();
        gates.add(g);
        // Below 75% health the opposite gate opens as well.
        if (getHealth() < getMaxHealth() * 0.75f) gates.add((g + GATES / 2) % GATES);
        for (int i : gates) {
            // Restamping restarts gateAge at zero and keeps gateFor off this gate for warning plus
            // flood ticks.
            entityData.set(GATE.get(i), (int) level().getGameTime());
            Vec3 a = gatePos(i);
            // Flood inward along the gate ray, just past the arena centre.
            Vec3 dir = home().subtract(a).multiply(1, 0, 1).normalize();
            Vec3 from = a.add(dir.scale(0.6));
            Vec3 to = home().add(dir.scale(1.0));
            NetherBossConfig cfg = NetherBossConfig.get();
            // The lava damage scale falls back to 0.3 without a config.
            float power = damage(cfg == null ? 0.3 : cfg.abbotLavaDamage);
            // The flood lasts warning plus flood ticks, and the warning length is passed alongside
            // it.
            NetherFxEntity.spawn(level, 9, from, to,
                (float) floodHalf(), gateWarning() + floodTicks(), gateWarning(), this, power);
        }
        playSound(SoundEvents.GRINDSTONE_USE, 3f, 0.4f);
    }

    /** 3-hit combo; the third hit is stronger and scorches. */
    private void palm(boolean last) {
        Vec3 fwd = fwd();
        // The hit centre is 1.2 blocks ahead. Foes are filtered by horizontal distance from it,
        // with 3.6 for the last hit and 3.0 otherwise, plus half the victim's width.
        Vec3 c = position().add(fwd.scale(1.2));
        for (LivingEntity victim : foes(4.6)) {
            Vec3 rel = victim.position().subtract(c).multiply(1, 0, 1);
            if (rel.length() > (last ? 3.6 : 3.0) + victim.getBbWidth() * 0.5) continue;
            victim.invulnerableTime = 0;  // hits 2-3 must always land
            // The scorch is applied only when strike returns true on the final hit.
            boolean down = strike(victim, last ? 1.3 : 0.8, fwd.scale(last ? 1.6 : 0.4).add(0, last ? 0.4 : 0.1, 0));
            if (down && last) scorch(victim, 0, 60);
        }
        playSound(last ? SoundEvents.ANVIL_LAND : SoundEvents.PLAYER_ATTACK_STRONG, 2f, last ? 0.5f : 0.6f);
    }

    private void sweep() {
        for (LivingEntity victim : foes(5.6)) {
            Vec3 rel = victim.position().subtract(position()).multiply(1, 0, 1);
            if (rel.length() > 5 + victim.getBbWidth() * 0.5) continue;
            // A victim at the exact centre is pushed forward, which avoids normalizing a zero
            // vector.
            Vec3 out = rel.lengthSqr() < 1.0e-4 ? fwd() : rel.normalize();
            victim.invulnerableTime = 0;
            if (strike(victim, 1.2, out.scale(1.1).add(0, 0.3, 0))) scorch(victim, 0, 40);
        }
        ServerLevel level = server();
        if (level != null) NetherFxEntity.visual(level, 8,
            position().add(0, 0.05, 0), Vec3.ZERO, 5f, 14, 2);
    }

    /** Spawns the mantra effect around the abbot, sometimes turned by 45 degrees. */
    private void mantra() {
        ServerLevel level = server();
        if (level == null) return;
        // Yaw, plus either 0 or 45 degrees, rounded to whole degrees.
        int rot = Math.round(getYRot() + (random.nextBoolean() ? 45f : 0f));
        NetherFxEntity.spawn(level, 10, position().add(0, 0.02, 0), Vec3.ZERO,
            11f, 38, rot, this, damage(1.0));
        playSound(SoundEvents.BASALT_BREAK, 3f, 0.4f);
    }

    /** Jammed: geysers under up to two occupied platforms, else under the target. */
    private void geysers(@Nullable LivingEntity target) {
        ServerLevel level = server();
        if (level == null) return;
        List<MoltenPlatformEntity> hot = new ArrayList<>();
        // Collects each platform that supports at least one foe, once each, checking foes out to
        // four blocks past the arena.
        for (MoltenPlatformEntity p : platforms())
            for (LivingEntity v : foes(arenaRadius() + 4))
                if (p.supports(v) && !hot.contains(p)) hot.add(p);
        // At most the first two occupied platforms, in the order platforms() returns them.
        int n = Math.min(2, hot.size());
        for (int i = 0; i < n; i++) {
            MoltenPlatformEntity p = hot.get(i);
            // Placed just above the platform's top face.
            Vec3 c = new Vec3(p.getX(), p.getBoundingBox().maxY + 0.02, p.getZ());
            NetherFxEntity.spawn(level, 11, c, Vec3.ZERO,
                2.3f, 50, 0, this, damage(1.3));
        }
        // Targets the foe directly only when no platform is occupied.
        if (n == 0 && target != null)
            NetherFxEntity.spawn(level, 11, target.position(), Vec3.ZERO,
                2.3f, 50, 0, this, damage(1.3));
        playSound(SoundEvents.LAVA_POP, 3f, 0.5f);
    }

    /**
     * Leap at the target: crouch, arc to the target's position, and land
     * with a shockwave that knocks nearby foes away.
     */
    private void leap(@Nullable LivingEntity target, int t) {
        if (t < LEAP_CROUCH) {
            face(target, 25f);
            return;
        }
        if (t == LEAP_CROUCH) {
            // With no target, it aims 8 blocks straight ahead.
            Vec3 aim = target == null ? position().add(fwd().scale(8)) : target.position();
            Vec3 d = aim.subtract(position());
            // The horizontal speed covers the distance in 16 ticks, before drag. Vertical speed is
            // 1 plus the rise over 16, clamped to 0.7..1.5. A level target 12 blocks away gives
            // 0.75 per tick across and 1.0 up.
            double air = 16;
            setDeltaMovement(d.x / air, Mth.clamp(1.0 + d.y / air, 0.7, 1.5), d.z / air);
            // Flags the new velocity as changed so it is sent out.
            hasImpulse = true;
            return;
        }
        // Waits more than three ticks past launch, so touching the ground at takeoff doesn't count
        // as landing.
        if (!landed && t > LEAP_CROUCH + 3 && onGround()) {
            landed = true;
            landedAt = t;
            ServerLevel level = server();
            if (level != null) NetherFxEntity.visual(level, 8,
                position().add(0, 0.05, 0), Vec3.ZERO, 3.6f, 18, 2);
            for (LivingEntity victim : foes(4.0)) {
                Vec3 out = victim.position().subtract(position()).multiply(1, 0, 1);
                if (out.length() > 3.6 + victim.getBbWidth() * 0.5) continue;
                out = out.lengthSqr() < 1.0e-4 ? fwd() : out.normalize();
                victim.invulnerableTime = 0;
                strike(victim, 1.1, out.scale(1.2).add(0, 0.5, 0));
            }
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.6f);
        }
        // Ends 12 ticks after touchdown, or at age 44 even without landing.
        if ((landed && t >= landedAt + 12) || t >= LEAP_MAX) end();
    }

    // ---- phase 2: the jam ---------------------------------------------------
    private void jam(int t) {
        // Only the visuals need the server level; the data changes and sounds run regardless.
        ServerLevel level = server();
        if (t == JAM_BREAK) {
            entityData.set(JAMMED, true);
            for (int i = 0; i < GATES; i++)
                entityData.set(GATE.get(i), (int) level().getGameTime() - gateWarning());
            playSound(SoundEvents.ANVIL_DESTROY, 3f, 0.5f);
            if (level != null) NetherFxEntity.visual(level, 8,
                position().add(0, 0.05, 0), Vec3.ZERO, 8f, 24, 2);
        }
        if (t == JAM_PLATFORMS) {
            // A slower rise than the 10 used when the step re-raises platforms.
            raisePlatforms(30);
            playSound(SoundEvents.PISTON_EXTEND, 3f, 0.4f);
        }
        if (t == JAM_LAVA) {
            entityData.set(LAVA_START, (int) level().getGameTime());
            playSound(SoundEvents.LAVA_AMBIENT, 4f, 0.4f);
        }
        if (t >= JAM_TICKS) end();
    }

    /**
     * Spreads n platforms evenly round a circle at home's height, offset by half a step. With the
     * default of 8, they sit at 22.5° and then every 45°.
     */
    private void raisePlatforms(int rise) {
        NetherBossConfig cfg = NetherBossConfig.get();
        int n = cfg == null ? 8 : Math.max(3, cfg.abbotPlatforms);
        // Unlike the other settings, this radius is not clamped.
        double r = cfg == null ? 7.0 : cfg.abbotPlatformRadius;
        Vec3 h = home();
        for (int i = 0; i < n; i++) {
            double a = (i + 0.5) * 6.2831854820251465 / n;
            raisePlatform(new Vec3(h.x + Math.cos(a) * r, h.y, h.z + Math.sin(a) * r),
                4.0f, 1.0f,
                1, rise);
        }
    }

    /**
     * Burns foes standing in the lava. Anyone above the lava surface or on a
     * platform is safe.
     */
    private void lavaBurn() {
        NetherBossConfig cfg = NetherBossConfig.get();
        double scale = cfg == null ? 0.3 : cfg.abbotLavaDamage;
        Vec3 h = home();
        // Searches around home out to one block past the gate ring.
        for (LivingEntity victim : foesAround(h, gateRadius() + 1, 3)) {
            // With the 0.25 margin and full lava at 0.7, any foe whose feet are at or below home
            // plus 0.95 is burned.
            if (victim.getY() > h.y + lavaLevel(0f) + 0.25) continue;   // above the lava surface
            if (onPlatform(victim)) continue;
            // Movement interference lasts 20 ticks at amplifier 1, and is applied only when scorch
            // returns true.
            if (scorch(victim, scale, 60))
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.MOVEMENT_INTERFERENCE), 20, 1), this);
        }
    }

    // ---- persistence & sound ----------------------------------------------
    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the jammed flag is written here; gate stamps, lava start, cooldowns and leap state
        // are not.
        tag.putBoolean("Jammed", jammed());
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Also treated as jammed when the saved phase is 2 or more.
        if (tag.getBoolean("Jammed") || phase() >= 2) {
            entityData.set(JAMMED, true);
            // Restore with the lava already fully risen and every gate idle.
            entityData.set(LAVA_START, -100000);
            for (int i = 0; i < GATES; i++) entityData.set(GATE.get(i), -100000);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // The boss makes no idle sound.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.0f;
    }

    @Override
    public float getVoicePitch() {
        // Gives a pitch between 0.5 and 0.58.
        return 0.5f + random.nextFloat() * 0.08f;
    }
}
