/*
 * Runs a two-variant labyrinth boss whose combat is a server-side state machine. CombatGoal picks
 * an attack from the gap to the target, line of sight, height difference, cooldowns and a random
 * roll, and begin() records the Action and its start tick in synced entity data. Each server tick
 * customServerAiStep reads the elapsed ticks and fires that action's hits, movement and sounds at
 * fixed ticks, then end() returns it to IDLE. Entities of the ASHMANE type use sweep, thrust and
 * leap, and every other type uses cleave, rush and fissure. When one dies, other living
 * GatewardenEntity instances within 32 blocks enrage: they get boosted attributes, heal, roar and
 * have their cooldowns cut to 60%.
 */
package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.registry.entity.LabyrinthBossRegistration;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GatewardenEntity extends Monster {

    // ==== actions ================================================================================

    public enum Action {
        /**
         * Ordinals are what the ACTION data slot stores, so reordering or inserting constants
         * changes the meaning of the synced value. IDLE must stay first because the slot defaults
         * to 0.
         */
        IDLE, CLEAVE, RUSH_WINDUP, RUSH, DAZED, FISSURE, THRUST, SWEEP, LEAP, ROAR
    }

    /**
     * Each *_TICKS value is the action's total length, and each *_HIT or *_AT value is the age in
     * ticks at which the blow lands, counted from begin(). For example, a cleave turns for 13
     * ticks, hits on tick 13 and ends on tick 26.
     */
    public static final int CLEAVE_TICKS = 26, CLEAVE_HIT = 13;
    /**
     * RUSH_WINDUP counts only the charge-up phase. begin(RUSH) then restarts the age at 0, so a
     * full charge can last 16 plus 34 ticks, and a wall hit swaps in 34 dazed ticks.
     */
    public static final int RUSH_WINDUP = 16, RUSH_TICKS = 34, DAZED_TICKS = 34;
    /**
     * The fissure advances one step of FISSURE_STEP blocks per tick after FISSURE_HIT, so ages 18
     * to 27 cover 1.2 to 12 blocks past its origin.
     */
    public static final int FISSURE_TICKS = 40, FISSURE_HIT = 17, FISSURE_STEPS = 10;
    public static final double FISSURE_STEP = 1.2;
    public static final int THRUST_TICKS = 22, THRUST_HIT = 11;
    /**
     * Sweep damage is checked on every tick from 11 to 21 inclusive, eleven ticks in all.
     */
    public static final int SWEEP_TICKS = 32, SWEEP_FROM = 11, SWEEP_TO = 21;
    public static final int LEAP_TICKS = 40, LEAP_HOP = 10;
    public static final int ROAR_TICKS = 34, ROAR_AT = 10;
    /**
     * Reaches are in blocks: thrust is measured along the facing, while sweep and leap are a
     * horizontal radius from the entity's centre.
     */
    public static final double THRUST_REACH = 5.0, SWEEP_RADIUS = 4.6, LEAP_RADIUS = 4.5;

    /**
     * Cached copy of the enum values, used for index lookups in action().
     */
    private static final Action[] ACTIONS = Action.values();
    private static final int LEAP_FORCE = 32;

    /**
     * Current action ordinal, synced so clients can read action().
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(GatewardenEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick at which the current action began, cut to int. actionAge subtracts it from the
     * current time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(GatewardenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.defineId(GatewardenEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Id shared by both rage modifiers. modify() checks it so the boosts never stack.
     */
    private static final ResourceLocation RAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gatewarden_rage");

    // ==== state ==================================================================================

    private int swingCooldown;
    /**
     * These counters start above zero, so the rush, fissure, sweep and leap are not chosen in
     * their first 40 to 80 idle ticks. Like swingCooldown, they are not saved and restart from
     * these values after a reload.
     */
    private int rushCooldown = 80;
    private int fissureCooldown = 60;
    private int sweepCooldown = 40;
    private int leapCooldown = 70;

    /**
     * Set once the leap's slam has fired, so it lands only once per leap. begin() clears it.
     */
    private boolean landed;
    /**
     * Heading of the current rush. It is fixed from the facing when the windup ends and then
     * steered a little each tick.
     */
    private Vec3 rushDir = Vec3.ZERO;
    /**
     * Origin and direction of the current fissure, fixed at its hit tick so the travelling hits
     * follow a straight line even if the entity turns.
     */
    private Vec3 fissureFrom = Vec3.ZERO;
    private Vec3 fissureDir = Vec3.ZERO;

    // Victims of the current rush, fissure or sweep, so each target is hit once per action.
    private final Set<Integer> struck = new HashSet<>();

    public GatewardenEntity(EntityType<? extends GatewardenEntity> type, Level level) {
        super(type, level);
        this.xpReward = 120;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base attribute values. Enrage adds 30% of the base attack damage (30 becomes 39) and 20%
        // of the base speed on top.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 700.0)
                .add(Attributes.ATTACK_DAMAGE, 30.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 3000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 40000.0)
                .add(TensuraAttributes.MAX_AURA, 40000.0);
    }

    // ==== data ===================================================================================

    public boolean horse() {
        // True only for the ASHMANE entity type. This switches CombatGoal to sweep, thrust and
        // leap and swaps the ravager sounds for horse sounds.
        return getType() == LabyrinthBossRegistration.ASHMANE.get();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The defaults matter: ACTION 0 is IDLE and ENRAGED starts false.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(ENRAGED, false);
    }

    protected void registerGoals() {
        // CombatGoal at priority 1 claims MOVE and LOOK, so the stroll and look goals below it run
        // only while it is inactive.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliates against attackers but, through the class argument, never against another
        // GatewardenEntity.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, GatewardenEntity.class));
        // Otherwise targets the nearest player it can see.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public Action action() {
        // Any out-of-range ordinal falls back to IDLE instead of throwing.
        int index = entityData.get(ACTION);
        return index >= 0 && index < ACTIONS.length ? ACTIONS[index] : Action.IDLE;
    }

    public boolean acting() {
        return action() != Action.IDLE;
    }

    public float actionAge(float partial) {
        // Ticks since begin(); callers may add a fraction of a tick. customServerAiStep passes 0
        // and truncates, so its t counts whole ticks from 0.
        return level().getGameTime() - entityData.get(ACTION_START) + partial;
    }

    public boolean enraged() {
        return entityData.get(ENRAGED);
    }

    private void begin(Action next) {
        // Starting an action resets the age, the slam flag and the hit-once set, and stops pathing
        // because the action controls movement. Calling it mid-action replaces the running action,
        // as in windup to rush, rush to dazed, or enrage's roar.
        entityData.set(ACTION, next.ordinal());
        entityData.set(ACTION_START, (int) level().getGameTime());
        landed = false;
        struck.clear();
        getNavigation().stop();
    }

    private void end() {
        // Only ACTION is reset. ACTION_START keeps its old value, which nothing reads while IDLE.
        entityData.set(ACTION, Action.IDLE.ordinal());
    }

    private float rage() {
        // Cooldown multiplier of 0.6 when enraged; for example, the 170-tick rush cooldown becomes
        // round(102.0) = 102.
        return enraged() ? 0.6F : 1.0F;
    }

    private float damage(double scale) {
        // Scales the current attack damage including modifiers. With 30 base, the 1.4 rush blow
        // deals 42, or 54.6 when enraged.
        return (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
    }

    public void enrage() {
        // Runs at most once per entity and never on a dead one.
        if (enraged() || !isAlive()) return;
        entityData.set(ENRAGED, true);
        modify(Attributes.ATTACK_DAMAGE, 0.30);
        modify(Attributes.MOVEMENT_SPEED, 0.20);
        // Heals a quarter of max health, which is 175 of the base 700.
        heal(getMaxHealth() * 0.25F);
        // The roar replaces whatever action was running.
        begin(Action.ROAR);
    }

    private void modify(Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = getAttribute(attribute);
        // Skips attributes the entity lacks and any that already carry the rage modifier, so
        // repeated calls never stack.
        if (instance == null || instance.hasModifier(RAGE_ID)) return;
        // ADD_MULTIPLIED_BASE adds amount times the base value. Permanent modifiers are saved with
        // the attributes, so only the Enraged flag is stored below.
        instance.addPermanentModifier(new AttributeModifier(
                RAGE_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    @Override
    public void die(DamageSource source) {
        // Dies first, then, on the server only, enrages every other living GatewardenEntity whose
        // box lies within 32 blocks of this one. enrage() ignores any that are already enraged.
        super.die(source);
        if (!(level() instanceof ServerLevel level)) return;
        for (GatewardenEntity twin : level.getEntitiesOfClass(GatewardenEntity.class,
                getBoundingBox().inflate(32), other -> other != this && other.isAlive())) {
            twin.enrage();
        }
    }

    // ==== ai =====================================================================================

    @Override
    protected void customServerAiStep() {
        // swingCooldown counts down every tick, but the special-attack counters count down only
        // while idle, so time spent inside an action does not count toward the next one.
        super.customServerAiStep();

        if (swingCooldown > 0) swingCooldown--;
        if (!acting()) {
            if (rushCooldown > 0) rushCooldown--;
            if (fissureCooldown > 0) fissureCooldown--;
            if (sweepCooldown > 0) sweepCooldown--;
            if (leapCooldown > 0) leapCooldown--;
        }

        Action action = action();
        if (action == Action.IDLE) return;
        // Age in whole ticks since begin(). Each branch acts when t equals a hit tick and ends
        // once t reaches the action's length.
        int t = (int) actionAge(0);
        LivingEntity target = getTarget();

        switch (action) {
            case CLEAVE -> {
                // Turns up to 20 degrees a tick toward the target until the hit, then locks its
                // facing for the swing.
                face(target, t < CLEAVE_HIT ? 20.0F : 0.0F);
                if (t == CLEAVE_HIT) cleave();
                if (t >= CLEAVE_TICKS) end();
            }

            case RUSH_WINDUP -> {
                face(target, 14.0F);
                // Stomp sound on ages 0, 6 and 12 of the windup.
                if (t % 6 == 0) playSound(SoundEvents.RAVAGER_STEP, 1.5F, 0.5F);
                if (t >= RUSH_WINDUP) {
                    // The charge direction is fixed from the facing reached during the windup, and
                    // begin() then restarts the age for RUSH.
                    rushDir = Vec3.directionFromRotation(0.0F, getYRot());
                    begin(Action.RUSH);
                    playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.7F);
                }
            }
            case RUSH -> rushTick(target, t);
            case DAZED -> {
                if (t >= DAZED_TICKS) end();
            }

            case FISSURE -> {
                // Stops turning 4 ticks before the slam, at age 13.
                face(target, t < FISSURE_HIT - 4 ? 12.0F : 0.0F);
                if (t == FISSURE_HIT) startFissure();
                // Ages 18 through 27 map to steps 1 through 10.
                if (t > FISSURE_HIT && t <= FISSURE_HIT + FISSURE_STEPS) fissureStep(t - FISSURE_HIT);
                if (t >= FISSURE_TICKS) end();
            }

            case THRUST -> {
                face(target, t < THRUST_HIT ? 24.0F : 0.0F);
                if (t == THRUST_HIT) thrust();
                if (t >= THRUST_TICKS) end();
            }
            case SWEEP -> {
                // Checked on each tick of the window; the struck set keeps each victim to one hit.
                if (t >= SWEEP_FROM && t <= SWEEP_TO) sweep();
                if (t == SWEEP_FROM) playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F);
                if (t >= SWEEP_TICKS) end();
            }
            case LEAP -> leapTick(target, t);
            case ROAR -> {
                if (t == ROAR_AT) roar();
                if (t >= ROAR_TICKS) end();
            }
            default -> {
            }
        }
    }

    // ==== helpers ================================================================================

    private void face(@Nullable LivingEntity target, float maxTurn) {
        // With no target, or no turn allowed, it only snaps the body to the current yaw.
        if (target == null || maxTurn <= 0) {
            setYBodyRot(getYRot());
            return;
        }
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // A target almost straight above or below gives no usable heading, so the yaw is left as
        // it is.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Converts the horizontal offset to yaw. East (dx 1, dz 0) gives atan2 of 0 minus 90,
        // which is -90, the yaw that directionFromRotation maps back to +x.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Moves at most maxTurn degrees this tick, taking the shorter way round.
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /**
     * Victim filter for every attack. It excludes itself, dead or spectating entities, all
     * GatewardenEntity instances, mobs whose LabyrinthMobBuffs.floorOf is above 0, allies and
     * creative players.
     */
    private boolean hostileTo(LivingEntity other) {
        return other != this
                && other.isAlive()
                && !other.isSpectator()
                && !(other instanceof GatewardenEntity)
                && !(other instanceof Mob mob && LabyrinthMobBuffs.floorOf(mob) > 0)
                && !isAlliedTo(other)
                && !(other instanceof Player player && player.isCreative());
    }

    /**
     * Unit horizontal vector of the current yaw; pitch 0 keeps y at 0.
     */
    private Vec3 fwd() {
        return Vec3.directionFromRotation(0.0F, getYRot());
    }

    // ==== attacks ================================================================================

    // Hits everything within reach inside a forward cone and knocks it back along the facing.
    private void strikeArc(double reach, double cone, float amount, double push) {
        // The box only gathers candidates. The real tests are the horizontal gap between the two
        // hitbox edges and the dot product with the facing, and cleave's cone of 0.20 admits
        // targets up to about 78 degrees either side of forward.
        Vec3 fwd = fwd();
        AABB box = getBoundingBox().inflate(reach, 1.0, reach);
        boolean hit = false;
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 to = target.position().subtract(position());
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double gap = flat.length() - getBbWidth() * 0.5 - target.getBbWidth() * 0.5;
            if (gap > reach) continue;
            // A target centred on the entity has no direction, so it skips the cone test and
            // always counts as inside the arc.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < cone) continue;
            // Only victims that actually took damage are knocked back and count toward the hit
            // sound.
            if (!target.hurt(damageSources().mobAttack(this), amount)) continue;
            hit = true;
            // knockback pushes away from the given x and z, so passing sin(yaw) and -cos(yaw)
            // sends the victim along the facing.
            target.knockback(push, Mth.sin(getYRot() * Mth.DEG_TO_RAD), -Mth.cos(getYRot() * Mth.DEG_TO_RAD));
        }
        playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.8F, 0.55F);
    }

    private void cleave() {
        // Reaches 3.6 blocks past the hitbox edges and deals full attack damage.
        strikeArc(3.6, 0.20, damage(1.0), 1.2);
        playSound(SoundEvents.ANVIL_LAND, 0.8F, 0.6F);
    }

    private void thrust() {
        Vec3 fwd = fwd();
        // The thrust line starts at 55% of the entity's height and runs along the facing.
        Vec3 from = position().add(0, getBbHeight() * 0.55, 0);
        // Covers the line plus a block around it, only to gather candidates.
        AABB box = new AABB(from, from.add(fwd.scale(THRUST_REACH + 1.0))).inflate(1.0);
        boolean hit = false;
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(from);
            // Distance of the target's centre along the line. A target behind the origin, or past
            // reach plus its width, is missed.
            double along = to.dot(fwd);
            if (along < 0 || along > THRUST_REACH + target.getBbWidth()) continue;
            // Distance from the line must be within 1 block plus half the target's width. A
            // 0.6-wide target 1.5 blocks off the line misses, because 1.5 > 1.3.
            if (to.subtract(fwd.scale(along)).length() > 1.0 + target.getBbWidth() * 0.5) continue;
            if (!target.hurt(damageSources().mobAttack(this), damage(0.9))) continue;
            hit = true;
            // Passing the negated facing makes knockback push along the facing.
            target.knockback(0.9, -fwd.x, -fwd.z);
        }
        playSound(hit ? SoundEvents.TRIDENT_HIT : SoundEvents.TRIDENT_THROW.value(), 1.8F, 0.6F);
    }

    private void sweep() {
        AABB box = getBoundingBox().inflate(SWEEP_RADIUS, 1.0, SWEEP_RADIUS);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            // Targets already struck in this sweep are skipped on the later ticks of the window.
            if (struck.contains(target.getId())) continue;
            Vec3 flat = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
            // Measured from the entity's centre to the victim's near edge, unlike strikeArc's
            // edge-to-edge gap, so a 0.6-wide victim counts out to 4.9 blocks.
            if (flat.length() - target.getBbWidth() * 0.5 > SWEEP_RADIUS) continue;
            // Marked before hurt, so a victim whose hurt call fails is not retried later in the
            // same sweep.
            struck.add(target.getId());
            if (!target.hurt(damageSources().mobAttack(this), damage(0.85))) continue;
            // Pushes outward from the entity; a victim exactly at the centre gets a zero vector.
            Vec3 push = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
            target.knockback(1.4, -push.x, -push.z);
        }
    }

    // ---- rush -----------------------------------------------------------------------------

    private void rushTick(@Nullable LivingEntity target, int t) {
        // Steers the charge: each tick rushDir keeps 94% of itself, takes 6% of the direction to
        // the target and is renormalised, so it curves slowly rather than tracking.
        if (target != null) {
            Vec3 want = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
            if (want.lengthSqr() > 1.0E-4) {
                Vec3 blend = rushDir.scale(0.94).add(want.normalize().scale(0.06));
                rushDir = blend.normalize();
            }
        }

        // Faces the charge direction using the same yaw formula as face().
        float yaw = (float) (Mth.atan2(rushDir.z, rushDir.x) * Mth.RAD_TO_DEG) - 90.0F;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);

        double speed = enraged() ? 0.95 : 0.78;
        // Overwrites horizontal speed each tick with 0.78 blocks per tick, or 0.95 when enraged,
        // while keeping vertical motion so gravity still applies.
        setDeltaMovement(rushDir.x * speed, getDeltaMovement().y, rushDir.z * speed);
        hasImpulse = true;
        if (t % 4 == 0) playSound(SoundEvents.RAVAGER_STEP, 1.8F, 0.6F);

        // The hit zone is the hitbox grown by 0.6 and shifted 0.6 blocks ahead along the charge.
        AABB box = getBoundingBox().inflate(0.6).move(rushDir.scale(0.6));
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            // Set.add returns false for repeats, so each victim is struck at most once per charge
            // even if it stays in front.
            if (!struck.add(victim.getId())) continue;
            if (!victim.hurt(damageSources().mobAttack(this), damage(1.4))) continue;
            // Launches the victim 1.8 along the charge and 0.6 up. hurtMarked makes the server
            // send the new velocity to the victim's client.
            victim.setDeltaMovement(victim.getDeltaMovement().add(rushDir.x * 1.8, 0.6, rushDir.z * 1.8));
            victim.hurtMarked = true;
            victim.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 20, 0));
            playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0F, 0.5F);
        }

        // Ramming a wall hurts it and leaves it dazed.
        if (horizontalCollision && t > 2) {
            // Collisions in the first two ticks of the charge are ignored. The self-damage comes
            // before begin(DAZED), so the dazed multiplier in hurt does not raise it.
            impact(position().add(rushDir.scale(getBbWidth())), 3.0F);
            hurt(damageSources().flyIntoWall(), damage(0.5));
            playSound(SoundEvents.ANVIL_LAND, 2.0F, 0.5F);
            // Bounces back 0.3 against the charge and 0.2 up.
            setDeltaMovement(rushDir.scale(-0.3).add(0, 0.2, 0));
            begin(Action.DAZED);
            // Returns so that the RUSH end check below cannot overwrite the new DAZED action with
            // IDLE.
            return;
        }

        if (t >= RUSH_TICKS) end();
    }

    // ---- fissure --------------------------------------------------------------------------

    private void startFissure() {
        // Fixes the direction and an origin half the hitbox width plus one block ahead; each later
        // fissureStep reuses both.
        fissureDir = fwd();
        fissureFrom = position().add(fissureDir.scale(getBbWidth() * 0.5 + 1.0));
        impact(fissureFrom, 2.2F);
        if (level() instanceof ServerLevel level) {
            // Passes the facing scaled to 12 blocks, the same distance that the ten steps of 1.2
            // cover.
            VoidFxEntity.spawn(level, 16, fissureFrom, fissureDir.scale(12.0), 1.2F, 46);
        }
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 0.6F);
    }

    private void fissureStep(int step) {
        // Step n hits around the point n times 1.2 blocks past the origin; for example, step 5 is
        // 6 blocks out.
        Vec3 at = fissureFrom.add(fissureDir.scale(step * FISSURE_STEP));
        // The box extends 1.5 blocks either side horizontally and 2 blocks up and down from the
        // point.
        AABB box = new AABB(at, at).inflate(1.5, 2.0, 1.5);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            // As in the rush, the victim is marked before the hurt check, so it is hit at most
            // once per fissure.
            if (!struck.add(victim.getId())) continue;
            if (!victim.hurt(damageSources().mobAttack(this), damage(1.1))) continue;
            // Throws the victim up by 0.85 without any horizontal push.
            victim.setDeltaMovement(victim.getDeltaMovement().add(0, 0.85, 0));
            victim.hurtMarked = true;
        }
        // Plays the sound on even steps only, five times in all.
        if (step % 2 == 0) {
            level().playSound(null, BlockPos.containing(at), SoundEvents.POINTED_DRIPSTONE_LAND,
                    SoundSource.HOSTILE, 1.6F, 0.5F);
        }
    }

    // ---- leap -----------------------------------------------------------------------------

    private void leapTick(@Nullable LivingEntity target, int t) {
        // Before the hop it only turns toward the target, up to 18 degrees a tick.
        if (t < LEAP_HOP) {
            face(target, 18.0F);
            return;
        }
        if (t == LEAP_HOP) {
            // Without a target it leaps 6 blocks straight ahead.
            Vec3 to = target != null ? target.position().subtract(position()) : fwd().scale(6.0);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // The distance is capped at 14 blocks, and a target straight above or below falls back
            // to the facing.
            double dist = Math.min(14.0, flat.length());
            Vec3 dir = flat.lengthSqr() < 1.0E-4 ? fwd() : flat.normalize();
            // Horizontal speed is distance / 8.5 per tick plus 0.7 upward. A target 8.5 blocks
            // away gives 1.0, and the 14-block cap about 1.65.
            setDeltaMovement(dir.scale(dist / 8.5).add(0, 0.7, 0));
            hasImpulse = true;
            playSound(SoundEvents.HORSE_JUMP, 2.0F, 0.5F);
            return;
        }
        // Slams once, no sooner than 3 ticks after the hop so ground contact at takeoff does not
        // count, and at age 32 at the latest even if it never touches down.
        if (!landed && t > LEAP_HOP + 3 && (onGround() || t >= LEAP_TICKS - 8)) {
            landed = true;
            impact(position(), 4.5F);
            AABB box = getBoundingBox().inflate(LEAP_RADIUS, 1.5, LEAP_RADIUS);
            for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
                Vec3 flat = new Vec3(victim.getX() - getX(), 0, victim.getZ() - getZ());
                // Victims count while their near edge is inside the 4.5-block radius.
                if (flat.length() - victim.getBbWidth() * 0.5 > LEAP_RADIUS) continue;
                // Falloff runs from 1.0 at the centre to 0.5 at the radius and is clamped there. A
                // victim 2.25 blocks away gets 0.75, so damage(0.9) deals 27 at base attack.
                double falloff = 1.0 - 0.5 * Math.min(1.0, flat.length() / LEAP_RADIUS);
                if (!victim.hurt(damageSources().mobAttack(this), damage(1.2 * falloff))) continue;
                // Pushes outward by 1.1 times the falloff and up by 0.5 times the falloff; a
                // victim at the centre only goes up.
                Vec3 push = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize().scale(1.1 * falloff);
                victim.setDeltaMovement(victim.getDeltaMovement().add(push.x, 0.5 * falloff, push.z));
                victim.hurtMarked = true;
            }
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.6F);
        }
        if (t >= LEAP_TICKS) end();
    }

    // ---- roar -----------------------------------------------------------------------------

    private void roar() {
        // The first roar sound depends on the variant, and a second sound is layered on top.
        playSound(horse() ? SoundEvents.HORSE_ANGRY : SoundEvents.RAVAGER_ROAR, 3.0F, 0.5F);
        playSound(SoundEvents.WARDEN_ROAR, 1.2F, 1.4F);
        impact(position(), 5.0F);
        // Everyone hostile inside the box grown by 5 is affected, with no further distance check,
        // and nobody takes damage.
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(5.0), this::hostileTo)) {
            Vec3 flat = new Vec3(victim.getX() - getX(), 0, victim.getZ() - getZ());
            // A victim at the centre is pushed along the facing instead.
            Vec3 push = flat.lengthSqr() < 1.0E-4 ? fwd() : flat.normalize();
            victim.setDeltaMovement(victim.getDeltaMovement().add(push.x * 1.2, 0.35, push.z * 1.2));
            victim.hurtMarked = true;
            victim.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0));
        }
    }

    private void impact(Vec3 at, float radius) {
        if (level() instanceof ServerLevel level) {
            // Spawns the visual effect on the server only, at the radius the caller passes.
            VoidFxEntity.spawn(level, 17, at, at, radius, 30);
        }
    }

    // ==== selection ==============================================================================

    private void startCleave() {
        // Each start method sets its cooldown, scaled by rage(), before begin(). Cleave and thrust
        // share swingCooldown; for example, 34 ticks here, or 20 when enraged.
        swingCooldown = Math.round(34 * rage());
        begin(Action.CLEAVE);
        playSound(SoundEvents.RAVAGER_ATTACK, 1.6F, 0.6F);
    }

    private void startRush() {
        rushCooldown = Math.round(170 * rage());
        begin(Action.RUSH_WINDUP);
        playSound(SoundEvents.RAVAGER_ROAR, 1.6F, 0.9F);
    }

    private void startFissureWindup() {
        fissureCooldown = Math.round(130 * rage());
        begin(Action.FISSURE);
        playSound(SoundEvents.RAVAGER_ATTACK, 2.0F, 0.45F);
    }

    private void startThrust() {
        swingCooldown = Math.round(28 * rage());
        begin(Action.THRUST);
        playSound(SoundEvents.HORSE_BREATHE, 1.6F, 0.6F);
    }

    private void startSweep() {
        sweepCooldown = Math.round(100 * rage());
        begin(Action.SWEEP);
        playSound(SoundEvents.HORSE_ANGRY, 1.6F, 0.6F);
    }

    private void startLeap() {
        leapCooldown = Math.round(140 * rage());
        begin(Action.LEAP);
        playSound(SoundEvents.HORSE_ANGRY, 2.0F, 0.5F);
    }

    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Horizontal gap between the two hitbox edges, never negative. Centres 4 blocks apart with
        // widths 2.0 and 0.6 give 4 - 1.3 = 2.7.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ==== overrides ==============================================================================

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Never takes the damage dealt for being stuck inside blocks.
        return source.is(DamageTypes.IN_WALL) || super.isInvulnerableTo(source);
    }

    /**
     * A hit taken during DAZED is multiplied by 1.25, so 40 becomes 50. The rush's own wall damage
     * is dealt before DAZED begins, so it is not scaled.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Takes extra damage while dazed.
        return super.hurt(source, action() == Action.DAZED ? amount * 1.25F : amount);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Enraged", enraged());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restores only the flag. The action is not saved, so the slot keeps its IDLE default.
        entityData.set(ENRAGED, tag.getBoolean("Enraged"));
    }

    public boolean removeWhenFarAway(double distance) {
        // Never despawns because of distance.
        return false;
    }

    // ==== audio ==================================================================================

    protected SoundEvent getAmbientSound() {
        return horse() ? SoundEvents.HORSE_BREATHE : SoundEvents.RAVAGER_AMBIENT;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return horse() ? SoundEvents.HORSE_HURT : SoundEvents.RAVAGER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return horse() ? SoundEvents.HORSE_DEATH : SoundEvents.RAVAGER_DEATH;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(horse() ? SoundEvents.HORSE_STEP : SoundEvents.RAVAGER_STEP, 0.9F, 0.6F);
    }

    public float getVoicePitch() {
        // Gives a pitch between 0.55 and 0.65.
        return 0.55F + this.random.nextFloat() * 0.10F;
    }

    protected float getSoundVolume() {
        return 1.8F;
    }

    public int getAmbientSoundInterval() {
        return 160;
    }

    // ==== combat goal ============================================================================

    private static final class CombatGoal extends Goal {
        /**
         * The entity whose target, cooldowns and start methods this goal reads and drives.
         */
        private final GatewardenEntity warden;
        /**
         * Ticks until the next path request.
         */
        private int repath;

        CombatGoal(GatewardenEntity warden) {
            this.warden = warden;
            // Claims movement and look so that lower-priority goals cannot steer while it runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = warden.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Stays active through a running action even if the target dies or is lost, so stop()
            // does not cut in before the action ends.
            return warden.acting() || canUse();
        }

        @Override
        public void start() {
            // Zero makes the first tick request a path at once.
            repath = 0;
        }

        @Override
        public void stop() {
            warden.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs on every tick instead of the selector's reduced rate, so no cooldown check or
            // repath count is skipped.
            return true;
        }

        @Override
        public void tick() {
            GatewardenEntity w = warden;
            // While an action runs, it drives movement itself.
            if (w.acting()) {
                w.getNavigation().stop();
                return;
            }

            LivingEntity target = w.getTarget();
            if (target == null || !target.isAlive()) return;

            w.getLookControl().setLookAt(target, 30.0F, 30.0F);

            // Inputs for the choice: the edge-to-edge gap, line of sight, and whether the target
            // is within 2.5 blocks vertically.
            double gap = w.gapTo(target);
            boolean sees = w.getSensing().hasLineOfSight(target);
            boolean level = Math.abs(target.getY() - w.getY()) < 2.5;
            // One roll per tick gates the rarer attacks. Each fires on a 1-in-10 chance, or 1 in 6
            // when enraged, once its other conditions hold.
            int roll = w.getRandom().nextInt(w.enraged() ? 6 : 10);

            // Branches are tried in order, and the first that applies starts its action and
            // returns.
            if (w.horse()) {
                // The sweep needs no line of sight and checks only its own cooldown.
                if (gap < 2.6 && w.sweepCooldown <= 0) {
                    w.startSweep();
                    return;
                }
                if (gap < 4.4 && w.swingCooldown <= 0 && sees) {
                    w.startThrust();
                    return;
                }
                if (gap > 5.0 && gap < 14.0 && w.leapCooldown <= 0
                        && w.onGround() && roll == 0) {
                    w.startLeap();
                    return;
                }
            } else {
                // The cleave needs only closeness and the shared swing cooldown.
                if (gap < 3.0 && w.swingCooldown <= 0) {
                    w.startCleave();
                    return;
                }
                // Rush and fissure need different roll values, so they are never both picked in
                // the same tick.
                if (gap > 6.0 && gap < 18.0 && sees && level && w.rushCooldown <= 0
                        && w.onGround() && roll == 0) {
                    w.startRush();
                    return;
                }
                if (gap < 10.0 && sees && level && w.fissureCooldown <= 0 && roll == 1) {
                    w.startFissureWindup();
                    return;
                }
            }

            // With no action chosen it walks toward the target, requesting a path every 4 to 9
            // ticks. A failed request waits 10 ticks more, 14 to 19 in all.
            if (--repath <= 0) {
                repath = 4 + w.getRandom().nextInt(6);
                if (!w.getNavigation().moveTo(target, 1.0)) repath += 10;
            }
        }
    }
}
