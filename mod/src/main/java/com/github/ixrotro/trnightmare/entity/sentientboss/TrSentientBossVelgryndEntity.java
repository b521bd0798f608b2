/*
 * Runs a two-stage flying boss that switches once from humanoid to a serpentine dragon, then
 * drives a server-side state machine of transform, breath, swoop and coil actions. The server
 * writes the current action, its start tick, the head pitch and the coil anchor into synced entity
 * data. Both sides derive action age, coil weight and the body spine from that data, so client
 * rendering and server hit parts follow the same curve. Every tick the entity drags a chain of
 * body points behind its head, blends it toward a helix while coiling, and parks seven part
 * entities on that spine. A priority-0 goal hands movement to flyTick whenever dragon form is
 * active, and tickDragon chooses and advances attacks.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Velgrynd: a flying sentient boss that fights in humanoid form first and, at
 * the configured health share, turns into a serpentine dragon for good.
 *
 * <p>The dragon is a trail of body sections dragged behind the head, with seven
 * hit parts along it. It orbits its target and picks one of three attacks: a
 * fire breath, a diving swoop that bites, and a coil that wraps around the
 * target, crushes it and flings it away.
 */
public class TrSentientBossVelgryndEntity extends AbstractTrFlyingSentientBossEntity implements StagedBoss {
    /**
     * Index order matches bossStage: 0 is humanoid and 1 is dragon.
     */
    public static final List<String> STAGES = List.of("humanoid", "dragon");

    /**
     * Shared definition returned by definition(); createAttributes reads its health, armor,
     * damage, speed and follow range.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Velgrynd", "passive",
            12000.0,
            25000.0,
            65.0,
            30_000_000d,
            60_000_000d,
            List.of(
                    "trnightmare:raguel",
                    "trnightmare:acceleration",
                    "tensura:flame_domination",
                    "tensura:spatial_domination",
                    "tensura:mana_manipulation",
                    "tensura:multilayer_barrier",
                    "tensura:healing",
                    "tensura:explosion",
                    "tensura:fire_aspectual",
                    "tensura:fire_ball",
                    "tensura:fire_lance",
                    "tensura:fire_storm",
                    "tensura:flare_circle",
                    "tensura:fire_wall",
                    "tensura:infinite_regeneration",
                    "tensura:abnormal_condition_nullification",
                    "tensura:holy_attack_resistance",
                    "tensura:magic_resistance",
                    "tensura:pain_nullification",
                    "tensura:spiritual_attack_resistance",
                    "tensura:physical_attack_resistance",
                    "trorigins:dragon_factor_scorch"),
            List.of(),
            false,
            null,
            100.0,
            0.32,
            128.0,
            6);

    // state ------------------------------------------------------------------
    public static final int IDLE = 0;
    /**
     * Action codes are stored in ACTION. Only in IDLE (0) do cooldowns count down and a new action
     * get chosen, and tickDragon ends any code it does not recognise.
     */
    public static final int TRANSFORM = 1;
    public static final int BREATH = 2;
    public static final int SWOOP = 3;
    public static final int COIL = 4;
    /**
     * Transform length in ticks; TRANSFORM_BODY is the tick on which the flap and blaze sounds
     * play.
     */
    public static final int TRANSFORM_TICKS = 70;
    public static final int TRANSFORM_BODY = 24;
    public static final int BREATH_CHARGE = 18;
    public static final int BREATH_FIRE = 40;
    /**
     * 18 + 40 + 10 = 68 ticks. Damage pulses fall on the multiples of four from 20 to 56, which
     * makes ten pulses, and the last 10 ticks only wind down.
     */
    public static final int BREATH_TICKS = BREATH_CHARGE + BREATH_FIRE + 10;
    public static final int SWOOP_WIND = 10;
    public static final int SWOOP_DIVE = 24;
    /**
     * 10 + 24 + 16 = 50 ticks: wind-up on t 0..9, dive on t 10..33, climb on t 34..49, and the
     * action ends at t 50.
     */
    public static final int SWOOP_TICKS = SWOOP_WIND + SWOOP_DIVE + 16;
    /** Wind-up, tighten, hold, unwind. */
    public static final int COIL_DIVE = 16;
    public static final int COIL_WRAP = 14;
    public static final int COIL_HOLD = 60;
    public static final int COIL_RELEASE = 14;
    /**
     * 16 + 14 + 60 + 14 = 104 ticks. Counted from the latch, the held age runs wrap 0..13, hold
     * 14..73 and release 74..87, and crushes land at held ages 14, 24, 34, 44, 54 and 64, six in
     * all.
     */
    public static final int COIL_TICKS = COIL_DIVE + COIL_WRAP + COIL_HOLD + COIL_RELEASE;
    /** One crush every this many ticks while held. */
    public static final int COIL_SQUEEZE = 10;
    /** Wrap radius at full weight, in blocks. */
    public static final double COIL_RING = 2.3;
    /**
     * With COIL_SEGS 18, the ring points k = 1..18 span 17 angle steps of 2π·1.8/17 ≈ 0.665 rad,
     * which makes 1.8 full turns.
     */
    public static final double COIL_TURNS = 1.8;
    /**
     * Number of spine points wound on the ring; they also descend evenly by 2·scale from the ring
     * top.
     */
    public static final int COIL_SEGS = 18;

    // body -------------------------------------------------------------------
    public static final int SEGMENTS = 24;
    /**
     * Trail spacing is not scaled: 23 gaps × 1.4 give a 32.2-block body at any getScale().
     */
    public static final double SEGMENT = 1.4;
    /**
     * Both the longest breath ray and the upper distance at which tickDragon picks a breath.
     */
    public static final double BREATH_RANGE = 44.0;
    /**
     * Mouth offsets from the head center along headDir, in blocks at scale 1; mouth() multiplies
     * both by getScale().
     */
    public static final double MOUTH_FORWARD = 3.1;
    public static final double MOUTH_DOWN = 0.15;

    /**
     * Part i sits on spine point 2 + 3i, so the seven parts cover points 2, 5, 8, 11, 14, 17 and
     * 20.
     */
    private static final int PARTS = 7;
    /**
     * The share of each section's direction taken from the section before it, which keeps bends
     * gradual. The first section (k == 1) uses NECK_STIFF and blends against straight-back
     * instead.
     */
    private static final double CHAIN_STIFF = 0.18;
    private static final double NECK_STIFF = 0.4;
    /**
     * Saved in persistent data so tickDragon can restore dragon form after a reload.
     */
    private static final String DRAGON_KEY = "trnightmare_velgrynd_dragon";

    /**
     * Synced so that onSyncedDataUpdated on the client refreshes dimensions and seeds the trail
     * when the form changes.
     */
    private static final EntityDataAccessor<Boolean> DRAGON =
            SynchedEntityData.defineId(TrSentientBossVelgryndEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * ACTION_START holds a game time cast to int; actionAge subtracts it from the current game
     * time.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(TrSentientBossVelgryndEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(TrSentientBossVelgryndEntity.class, EntityDataSerializers.INT);
    /** Head pitch in degrees (positive looks down); the mouth and the breath follow it. */
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(TrSentientBossVelgryndEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The target's feet at the moment of latching, synced so the client builds the same helix.
     */
    private static final EntityDataAccessor<Vector3f> COIL_AT =
            SynchedEntityData.defineId(TrSentientBossVelgryndEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Angle in radians from the coil center toward the head at latch time; the ring and coilHead
     * both start from it.
     */
    private static final EntityDataAccessor<Float> COIL_ANGLE =
            SynchedEntityData.defineId(TrSentientBossVelgryndEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Always seven parts. They are built in the constructor and repositioned every tick by
     * placeParts.
     */
    private final DragonFormPart[] parts;

    /** Body chain: index 0 is the head center, forward = the way he is going. */
    private Vec3[] chain;
    /**
     * The previous tick's chain; trailSpine interpolates from it to chain for partial ticks.
     */
    private Vec3[] chainO;

    /**
     * UUIDs already bitten in the current swoop. begin() clears it, so each entity takes at most
     * one bite per swoop.
     */
    private final Set<UUID> swoopHits = new HashSet<>();

    /** The entity held in the coil; flung free when the hold ends. */
    @Nullable
    private LivingEntity coilTarget;
    /**
     * Ticks of IDLE that must pass before the first coil; it counts down only while idle.
     */
    private int coilCooldown = 120;

    /**
     * Orbit angle in radians around the target, advanced by 0.03 × orbitDir on each flight tick.
     */
    private double orbit;
    private int orbitDir = 1;
    /** Distance flown; read lerped through {@link #travel(float)}. */
    private double travel;
    /**
     * The travel value of the previous tick, saved in tick() before travel grows.
     */
    private double travelO;
    /** Smoothed visual bank, radians. */
    private float bank;
    /**
     * The bank value of the previous tick, used by bank(partial).
     */
    private float bankO;
    /**
     * Opening cooldowns: the first breath needs 90 idle ticks and the first swoop 50.
     */
    private int breathCooldown = 90;
    private int swoopCooldown = 50;
    /**
     * Dive start and end positions, fixed on the last wind-up tick and eased between during the
     * dive.
     */
    private Vec3 swoopFrom = Vec3.ZERO;
    private Vec3 swoopTo = Vec3.ZERO;

    public TrSentientBossVelgryndEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        this.parts = new DragonFormPart[PARTS];
        for (int i = 0; i < PARTS; i++) parts[i] = new DragonFormPart(this, 0.1F, 0.1F);
        // setId skips the parts while the array is null; calling it again once the array exists
        // gives them ids id+1 to id+7.
        setId(getId());
    }

    /**
     * Base stats come from DEF, and the extra Tensura attributes are fixed values for this boss
     * only.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0)
                .add(TensuraAttributes.CHANT_SPEED, 3.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0);
    }

    /** Body radius at spine point {@code k} (head-heavy, tapering to the tip). */
    public static double bodyRadius(int k) {
        // Worked radii: k 0 to 2 give 1.05, 1.15 and 1.25; k 3 to 11 stay at 1.35; the tail then
        // lerps over 12 steps, so k 17 gives about 0.805 and k 23 gives 0.26.
        if (k < 3) return 1.05 + 0.1 * k;
        if (k <= 11) return 1.35;
        return Mth.lerp((k - 11) / (double) Math.max(1, SEGMENTS - 12), 1.35, 0.26);
    }

    // --- identity hooks -------------------------------------------------------

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/velgrynd.png";
    }

    @Override
    protected boolean keepAirborneByDefault() {
        // Dragon form stays airborne by default; humanoid form does not.
        return dragon();
    }

    /** The Tensura mobility assist is used in humanoid form only; the dragon flies on its own. */
    @Override
    protected boolean usesTensuraMobilityAssist() {
        return !dragon();
    }

    @Override
    protected void grantSignatureSkills() {
        TrueDragonBossSpells.grantScorch(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        return TrueDragonBossSpells.with(
                TrueDragonBossSpells.scorch(),
                TrueDragonBossSpells.velgryndFire());
    }

    // --- synced data ------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Starts humanoid and idle, with zero pitch and a zero coil anchor and angle.
        super.defineSynchedData(builder);
        builder.define(DRAGON, false);
        builder.define(ACTION, IDLE);
        builder.define(ACTION_START, 0);
        builder.define(AIM, 0f);
        builder.define(COIL_AT, new Vector3f());
        builder.define(COIL_ANGLE, 0f);
    }

    // --- goals ------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 0, so the flight goal outranks the inherited goals that share its flags
        // whenever it can run.
        goalSelector.addGoal(0, new DragonFlightGoal(this));
    }

    // --- multipart --------------------------------------------------------------

    @Override
    public void setId(int id) {
        // Part ids follow the entity's own id, so the part with index i gets id + i + 1.
        super.setId(id);
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    // --- dragon state -----------------------------------------------------------

    public boolean dragon() {
        // Returns false (humanoid) for any call that arrives before entityData is assigned.
        return entityData != null && entityData.get(DRAGON);
    }

    @Override
    public boolean dragonForm() {
        return dragon();
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // Keeps to the STAGES indices.
        return dragon() ? 1 : 0;
    }

    /** One-way: humanoid is stage one, dragon stage two, never back. */
    @Override
    public void enterBossStage(int stage) {
        // Server only. Stage 0 and repeated calls are ignored. Unlike startDragonMode it plays no
        // transform action or sound; it ends whatever action is running and clamps health to the
        // configured share. With max 1000 and share 0.4, health 700 drops to 400 while health 300
        // stays. A share of 0 or less leaves health alone.
        if (level().isClientSide() || stage < 1 || dragon()) return;
        getPersistentData().putBoolean(DRAGON_KEY, true);
        entityData.set(DRAGON, true);
        end();
        refreshDimensions();
        seedTrail();
        double share = NightmareBossConfig.velgryndDragonHealth.get();
        if (share > 0) setHealth((float) Math.min(getHealth(), getMaxHealth() * share));
    }

    @Override
    public void statueStage(int stage) {
        // Sets the form directly. It writes no persistent key and changes no health, so only the
        // synced flag carries it.
        if (stage >= 1) {
            entityData.set(DRAGON, true);
            refreshDimensions();
            seedTrail();
        }
    }

    // --- animation inputs (client reads these) -----------------------------------

    public int action() {
        return entityData.get(ACTION);
    }

    public float actionAge(float partial) {
        // Example: started at tick 1000, game time 1010, partial 0.5, which gives an age of 10.5.
        return level().getGameTime() - entityData.get(ACTION_START) + partial;
    }

    public float aimPitch() {
        return entityData.get(AIM);
    }

    public double travel(float partial) {
        // Interpolated between ticks so a texture scroll driven by travel moves smoothly.
        return Mth.lerp(partial, travelO, travel);
    }

    public float bank(float partial) {
        return Mth.lerp(partial, bankO, bank);
    }

    /** Where the held target is pinned. */
    public Vec3 coilCenter() {
        Vector3f v = entityData.get(COIL_AT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * How far the body is wrapped this frame, 0..1: 0 is the free trail, 1 is
     * fully on the coil. Eases in after the dive, holds, then eases out.
     */
    public float coilWeight(float partial) {
        // Worked values: age 20 gives a = 4 and ease(0.286) ≈ 0.198. Age 100 is 10 ticks into the
        // release, ease(0.714) ≈ 0.801, so the weight is ≈ 0.199.
        if (action() != COIL) return 0f;
        float a = actionAge(partial) - COIL_DIVE;
        if (a <= 0f) return 0f;
        if (a < COIL_WRAP) return ease(a / COIL_WRAP);
        a -= COIL_WRAP;
        if (a < COIL_HOLD) return 1f;
        return 1f - ease((a - COIL_HOLD) / COIL_RELEASE);
    }

    private static float ease(float x) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. Inputs
        // outside 0..1 are clamped first.
        float k = Mth.clamp(x, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * The wrapped body around the coil center, head at {@code head}. The first
     * {@link #COIL_SEGS} sections wind down the ring; the rest of the tail
     * spirals outward and lower, keeping its section length.
     */
    private Vec3[] helix(Vec3 head) {
        Vec3 c = coilCenter();
        double s = getScale();
        double th = entityData.get(COIL_ANGLE);
        double ring = COIL_RING * s;
        // The ring top sits 2.4·scale above the target's feet; with the 2·scale descent, point 18
        // ends 0.4·scale above them.
        double top = c.y + 2.4 * s;
        // Angle per section so the ring sections make COIL_TURNS full turns.
        double step = Mth.TWO_PI * COIL_TURNS / (COIL_SEGS - 1);
        Vec3[] out = new Vec3[SEGMENTS];
        out[0] = head;
        double r = ring;
        double y = top;
        for (int k = 1; k < SEGMENTS; k++) {
            // Ring points k 1..18 keep radius COIL_RING·scale and only step down; points 19..23
            // take the tail branch.
            if (k <= COIL_SEGS) {
                y = top - (k - 1) * (2.0 * s / (COIL_SEGS - 1));
            } else {
                // Tail: widen and drop, with the angle step shortened so the arc stays one section long.
                r += 0.75 * s;
                // The tail drops 0.12·scale per point but never below 0.3·scale above the coil
                // center.
                y = Math.max(c.y + 0.3 * s, y - 0.12 * s);
                // The angle advance adds up to 1.4·scale / r once step is added back, so the arc
                // r·Δθ stays 1.4·scale. The first tail point has r = 3.05·scale.
                th += 1.4 * s / r - step;
            }
            out[k] = new Vec3(c.x + Math.cos(th) * r,
                    y,
                    c.z + Math.sin(th) * r);
            // Added after every point, so it sets the spacing on the ring and cancels the
            // subtracted step on the tail.
            th += step;
        }
        return out;
    }

    /** Where the head sits while coiled: inside the ring, above the held target. */
    private Vec3 coilHead() {
        // The head sits 0.6 × 2.3 = 1.38·scale out from the center, at the coil angle, and
        // 3.9·scale up, which is 1.5·scale above the ring top.
        Vec3 c = coilCenter();
        double s = getScale();
        double th = entityData.get(COIL_ANGLE);
        return new Vec3(c.x + Math.cos(th) * COIL_RING * 0.6 * s, c.y + 3.9 * s,
                c.z + Math.sin(th) * COIL_RING * 0.6 * s);
    }

    // --- dragon body helpers ------------------------------------------------------

    /** A narrower head cone over the body in dragon form. */
    @Override
    public int getMaxHeadYRot() {
        // In degrees. Dragon form limits the head to 55 from the body.
        return dragon() ? 55 : super.getMaxHeadYRot();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The dimensions are scalable, so getScale() multiplies the 3.2-block box and the 2.3 eye
        // height.
        if (dragon()) return EntityDimensions.scalable(3.2f, 3.2f).withEyeHeight(2.3f);
        return super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // On the client this runs when the DRAGON flag arrives, so the trail exists before
        // trailSpine or placeParts read it.
        super.onSyncedDataUpdated(key);
        if (DRAGON.equals(key)) {
            refreshDimensions();
            if (dragon()) seedTrail();
        }
    }

    /** The head center: the middle of the bounding box above {@code pos}. */
    private Vec3 headCenter(Vec3 pos) {
        // Entity positions are at the bottom of the box, so half the box height gives the center.
        return pos.add(0, getBbHeight() * 0.5, 0);
    }

    /** Unit vector out of his mouth, from the head yaw and the aim pitch. */
    public Vec3 headDir() {
        // Pitch is positive downward, so a positive AIM tilts the vector below horizontal.
        return Vec3.directionFromRotation(aimPitch(), yHeadRot);
    }

    /** The emission point: the mouth, forward of the head center and slightly below it. */
    public Vec3 mouth() {
        Vec3 dir = headDir();
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // The horizontal heading crossed with world up gives a sideways axis, and crossing that
        // with dir gives the head's own up. For dir (0,0,1) this yields (0,1,0). A straight-up or
        // straight-down dir has no horizontal part, so world up is used instead.
        Vec3 up = flat.lengthSqr() < 1.0e-6
                ? new Vec3(0, 1, 0)
                : flat.normalize().cross(new Vec3(0, 1, 0)).cross(dir).normalize();
        return headCenter(position())
                .add(dir.scale(MOUTH_FORWARD * getScale()))
                .subtract(up.scale(MOUTH_DOWN * getScale()));
    }

    private Vec3 backward() {
        // Pitch 0, so the trail is seeded level behind the body yaw.
        return Vec3.directionFromRotation(0, yBodyRot).scale(-1);
    }

    private void seedTrail() {
        // A straight line behind the head, with chainO equal to chain so the first interpolation
        // does not jump.
        Vec3 back = backward();
        Vec3 head = headCenter(position());
        chain = new Vec3[SEGMENTS];
        for (int k = 0; k < SEGMENTS; k++) chain[k] = head.add(back.scale(k * SEGMENT));
        chainO = chain.clone();
    }

    /** Drag the trail behind the head; a jump of more than 10 blocks reseeds it. */
    private void tickTrail() {
        // Each point is re-placed exactly SEGMENT from the point before it, along a direction
        // blended from its own offset and the previous section's direction. This is
        // follow-the-leader, so the body length never changes.
        Vec3 head = headCenter(position());
        if (chain == null || chain[0].distanceTo(head) > 10) {
            seedTrail();
            return;
        }
        chainO = chain.clone();
        chain[0] = head;
        Vec3 back = backward();
        for (int k = 1; k < SEGMENTS; k++) {
            // For k == 1 there is no earlier section, so the neck blends against straight back
            // from the body yaw.
            Vec3 prevDir = k >= 2 ? chain[k - 1].subtract(chain[k - 2]) : back;
            prevDir = prevDir.lengthSqr() < 1.0e-8 ? back : prevDir.normalize();
            Vec3 d = chain[k].subtract(chain[k - 1]);
            Vec3 dir = d.lengthSqr() < 1.0e-8 ? prevDir : d.normalize();
            double stiff = k == 1 ? NECK_STIFF : CHAIN_STIFF;
            // Example: the neck keeps 60% of its own direction and takes 40% of the backward axis;
            // later sections keep 82%.
            dir = dir.scale(1.0 - stiff).add(prevDir.scale(stiff));
            dir = dir.lengthSqr() < 1.0e-8 ? prevDir : dir.normalize();
            // The radius passed with each point is 0.9 × bodyRadius × scale, with groundY as the
            // height source.
            chain[k] = rest(chain[k - 1].add(dir.scale(SEGMENT)), bodyRadius(k) * 0.9 * getScale(),
                    this::groundY, getScale());
        }
    }

    /**
     * The body curve, head first, for one frame: the trail blended toward the
     * coil by {@link #coilWeight(float)}, each point kept off the ground.
     */
    public Vec3[] spine(float partial) {
        // The head comes from the interpolated position, so the curve is smooth between ticks.
        return spine(headCenter(getPosition(partial)), coilWeight(partial), partial);
    }

    private Vec3[] spine(Vec3 head, float coil, float partial) {
        Vec3[] out = trailSpine(head, partial);
        // The helix is skipped when the weight is at or below 0.001, which covers every non-coil
        // action.
        Vec3[] wrap = coil > 0.001f ? helix(head) : null;
        double s = getScale();
        out[0] = rest(out[0], bodyRadius(0) * 0.9 * s, this::groundY, s);
        for (int k = 1; k < SEGMENTS; k++) {
            // Per-point blend: at weight 0.2 a point moves 20% of the way from its trail spot to
            // its helix spot. The head is never blended.
            if (wrap != null) out[k] = out[k].lerp(wrap[k], coil);
            out[k] = rest(out[k], bodyRadius(k) * 0.9 * s, this::groundY, s);
        }
        return out;
    }

    private Vec3[] trailSpine(Vec3 head, float partial) {
        // Seeds on demand, so calling this before any dragon tick still returns a full curve.
        if (chain == null) seedTrail();
        Vec3[] out = new Vec3[SEGMENTS];
        out[0] = head;
        for (int k = 1; k < SEGMENTS; k++) out[k] = chainO[k].lerp(chain[k], partial);
        return out;
    }

    /** Park each part at its spine point this tick, keeping its previous spot as the old position. */
    private void placeParts() {
        boolean dragon = dragon();
        // Uses partial 1, the current tick's positions, so server hit boxes and client parts read
        // the same spine.
        Vec3[] sp = dragon ? spine(headCenter(position()), coilWeight(1f), 1f) : null;
        double scale = getScale();
        for (int i = 0; i < PARTS; i++) {
            DragonFormPart part = parts[i];
            int k = 2 + i * 3;
            Vec3 at;
            if (dragon) {
                // Example at scale 1: point 2 gives 1.25 × 1.8 = 2.25 blocks and point 20 gives
                // about 0.96.
                float size = (float) (bodyRadius(k) * 1.8 * scale);
                part.resize(size, size);
                // Lowered by half its size because a part's position is the bottom of its box;
                // this centers the box on the spine point.
                at = sp[k].subtract(0, size * 0.5, 0);
            } else {
                // In humanoid form the parts shrink to 0.1 and sit at the entity's own position.
                part.resize(0.1f, 0.1f);
                at = position();
            }
            Vec3 old = part.position();
            part.setPos(at.x, at.y, at.z);
            // Writing the previous spot into both sets of old coordinates makes rendering
            // interpolate from where the part was, not from its new spot.
            part.xo = old.x;
            part.yo = old.y;
            part.zo = old.z;
            part.xOld = old.x;
            part.yOld = old.y;
            part.zOld = old.z;
        }
    }

    // --- tick ----------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Saved before any update so travel(partial) and bank(partial) lerp across exactly one
        // tick.
        travelO = travel;
        bankO = bank;
        if (dragon()) {
            tickTrail();
            // Adds the distance from xo, yo, zo to the current position, which is this tick's
            // movement.
            travel += position().distanceTo(new Vec3(xo, yo, zo));
            // Example: a 10° yaw change gives 0.4 rad of target bank, clamped to ±0.55 rad. Bank
            // then closes 10% of the gap each tick.
            float turn = Mth.clamp(Mth.wrapDegrees(yBodyRot - yBodyRotO) * 0.04f, -0.55f, 0.55f);
            bank += (turn - bank) * 0.1f;
        } else {
            // Dropping the chain means the next dragon tick reseeds it rather than dragging stale
            // points.
            chain = null;
            bank = 0f;
        }
        placeParts();
        // Action choice and damage run on the server only; the client just reads the synced
        // results.
        if (!level().isClientSide()) tickDragon();
    }

    // ============================================================================
    // ACTIONS (server)
    // ============================================================================

    private void begin(int action) {
        // The start tick is truncated to int to fit the synced field.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        swoopHits.clear();
        getNavigation().stop();
    }

    private void end() {
        // Only resets the action and the coil target; each caller sets its own cooldown.
        entityData.set(ACTION, IDLE);
        coilTarget = null;
    }

    private void startDragonMode() {
        getPersistentData().putBoolean(DRAGON_KEY, true);
        entityData.set(DRAGON, true);
        refreshDimensions();
        seedTrail();
        spellCaster().interrupt();
        begin(TRANSFORM);
        // Horizontal speed drops to 30% and a 0.5 upward kick starts the transform.
        setDeltaMovement(getDeltaMovement().x * 0.3, 0.5, getDeltaMovement().z * 0.3);
        playSound(SoundEvents.ENDER_DRAGON_GROWL, 4.0f, 0.75f);
        if (level() instanceof ServerLevel server) {
            // Only players within 64 blocks (4096 squared) get the message.
            server.getPlayers(p -> p.distanceToSqr(this) <= 64 * 64)
                    .forEach(p -> p.sendSystemMessage(Component.translatable("trnightmare.boss.velgrynd.dragon_mode")));
        }
    }

    private void tickDragon() {
        if (!dragon()) {
            // Restore the dragon form saved in persistent data.
            if (getPersistentData().getBoolean(DRAGON_KEY)) {
                entityData.set(DRAGON, true);
                refreshDimensions();
                seedTrail();
                // Returns after restoring, so no transform plays and no attack starts on that
                // tick.
                return;
            }
            double threshold = NightmareBossConfig.velgryndDragonHealth.get();
            LivingEntity target = getTarget();
            // Example: threshold 0.5 and max health 1000 switch form once health is 500 or lower,
            // but only with a live target. A threshold of 0 or less disables the switch.
            if (threshold > 0 && isAlive() && !isCommandedToStay()
                    && getHealth() <= getMaxHealth() * threshold
                    && target != null && target.isAlive()) {
                startDragonMode();
            }
            return;
        }
        int action = action();
        // Whole ticks since the action began, read with partial 0.
        int t = (int) actionAge(0f);
        LivingEntity target = getTarget();

        if (action == IDLE) {
            // Cooldowns count down only while idle, so time spent inside actions never shortens
            // them.
            breathCooldown = Math.max(0, breathCooldown - 1);
            swoopCooldown = Math.max(0, swoopCooldown - 1);
            coilCooldown = Math.max(0, coilCooldown - 1);
            // This return comes after the decrements, so cooldowns keep running with no target.
            if (target == null || !target.isAlive() || isCommandedToStay() || isCastingSignatureSpell()) return;
            double dist = distanceTo(target);
            // Checked in order: breath (8 < d < 44 with line of sight), then coil (5 < d < 26,
            // target at most 3 wide, line of sight), then swoop (4 < d < 32, no sight needed). At
            // distance 6, breath fails and a ready coil wins over a swoop.
            if (breathCooldown <= 0 && dist > 8 && dist < BREATH_RANGE && hasLineOfSight(target)) {
                begin(BREATH);
            } else if (coilCooldown <= 0 && dist > 5 && dist < 26
                    && target.getBbWidth() <= 3 && hasLineOfSight(target)) {
                begin(COIL);
            } else if (swoopCooldown <= 0 && dist > 4 && dist < 32) {
                begin(SWOOP);
            }
            return;
        }

        switch (action) {
            case TRANSFORM -> {
                if (t == TRANSFORM_BODY) {
                    playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.6f);
                    playSound(SoundEvents.BLAZE_SHOOT, 3.0f, 0.5f);
                }
                if (t >= TRANSFORM_TICKS) end();
            }
            case BREATH -> tickBreath(t, target);
            case SWOOP -> tickSwoop(t, target);
            case COIL -> tickCoil(t, target);
            // Any code not handled above is reset to IDLE.
            default -> end();
        }
    }

    // --- coiling a stronger creature ------------------------------------------------

    /**
     * Coil in three phases. Dive: fly at the target's upper body and, on the
     * last dive tick, latch onto it if close enough. Wrap and hold: the head
     * moves to its coil station, the target is pinned at the coil center and
     * crushed every {@link #COIL_SQUEEZE} ticks. Release: fling the target away
     * and unwind.
     */
    private void tickCoil(int t, @Nullable LivingEntity target) {
        // The dive covers t 0..15. A lost target aborts it with a 60-tick cooldown.
        if (t < COIL_DIVE) {
            if (target == null || !target.isAlive()) {
                end();
                coilCooldown = 60;
                return;
            }
            Vec3 head = headCenter(position());
            // Aims 1.2·scale above the target's middle so the body can come down around it.
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5 + 1.2 * getScale(), 0);
            Vec3 to = aim.subtract(head);
            double len = to.length();
            // Dive speed ramps up over the dive.
            double speed = Math.min(1.5, 0.5 + 0.08 * t);
            // When the gap is shorter than this tick's speed, the boss moves exactly onto the aim
            // point.
            setDeltaMovement(len > speed ? to.scale(speed / len) : to);
            faceTarget(target, 20f);
            aimAt(target, 12f);
            // Latching happens only on t 15, judged by the distance measured at the start of that
            // tick; more than 6.5·scale aborts with an 80-tick cooldown.
            if (t == COIL_DIVE - 1) {
                if (len > 6.5 * getScale()) {
                    // Too far from the target to wrap it.
                    end();
                    coilCooldown = 80;
                    return;
                }
                coilTarget = target;
                Vec3 feet = target.position();
                entityData.set(COIL_AT, new Vector3f((float) feet.x, (float) feet.y, (float) feet.z));
                // The angle points from the feet toward the head, so the ring starts on the side
                // where the head already is.
                entityData.set(COIL_ANGLE, (float) Mth.atan2(head.z - feet.z, head.x - feet.x));
                swoopHits.clear();
                playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.55f);
                playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.0f, 1.1f);
            }
            return;
        }

        // Wrapped: move the head toward its coil station; the body follows the helix.
        int held = t - COIL_DIVE;
        // Half the box height is taken off because the coil station is a head-center point and
        // setDeltaMovement moves the bottom position.
        Vec3 want = coilHead().subtract(0, getBbHeight() * 0.5, 0);
        Vec3 to = want.subtract(position());
        double len = to.length();
        // Capped at 1.2 blocks a tick; close in, the boss covers 60% of the remaining gap each
        // tick.
        setDeltaMovement(len > 1.2 ? to.scale(1.2 / len) : to.scale(0.6));

        Vec3 c = coilCenter();
        faceCoilCenter(c);
        // Wrap and hold both pin the victim, from held 0 up to held 73.
        if (held < COIL_WRAP + COIL_HOLD) {
            LivingEntity victim = coilTarget;
            // Losing the victim means it died, was removed, or is more than 8 blocks from the
            // center.
            if (victim == null || !victim.isAlive() || victim.isRemoved()
                    || victim.position().distanceTo(c) > 8) {
                // Slipped the grip: the rings start unwinding at once.
                coilTarget = null;
                // Backdating the start to now − 90 gives an age of 90, which is held 74, so the
                // release easing runs from the next tick. With coilTarget null there is no fling,
                // and the action ends at t 104.
                entityData.set(ACTION_START, (int) (level().getGameTime() - COIL_TICKS + COIL_RELEASE));
                return;
            }
            pin(victim, c);
            // Crushes start only once the wrap is done and repeat every 10 ticks.
            if (held >= COIL_WRAP && (held - COIL_WRAP) % COIL_SQUEEZE == 0) {
                float damage = (float) NightmareBossConfig.velgryndCrushDamage.get().doubleValue();
                // Fire is set only when the crush actually lands (hurt returns true).
                if (victim.hurt(bossBypassDamage(damageSources().mobAttack(this)), damage)) {
                    victim.igniteForSeconds(3.0f);
                }
                playSound(SoundEvents.ANVIL_LAND, 1.6f, 0.5f);
            }
            return;
        }

        // Runs once, on held 74 (t 90), and only if the victim was not already lost.
        if (held == COIL_WRAP + COIL_HOLD && coilTarget != null) {
            fling(coilTarget, c);
            coilTarget = null;
        }
        if (t >= COIL_TICKS) {
            end();
            // The long cooldown is 220 to 299 idle ticks.
            coilCooldown = 220 + random.nextInt(80);
        }
    }

    /** Turn toward the coil center and tilt the head down onto it. */
    private void faceCoilCenter(Vec3 c) {
        // The yaw formula takes 90° off atan2 to match the entity yaw convention, and turns at
        // most 10° per tick. Within 0.01 blocks horizontally the yaw is left as it is.
        double dx = c.x - getX(), dz = c.z - getZ();
        if (dx * dx + dz * dz > 1.0e-4) {
            float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
            float yaw = Mth.approachDegrees(getYRot(), want, 10f);
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
        // The head tilts toward 55° down at 5° per tick.
        entityData.set(AIM, Mth.approach(aimPitch(), 55f, 5f));
    }

    /**
     * Hold the victim at the coil center: stop its motion and fall, and move it
     * there. Players are teleported only when they have drifted off the spot.
     */
    private void pin(LivingEntity victim, Vec3 c) {
        // Motion and fall distance are cleared every tick. hurtMarked makes the zeroed velocity
        // reach clients.
        victim.setDeltaMovement(Vec3.ZERO);
        victim.fallDistance = 0f;
        victim.hurtMarked = true;
        if (victim instanceof ServerPlayer player) {
            // Players are only teleported when more than 0.5 blocks (0.25 squared) off the spot;
            // other entities are set in place every tick.
            if (player.position().distanceToSqr(c) > 0.25) player.teleportTo(c.x, c.y, c.z);
        } else {
            victim.setPos(c.x, c.y, c.z);
        }
    }

    /** Release: hurl them clear and unwind. */
    private void fling(LivingEntity victim, Vec3 c) {
        // Using the victim's own Y gives a purely horizontal offset from the boss. When the victim
        // stands at the boss's x,z, the body yaw direction is used instead.
        Vec3 away = victim.position().subtract(getX(), victim.getY(), getZ());
        away = away.lengthSqr() < 1.0e-4
                ? Vec3.directionFromRotation(0, yBodyRot)
                : new Vec3(away.x, 0, away.z).normalize();
        // A fling hits for 1.5 times the configured crush damage.
        float damage = (float) (NightmareBossConfig.velgryndCrushDamage.get() * 1.5);
        victim.hurt(bossBypassDamage(damageSources().mobAttack(this)), damage);
        // Launch speed is 1.3 blocks/tick outward plus 0.9 upward.
        victim.setDeltaMovement(away.scale(1.3).add(0, 0.9, 0));
        victim.hurtMarked = true;
        playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.9f);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 1.0f);
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        // Targets within 0.01 blocks horizontally leave the yaw unchanged.
        if (dx * dx + dz * dz < 1.0e-4) return;
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Slew the head pitch toward the target's middle. */
    private void aimAt(LivingEntity target, float maxTurn) {
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(headCenter(position()));
        // Pitch is the negated elevation, because positive pitch looks down. A target 10 below and
        // 10 away gives 45°. The clamp allows 50° up and 60° down.
        float want = Mth.clamp((float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG),
                -50f, 60f);
        entityData.set(AIM, Mth.approach(aimPitch(), want, maxTurn));
    }

    /** Breath: charge, then a held stream that burns along the head's line. */
    private void tickBreath(int t, LivingEntity target) {
        // Slow down and hold position while breathing.
        setDeltaMovement(getDeltaMovement().scale(0.55));
        if (target != null && target.isAlive()) {
            // During the charge the boss turns 12° and 8° per tick; while firing only 3° and 2°,
            // so the stream sweeps slowly.
            faceTarget(target, t < BREATH_CHARGE ? 12f : 3f);
            aimAt(target, t < BREATH_CHARGE ? 8f : 2f);
        }
        if (t == 2) playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.5f, 0.9f);
        if (t == BREATH_CHARGE) playSound(SoundEvents.BLAZE_SHOOT, 4.0f, 0.55f);
        // Fires every fourth tick of the 40 firing ticks.
        if (t >= BREATH_CHARGE && t < BREATH_CHARGE + BREATH_FIRE && t % 4 == 0
                && level() instanceof ServerLevel level) {
            breathDamage(level);
        }
        if (t >= BREATH_TICKS) {
            end();
            // The breath cooldown is 140 to 199 idle ticks.
            breathCooldown = 140 + random.nextInt(60);
        }
    }

    private void breathDamage(ServerLevel level) {
        Vec3 from = mouth();
        Vec3 dir = headDir();
        // The ray is cut at the first colliding block; fluids do not stop it.
        Vec3 to = from.add(dir.scale(BREATH_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        double reach = hit.getType() == HitResult.Type.MISS ? BREATH_RANGE : hit.getLocation().distanceTo(from);
        float damage = (float) NightmareBossConfig.velgryndBreathDamage.get().doubleValue();
        Set<UUID> burned = new HashSet<>();
        // Samples every 1.5 blocks from the mouth, each with a cube 4.4·scale wide. The burned set
        // keeps overlapping cubes from hitting the same entity twice in one pulse. A reach under
        // 1.5 samples nothing.
        for (double d = 1.5; d <= reach; d += 1.5) {
            Vec3 at = from.add(dir.scale(d));
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(2.2 * getScale()), this::dragonCanHit)) {
                if (!burned.add(victim.getUUID())) continue;
                // Eight seconds of fire only when the hit lands.
                if (victim.hurt(bossHeavyPierceDamage(), damage)) victim.igniteForSeconds(8.0f);
            }
        }
    }

    private boolean dragonCanHit(LivingEntity other) {
        // Skips the boss itself, dead entities, spectators, allies, owners, and anything
        // shouldTargetLiving rejects.
        return other != this && other.isAlive() && !other.isSpectator() && !isAlliedTo(other)
                && !effectiveOwners().contains(other.getUUID())
                && shouldTargetLiving(other);
    }

    /**
     * Swoop: wind up facing the target, then dive along an eased line through
     * it, biting whatever the jaws pass, and climb back out.
     */
    private void tickSwoop(int t, LivingEntity target) {
        if (t < SWOOP_WIND) {
            // The boss slows to 70% and rises 0.04 per tick while winding up.
            setDeltaMovement(getDeltaMovement().scale(0.7).add(0, 0.04, 0));
            if (target != null && target.isAlive()) {
                faceTarget(target, 15f);
                aimAt(target, 10f);
            }
            if (t == SWOOP_WIND - 1) {
                // On t 9 the dive end is fixed 7 blocks past the target's middle, lowered by half
                // the box height so the head center passes through that point. Without a target it
                // aims 12 blocks along the head direction.
                Vec3 head = headCenter(position());
                Vec3 aim = target != null
                        ? target.position().add(0, target.getBbHeight() * 0.5, 0)
                        : head.add(headDir().scale(12));
                Vec3 through = aim.subtract(head);
                through = through.lengthSqr() < 1.0e-6 ? headDir() : through.normalize();
                swoopFrom = position();
                swoopTo = aim.add(through.scale(7)).subtract(0, getBbHeight() * 0.5, 0);
                playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.8f);
            }
            return;
        }
        if (t < SWOOP_WIND + SWOOP_DIVE) {
            // k runs from 1/24 on t 10 to 1 on t 33, so the last dive tick aims at swoopTo itself.
            double k = (t - SWOOP_WIND + 1) / (double) SWOOP_DIVE;
            // Ease-in-out along the dive line.
            double eased = k < 0.5 ? 2 * k * k : 1 - Math.pow(-2 * k + 2, 2) / 2;
            Vec3 want = swoopFrom.lerp(swoopTo, eased);
            Vec3 vel = want.subtract(position());
            double len = vel.length();
            // Capped at 2.6 blocks a tick; if the boss falls behind the eased point it simply
            // chases it.
            if (len > 2.6) vel = vel.scale(2.6 / len);
            setDeltaMovement(vel);
            // Below 0.05 blocks a tick the facing is left alone, since the heading would be
            // unreliable.
            if (len > 0.05) {
                float yaw = (float) (Mth.atan2(vel.z, vel.x) * Mth.RAD_TO_DEG) - 90f;
                setYRot(yaw);
                setYBodyRot(yaw);
                setYHeadRot(yaw);
                entityData.set(AIM, Mth.clamp(
                        (float) -(Mth.atan2(vel.y, Math.sqrt(vel.x * vel.x + vel.z * vel.z)) * Mth.RAD_TO_DEG),
                        -60f, 70f));
            }
            // Bites are checked on every dive tick, and swoopHits limits each entity to one.
            if (level() instanceof ServerLevel level) swoopDamage(level);
            return;
        }
        // Climb out of the dive.
        setDeltaMovement(getDeltaMovement().scale(0.85).add(0, 0.18, 0));
        // The head lifts toward 25° up at 6° per tick during the climb.
        entityData.set(AIM, Mth.approach(aimPitch(), -25f, 6f));
        if (t >= SWOOP_TICKS) {
            end();
            // The swoop cooldown is 100 to 159 idle ticks.
            swoopCooldown = 100 + random.nextInt(60);
        }
    }

    /** Bite: hit each entity around the jaws once per swoop. */
    private void swoopDamage(ServerLevel level) {
        // The jaws sit 2.2·scale ahead of the head center, and the search cube is 6.4·scale wide.
        Vec3 jaws = headCenter(position()).add(headDir().scale(2.2 * getScale()));
        float damage = (float) NightmareBossConfig.velgryndBiteDamage.get().doubleValue();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(jaws, jaws).inflate(3.2 * getScale()), this::dragonCanHit)) {
            // An entity is recorded before the hit, so one whose hurt returns false is not tried
            // again in this swoop.
            if (!swoopHits.add(victim.getUUID())) continue;
            if (!victim.hurt(bossBypassDamage(damageSources().mobAttack(this)), damage)) continue;
            // The push is 60% of the boss's own velocity plus 0.4 upward, so the victim is knocked
            // along the dive.
            Vec3 push = getDeltaMovement().scale(0.6).add(0, 0.4, 0);
            victim.push(push.x, push.y, push.z);
            victim.igniteForSeconds(4.0f);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 1.2f);
        }
    }

    // ============================================================================
    // FLIGHT (server)
    // ============================================================================

    private void flyTick() {
        LivingEntity target = getTarget();
        int action = action();

        // Swoop and coil steer themselves.
        if (action == SWOOP || action == COIL) return;

        if (action == TRANSFORM || action == BREATH) {
            // Transform and breath damp velocity to 80%; the transform also drifts up 0.02 a tick.
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0, action == TRANSFORM ? 0.02 : 0, 0));
            if (action == TRANSFORM && target != null && target.isAlive()) {
                faceTarget(target, 6f);
                aimAt(target, 4f);
            }
            return;
        }

        Vec3 vel = getDeltaMovement();
        if (target != null && target.isAlive() && !isCommandedToStay()) {
            // Every 240 ticks there is a 40% chance to reverse the orbit.
            if (tickCount % 240 == 0 && random.nextFloat() < 0.4f) orbitDir = -orbitDir;
            orbit += 0.030 * orbitDir;
            // The radius swings between 12 and 18. The height above the target's feet runs from
            // about 2.3 to 11.7 blocks plus the target's height.
            double radius = 15.0 + 3.0 * Math.sin(tickCount * 0.013);
            double altitude = 7.0 + 2.5 * Math.sin(orbit * 0.6) + 2.2 * Math.sin(travel * 0.22)
                    + target.getBbHeight();
            Vec3 want = target.position().add(Math.cos(orbit) * radius, altitude, Math.sin(orbit) * radius);
            // Keep the orbit point above the ground.
            want = new Vec3(want.x, Math.max(want.y, groundY(want.x, want.z) + 4 * getScale()), want.z);
            Vec3 to = want.subtract(position());
            // Steering keeps 90% of the current velocity and adds 0.12 toward the orbit point.
            if (to.lengthSqr() > 1.0e-6) vel = vel.scale(0.9).add(to.normalize().scale(0.12));
            // Wall ahead: climb over it.
            if (horizontalCollision) vel = vel.add(0, 0.14, 0);
        } else {
            // With no target the boss hovers 7 ± 1.5 blocks above the ground. Vertical correction
            // is 2% of the gap, clamped to ±0.08 per tick.
            double hover = groundY(getX(), getZ()) + 7.0 + 1.5 * Math.sin(tickCount * 0.03);
            vel = vel.scale(0.9).add(0, Mth.clamp((hover - getY()) * 0.02, -0.08, 0.08), 0);
            setDeltaMovement(vel);
            faceVelocity(vel);
            entityData.set(AIM, Mth.approach(aimPitch(), 0f, 2f));
            return;
        }
        double speed = vel.length();
        // Orbit speed is capped at 0.75 blocks a tick.
        if (speed > 0.75) vel = vel.scale(0.75 / speed);
        setDeltaMovement(vel);
        faceVelocity(vel);
        aimAt(target, 4f);
    }

    /** Turn the body toward the horizontal direction of travel, the head following it. */
    private void faceVelocity(Vec3 vel) {
        // Horizontal speed below 0.05 leaves the heading unchanged. Otherwise the body turns 9° a
        // tick and the head trails it at 12°.
        if (vel.x * vel.x + vel.z * vel.z < 0.0025) return;
        float want = (float) (Mth.atan2(vel.z, vel.x) * Mth.RAD_TO_DEG) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, 9f);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(Mth.approachDegrees(getYHeadRot(), yaw, 12f));
    }

    /**
     * Only the dragon form ignores these damage types; the humanoid keeps the inherited rules.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The dragon ignores suffocation, fall and wall-collision damage.
        if (dragon() && (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.FLY_INTO_WALL))) return true;
        return super.isInvulnerableTo(source);
    }

    // --- sounds (dragon sounds in dragon form only) ------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        // Humanoid form keeps the inherited sounds.
        return dragon() ? SoundEvents.ENDER_DRAGON_AMBIENT : super.getAmbientSound();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return dragon() ? SoundEvents.ENDER_DRAGON_HURT : super.getHurtSound(source);
    }

    @Override
    protected SoundEvent getDeathSound() {
        return dragon() ? SoundEvents.ENDER_DRAGON_DEATH : super.getDeathSound();
    }

    /**
     * Claims MOVE and LOOK so lower-priority goals that need those flags stay off while the dragon
     * is active.
     */
    private static final class DragonFlightGoal extends Goal {
        private final TrSentientBossVelgryndEntity dragon;

        DragonFlightGoal(TrSentientBossVelgryndEntity dragon) {
            this.dragon = dragon;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return dragon.dragon();
        }

        @Override
        public boolean canContinueToUse() {
            return dragon.dragon();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Without this, a running goal is ticked only every other tick, which would halve the
            // flight updates.
            return true;
        }

        @Override
        public void tick() {
            // Navigation is stopped each tick so no path movement competes with the velocity
            // flyTick sets.
            dragon.getNavigation().stop();
            dragon.flyTick();
        }
    }
}
