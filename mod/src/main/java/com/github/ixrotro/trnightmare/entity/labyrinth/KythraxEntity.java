/*
 * Runs a boss mob that fights by playing one timed action at a time. When no action is running,
 * CombatGoal picks one from distance, line of sight, a random roll and per-action cooldowns, then
 * calls begin. begin stores the action and its start tick in synced entity data. Each server tick,
 * customServerAiStep reads the action's age and fires hits at fixed tick numbers. CUT, PRISON and
 * RAIN queue Mark records, which tickMarks resolves once the game time reaches them. Health
 * thresholds raise the phase, and the phase scales cooldowns, damage, the roll odds and which
 * actions can be chosen.
 */
package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * KYTHRAX — THE WARDEN — a Labyrinth boss fighting through timed actions: REND, STEP, CUT,
 * PRISON, RAIN, SEVER and UNSEAL. CUT, PRISON and RAIN leave delayed marks that strike
 * later. Below 60% health he enters phase 2 (CUT fans into three lines, RAIN unlocks),
 * below 25% phase 3 (SEVER unlocks, faster cooldowns, more damage); each transition plays UNSEAL.
 */
public class KythraxEntity extends Monster {

    /**
     * Action ids stored in the synced ACTION value; 0 means idle, and any other id the switch does
     * not know ends at once through its default branch.
     */
    public static final int REND = 1, STEP = 2, CUT = 3, PRISON = 4, RAIN = 5, SEVER = 6, UNSEAL = 7;

    /**
     * All timings are ticks counted from the action's start; REND, for example, lasts 30 ticks and
     * swings at ticks 10 and 20.
     */
    public static final int REND_TICKS = 30, REND_HIT_A = 10, REND_HIT_B = 20;
    public static final int STEP_TICKS = 26, STEP_GONE = 8, STEP_BACK = 12, STEP_SLASH = 17;
    /**
     * CUT places its lines at tick 10 and they land 14 ticks later, at tick 24 of the 32-tick
     * action; CUT_LENGTH is each line's reach in blocks before a wall shortens it.
     */
    public static final int CUT_TICKS = 32, CUT_MARK = 10, CUT_DELAY = 14;
    public static final double CUT_LENGTH = 16.0;
    /**
     * PRISON marks at tick 8 and lands at 26; RAIN's last point is placed at tick 25 and lands at
     * 45, before the 48-tick action ends.
     */
    public static final int PRISON_TICKS = 30, PRISON_MARK = 8, PRISON_DELAY = 18;
    public static final int RAIN_TICKS = 48, RAIN_MARK = 10, RAIN_DELAY = 20;
    /**
     * SEVER strikes at tick 44 and hits only victims whose horizontal distance lies above
     * SEVER_SAFE and at most SEVER_REACH.
     */
    public static final int SEVER_TICKS = 64, SEVER_CUT = 44;
    public static final double SEVER_SAFE = 4.0, SEVER_REACH = 18.0;
    public static final int UNSEAL_TICKS = 44, UNSEAL_AT = 22;

    /**
     * Kept in synced entity data rather than plain fields so the client sees the current action,
     * its start tick and the phase; ACTION_START holds the game time truncated to int.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(KythraxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(KythraxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(KythraxEntity.class, EntityDataSerializers.INT);

    /** A delayed telegraph: CUT's line, PRISON's spire, RAIN's tremor. */
    private record Mark(Vec3 pos, Vec3 span, long at, int kind) {}

    /**
     * Pending delayed strikes, each resolved once by tickMarks when the game time reaches its at
     * value and then dropped.
     */
    private final List<Mark> marks = new ArrayList<>();
    /**
     * Entity ids already hit by the current swing, so one rend call damages each victim once;
     * begin and every swing tick clear it.
     */
    private final Set<Integer> struck = new HashSet<>();
    /**
     * Cooldowns in ticks; rend starts ready, while the other values are opening delays that count
     * down only while he is idle.
     */
    private int rendCooldown;
    private int stepCooldown = 60;
    private int cutCooldown = 50;
    private int prisonCooldown = 120;
    private int rainCooldown = 60;
    private int severCooldown = 80;

    public KythraxEntity(EntityType<? extends KythraxEntity> type, Level level) {
        super(type, level);
        this.xpReward = 600;
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 3000.0)
                .add(Attributes.ATTACK_DAMAGE, 50.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 22.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 10000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 400000.0)
                .add(TensuraAttributes.MAX_AURA, 300000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        // He starts idle (action 0) in phase 1.
        builder.define(PHASE, 1);
    }

    @Override
    protected void registerGoals() {
        // While CombatGoal runs it holds the MOVE and LOOK flags, so the lower-priority look
        // goals, which share the LOOK flag, wait until it stops.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ── State ────────────────────────────────────────────────────────────────────

    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    /** Ticks since the current action began, partial-tick smoothed. */
    public float actionAge(float partial) {
        // Example: an action begun at game time 1000, read at 1012 with partial 0.5, gives 12.5;
        // the server passes 0 and casts to int so the result matches the exact tick constants.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    private void begin(int action) {
        // The start is stamped with the current time so the age counts from 0; clearing struck and
        // stopping navigation give each action a fresh hit set and a standing start.
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.struck.clear();
        this.getNavigation().stop();
    }

    private void end() {
        // Only the action is cleared; cooldowns were already set when CombatGoal began the action.
        this.entityData.set(ACTION, 0);
    }

    /** Cooldown multiplier: shorter cooldowns in later phases. */
    private float pace() {
        // Example: REND's 40-tick cooldown becomes 30 in phase 2 and 22 in phase 3 after
        // CombatGoal rounds it.
        return phase() >= 3 ? 0.55F : phase() == 2 ? 0.75F : 1.0F;
    }

    private float damage(double scale) {
        // With the base attack of 50, a scale of 1.3 gives 65, or 81.25 in phase 3; the phase is
        // read when the hit lands, so a mark queued in phase 2 that lands in phase 3 gets the
        // bonus.
        return (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale
                * (phase() >= 3 ? 1.25 : 1.0));
    }

    private DamageSource space() {
        // Space-elemental damage attributed to him, used by the delayed marks and by SEVER, while
        // REND uses ordinary mob-attack damage.
        return TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.SPACE_ELEMENTAL, this);
    }

    /** Living, non-spectating, non-creative targets that are not allies, other Kythrax
     *  or mobs carrying a Labyrinth floor buff. */
    public boolean hostileTo(Entity other) {
        // Serves as the filter for every area query in this class.
        return other instanceof LivingEntity living
                && other != this
                && living.isAlive()
                && !other.isSpectator()
                && !(other instanceof KythraxEntity)
                && !(other instanceof Mob mob && LabyrinthMobBuffs.floorOf(mob) > 0)
                && !this.isAlliedTo(other)
                && (!(other instanceof Player player) || !player.isCreative());
    }

    /**
     * Turns toward the target's horizontal position by at most maxTurn degrees per call and
     * applies the result to body and head too; 0 freezes the facing and 360 snaps to it.
     * Subtracting 90 from the atan2 angle converts it to the yaw convention, where yaw 0 faces +Z.
     */
    private void face(@Nullable Entity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    private Vec3 fwd() {
        // Horizontal unit vector of the current yaw, with pitch 0.
        return Vec3.directionFromRotation(0.0F, this.getYRot());
    }

    /** Drops the point onto the floor, looking at most four blocks down. */
    private Vec3 ground(Vec3 at) {
        // Example: a point at y 64.5 over a solid block at 63 sits in block 64, whose block below
        // is solid, so y 64.0 is returned, the floor's top surface. A deeper drop leaves the point
        // at most four blocks lower, still in the air, and x and z are kept as given.
        BlockPos pos = BlockPos.containing(at);
        for (int i = 0; i < 4 && this.level().getBlockState(pos.below()).isAir(); i++) pos = pos.below();
        return new Vec3(at.x, pos.getY(), at.z);
    }

    private ServerLevel server() {
        // Null on the client, so every attack helper that calls this does nothing there.
        return this.level() instanceof ServerLevel level ? level : null;
    }

    // ── AI ───────────────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // Rend's cooldown ticks even during actions, while the others pause until he is idle, so
        // long actions do not use up the wait.
        if (this.rendCooldown > 0) this.rendCooldown--;
        if (!acting()) {
            if (this.stepCooldown > 0) this.stepCooldown--;
            if (this.cutCooldown > 0) this.cutCooldown--;
            if (this.prisonCooldown > 0) this.prisonCooldown--;
            if (this.rainCooldown > 0) this.rainCooldown--;
            if (this.severCooldown > 0) this.severCooldown--;
        }
        // Due marks resolve whatever he is doing, so strikes placed by an action still land after
        // it has ended.
        tickMarks();

        // Phase transitions fire once each, through the dedicated unseal action — and
        // preempt whatever he was doing.
        int next = this.getHealth() < this.getMaxHealth() * 0.25F ? 3
                : this.getHealth() < this.getMaxHealth() * 0.6F ? 2 : 1;
        // Example: 1700 of 3000 health is 56.7%, which gives phase 2; one blow from phase 1 to
        // below 25% jumps straight to 3 with a single UNSEAL. The phase only rises, so healing
        // never lowers it. A further drop during UNSEAL waits for UNSEAL to end, then starts
        // another.
        if (next > phase() && action() != UNSEAL) {
            this.entityData.set(PHASE, next);
            begin(UNSEAL);
            this.playSound(SoundEvents.WARDEN_ROAR, 2.5F, 1.3F);
        }

        if (!acting()) return;
        // Each exact tick test below fires once, because this runs once per server tick.
        int t = (int) actionAge(0.0F);
        LivingEntity target = this.getTarget();

        switch (action()) {
            case REND -> {
                // He turns up to 20 degrees per tick until tick 17 and then freezes, so the second
                // swing at tick 20 goes where he last faced.
                face(target, t < STEP_SLASH ? 20.0F : 0.0F);
                if (t == REND_HIT_A || t == REND_HIT_B) {
                    // Clearing before each swing lets one victim take both hits.
                    this.struck.clear();
                    rend(t == REND_HIT_A ? 0.9 : 1.1);
                }
                if (t >= REND_TICKS) end();
            }
            case STEP -> step(target, t);
            case CUT -> {
                face(target, t < CUT_MARK ? 16.0F : 0.0F);
                // CUT and PRISON need a target on their mark tick; without one the action plays
                // out and strikes nothing.
                if (t == CUT_MARK && target != null) cut(target);
                if (t >= CUT_TICKS) end();
            }
            case PRISON -> {
                face(target, 12.0F);
                if (t == PRISON_MARK && target != null) prison(target);
                if (t >= PRISON_TICKS) end();
            }
            case RAIN -> {
                face(target, 8.0F);
                // Six mortar points, one every three ticks.
                if (t >= RAIN_MARK && t < RAIN_MARK + 3 * 6 && (t - RAIN_MARK) % 3 == 0 && target != null) {
                    // Ticks 10, 13, 16, 19, 22 and 25 give indexes 0 to 5.
                    rain(target, (t - RAIN_MARK) / 3);
                }
                if (t >= RAIN_TICKS) end();
            }
            case SEVER -> {
                // Horizontal motion is cut to 20% each tick so he holds nearly still while
                // charging; vertical motion is kept so gravity still acts.
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.2, 1.0, 0.2));
                if (t % 10 == 0 && t < SEVER_CUT) {
                    // The rising pitch, from 0.5 at tick 0 to 1.3 at tick 40, warns that the
                    // strike is coming.
                    this.playSound(SoundEvents.BEACON_AMBIENT, 2.5F, 0.5F + t * 0.02F);
                }
                if (t == SEVER_CUT) sever();
                if (t >= SEVER_TICKS) end();
            }
            case UNSEAL -> {
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.2, 1.0, 0.2));
                if (t == UNSEAL_AT) unseal();
                if (t >= UNSEAL_TICKS) end();
            }
            default -> end();
        }
    }

    /**
     * Hits victims within 3.8 blocks of his position, measured to the near side of the victim by
     * subtracting half its width, inside a front arc where the dot product of at least 0.10 allows
     * about 84 degrees either side. A victim standing on his exact spot skips the arc test. The
     * knockback gets the negated forward vector, which pushes the victim along his facing, and the
     * sounds play whether or not anything is hit.
     */
    private void rend(double scale) {
        Vec3 fwd = fwd();
        boolean hit = false;
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(3.8, 1.0, 3.8), this::hostileTo)) {
            Vec3 flat = victim.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            if (flat.length() - victim.getBbWidth() * 0.5 > 3.8) continue;
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.10) continue; // front arc
            // add returns false when this swing has already struck the victim.
            if (!this.struck.add(victim.getId())) continue;

            if (victim.hurt(this.damageSources().mobAttack(this), damage(scale))) {
                hit = true;
                victim.knockback(0.8, -fwd.x, -fwd.z);
            }
        }
        this.playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.8F, 0.8F);
        this.playSound(SoundEvents.AMETHYST_BLOCK_HIT, 1.6F, 0.6F);
    }

    /**
     * Timeline: he turns until tick 8, shows the effect at 8 and rejects damage from 8 to 11,
     * reappears at 12, turns up to 30 degrees per tick, swings a 1.2-scale rend at 17 and ends at
     * 26.
     */
    private void step(@Nullable LivingEntity target, int t) {
        ServerLevel level = server();
        if (level == null) return;

        if (t < STEP_GONE) {
            face(target, 20.0F);
            return;
        }
        if (t == STEP_GONE) {
            VoidFxEntity.spawn(level, 29, this.position().add(0, this.getBbHeight() * 0.5, 0),
                    fwd(), 1.6F, 22);
            this.playSound(SoundEvents.ENDERMAN_TELEPORT, 2.0F, 0.5F);
        }
        if (t == STEP_BACK) {
            if (target != null) {
                // Behind is 2.4 blocks against the target's own look direction; lifting the point
                // a block before grounding lets it settle on a floor near the target's feet.
                Vec3 behind = target.position().subtract(Vec3.directionFromRotation(0.0F, target.getYRot()).scale(2.4));
                Vec3 at = ground(behind.add(0, 1.0, 0));
                // Behind the target first, else two blocks short of it along his own facing;
                // if neither spot is free he stays where he is.
                if (!level.noCollision(this, this.getType().getDimensions().makeBoundingBox(at))) {
                    // This fallback, the target's position minus his forward vector times 2, lies
                    // on his side of the target.
                    at = ground(target.position().add(this.fwd().scale(-2.0)).add(0, 1.0, 0));
                }
                if (level.noCollision(this, this.getType().getDimensions().makeBoundingBox(at))) {
                    this.teleportTo(at.x, at.y, at.z);
                    // After a teleport he snaps to face the target, so the slash at tick 17 starts
                    // aimed.
                    face(target, 360.0F);
                }
                // The effect and sound need only a target, so they play whether or not the
                // teleport happened.
                VoidFxEntity.spawn(level, 29, this.position().add(0, this.getBbHeight() * 0.5, 0),
                        fwd(), 1.6F, 22);
                this.playSound(SoundEvents.ENDERMAN_TELEPORT, 2.0F, 0.7F);
            }
        }
        if (t > STEP_BACK && t < STEP_SLASH) face(target, 30.0F);
        if (t == STEP_SLASH) {
            this.struck.clear();
            rend(1.2);
        }
        if (t >= STEP_TICKS) end();
    }

    private void cut(LivingEntity target) {
        ServerLevel level = server();
        if (level == null) return;

        Vec3 dir = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
        // A target standing on his exact spot gives no direction, so his facing is used instead.
        dir = dir.lengthSqr() < 1.0E-4 ? fwd() : dir.normalize();
        Vec3 from = ground(this.position().add(dir.scale(1.2)).add(0, 0.5, 0));
        int lines = phase() >= 2 ? 3 : 1;

        for (int i = 0; i < lines; i++) {
            // With three lines the turns are -0.35, 0 and 0.35 radians, about 20 degrees apart,
            // centred on the target; one line gets 0. The vector below rotates dir by that angle
            // about the vertical axis.
            double turn = (i - (lines - 1) * 0.5) * 0.35;
            Vec3 d = new Vec3(
                    dir.x * Math.cos(turn) - dir.z * Math.sin(turn), 0.0,
                    dir.x * Math.sin(turn) + dir.z * Math.cos(turn));
            Vec3 end = from.add(d.scale(CUT_LENGTH));
            // The ray is raised one block so the floor itself does not stop it; a wall cuts the
            // line short, and the hit point is lowered back to floor height.
            BlockHitResult hit = level.clip(new ClipContext(
                    from.add(0, 1, 0), end.add(0, 1, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 stop = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation().subtract(0, 1, 0);
            // The span is flattened so each mark is a horizontal segment starting at from.
            Vec3 span = stop.subtract(from).multiply(1.0, 0.0, 1.0);
            this.marks.add(new Mark(from, span, level.getGameTime() + CUT_DELAY, CUT));
            VoidFxEntity.spawn(level, 30, from, span, 1.0F, 32);
        }
        this.playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 2.0F, 0.5F);
    }

    private void prison(LivingEntity target) {
        ServerLevel level = server();
        if (level == null) return;

        // The spot is fixed where the target stands now, so a target that moves more than 1.6
        // blocks in the next 18 ticks escapes.
        Vec3 at = ground(target.position().add(0, 0.5, 0));
        this.marks.add(new Mark(at, Vec3.ZERO, level.getGameTime() + PRISON_DELAY, PRISON));
        VoidFxEntity.spawn(level, 31, at, Vec3.ZERO, 1.6F, 58);
        this.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.5F);
    }

    private void rain(LivingEntity target, int index) {
        ServerLevel level = server();
        if (level == null) return;

        // The first mortar lands on the target, the rest scattered around where its motion carries it.
        Vec3 at;
        if (index == 0) {
            at = target.position();
        } else {
            // The angle is index times 2.4 radians plus up to 1 radian of jitter, and the radius
            // runs from 2 to 6 blocks. The ring is centred on the target shifted by 12 ticks of
            // its horizontal velocity, so a still target gets a ring around its own spot.
            double a = index * 2.4 + this.random.nextDouble();
            double r = 2.0 + this.random.nextDouble() * 4.0;
            at = target.position().add(target.getDeltaMovement().multiply(1.0, 0.0, 1.0).scale(12.0))
                    .add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }
        at = ground(at.add(0, 0.5, 0));
        this.marks.add(new Mark(at, Vec3.ZERO, level.getGameTime() + RAIN_DELAY, RAIN));
        VoidFxEntity.spawn(level, 32, at, Vec3.ZERO, 1.6F, 40);
        // Only the first point sounds, which keeps the six placements from stacking the same
        // sound.
        if (index == 0) this.playSound(SoundEvents.BEACON_ACTIVATE, 2.0F, 1.5F);
    }

    private void sever() {
        ServerLevel level = server();
        if (level == null) return;

        this.playSound(SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.6F);
        this.playSound(SoundEvents.GLASS_BREAK, 3.0F, 0.4F);

        // The box reaches 18 blocks sideways and 3 vertically; the distance check then keeps only
        // the ring outside the 4-block safe zone.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(SEVER_REACH, 3.0, SEVER_REACH), this::hostileTo)) {
            double dist = victim.position().subtract(this.position()).multiply(1.0, 0.0, 1.0).length();
            if (dist <= SEVER_SAFE || dist > SEVER_REACH) continue;
            // Resetting invulnerableTime lets the hit land even on a victim that was hurt moments
            // before.
            victim.invulnerableTime = 0;
            // Only phase 3 can begin SEVER, so at base attack this deals 2.2 × 50 × 1.25 = 137.5;
            // Slowness with amplifier 2 lasts 60 ticks and is given only when the hurt succeeds.
            if (victim.hurt(space(), damage(2.2))) {
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), this);
            }
        }
    }

    private void unseal() {
        ServerLevel level = server();
        if (level == null) return;

        VoidFxEntity.spawn(level, 29, this.position().add(0, this.getBbHeight() * 0.6, 0),
                fwd(), 3.2F, 30);
        this.playSound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 1.0F);

        // The box is inflated by 6 with no distance check, so victims near its corners are pushed
        // too; each gets 1.6 horizontal speed away from him plus 0.45 upward.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(6.0), this::hostileTo)) {
            Vec3 push = victim.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            push = push.lengthSqr() < 1.0E-4 ? fwd() : push.normalize();
            victim.setDeltaMovement(victim.getDeltaMovement().add(push.x * 1.6, 0.45, push.z * 1.6));
            // hurtMarked makes the new velocity reach the client.
            victim.hurtMarked = true;
            victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0), this);
        }
        // Heals 5% of max health, 150 at the base 3000.
        this.heal(this.getMaxHealth() * 0.05F);
    }

    /** Delayed judgments: CUT's line, PRISON's spire, RAIN's tremor land here. */
    private void tickMarks() {
        if (this.marks.isEmpty()) return;
        long now = this.level().getGameTime();
        // Marks still waiting go into a fresh list and replace the old one after the loop, so the
        // list is not changed while it is iterated and fired marks are dropped.
        List<Mark> left = new ArrayList<>();

        for (Mark mark : this.marks) {
            if (now < mark.at()) {
                left.add(mark);
                continue;
            }
            switch (mark.kind()) {
                case CUT -> {
                    Vec3 a = mark.pos();
                    Vec3 b = a.add(mark.span());
                    double len = mark.span().length();
                    // A zero-length span gives d of zero, so every victim is measured against the
                    // start point a.
                    Vec3 d = len < 1.0E-4 ? Vec3.ZERO : mark.span().scale(1.0 / len);
                    for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(a, b).inflate(1.5, 3.0, 1.5), this::hostileTo)) {
                        Vec3 rel = victim.position().subtract(a);
                        // Projects the victim onto the segment and clamps to its ends. Example: a
                        // at (0,64,0), span (10,0,0), victim 0.6 wide at (12,64,0.5): along clamps
                        // to 10 and near is (10,64,0). The distance of about 2.06 exceeds 1.3, so
                        // the victim is missed.
                        double along = Mth.clamp(rel.dot(d), 0.0, len);
                        Vec3 near = a.add(d.scale(along));
                        if (victim.position().subtract(near).multiply(1.0, 0.0, 1.0).length()
                                > 1.0 + victim.getBbWidth() * 0.5) continue;
                        victim.invulnerableTime = 0; // overlapping lines each land
                        victim.hurt(space(), damage(1.3));
                    }
                    this.level().playSound(null, BlockPos.containing(a.lerp(b, 0.5)),
                            SoundEvents.GLASS_BREAK, this.getSoundSource(), 2.0F, 0.5F);
                }
                case PRISON -> {
                    for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(mark.pos(), mark.pos()).inflate(1.6, 3.0, 1.6), this::hostileTo)) {
                        // Unlike the other kinds, this radius of 1.6 does not add the victim's
                        // half-width.
                        if (victim.position().subtract(mark.pos()).multiply(1.0, 0.0, 1.0).length() > 1.6) continue;
                        victim.invulnerableTime = 0;
                        // Petrification for 40 ticks is given only when the hurt succeeds.
                        if (victim.hurt(space(), damage(0.8))) {
                            victim.addEffect(new MobEffectInstance(
                                    TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION), 40, 0), this);
                        }
                    }
                    this.level().playSound(null, BlockPos.containing(mark.pos()),
                            SoundEvents.AMETHYST_BLOCK_BREAK, this.getSoundSource(), 2.0F, 0.6F);
                }
                // RAIN marks are the only other kind queued, so they land here.
                default -> {
                    for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(mark.pos(), mark.pos()).inflate(1.6, 3.0, 1.6), this::hostileTo)) {
                        if (victim.position().subtract(mark.pos()).multiply(1.0, 0.0, 1.0).length()
                                > 1.6 + victim.getBbWidth() * 0.5) continue;
                        victim.invulnerableTime = 0;
                        if (victim.hurt(space(), damage(1.0))) {
                            // A successful hit adds 0.5 of downward speed, and hurtMarked sends
                            // that velocity to the client.
                            victim.setDeltaMovement(victim.getDeltaMovement().add(0, -0.5, 0));
                            victim.hurtMarked = true;
                        }
                    }
                    this.level().playSound(null, BlockPos.containing(mark.pos()),
                            SoundEvents.TRIDENT_HIT, this.getSoundSource(), 2.0F, 0.5F);
                }
            }
        }
        this.marks.clear();
        this.marks.addAll(left);
    }

    // ── Trait ────────────────────────────────────────────────────────────────────

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune to suffocation and fall damage.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Untouchable while vanished during STEP.
        if (action() == STEP && actionAge(0.0F) >= STEP_GONE && actionAge(0.0F) < STEP_BACK) {
            // Damage is rejected during STEP ticks 8 to 11, the span between the departure effect
            // and the reappearance.
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the phase is written here; on read, a missing key gives 0, which the clamp turns
        // into phase 1.
        tag.putInt("Phase", phase());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(PHASE, Mth.clamp(tag.getInt("Phase"), 1, 3));
    }

    // ── Sound ────────────────────────────────────────────────────────────────────

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WARDEN_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.AMETHYST_BLOCK_STEP, 1.0F, 0.5F);
    }

    @Override
    protected float getSoundVolume() {
        return 2.0F;
    }

    @Override
    public float getVoicePitch() {
        // Pitch runs from 0.5 up to 0.6.
        return 0.5F + this.random.nextFloat() * 0.1F;
    }

    /**
     * Chooses the next action while he is idle and paths toward the target between actions; while
     * an action runs, the goal only keeps navigation stopped.
     */
    private static final class CombatGoal extends Goal {

        private final KythraxEntity warden;
        /**
         * Ticks until the next path request to the target.
         */
        private int repath;

        CombatGoal(KythraxEntity warden) {
            this.warden = warden;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.warden.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // The goal stays active while an action plays out, even after the target dies, so
            // navigation stays stopped until the action ends.
            return this.warden.acting() || canUse();
        }

        @Override
        public void stop() {
            this.warden.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            KythraxEntity w = this.warden;
            if (w.acting()) {
                // Hold position while an action plays out.
                w.getNavigation().stop();
                return;
            }
            LivingEntity target = w.getTarget();
            if (target == null || !target.isAlive()) return;
            w.getLookControl().setLookAt(target, 30.0F, 30.0F);

            double dist = w.distanceTo(target);
            boolean sees = w.getSensing().hasLineOfSight(target);
            // Each roll-gated action gets 1 chance in 10 per idle tick in phase 1, 1 in 8 in phase
            // 2 and 1 in 6 in phase 3, provided its other conditions hold. Roll 0 is used only by
            // SEVER, so in phases 1 and 2 it can start nothing but a rend.
            int roll = w.getRandom().nextInt(w.phase() >= 3 ? 6 : w.phase() == 2 ? 8 : 10);
            float pace = w.pace();

            if (w.phase() >= 3 && w.severCooldown <= 0 && dist < SEVER_REACH && roll == 0) {
                // SEVER's 320-tick cooldown is fixed and not scaled by pace.
                w.severCooldown = 320;
                w.begin(SEVER);
                w.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 0.6F);
                return;
            }

            // Close-range rend needs no roll.
            if (dist < 3.4 && w.rendCooldown <= 0) {
                // Example: with pace 0.55, 40 × 0.55 rounds to 22 ticks.
                w.rendCooldown = Math.round(40 * pace);
                w.begin(REND);
                return;
            }
            // STEP is picked only at mid range, from 5 to 20 blocks, where the teleport closes
            // distance.
            if (dist > 5.0 && dist < 20.0 && w.stepCooldown <= 0 && roll == 1) {
                w.stepCooldown = Math.round(120 * pace);
                w.begin(STEP);
                return;
            }
            if (sees && dist > 3.0 && dist < 16.0 && w.cutCooldown <= 0 && roll == 2) {
                w.cutCooldown = Math.round(110 * pace);
                w.begin(CUT);
                return;
            }
            if (sees && w.prisonCooldown <= 0 && roll == 3) {
                w.prisonCooldown = Math.round(200 * pace);
                w.begin(PRISON);
                return;
            }
            if (w.phase() >= 2 && w.rainCooldown <= 0 && roll == 4) {
                w.rainCooldown = Math.round(180 * pace);
                w.begin(RAIN);
                return;
            }

            if (--this.repath <= 0) {
                // A new path is requested every 4 to 9 ticks; when moveTo reports no path, 10 more
                // ticks pass before the next try.
                this.repath = 4 + w.getRandom().nextInt(6);
                if (!w.getNavigation().moveTo(target, 1.0)) this.repath += 10;
            }
        }
    }
}
