/*
 * Drives a medium spirit through one server tick at a time: customServerAiStep first consumes a
 * greater-form request queued by finalizeSpawn, then counts down the called life, then fires the
 * subclass special on a cooldown when the target is in range and sight. startAction writes an
 * action code, its start tick and a world point into synced data, which the spirit* getters read
 * back for animation. Subclasses supply the wander goal, the special and darkSpirit, which picks
 * the element, taming essence and greater counterpart.
 */
package com.github.ixrotro.trnightmare.entity.spirit;

import com.github.ixrotro.trnightmare.config.mob.LightDarkSpiritConfig;
import com.github.ixrotro.trnightmare.registry.entity.LightDarkSpiritRegistration;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.entity.template.TensuraRideableEntity;
import io.github.manasmods.tensura.entity.template.subclass.IElementalSpirit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Shared base for the medium light / dark spirits. They tame with Holy / Daemon Essence, fight with Light or
 * Darkness, and may turn into a greater spirit when spawned naturally. Each publishes a swing ({@link #ACTION} 1)
 * and a special ({@link #ACTION} 2) as synced data for animation; {@link #calledLife} backs the transient called form.
 */
public abstract class MediumElementSpiritEntity extends TensuraRideableEntity implements IElementalSpirit, LightDarkSpirit {
    /**
     * Action code: 0 until the first action, 1 after a melee swing, 2 after a special.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(MediumElementSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Starts at -1000 so that spiritActionAge is already at least 1000 ticks before any action has
     * been recorded.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(MediumElementSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Stored as a float Vector3f because the VECTOR3 serializer carries that type; spiritActionAt
     * widens it back to a Vec3.
     */
    private static final EntityDataAccessor<Vector3f> ACTION_AT = SynchedEntityData.defineId(MediumElementSpiritEntity.class, EntityDataSerializers.VECTOR3);

    private static final String TAG_LIFE = "CalledLife";

    /** Ticks until a called spirit despawns; -1 for a permanent spirit. */
    private int calledLife = -1;
    /**
     * Ticks left before the special may fire again; it is not written to NBT, so it restarts at 0
     * after a reload.
     */
    private int specialCooldown;
    /** Queued by {@link #finalizeSpawn} for the greater transform on the next server tick. */
    private boolean becomeGreater;

    protected MediumElementSpiritEntity(EntityType<? extends MediumElementSpiritEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, -1000);
        builder.define(ACTION_AT, new Vector3f());
    }

    // ---- action (animation) state ----

    @Override
    public int spiritAction() {
        return this.entityData.get(ACTION);
    }

    @Override
    public float spiritActionAge(float partialTick) {
        // For example, a start of 500, a game time of 510 and a partial tick of 0.25 give an age
        // of 10.25 ticks.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partialTick;
    }

    @Override
    public int spiritActionStart() {
        return this.entityData.get(ACTION_START);
    }

    @Override
    public Vec3 spiritActionAt() {
        Vector3f at = this.entityData.get(ACTION_AT);
        return new Vec3(at.x, at.y, at.z);
    }

    protected void startAction(int code, Vec3 at) {
        this.entityData.set(ACTION, code);
        // The long game time is cast to int to fit the INT serializer.
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.entityData.set(ACTION_AT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    // ---- called form ----

    /** Marks this entity as a transient called spirit that vanishes after the given ticks. */
    public void setCalledLife(int ticks) {
        // Any value of 0 or more makes the spirit transient: 1 decrements to 0 and 0 decrements to
        // -1, so both despawn on the next server tick.
        this.calledLife = ticks;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written even when it is -1, although shouldBeSaved keeps a called spirit out of the
        // save.
        tag.putInt(TAG_LIFE, this.calledLife);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without the key loads as a permanent spirit.
        this.calledLife = tag.contains(TAG_LIFE) ? tag.getInt(TAG_LIFE) : -1;
    }

    // ---- AI ----

    @Override
    protected void registerGoals() {
        // A lower number wins; the subclass wander goal fills slot 5, between following the owner
        // and looking at players.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        this.goalSelector.addGoal(4, new FollowOwnerGoal(this, 1.2, 8.0F, 3.0F));
        addWanderGoal();
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    /** Adds this spirit's wander goal. */
    protected abstract void addWanderGoal();

    /** The special fired at {@code target} with the given damage. */
    protected abstract void useSpecial(LivingEntity target, float damage);

    @Override
    public boolean doHurtTarget(@NotNull Entity target) {
        // Records the swing before the damage is applied, so the animation data is set whether or
        // not the hit lands.
        startAction(1, target.position());
        return super.doHurtTarget(target);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The flag is cleared before the transform so it runs only once; the early return skips
        // the rest of the tick for the discarded entity.
        if (this.becomeGreater) {
            this.becomeGreater = false;
            turnGreater();
            return;
        }
        // Only a non-negative life counts down; -1 never reaches this decrement.
        if (this.calledLife >= 0 && --this.calledLife <= 0) {
            discard();
            return;
        }

        // Counts down on every tick, even with no target, so the cooldown also elapses while the
        // spirit is idle.
        if (this.specialCooldown > 0) this.specialCooldown--;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || this.specialCooldown > 0) return;
        LightDarkSpiritConfig cfg = LightDarkSpiritConfig.get();
        // Compares squared distances, so a range of 10 allows a squared distance of up to 100.
        if (distanceToSqr(target) > cfg.mediumSpecialRange * cfg.mediumSpecialRange || !getSensing().hasLineOfSight(target))
            return;
        // With a configured cooldown of 40 set at tick T, the count reaches 0 at T+40 and the
        // special fires again on that tick.
        this.specialCooldown = Math.max(1, cfg.mediumSpecialCooldown);
        // Aims the animation at the centre of the target's box rather than at its feet.
        startAction(2, target.getBoundingBox().getCenter());
        // Damage scales with the attack attribute; for example, an attack of 20 and a multiplier
        // of 1.5 give 30.
        useSpecial(target, (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * cfg.mediumSpecialDamage));
    }

    /** Replaces this medium spirit with its greater counterpart, spawned one block higher with the same yaw. */
    private void turnGreater() {
        // Only a server level can create and add entities.
        if (!(level() instanceof ServerLevel server)) return;
        // create may return null.
        GreaterElementSpiritEntity greater = LightDarkSpiritRegistration.greater(darkSpirit()).create(server);
        if (greater != null) {
            // Spawned one block higher, keeping this spirit's yaw, with pitch reset to 0.
            greater.moveTo(getX(), getY() + 1.0, getZ(), getYRot(), 0.0f);
            greater.finalizeSpawn(server, server.getCurrentDifficultyAt(blockPosition()), MobSpawnType.NATURAL, null);
            server.addFreshEntity(greater);
        }
        // Runs even when create returns null, so the medium spirit is then removed without a
        // replacement.
        discard();
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        @Nullable SpawnGroupData data) {
        // Only natural, chunk-generation and structure spawns roll; a chance of 0.1 gives the
        // greater form about one time in ten.
        if ((reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION || reason == MobSpawnType.STRUCTURE)
                && getRandom().nextDouble() < LightDarkSpiritConfig.get().greaterSpawnChance)
            this.becomeGreater = true;
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public Element getElemental() {
        return darkSpirit() ? Element.DARKNESS : Element.LIGHT;
    }

    @Override
    public SpiritualMagic.SpiritLevel getSpiritLevel() {
        return SpiritualMagic.SpiritLevel.MEDIUM;
    }

    @Override
    public boolean isTamingFood(@NotNull ItemStack stack) {
        // Tames only with the essence matching its element: Daemon for dark spirits, Holy for
        // light ones.
        return SpiritHits.isEssence(stack, darkSpirit());
    }

    @Override
    public boolean isFood(@NotNull ItemStack stack) {
        // No item counts as food, so feeding cannot be used to breed or heal it.
        return false;
    }

    @Override
    public boolean isSaddleRequired() {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Immune to suffocation inside blocks and to fall damage, in addition to whatever the
        // parent already blocks.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || super.isInvulnerableTo(source);
    }

    /** A transient called spirit is never written to the world save. */
    @Override
    public boolean shouldBeSaved() {
        // A called spirit (calledLife of 0 or more) is never saved, whatever the parent returns.
        return this.calledLife < 0 && super.shouldBeSaved();
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
        // Returns no offspring, so breeding produces nothing.
        return null;
    }
}
