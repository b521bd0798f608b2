/*
 * Defines a tamable familiar that is summoned beside an owner in one of three kinds. The kind is
 * read from the entity type and decides walking or flying movement, melee or ranged bolt attacks,
 * fire immunity and which config stats apply. summon creates the familiar, places it, tames it,
 * applies the stats and adds it to the world. Each server AI step then discards it once the owner
 * is gone and pulls it back past the leash range. The time of the last attack and the bolt target
 * are synced to clients, where the client tick uses the attack time to blend a sitting pose.
 */
package com.github.ixrotro.trnightmare.entity.sleighbeggy;

import com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy.SleighBeggyCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.registry.entity.SleighFamiliarRegistration;

import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One of the three summonable familiars: Ruth, a fire spirit, or a wyrmling.
 * Ruth walks; the other two fly.
 */
public class SleighFamiliarEntity extends TensuraTamableEntity {
    /**
     * The id is the lowercased name: FIRE_SPIRIT gives "fire_spirit" and the lang key
     * "entity.trnightmare.sleigh_fire_spirit".
     */
    public enum Kind {
        RUTH, FIRE_SPIRIT, WYRMLING;

        public String id() { return name().toLowerCase(Locale.ROOT); }

        public String langKey() { return "entity.trnightmare.sleigh_" + id(); }

        /**
         * Linear scan that only matches exact lowercase ids, so "FIRE_SPIRIT" or an unknown id
         * returns null.
         */
        @Nullable public static Kind byId(String id) {
            for (Kind kind : values()) if (kind.id().equals(id)) return kind;
            return null;
        }
    }

    /**
     * Sitting stays suppressed until more than ATTACK_TICKS + 4 = 12 ticks have passed since the
     * last attack.
     */
    public static final int ATTACK_TICKS = 8;

    public static final int BOLT_TICKS = 8;

    /**
     * Game time of the last attack, cut to int; its default of -1000 makes attackAge large from
     * the start, so a fresh familiar may sit.
     */
    private static final EntityDataAccessor<Integer> ATTACK_START =
            SynchedEntityData.defineId(SleighFamiliarEntity.class, EntityDataSerializers.INT);

    /** Synced bolt target entity id (-1 = none). */
    private static final EntityDataAccessor<Integer> BOLT_TARGET =
            SynchedEntityData.defineId(SleighFamiliarEntity.class, EntityDataSerializers.INT);

    /**
     * Client-only state: idleTicks counts consecutive still ticks on the ground, and sit and sitO
     * are the current and previous sit blend from 0 to 1.
     */
    private int idleTicks;
    private float sit;
    private float sitO;

    public SleighFamiliarEntity(EntityType<? extends SleighFamiliarEntity> type, Level level) {
        super(type, level);
        // Flying kinds get hovering flight control with a maximum turn of 20 and no gravity.
        if (flies()) {
            this.moveControl = new FlyingMoveControl(this, 20, true);
            this.setNoGravity(true);
        }
    }

    /** Default stats for a familiar; {@link #applyConfig} retunes them from the config. */
    public static AttributeSupplier.Builder createAttributes() {
        return TensuraTamableEntity.setAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ATTACK_DAMAGE, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.50)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /**
     * Builds and spawns a familiar of the given kind beside {@code owner}, tames it to
     * them and marks it as their permanent minion.
     */
    @Nullable
    public static SleighFamiliarEntity summon(ServerLevel level, LivingEntity owner, Kind kind, double sideways) {
        // If the registered type cannot create an entity, nothing is spawned and null is returned.
        SleighFamiliarEntity familiar = SleighFamiliarRegistration.type(kind).create(level);
        if (familiar == null) return null;

        // The look direction uses yaw only, and side is that direction turned 90 degrees in the
        // horizontal plane. Example: an owner at the origin with yaw 0 looks along (0,0,1), and
        // sideways 2 places the familiar at (-2, 0, 1.5), or 0.6 higher for flyers.
        Vec3 look = Vec3.directionFromRotation(0, owner.getYRot());
        Vec3 side = new Vec3(-look.z, 0, look.x);
        Vec3 at = owner.position().add(look.scale(1.5)).add(side.scale(sideways))
                .add(0, familiar.flies() ? 0.6 : 0.0, 0);
        familiar.moveTo(at.x, at.y, at.z, owner.getYRot(), 0);
        familiar.setOwnerUUID(owner.getUUID());
        familiar.setTame(true, false);
        // Stats are set before addFreshEntity, so the familiar enters the world with its
        // configured health instead of the default 300.
        familiar.applyConfig();

        // Permanent minion of the owner.
        TensuraStorages.getExistenceFrom(familiar).setPermanentOwner(owner.getUUID());
        level.addFreshEntity(familiar);
        return familiar;
    }

    /** Re-tunes this kind's stats from {@link SleighBeggyConfig}. */
    private void applyConfig() {
        SleighBeggyConfig cfg = SleighBeggyConfig.get();
        switch (kind()) {
            case RUTH -> stats(cfg.ruthHealth, cfg.ruthAttack, cfg.ruthSpeed);
            case FIRE_SPIRIT -> stats(cfg.fireSpiritHealth, cfg.fireSpiritAttack, cfg.fireSpiritSpeed);
            case WYRMLING -> stats(cfg.wyrmlingHealth, cfg.wyrmlingAttack, cfg.wyrmlingSpeed);
        }
        // Health is refilled because raising max health alone would leave current health at the
        // old value.
        setHealth(getMaxHealth());
    }

    private void stats(double health, double attack, double speed) {
        // Health is clamped to at least 1 and attack to at least 0; speed is not clamped and is
        // used for both walking and flying.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, attack));
        setBase(Attributes.MOVEMENT_SPEED, speed);
        setBase(Attributes.FLYING_SPEED, speed);
    }

    private void setBase(Holder<Attribute> attribute, double v) {
        AttributeInstance instance = getAttribute(attribute);
        // An attribute this entity lacks is skipped without error.
        if (instance != null) instance.setBaseValue(v);
    }

    public float sitAmount(float partialTick) {
        // Interpolates between the last two ticks' sit values for smooth rendering between ticks.
        return Mth.lerp(partialTick, sitO, sit);
    }

    @Override
    public void tick() {
        super.tick();
        // Only clients compute the sit blend; on the server sit stays 0.
        if (level().isClientSide()) {
            // Squared horizontal movement since the last tick; the 1.0E-4 threshold equals 0.01
            // blocks.
            double moved = (getX() - this.xo) * (getX() - this.xo) + (getZ() - this.zo) * (getZ() - this.zo);
            boolean grounded = onGround() && moved < 1.0E-4 && this.attackAge(0) > ATTACK_TICKS + 4;
            idleTicks = grounded ? idleTicks + 1 : 0;
            sitO = sit;
            // Eases sit 14% of the way toward its target each tick. The target becomes 1 after
            // more than 60 idle ticks, so sit goes 0, 0.14, 0.26. Any movement resets idleTicks,
            // and sit eases back to 0.
            sit += ((idleTicks > 60 ? 1f : 0f) - sit) * 0.14f;
        }
    }

    public Kind kind() {
        return SleighFamiliarRegistration.kindOf(this.getType());
    }

    public boolean flies() {
        return kind() != Kind.RUTH;
    }

    public float attackAge(float partialTick) {
        // Example: an attack stored at time 5000, read at time 5003 with partialTick 0.5, gives
        // 3.5.
        return (level().getGameTime() - this.entityData.get(ATTACK_START)) + partialTick;
    }

    /** The fire spirit's bolt target, or null. */
    @Nullable
    public Entity boltTarget() {
        int id = this.entityData.get(BOLT_TARGET);
        // An id of -1 means no target; the lookup also yields null when no entity with that id is
        // loaded.
        return id < 0 ? null : level().getEntity(id);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK_START, -1000);
        builder.define(BOLT_TARGET, -1);
    }

    @Override
    protected @NotNull PathNavigation createNavigation(@NotNull Level level) {
        // Flyers use flying navigation that can float and pass open doors but not open them; Ruth
        // keeps ground navigation.
        if (flies()) {
            FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
            navigation.setCanOpenDoors(false);
            navigation.setCanFloat(true);
            navigation.setCanPassDoors(true);
            return navigation;
        }
        return super.createNavigation(level);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Fire spirits attack at range; the others melee.
        if (kind() == Kind.FIRE_SPIRIT) {
            this.goalSelector.addGoal(2, new BoltGoal(this));
        } else {
            this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        }
        // Follows at speed 1.2, starting once farther than 6 blocks and stopping within 2.5.
        this.goalSelector.addGoal(4, new FollowOwnerGoal(this, 1.2, 6.0f, 2.5f));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // A lower number means higher priority, so defending the owner comes before retaliating
        // for itself.
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    @Override
    public boolean doHurtTarget(@NotNull Entity target) {
        // Stamps the attack time so clients can time the attack and keep the familiar from
        // sitting.
        this.entityData.set(ATTACK_START, (int) level().getGameTime());
        return super.doHurtTarget(target);
    }

    /** The fire spirit hurls a bolt; the range is capped in {@link BoltGoal}. */
    private void bolt(LivingEntity target) {
        this.entityData.set(ATTACK_START, (int) level().getGameTime());
        // The synced target id lets clients find what the bolt hits; it is not cleared in this
        // class.
        this.entityData.set(BOLT_TARGET, target.getId());
        // Clearing the hit cooldown lets each bolt land even right after other damage; fire is
        // applied only if the hit counted.
        target.invulnerableTime = 0;
        if (target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
            target.igniteForSeconds(3.0f);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.NEUTRAL, 0.8f, 1.3f);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity owner = this.getOwner();
        // Because the familiar is also never saved, it exists only while its owner is alive and in
        // the same level.
        if (owner == null || !owner.isAlive() || owner.level() != this.level()) {
            this.discard();
            return;
        }
        double leash = SleighBeggyConfig.get().leashRange;
        // Compares squared distances; a leash of 32 gives a limit of 1024. After teleporting onto
        // the owner, one block up for flyers, the old path is stopped so it cannot lead the
        // familiar away again.
        if (this.distanceToSqr(owner) > leash * leash) {
            Vec3 at = owner.position().add(0, flies() ? 1 : 0, 0);
            this.teleportTo(at.x, at.y, at.z);
            this.getNavigation().stop();
        }
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // The owner is read before super.die, while the familiar is still alive.
        LivingEntity owner = this.getOwner();
        super.die(source);
        if (!level().isClientSide() && owner != null) {
            // The death is reported only on the server and only if the familiar had an owner.
            SleighBeggyCombat.familiarDied(owner, this);
        }
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // No suffocating in walls and no fall damage.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)) return true;
        // Fire spirits don't burn.
        if (kind() == Kind.FIRE_SPIRIT && (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.LAVA))) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // not saved with the chunk
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns it; removal is left to customServerAiStep.
        return false;
    }

    @Override
    public boolean isFood(@NotNull ItemStack stack) {
        return false;
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(@NotNull ServerLevel level, @NotNull AgeableMob other) {
        return null;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, @NotNull BlockState state, @NotNull BlockPos pos) {
        // Flyers skip fall-distance handling entirely.
        if (!flies()) super.checkFallDamage(y, onGround, state, pos);
    }

    /** Fire spirit: close to bolt range with line of sight and hurl a bolt on cooldown; never melee. */
    private static final class BoltGoal extends Goal {
        private final SleighFamiliarEntity mob;
        /**
         * Both fields are tick countdowns that start at 0, so the first bolt or re-path happens at
         * once.
         */
        private int cooldown;
        private int repath;

        BoltGoal(SleighFamiliarEntity mob) {
            this.mob = mob;
            // Claims movement and looking, so lower-priority goals that use them, such as
            // following the owner, pause while it runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            // canContinueToUse is not overridden, so the goal keeps running for as long as this
            // check holds.
            return target != null && target.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Running every tick makes cooldown and repath count real ticks.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = mob.getTarget();
            if (target == null) return;
            SleighBeggyConfig cfg = SleighBeggyConfig.get();
            mob.getLookControl().setLookAt(target, 30.0f, 30.0f);

            double range = cfg.fireSpiritBoltRange;
            // A shot needs the target inside the configured range, compared squared, and in line
            // of sight.
            boolean canShoot = mob.distanceToSqr(target) < range * range && mob.getSensing().hasLineOfSight(target);
            if (canShoot) {
                mob.getNavigation().stop();
                // Cooldown counts down only while a shot is possible, with a floor of 1; a
                // configured cooldown of 20 gives one bolt every 20 ticks.
                if (--cooldown <= 0) {
                    cooldown = Math.max(1, cfg.fireSpiritBoltCooldown);
                    mob.bolt(target);
                }
            } else if (--repath <= 0) {
                // Out of range or out of sight, the path to the target is recomputed every 8 ticks
                // at speed 1.2.
                repath = 8;
                mob.getNavigation().moveTo(target, 1.2);
            }
        }
    }
}
