package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.StagedBoss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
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
 * Base for {@link StagedBoss} bosses that turn into a winged dragon.
 *
 * <p>In dragon form the boss flies by itself, orbiting its target without navigation, banking into turns and
 * flapping. Subclasses supply when the shift happens ({@link #dragonKey()}, {@link #dragonMessage()},
 * {@link #dragonHealthShare()}), the damage of the shared moves, and the element hooks ({@link #strike},
 * {@link #elementHit}, {@link #elementSound}); extra moves go through {@link #chooseAction} and {@link #tickAction}.
 *
 * <p>Shared moves: a breath beam, a three-beat wing gust whose last beat adds element strikes, a pounce with a ground
 * impact, and optionally a three-hit punch combo.
 *
 * <p>This class owns the spine geometry, the hitbox parts, the flight and the move selection; the decisions run on the
 * server.
 */
public abstract class AbstractTrWingedDragonBossEntity extends AbstractTrFlyingSentientBossEntity implements StagedBoss {

    /** Stages of this form: 0 = humanoid, 1 = winged dragon. */
    public static final List<String> STAGES = List.of("humanoid", "dragon");

    // ---- flight actions (server, replicated) ----
    public static final int IDLE = 0, TRANSFORM = 1, BREATH = 2, GUST = 3, POUNCE = 4, PUNCH = 5,
            SWEEP = 6, ROAR = 7, PERCH = 8;
    public static final int SWEEP_WIND = 12, SWEEP_SPIN = 18, SWEEP_TICKS = 44;
    public static final int ROAR_WIND = 16, ROAR_BLAST = 30, ROAR_TICKS = 60;
    public static final double ROAR_RADIUS = 18.0;
    /**
     * PERCH_TICKS is PERCH_LAND + PERCH_REST + PERCH_RISE = 590.
     */
    public static final int PERCH_LAND = 50, PERCH_REST = 500, PERCH_RISE = 40, PERCH_TICKS = 590;
    public static final int TRANSFORM_TICKS = 80, TRANSFORM_BODY = 28;
    public static final int BREATH_CHARGE = 22, BREATH_FIRE = 44, BREATH_TICKS = 78;
    public static final int GUST_BEAT = 16, GUST_BEATS = 3, GUST_STRIKE = 9, GUST_TICKS = 60;
    /**
     * POUNCE_RISE + POUNCE_DIVE equals POUNCE_IMPACT, which the dive easing relies on.
     */
    public static final int POUNCE_RISE = 14, POUNCE_DIVE = 16, POUNCE_LAND = 28, POUNCE_IMPACT = 30, POUNCE_TICKS = 58;
    public static final int IMPACT_LIFE = 34;
    public static final int PUNCH_TICKS = 40;
    /** Ticks (from the punch windup) at which the strike lands — three rapid hits per combo. */
    public static final int[] PUNCH_HITS = {9, 20, 31};
    public static final double PUNCH_REACH = 5.5;
    public static final double BREATH_RANGE = 48.0, GUST_RANGE = 22.0, POUNCE_RADIUS = 7.5;

    /** Head radius, used for the mouth offset. */
    public static final double HEAD_R = 1.1;
    /** Torso height above the feet, before {@link #spineLift()} and scale. */
    public static final double TORSO_Y = 2.2;
    // ---- spine indices ----
    public static final int NECK = 4, CHEST = 5, HIPS = 7, TAIL = 12;
    /** Points in the spine: 0 head, 1-4 neck, 5 chest, 6 belly, 7 hips, 8-19 tail. */
    public static final int SPINE = 20;
    /** Tail length multipliers, picked by {@link #tailLength}. */
    public static final double[] TAIL_LENGTHS = {0.75, 1.0, 1.3, 1.6};
    private static final double TAIL_STEP = 1.3;
    /** Spine point each hitbox part is pinned to — head, neck, and three along the tail. */
    private static final int[] PART_AT = {0, 2, 10, 13, 17};
    /** Size of each hitbox part, in blocks (× the boss scale). */
    private static final double[] PART_SIZE = {2.6, 2.2, 2.4, 1.8, 1.2};

    // ---- synced state ----
    private static final EntityDataAccessor<Boolean> DRAGON =
            SynchedEntityData.defineId(AbstractTrWingedDragonBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(AbstractTrWingedDragonBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(AbstractTrWingedDragonBossEntity.class, EntityDataSerializers.INT);
    /**
     * AIM is in degrees in the game's pitch convention, positive looking down.
     */
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(AbstractTrWingedDragonBossEntity.class, EntityDataSerializers.FLOAT);
    /**
     * IMPACT stays at the origin until the first pounce lands.
     */
    private static final EntityDataAccessor<Vector3f> IMPACT =
            SynchedEntityData.defineId(AbstractTrWingedDragonBossEntity.class, EntityDataSerializers.VECTOR3);

    /** Hitbox parts pinned along the spine. */
    private final DragonFormPart[] parts;

    private double orbit;
    private int orbitDir = 1;
    // Motion state for the renderer, advanced each tick and lerped.
    private double travel, travelO;
    /**
     * bank is in radians, pitch in degrees and flap is an open-ended phase.
     */
    private float bank, bankO, pitch, pitchO, flap, flapO;
    // Decision cooldowns (server).
    private int breathCooldown = 80, gustCooldown = 60, pounceCooldown = 100, punchCooldown = 40;
    // Pounce path, fixed at wind-up.
    private Vec3 pounceFrom = Vec3.ZERO, pounceTo = Vec3.ZERO;

    protected AbstractTrWingedDragonBossEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        this.parts = new DragonFormPart[PART_AT.length];
        for (int i = 0; i < parts.length; i++) parts[i] = new DragonFormPart(this, 0.1f, 0.1f);
        // The constructor passes its own id back in so the override above can stamp the now-built
        // parts.
        this.setId(this.getId()); // re-stamps the part ids against the final entity id
    }

    // ---- per-boss hooks ----

    /** Persistent-data key that marks this boss as transformed. */
    protected abstract String dragonKey();

    /** Translation key of the message sent to nearby players on transformation. */
    protected abstract String dragonMessage();

    /** Health fraction at which the boss transforms; {@code <= 0} disables it. Entering the stage caps health at it. */
    protected abstract double dragonHealthShare();

    /** The breath beam's damage. */
    protected abstract float breathDamage();

    /** The gust's damage. */
    protected abstract float gustDamage();

    /** The pounce impact's damage. */
    protected abstract float pounceDamage();

    /** The element blast at {@code center}. */
    protected abstract void strike(ServerLevel level, Vec3 center);

    /** Extra element effect on a victim of a hit. */
    protected abstract void elementHit(LivingEntity victim);

    /** The element sound; {@code loud} for the big moments. */
    protected abstract void elementSound(boolean loud);

    // ---- optional per-boss traits ----

    /** Extra height (blocks) the spine rises at the torso, for a serpentine profile. */
    public double spineLift() {
        return 0.0;
    }

    /** Multiplier on the size of the dragon-form orbit around the target (radius and height). */
    protected double orbitScale() {
        return 1.0;
    }

    /** Whether this boss has a close-range punch. */
    protected boolean punches() {
        return false;
    }

    /** Punch damage (three hits per combo). */
    protected float punchDamage() {
        return 0;
    }

    /** True if this boss starts already in dragon form. */
    protected boolean bornDragon() {
        return false;
    }

    /** Look offset in degrees for the renderer. */
    public int lookOffset() {
        return 0;
    }

    /** Multiplier on the dragon-form attack cooldowns. 1.0 = normal; >1.0 = rarer; <1.0 = more often. */
    protected float actionPace() {
        return 1.0f;
    }

    /** Scales a cooldown by {@link #actionPace()}, at least one tick. */
    private int paced(int ticks) {
        // Example: 150 ticks at pace 1.5 gives 225. A pace near zero still yields 1.
        return Math.max(1, Math.round(ticks * actionPace()));
    }

    /** Damage source for the dragon's physical hits (punch/gust/pounce). */
    protected DamageSource physicalHit() {
        return bossBypassDamage(damageSources().mobAttack(this));
    }

    /** Damage source for the dragon's elemental blasts (breath and the gust's element splash). */
    protected DamageSource elementBlast() {
        return bossHeavyPierceDamage();
    }

    // ---- optional per-boss dragon extensions ----

    /**
     * Let a subclass add its moves to the dragon-form decision. Called only while idle, with a living target, not
     * commanded to stay and not casting, <b>before</b> the shared moves (punch/gust/breath/pounce). Return true if an
     * action was started.
     */
    protected boolean chooseAction(LivingEntity target, double dist) {
        return false;
    }

    /** Idle behaviour in dragon form while there is no target. Default does nothing. */
    protected void idleDragon() {
    }

    /**
     * Drive a subclass move's windup → fire → end. Only non-shared actions reach this (not BREATH/GUST/POUNCE/PUNCH).
     *
     * @return true to keep going, false once the action is over — it is then ended
     */
    protected boolean tickAction(int action, int t, @Nullable LivingEntity target) {
        return false;
    }

    // ======================================================================
    //  Setup & sync
    // ======================================================================

    @Override
    protected boolean keepAirborneByDefault() {
        return dragon();
    }

    @Override
    protected boolean usesTensuraMobilityAssist() {
        // Dragon form flies on its own kinematics; the humanoid form rejoins ground goals.
        return !dragon();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DRAGON, bornDragon());
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(AIM, 0.0f);
        builder.define(IMPACT, new Vector3f());
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(0, new DragonFlightGoal(this));
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // parts is still null while the superclass constructor assigns the first id, which is why
        // the constructor calls setId again. Part ids are id+1 to id+5, so the entity ids right
        // after this one belong to its parts.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** True while this boss wears the dragon form. */
    public boolean dragon() {
        // The null check covers calls that arrive before the synced data exists, such as dimension
        // queries made during construction; those report the humanoid form.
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
        return dragon() ? 1 : 0;
    }

    @Override
    public void enterBossStage(int stage) {
        // Any stage >= 1 means "in the dragon form": switch without the cinematic and cap health at the dragon share.
        if (level().isClientSide() || stage < 1 || dragon()) return;
        getPersistentData().putBoolean(dragonKey(), true);
        entityData.set(DRAGON, true);
        entityData.set(ACTION, IDLE);
        refreshDimensions();
        double share = dragonHealthShare();
        // Health is only lowered, never raised. Example: max 1000, share 0.5, health 800 becomes
        // 500, while health 300 stays 300.
        if (share > 0) setHealth((float) Math.min(getHealth(), getMaxHealth() * share));
    }

    @Override
    public void statueStage(int stage) {
        // Statue reconstruction: restore the current stage's form only — no cinematic, no shockwave.
        if (stage >= 1) {
            entityData.set(DRAGON, true);
            refreshDimensions();
        }
    }

    /** Current dragon-form action ({@code IDLE} when free). */
    public int action() {
        return entityData.get(ACTION);
    }

    protected void begin(int action) {
        entityData.set(ACTION, action);
        // The start is stored as game time so every side can work out the age from the same clock.
        entityData.set(ACTION_START, (int) level().getGameTime());
        getNavigation().stop();
    }

    protected void end() {
        entityData.set(ACTION, IDLE);
    }

    /** Ticks since the current action began, as a float for the renderer. */
    public float actionAge(float partial) {
        return (level().getGameTime() - entityData.get(ACTION_START)) + partial;
    }

    /** Synced aim pitch toward the target, degrees. */
    public float aimPitch() {
        return entityData.get(AIM);
    }

    /** Impact point of the most recent pounce (Vec3.ZERO when none). */
    public Vec3 impactAt() {
        Vector3f v = entityData.get(IMPACT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    // ======================================================================
    //  Form-shift transformation
    // ======================================================================

    private void startDragonMode() {
        getPersistentData().putBoolean(dragonKey(), true);
        entityData.set(DRAGON, true);
        refreshDimensions();
        spellCaster().interrupt();
        begin(TRANSFORM);
        // Horizontal motion is cut to 30% and the boss is lifted into the air for the cinematic.
        setDeltaMovement(getDeltaMovement().x * 0.3, 0.4, getDeltaMovement().z * 0.3);
        playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 4.0f, 0.6f);
        elementSound(true);
        if (level() instanceof ServerLevel sl) {
            // Players within 64 blocks get the message; the distance is compared squared.
            sl.getPlayers(p -> p.distanceToSqr(this) <= 64.0 * 64.0)
              .forEach(p -> p.sendSystemMessage(Component.translatable(dragonMessage())));
        }
    }

    private void tickDragon() {
        if (!dragon()) {
            // Persistence: re-apply the form after a reload.
            if (this.getPersistentData().getBoolean(dragonKey())) {
                entityData.set(DRAGON, true);
                refreshDimensions();
                return;
            }
            double share = dragonHealthShare();
            LivingEntity target = getTarget();
            // The natural shift needs a live target at or below the health share. A boss held in
            // place never transforms on its own.
            if (share > 0 && isAlive() && !isCommandedToStay()
                    && getHealth() <= getMaxHealth() * share && target != null && target.isAlive()) {
                startDragonMode();
            }
            return;
        }

        int a = action();
        int t = (int) actionAge(0.0f);
        LivingEntity target = getTarget();

        // Cooldowns only count down while idle, so a move's own duration never shortens the wait
        // for the next.
        if (a == IDLE) {
            breathCooldown = Math.max(0, breathCooldown - 1);
            gustCooldown = Math.max(0, gustCooldown - 1);
            pounceCooldown = Math.max(0, pounceCooldown - 1);
            punchCooldown = Math.max(0, punchCooldown - 1);
            // A boss commanded to stay or casting keeps its target but starts nothing. idleDragon
            // runs only when there is no live target.
            if (target == null || !target.isAlive() || isCommandedToStay() || isCastingSignatureSpell()) {
                if (target == null || !target.isAlive()) idleDragon();
                return;
            }
            double dist = distanceTo(target);
            // Subclass moves first, then the shared ones.
            if (chooseAction(target, dist)) return;
            // Priority is punch, then gust, then breath, then pounce; at most one move starts per
            // tick. Punch and gust ranges scale with size, while the breath (9–48) and pounce
            // (6–36) windows are fixed.
            if (punches() && punchCooldown <= 0 && dist < 12.0 * getScale()) {
                begin(PUNCH);
            } else if (gustCooldown <= 0 && dist < 15.0 * getScale()) {
                begin(GUST);
            } else if (breathCooldown <= 0 && dist > 9.0 && dist < BREATH_RANGE && hasLineOfSight(target)) {
                begin(BREATH);
            } else if (pounceCooldown <= 0 && dist > 6.0 && dist < 36.0) {
                begin(POUNCE);
            }
            return;
        }

        switch (a) {
            case TRANSFORM -> tickTransform(t);
            case BREATH -> tickBreath(t, target);
            case GUST -> tickGust(t, target);
            case POUNCE -> tickPounce(t, target);
            case PUNCH -> tickPunch(t, target);
            default -> {
                // Any unknown action ends the first tick tickAction returns false, so an unhandled
                // id falls back to idle at once.
                if (!tickAction(a, t, target)) end();
            }
        }
    }

    /** Three-hit combo: glide in close, then three rapid blows, the third a heavier element finisher. */
    private void tickPunch(int t, @Nullable LivingEntity target) {
        if (target != null && target.isAlive()) {
            faceTarget(target, 14f);
            aimAt(target, 8f);
            // Glide to a point a few blocks out from the victim, matched to their height, instead of diving into them.
            Vec3 out = new Vec3(getX() - target.getX(), 0, getZ() - target.getZ());
            // Directly above or below the victim there is no horizontal offset, so it backs off
            // opposite its facing instead.
            out = out.lengthSqr() < 1e-4 ? flatFacing().scale(-1) : out.normalize();
            double standoff = 3.6 + 0.5 * getBbWidth();
            // The standoff point lies 3.6 + half the box width, times scale, out from the victim.
            // Its height puts the torso level with the victim's middle rather than the feet.
            Vec3 want = target.position().add(out.scale(standoff * getScale())).add(0, target.getBbHeight() * 0.5 - TORSO_Y * getScale(), 0);
            Vec3 to = want.subtract(position());
            double len = to.length();
            // Movement is capped at 1.1 blocks per tick. Inside that distance it closes half the
            // gap each tick, easing in instead of overshooting.
            setDeltaMovement(len > 1.1 ? to.scale(1.1 / len) : to.scale(0.5));
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.7));
        }
        if (t == 1) playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 3.0f, 1.1f);
        for (int i = 0; i < PUNCH_HITS.length; i++) {
            // Only the last entry of PUNCH_HITS is the finisher, so the combo stays three hits
            // with a final heavy one however the array is retimed.
            if (t == PUNCH_HITS[i] && level() instanceof ServerLevel sl) punchHit(sl, i == PUNCH_HITS.length - 1);
        }
        if (t >= PUNCH_TICKS) {
            end();
            punchCooldown = paced(50 + random.nextInt(40));
        }
    }

    /** One punch swing in front of the chest; the final blow hits harder and adds an element strike. */
    private void punchHit(ServerLevel level, boolean finisher) {
        Vec3 fwd = flatFacing();
        // The swing centre is 4.85 × scale ahead of the torso, and its half-width r = 2.75 × scale
        // + 1.5 (4.25 at scale 1), flattened to 0.8 r vertically.
        Vec3 c = torsoCenter(position()).add(fwd.scale(4.85 * getScale()));
        double r = 2.75 * getScale() + 1.5;
        float dmg = punchDamage() * (finisher ? 1.6f : 1.0f);
        boolean any = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r, r * 0.8, r),
                this::dragonCanHit)) {
            // Clearing the hurt immunity lets each blow of the combo land even if the victim was
            // hit a moment before, whether by this combo or something else.
            e.invulnerableTime = 0;
            if (e.hurt(physicalHit(), dmg)) {
                any = true;
                double kb = finisher ? 2.2 : 0.9;
                e.setDeltaMovement(e.getDeltaMovement().add(fwd.scale(kb)).add(0, finisher ? 0.7 : 0.25, 0));
                e.hurtMarked = true;
                if (finisher) {
                    strike(level, e.position());
                    elementHit(e);
                }
            }
        }
        playSound(any ? net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT : net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 3.0f, 0.5f);
        playSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), finisher ? 3.0f : 1.6f, finisher ? 0.6f : 0.9f);
        if (finisher) this.elementSound(true);
    }

    /** Mid-transform, push everyone away and ring the ground with element strikes. */
    private void tickTransform(int t) {
        if (t == TRANSFORM_BODY && level() instanceof ServerLevel sl) {
            playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.5f); // the transform body
            elementSound(true);
            Vec3 c = torsoCenter(position());
            double r = 12.0 * getScale();
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r),
                    this::dragonCanHit)) {
                Vec3 out = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
                // An entity exactly at the centre is pushed along the body's facing.
                out = out.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, yBodyRot) : out.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(out.scale(1.6)).add(0, 0.6, 0));
                e.hurtMarked = true;
                elementHit(e);
            }
            for (int i = 0; i < 7; i++) {
                // Seven strikes are spaced evenly with up to 0.5 rad of jitter, landing 6–12 ×
                // scale blocks out.
                double ang = i * Mth.TWO_PI / 7.0 + random.nextDouble() * 0.5;
                double dist = 6.0 + random.nextDouble() * 6.0;
                double x = getX() + Math.cos(ang) * dist * getScale();
                double z = getZ() + Math.sin(ang) * dist * getScale();
                strike(sl, new Vec3(x, groundY(x, z), z));
            }
        }
        if (t >= TRANSFORM_TICKS) end();
    }

    /** Whether an ability may strike {@code other}: alive, not self, not allied or owned, and actually targetable. */
    protected boolean dragonCanHit(LivingEntity other) {
        return other != this && other.isAlive() && !other.isSpectator()
                && !this.isAlliedTo(other) && !effectiveOwners().contains(other.getUUID())
                && shouldTargetLiving(other);
    }

    /** Aim the body and head straight at {@code target}, turning at most {@code maxTurn} degrees per tick. */
    protected void faceTarget(LivingEntity target, float maxTurn) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        if (dx * dx + dz * dz < 1e-4) return;
        // atan2 gives the angle from +X. Subtracting 90° turns it into yaw, where 0 faces +Z.
        // Example: a target due +Z gives atan2(1, 0) = 90°, so yaw 0.
        final float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Slew {@link #aimPitch()} toward {@code target}, clamped to [-45, 65] degrees. */
    protected void aimAt(LivingEntity target, float maxTurn) {
        Vec3 head = spine(1f)[0];
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(head);
        // Pitch follows the game convention, where positive looks down. The clamp lets the head
        // look up 45° and down 65°.
        float want = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
        want = Mth.clamp(want, -45f, 65f);
        entityData.set(AIM, Mth.approach(aimPitch(), want, maxTurn));
    }

    // ======================================================================
    //  Breath — a beam from the mouth
    // ======================================================================

    /**
     * Charge, then fire a beam from the mouth. Once firing, the head tracks the target slowly, so a quick strafe walks
     * the beam off you.
     */
    private void tickBreath(int t, LivingEntity target) {
        setDeltaMovement(getDeltaMovement().scale(0.55));
        if (target != null && target.isAlive()) {
            faceTarget(target, t < BREATH_CHARGE ? 10f : 2.5f);
            aimAt(target, t < BREATH_CHARGE ? 7f : 1.8f);
        }
        if (t == 2) playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 3.5f, 0.7f);
        if (t == BREATH_CHARGE) {
            playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_SHOOT, 4.0f, 0.5f);
            elementSound(true);
        }

        // Pulses fire on multiples of 4 from BREATH_CHARGE up to BREATH_FIRE + 21, i.e. t = 24,
        // 28, …, 64, for 11 pulses. The element sound plays at 24, 36, 48 and 60, and ticks 65 to
        // 78 are a quiet wind-down.
        if (t >= BREATH_CHARGE && t < BREATH_FIRE + 22 && t % 4 == 0 && level() instanceof ServerLevel sl) {
            breathDamage(sl);
            if (t % 12 == 0) elementSound(false);
        }

        if (t >= BREATH_TICKS) {
            end();
            breathCooldown = paced(150 + random.nextInt(60));
        }
    }

    /** Damages everyone along the beam once, up to the first block it hits. */
    private void breathDamage(ServerLevel level) {
        Vec3 from = mouth();
        Vec3 dir = headDir();
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(BREATH_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        double far = hit.getType() == HitResult.Type.MISS ? BREATH_RANGE : hit.getLocation().distanceTo(from);
        float dmg = breathDamage();
        // The sample spheres overlap, since the step is 1.5 and the radius is 2.4 × scale. The set
        // limits each entity to one hurt, push and elementHit per pulse.
        Set<UUID> once = new HashSet<>();
        double sph = 2.4 * getScale();
        // The beam is sampled every 1.5 blocks up to the first block hit. If that block is nearer
        // than 1.5, no point is sampled and the pulse hits nobody.
        for (double d = 1.5; d <= far; d += 1.5) {
            Vec3 p = from.add(dir.scale(d));
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(p, p).inflate(sph),
                    this::dragonCanHit)) {
                if (once.add(e.getUUID()) && e.hurt(elementBlast(), dmg)) {
                    e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(0.45)).add(0, 0.08, 0));
                    e.hurtMarked = true;
                    elementHit(e);
                }
            }
        }
    }

    /** The horizontal "which way the boss faces" (+Z at yaw 0). */
    protected Vec3 flatFacing() {
        Vec3 f = Vec3.directionFromRotation(0, yBodyRot);
        return new Vec3(f.x, 0, f.z).normalize();
    }

    // ======================================================================
    //  Gust — a forward cone that knocks you off your feet
    // ======================================================================

    /** The gust is a set of wing beats: each knocks everyone in the cone away, the third also carries element
     * strikes. */
    private void tickGust(int t, LivingEntity target) {
        Vec3 v = getDeltaMovement().scale(0.75);
        // Beats land at t = 9, 25 and 41, on tick GUST_STRIKE of each GUST_BEAT-tick beat. t /
        // GUST_BEAT then gives beat 0, 1 or 2, and only beat 2 carries the element.
        boolean beat = t < GUST_BEATS * GUST_BEAT && t % GUST_BEAT == GUST_STRIKE;
        if (beat) v = v.add(0, 0.12, 0);
        setDeltaMovement(v);
        if (target != null && target.isAlive()) {
            faceTarget(target, 6f); // it tracks you slowly as you move
            aimAt(target, 4f);
        }
        if (t == 1) playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 3.5f, 0.85f);

        if (beat && level() instanceof ServerLevel sl) {
            int beatNo = t / GUST_BEAT;
            gustBlast(sl, beatNo);
        }

        if (t >= GUST_TICKS) {
            end();
            gustCooldown = paced(160 + random.nextInt(60));
        }
    }

    /** One beat: a wide blast ahead plus a tight bubble around the boss; the last beat adds element strikes. */
    private void gustBlast(ServerLevel level, int beat) {
        boolean element = beat == GUST_BEATS - 1;
        Vec3 c = torsoCenter(position());
        Vec3 facing = flatFacing();
        double r = GUST_RANGE * getScale();
        float dmg = gustDamage() * (element ? 1.5f : 1.0f);

        int spouts = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r),
                this::dragonCanHit)) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(c);
            double dist = to.length();
            if (dist > r || dist < 1e-3) continue;
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double facingDot = flat.lengthSqr() < 1e-4 ? 1.0 : flat.normalize().dot(facing);
            // Targets more than about 78° off the facing (dot < 0.2) are hit only within 6 × scale
            // blocks. Ahead the reach is the full GUST_RANGE × scale.
            if (facingDot < 0.2 && dist > 6.0 * getScale()) continue; // tight bubble behind, wide ahead
            if (e.hurt(physicalHit(), dmg)) {
                Vec3 out = flat.lengthSqr() < 1e-4 ? facing : flat.normalize();
                // Knockback falls linearly from 1.6 at the centre to 0.8 at the edge of the range.
                double kb = 1.6 * (1.0 - 0.5 * (dist / r));
                e.setDeltaMovement(e.getDeltaMovement().add(out.scale(kb)).add(0, 0.45, 0));
                e.hurtMarked = true;
            }
            // The last beat also strikes the element on victims, capped at five per beat.
            if (element && spouts < 5) {
                spouts++;
                strike(level, e.position());
                e.hurt(elementBlast(), dmg * 0.5f);
                elementHit(e);
            }
        }
        playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, 5.0f, element ? 0.45f : 0.6f);
        playSound(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3.0f, 0.5f);
        if (element) this.elementSound(true);
    }

    // ======================================================================
    //  Pounce — a vigorous leap at the target, shattering on arrival
    // ======================================================================

    private void tickPounce(int t, LivingEntity target) {
        if (t < POUNCE_RISE) {
            // Upward thrust fades from 0.32 on the first tick to about 0.02 on the last rise tick.
            Vec3 v = getDeltaMovement().scale(0.7).add(0, 0.32 * (1.0 - t / (double) POUNCE_RISE), 0);
            setDeltaMovement(v);
            if (target != null && target.isAlive()) {
                faceTarget(target, 12f);
                aimAt(target, 8f);
            }
            if (t == 1) playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 4.0f, 0.75f);
            // The pounce path is fixed on the last rise tick (t = 13). If the target is gone by
            // then, the move is dropped with a flat 60-tick cooldown that is not scaled by
            // actionPace.
            if (t == POUNCE_RISE - 1) {
                if (target == null || !target.isAlive()) {
                    end();
                    pounceCooldown = 60;
                    return;
                }
                Vec3 to = target.position().subtract(position());
                Vec3 flat = new Vec3(to.x, 0, to.z);
                flat = flat.lengthSqr() < 1e-4 ? flatFacing() : flat.normalize();
                pounceFrom = position();
                // The landing point stops 2.8 × scale short of the target along the approach, so
                // the boss lands in front of the victim rather than on it.
                pounceTo = target.position().subtract(flat.scale(2.8 * getScale()));
                playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.7f);
            }
            return;
        }

        if (t < POUNCE_IMPACT) {
            // k runs from 1/16 at t = 14 to exactly 1.0 at t = 29 = POUNCE_IMPACT - 1, because
            // POUNCE_RISE + POUNCE_DIVE = POUNCE_IMPACT. Squaring k starts the dive slowly and
            // finishes it fast.
            double k = (t - POUNCE_RISE + 1) / (double) POUNCE_DIVE;
            Vec3 want = pounceFrom.lerp(pounceTo, k * k);
            Vec3 v = want.subtract(position());
            double len = v.length();
            // The dive speed is capped at 3 blocks per tick, so a far pounceTo can leave it short
            // when the impact tick arrives.
            if (len > 3.0) v = v.scale(3.0 / len);
            setDeltaMovement(v);
            Vec3 flat = new Vec3(pounceTo.x - pounceFrom.x, 0, pounceTo.z - pounceFrom.z);
            if (flat.lengthSqr() > 1e-4) {
                final float yaw = (float) (Mth.atan2(flat.z, flat.x) * Mth.RAD_TO_DEG) - 90.0f;
                setYRot(yaw);
                setYBodyRot(yaw);
                setYHeadRot(yaw);
            }
            // The nose is pulled toward 40° down during the dive.
            entityData.set(AIM, Mth.approach(aimPitch(), 40f, 6f));
            // The impact fires on the last dive tick, or earlier on ground or ceiling contact once
            // t > 17. The first few dive ticks are excluded so contact left over from the rise
            // cannot end the pounce at once.
            if (t == POUNCE_IMPACT - 1 || (t > POUNCE_RISE + 3 && (onGround() || verticalCollision))) {
                // An early landing rewinds ACTION_START so that the age reads POUNCE_IMPACT - 1 on
                // this tick. Example: at game time 1000 the start becomes 1000 - 29 = 971, so next
                // tick t = 30 = POUNCE_IMPACT and the landed phase begins. Without the rewind the
                // dive branch would keep running and could call impact() again.
                if (t != POUNCE_IMPACT - 1) entityData.set(ACTION_START, (int) (level().getGameTime() - (POUNCE_IMPACT - 1)));
                if (level() instanceof ServerLevel sl) impact(sl);
            }
            return;
        }

        int landed = t - POUNCE_IMPACT;
        // The boss holds still for 14 ticks after landing, then rises with lift growing 0.01 per
        // tick until POUNCE_TICKS.
        if (landed < 14) {
            setDeltaMovement(Vec3.ZERO);
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0, 0.06 + 0.01 * (landed - 14), 0));
        }
        entityData.set(AIM, Mth.approach(aimPitch(), landed < 14 ? 20f : -10f, 3f));
        if (target != null && target.isAlive() && landed >= 8) faceTarget(target, 5f);

        if (t >= POUNCE_TICKS) {
            end();
            pounceCooldown = paced(140 + random.nextInt(60));
        }
    }

    /** Impact: a central AOE plus element bursts ringed around it. */
    private void impact(ServerLevel level) {
        Vec3 footAt = this.position().add(flatFacing().scale(2.6 * getScale()));
        // The impact height lies between the foot height and 4 blocks below it, at the ground if
        // the ground is in that band. Example: foot at 70 and ground at 60 gives 66.
        Vec3 at = new Vec3(footAt.x, Math.min(footAt.y, Math.max(groundY(footAt.x, footAt.z), footAt.y - 4.0)), footAt.z);
        entityData.set(IMPACT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
        setDeltaMovement(Vec3.ZERO);

        double r = POUNCE_RADIUS * getScale();
        float dmg = pounceDamage();
        int spouts = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r, r * 0.6, r),
                this::dragonCanHit)) {
            double dist = e.position().distanceTo(at);
            if (dist > r) continue;
            // Damage falls from full at the centre to 60% at radius r. The box is only 0.6 r tall,
            // so targets far above or below are missed.
            if (e.hurt(physicalHit(), dmg * (float) (1.0 - 0.4 * (dist / r)))) {
                Vec3 away = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
                away = away.lengthSqr() < 1e-4 ? flatFacing() : away.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(away.scale(1.2)).add(0, 0.85, 0));
                e.hurtMarked = true;
                elementHit(e);
            }
            // Up to four element strikes land on the first entities found, whether or not they
            // took damage.
            if (spouts < 4) { spouts++; strike(level, e.position()); }
        }
        // A ring of element bursts around the impact.
        for (int i = 0; i < 6; i++) {
            double ang = i * Mth.TWO_PI / 6.0 + random.nextDouble() * 0.6;
            double dist = r * (0.55 + random.nextDouble() * 0.35);
            double x = at.x + Math.cos(ang) * dist;
            double z = at.z + Math.sin(ang) * dist;
            // Ring bursts sit at ground height but within 3 blocks of the impact height, so over a
            // cliff they float rather than drop.
            strike(level, new Vec3(x, Math.min(at.y + 3.0, Math.max(groundY(x, z), at.y - 3.0)), z));
        }
        playSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 4.0f, 0.6f);
        playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 3.0f, 1.0f);
        elementSound(true);
    }

    // ======================================================================
    //  Free 3D flight — drift by itself when no target
    // ======================================================================

    /** Hover drift with no target: altitude kept above the ground. */
    protected void idleFly() {
        double floorY = groundY(getX(), getZ());
        // Hover height is 8 ± 1.5 blocks above the ground, swaying over about 250 ticks.
        double goal = floorY + 8.0 + 1.5 * Math.sin(tickCount * 0.025);
        // The vertical correction is 2% of the height error per tick, clamped to ±0.07.
        Vec3 v = getDeltaMovement().scale(0.9).add(0, Mth.clamp((goal - getY()) * 0.02, -0.07, 0.07), 0);
        setDeltaMovement(v);
        faceVelocity(v);
        aimTo(10f, 2f);
    }

    /** Slew the head pitch to a fixed {@code pitch}, capped at {@code maxTurn} degrees per tick. */
    protected void aimTo(float pitch, float maxTurn) {
        entityData.set(AIM, Mth.approach(aimPitch(), pitch, maxTurn));
    }

    /** Flight tick: free 3D kinematics orbiting the target. Pounce, punch and subclass moves steer themselves. */
    private void flyTick() {
        LivingEntity target = getTarget();
        int a = action();
        // Every action id >= SWEEP is treated as a subclass move that steers itself. New subclass
        // actions must use ids at or above SWEEP to be skipped here and held level in tick().
        if (a == POUNCE || a == PUNCH || a >= SWEEP) return; // these moves steer their own approach
        if (a == TRANSFORM || a == BREATH || a == GUST) {
            // Hover in place for the move; during the transform the boss still turns toward the target.
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0, a == TRANSFORM ? 0.02 : 0, 0));
            if (a == TRANSFORM) {
                if (target != null && target.isAlive()) {
                    faceTarget(target, 5f);
                    aimAt(target, 3f);
                }
            }
            return;
        }

        Vec3 v = getDeltaMovement();
        if (target != null && target.isAlive() && !isCommandedToStay()) {
            // Orbit flight: fly a free 3D loop around the target with no pathfinding to fight.
            if (tickCount % 260 == 0 && random.nextFloat() < 0.4f) orbitDir = -orbitDir;
            // At 0.022 rad per tick one full orbit takes about 286 ticks.
            orbit += 0.022 * orbitDir;
            double radius = (18.0 + 4.0 * Math.sin(tickCount * 0.011)) * orbitScale();
            double altitude = (9.0 + 2.5 * Math.sin(orbit * 0.5)) * orbitScale() + target.getBbHeight();
            Vec3 want = target.position().add(Math.cos(orbit) * radius, altitude, Math.sin(orbit) * radius);
            double floorY = groundY(want.x, want.z);
            // The orbit point is kept at least 5 × scale blocks above the ground under it.
            want = new Vec3(want.x, Math.max(want.y, floorY + 5.0 * getScale()), want.z);

            Vec3 to = want.subtract(position());
            // With 0.9 damping and 0.09 pull the speed would settle near 0.9 blocks per tick; the
            // cap below holds it to 0.6.
            if (to.lengthSqr() > 1e-6) v = v.scale(0.9).add(to.normalize().scale(0.09));

            // Blocked sideways, it climbs over the obstacle rather than stalling against it.
            if (horizontalCollision) v = v.add(0, 0.16, 0);
            double speed = v.length();
            if (speed > 0.6) v = v.scale(0.6 / speed);
            setDeltaMovement(v);
            faceVelocity(v);
            aimAt(target, 4f);
        } else {
            idleFly();
        }
    }

    /** Turn the body to face the horizontal part of {@code vel}, slowly, and ease the head after. */
    protected void faceVelocity(Vec3 vel) {
        // Below 0.05 blocks per tick of horizontal motion the facing is kept, so hovering does not
        // spin it.
        if (vel.x * vel.x + vel.z * vel.z < 0.0025) return;
        final float want = (float) (Mth.atan2(vel.z, vel.x) * Mth.RAD_TO_DEG) - 90.0f;
        float yaw = Mth.approachDegrees(getYRot(), want, 6f);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(Mth.approachDegrees(getYHeadRot(), yaw, 10f));
    }

    /** The dragon ignores suffocation, falls and wall impacts. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (dragon()
                && (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.FLY_INTO_WALL))) return true;
        return super.isInvulnerableTo(source);
    }

    // --- the dragon-form sounds, swapped in on the synced DRAGON flag ---

    @Override
    protected SoundEvent getAmbientSound() {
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

    // ======================================================================
    //  Anatomy — the spine, derived from the real entity orientation
    // ======================================================================

    /** Torso centre above {@code pos} — neck, chest and hips are offset from here. */
    public Vec3 torsoCenter(Vec3 pos) { return pos.add(0, (TORSO_Y + spineLift()) * getScale(), 0); }

    /** Tail length multiplier for {@code index}, clamped to {@link #TAIL_LENGTHS}. */
    public static double tailLength(int index) {
        return TAIL_LENGTHS[Math.max(0, Math.min(TAIL_LENGTHS.length - 1, index))];
    }

    /** Stretch the tail about its root ({@code hips}). 1.0 = unchanged. */
    public static void scaleTail(Vec3[] spine, double factor) {
        // This skips a factor within 1e-4 of 1 and any array too short to have a tail.
        if (Math.abs(factor - 1.0) < 1e-4 || spine.length <= HIPS) return;
        Vec3 root = spine[HIPS];
        for (int i = HIPS + 1; i < spine.length; i++)
            spine[i] = root.add(spine[i].subtract(root).scale(factor));
    }

    /** Body radius at spine step {@code k} (0 = head), in unscaled blocks — widening through the neck to the belly,
     * then thinning from the hips to the tail's tip. */
    public static double radius(int k) {
        if (k <= 0) return 0.75;    // head
        if (k <= 4) return 0.75 + 0.12 * k;   // throat — widens toward the chest
        if (k == 5) return 1.85;                     // chest
        if (k == 6) return 2.0;                      // belly, the widest
        if (k == 7) return 1.7;                     // hips
        // The tail steps 8 to 19 taper linearly from about 1.36 to 0.22. Example: k = 13 gives
        // lerp(0.5, 1.45, 0.22) = 0.835.
        return Mth.lerp((k - 7) / 12.0, 1.45, 0.22); // tail thins back to its tip
    }

    /** Body basis {@code {fwd, side, up}} for the given rotation, {@code bank} rolling side and up about fwd. */
    public static Vec3[] basis(float yaw, float pitch, float bank) {
        // Pitch is negated because bodyPitch is positive nose-up, while directionFromRotation
        // takes positive as looking down.
        Vec3 fwd = Vec3.directionFromRotation(-pitch, yaw);
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // When fwd is vertical the cross product vanishes, so +X stands in as the side axis.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(fwd).normalize();
        double ca = Math.cos(bank), sa = Math.sin(bank);
        // bank is in radians and rotates side and up about fwd. At bank 0 the basis is unchanged.
        return new Vec3[]{fwd, side.scale(ca).subtract(up.scale(sa)), up.scale(ca).add(side.scale(sa))};
    }

    /** Interpolated {@link #basis} of the current body rotation and bank. */
    public Vec3[] basis(float partialTicks) {
        return basis(Mth.rotLerp(partialTicks, yBodyRotO, yBodyRot), bodyPitch(partialTicks), bank(partialTicks));
    }

    /** Mouth position for a pose whose head is at {@code head}, looking along {@code headDir}. */
    public static Vec3 mouthOf(Vec3 head, Vec3 headDir, double scale) {
        Vec3 right = new Vec3(0, 1, 0).cross(headDir);
        right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 down = headDir.cross(right).normalize();
        double r = HEAD_R * scale;
        // The mouth sits 2.75 head radii ahead along headDir and 0.3 radii below its axis.
        return head.add(headDir.scale(2.75 * r)).subtract(down.scale(0.3 * r));
    }

    /**
     * Pure spine solver: the head raised ahead of the chest, the neck curving down to the chest, then the tail
     * streaming back — sagging when slow, waving with distance flown when fast, and swinging against the bank. Every
     * point is kept off the ground.
     */
    public static Vec3[] skeleton(Vec3 torso, Vec3[] bb, Vec3 headDir, double scale,
                                  double ageTicks, double travel, double speed, double bank,
                                  @Nullable DoubleBinaryOperator ground, double spineLift) {
        Vec3 fwd = bb[0], right = bb[1], up = bb[2];
        Vec3[] spine = new Vec3[SPINE];
        double s = scale;

        Vec3 chest = torso.add(fwd.scale(2.1 * s)).add(up.scale(0.25 * s));
        Vec3 hips = torso.subtract(fwd.scale(2.3 * s));

        // Head: ahead of and above the chest, raised further by spineLift, then kept off the ground.
        Vec3 neckRoot = chest.add(fwd.scale(0.9 * s)).add(up.scale((0.8 + 0.5 * spineLift) * s));
        // The head bobs on its own clock.
        double bob = Math.sin(ageTicks * 0.06) * 0.12 * s;
        Vec3 head = neckRoot.add(up.scale((2.4 + 0.4 * spineLift) * s + bob)).add(fwd.scale(1.2 * s)).add(headDir.scale(2.2 * s));
        head = rest(head, HEAD_R * 1.1 * s, ground, s);

        Vec3 neckCtrl = neckRoot.add(up.scale(2.6 * s)).add(fwd.scale(0.4 * s));
        spine[0] = head;
        for (int i = 1; i <= 4; i++) {
            // Neck points 1–4 follow a quadratic Bézier from the head (u = 0) through neckCtrl to
            // neckRoot (u = 1), at u = 0.2, 0.4, 0.6 and 0.8.
            double u = i / 5.0;
            double w = 1 - u;
            spine[i] = rest(head.scale(w * w).add(neckCtrl.scale(2 * w * u)).add(neckRoot.scale(u * u)), radius(i) * 0.9 * s, ground, s);
        }
        spine[5] = chest;                                  // chest (the torso ring)
        spine[6] = torso.add(up.scale(0.15 * s));          // belly
        spine[7] = hips;                                   // hips

        // Tail: each segment turns a little off the one in front. Gravity droops it in a hover and fades as speed
        // rises, while waves keep it alive.
        double moving = Mth.clamp(speed, 0.0, 1.0);
        double gravity = 1.0 - moving;
        double dip = 0.10, sway = 0.0;                     // gravity droop and lateral sway, accumulated along the root
        Vec3 aft = fwd.scale(-1);
        Vec3 at = hips;
        // TAIL segments fill spine indices 8 to 19, so SPINE must equal HIPS + TAIL + 1.
        for (int i = 1; i <= TAIL; i++) {
            double u = i / (double) TAIL;                  // toward the very tip
            // dip accumulates, so each segment droops at least 0.03 rad more than the one before.
            // Extra droop grows toward the tip in a hover, and the wave term only appears when
            // moving.
            dip += 0.03 + 0.08 * gravity * u + Math.sin(travel * 0.3 - i * 0.55) * 0.05 * moving;
            sway += Math.sin(ageTicks * 0.05 - i * 0.45) * 0.05 * (0.4 + 0.6 * gravity)
                    + Math.sin(travel * 0.25 - i * 0.5) * 0.05 * moving
                    - bank * 0.06;
            double cd = Math.cos(dip);
            Vec3 dir = aft.scale(cd * Math.cos(sway)).add(right.scale(cd * Math.sin(sway))).subtract(up.scale(Math.sin(dip)));
            // Each tail segment is 1.3 × scale long, before any scaleTail stretch.
            at = at.add(dir.scale(1.3 * s));
            at = rest(at, radius(7 + i) * 0.85 * s, ground, s);
            spine[7 + i] = at;
        }
        return spine;
    }

    /** Aim direction the head looks along. */
    public Vec3 headDir() {
        return Vec3.directionFromRotation(aimPitch(), yHeadRot);
    }

    /** Interpolated head direction for the renderer (sharp turns otherwise snap across ticks). */
    public Vec3 headDir(float partialTicks) {
        return Vec3.directionFromRotation(aimPitch(), Mth.rotLerp(partialTicks, yHeadRotO, yHeadRot));
    }

    /** Movement over the last tick relative to 0.6 blocks, clamped to [0, 1] — fades to zero when idle. */
    public double speed(float partialTicks) {
        Vec3 d = new Vec3(getX() - xo, getY() - yo, getZ() - zo);
        // 0.6 blocks per tick counts as full speed, the same cap flyTick puts on orbit flight.
        return Mth.clamp(d.length() / 0.6, 0.0, 1.0);
    }

    /** Live spine for the renderer, {@link #SPINE} points. */
    public Vec3[] spine(float partialTicks) {
        Vec3[] bb = basis(partialTicks);
        Vec3 pos = getPosition(partialTicks);
        return skeleton(torsoCenter(pos), bb, headDir(partialTicks), getScale(), tickCount + partialTicks,
                travel(partialTicks), speed(partialTicks), bank(partialTicks), this::groundY, spineLift());
    }

    /** The spine the hitbox parts are placed on (the live spine at the tick's end). */
    protected Vec3[] placementSpine() {
        return spine(1f);
    }

    /** Mouth emission point for the current pose. */
    public Vec3 mouth() {
        return mouthOf(spine(1f)[0], headDir(), getScale());
    }

    @Override
    public int getMaxHeadYRot() {
        return dragon() ? 60 : super.getMaxHeadYRot();
    }

    /** A larger main hitbox in dragon form, raised by {@link #spineLift()}. */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (dragon()) {
            return EntityDimensions.scalable(5.0f, (float) (4.4 + spineLift())).withEyeHeight((float) (3.4 + spineLift()));
        }
        return super.getDefaultDimensions(pose);
    }

    /** Re-sync the hitbox the moment the dragon form changes. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // This runs on both sides, so the client hitbox changes as soon as the flag arrives.
        if (DRAGON.equals(key)) refreshDimensions();
    }

    /** Pins each hitbox part to its spine point in dragon form; otherwise shrinks them onto the boss. */
    private void placeParts() {
        boolean flying = dragon();
        Vec3[] sp = flying ? placementSpine() : null;
        double s = getScale();
        for (int i = 0; i < parts.length; i++) {
            DragonFormPart p = parts[i];
            Vec3 at;
            if (flying) {
                float w = (float) (PART_SIZE[i] * s);
                p.resize(w, w);
                // Spine points are centres, but a part's position is its foot, hence the drop by
                // half its height.
                at = sp[PART_AT[i]].subtract(0, w * 0.5, 0); // sp = centre; the part's pos is its foot
            } else {
                // In humanoid form the parts shrink to 0.1 blocks and sit at the feet rather than
                // being removed.
                p.resize(0.1f, 0.1f);
                at = this.position();
            }
            // Setting the previous-position fields to the old spot lets the part interpolate from
            // where it was instead of snapping.
            Vec3 old = p.position();
            p.setPos(at.x, at.y, at.z);
            p.xo = old.x;
            p.yo = old.y;
            p.zo = old.z;
            p.xOld = old.x;
            p.yOld = old.y;
            p.zOld = old.z;
        }
    }

    // ---- animation clocks ----

    /** Interpolated distance flown — from the entity's own position delta, so it moves with the model. */
    public double travel(float partialTicks) {
        return Mth.lerp(partialTicks, travelO, travel);
    }

    /** Bank from the yaw turning rate, smoothed in {@link #tick}. */
    public float bank(float partialTicks) {
        return Mth.lerp(partialTicks, bankO, bank);
    }

    /** Flap phase — the wing-beat clock, advanced faster when climbing or moving. */
    public float flap(float partialTicks) {
        return Mth.lerp(partialTicks, flapO, flap);
    }

    /** Body pitch (+ = nose up), smoothed in {@link #tick}. */
    public float bodyPitch(float partialTicks) {
        return Mth.lerp(partialTicks, pitchO, pitch);
    }

    @Override
    public void tick() {
        super.tick();
        // Snapshot last tick's values before advancing, so the renderer lerps smoothly.
        travelO = travel;
        bankO = bank;
        pitchO = pitch;
        flapO = flap;
        // The dragon advances its own bank / pitch / flap clocks; the humanoid keeps bank and pitch zeroed.
        // These run on both sides so the renderer follows the entity's own motion.
        if (dragon()) {
            Vec3 move = new Vec3(getX() - xo, getY() - yo, getZ() - zo);
            travel += move.length();
            float turn = Mth.wrapDegrees(yBodyRot - yBodyRotO);
            // The bank target is 0.05 rad per degree of body yaw change per tick, clamped at ±0.6
            // rad, which is reached at a 12° turn. The current bank closes 12% of the gap each
            // tick.
            float wantBank = Mth.clamp(turn * 0.05f, -0.6f, 0.6f);
            bank += (wantBank - bank) * 0.12f;
            // Pitch follows the climb, and is held level after the pounce lands and during subclass moves.
            double horiz = Math.sqrt(move.x * move.x + move.z * move.z);
            // Under 0.05 blocks of combined motion the pitch eases to level. Horizontal speed is
            // floored at 0.15 so a near-vertical move cannot snap to ±90°. Example: climbing 0.3
            // with 0.3 horizontal gives 45° × 0.6 = 27°, clamped to 24°.
            float wantPitch = Math.abs(move.y) + horiz < 0.05 ? 0 : Mth.clamp(
                    (float) (Mth.atan2(move.y, Math.max(horiz, 0.15)) * Mth.RAD_TO_DEG) * 0.6f, -32f, 24f);
            if ((action() == POUNCE && actionAge(0f) >= POUNCE_IMPACT) || action() >= SWEEP) wantPitch = 0;
            pitch += (wantPitch - pitch) * 0.12f;
            // The flap speeds up when climbing or moving.
            float flapRate = 0.15f + 0.10f * (float) Mth.clamp(move.y * 2, 0, 1) + 0.05f * (float) Mth.clamp(horiz, 0, 1);
            flap += flapRate;
        } else {
            bank = 0f;
            pitch = 0f;
        }
        // Pin the collision parts to the spine BEFORE the AI runs (goal ticks see this tick's body).
        placeParts();
        // Decisions run on the server only; the flag and action reach clients through synced data.
        if (!level().isClientSide()) tickDragon();
    }

    private static final class DragonFlightGoal extends Goal {
        private final AbstractTrWingedDragonBossEntity dragon;

        DragonFlightGoal(AbstractTrWingedDragonBossEntity dragon) {
            this.dragon = dragon;
            // The goal claims MOVE and LOOK at priority 0, shutting out lower movement goals while
            // in dragon form.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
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
            return true;
        }

        @Override
        public void tick() {
            // Navigation is stopped every tick so no path fights the direct velocity set by
            // flyTick.
            dragon.getNavigation().stop();
            dragon.flyTick();
        }
    }
}
