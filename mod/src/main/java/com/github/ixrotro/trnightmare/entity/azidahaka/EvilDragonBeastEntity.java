/*
 * A tamed summon that produce spawns beside its owner, copying the owner's health, attack, armor
 * and energy pools before adding it to the level. It fights and follows through vanilla goals, and
 * it removes itself on the server once it has no owner UUID or its loaded owner is dead. Each
 * melee hit stores the current game tick in a synced field, so attackAge can report on either side
 * how long ago the last hit happened.
 */
package com.github.ixrotro.trnightmare.entity.azidahaka;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AziDahakaSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.EvilDragonBeastRegistration;

import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EvilDragonBeastEntity extends TensuraTamableEntity {
    public static final int ATTACK_TICKS = 10;
    /**
     * Game tick of the most recent melee hit, synced to clients and written only by doHurtTarget.
     */
    private static final EntityDataAccessor<Integer> ATTACK_START = SynchedEntityData
            .defineId(EvilDragonBeastEntity.class, EntityDataSerializers.INT);

    public EvilDragonBeastEntity(EntityType<? extends EvilDragonBeastEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TensuraTamableEntity.setAttributes()
                .add(Attributes.MAX_HEALTH, 100.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Nullable
    public static EvilDragonBeastEntity produce(ServerLevel level, LivingEntity owner) {
        // create can return null, and in that case nothing is spawned and the caller gets null.
        EvilDragonBeastEntity beast = EvilDragonBeastRegistration.EVIL_DRAGON_BEAST.get().create(level);
        if (beast == null) return null;
        // The direction comes from the owner's yaw with zero pitch, so the offset is always
        // horizontal. For example, yaw 0 gives the unit vector (0, 0, 1), and the beast lands 2.5
        // blocks further along +Z at the owner's height.
        var ahead = Vec3.directionFromRotation(0F, owner.getYRot()).scale(2.5D);
        beast.moveTo(owner.getX() + ahead.x, owner.getY(), owner.getZ() + ahead.z, owner.getYRot(), 0F);
        beast.setOwnerUUID(owner.getUUID());
        beast.setTame(true, false);
        // Stats are copied before addFreshEntity, so the beast enters the level already carrying
        // the owner's values.
        beast.copyStats(owner);
        TensuraStorages.getExistenceFrom(beast).setPermanentOwner(owner.getUUID());
        level.addFreshEntity(beast);
        return beast;
    }

    private void copyStats(LivingEntity owner) {
        NightmareUltSkillConfig.AziDahaka config = AziDahakaSkill.cfg();
        // Max health is floored at 1 so that an owner reporting zero max health still yields a
        // beast with positive health.
        this.setBase(Attributes.MAX_HEALTH, Math.max(1.0D, owner.getMaxHealth()));
        this.setBase(Attributes.ATTACK_DAMAGE, owner.getAttributeValue(Attributes.ATTACK_DAMAGE));
        this.setBase(Attributes.ARMOR, owner.getAttributeValue(Attributes.ARMOR));
        // Spiritual health comes from the skill config, not from the owner.
        this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, config.beastSpiritualHealth);
        // Health has to be reset after the max changes; otherwise the beast would keep the health
        // it was created with (the 100 default) even when the owner's max is higher.
        this.setHealth(this.getMaxHealth());
        // Magicule and aura maxima copy the owner's base maxima rather than its current amounts.
        EnergyHelper.setMaxMagicule(this, EnergyHelper.getBaseMaxMagicule(owner));
        EnergyHelper.setMaxAura(this, EnergyHelper.getBaseMaxAura(owner));
    }

    /**
     * Attributes the entity does not have are skipped silently instead of throwing.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    public float attackAge(float partialTicks) {
        // The result is ticks since the last hit plus the render fraction. A hit at tick 1000 read
        // at tick 1004 with partialTicks 0.5 gives 4.5. Before any hit the -1000 default makes the
        // age at least 1000.
        return this.level().getGameTime() - this.entityData.get(ATTACK_START) + partialTicks;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK_START, -1000);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Lower numbers run first, so floating and melee take precedence over following the owner
        // and looking around.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3D, true));
        this.goalSelector.addGoal(4, new FollowOwnerGoal(this, 1.2D, 8.0F, 3.0F));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Targets are chosen first from whatever hurt the owner, then from what the owner attacks,
        // and only then from whatever hurt the beast itself.
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    @Override
    public boolean doHurtTarget(@NotNull Entity target) {
        // The stamp is written before the damage is applied, so even a hit that deals no damage
        // restarts the attack age.
        this.entityData.set(ATTACK_START, (int) this.level().getGameTime());
        return super.doHurtTarget(target);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity owner = this.getOwner();
        // An owner that is not loaded, where getOwner returns null but the UUID is set, keeps the
        // beast alive; only a missing UUID or a loaded dead owner discards it.
        if (this.getOwnerUUID() == null || (owner != null && !owner.isAlive())) {
            this.discard();
        }
    }

    @Override
    public boolean isFood(@NotNull ItemStack stack) {
        // No item counts as food, so players cannot feed or breed the beast.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns it; its lifetime is tied only to the owner check in
        // customServerAiStep.
        return false;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(@NotNull ServerLevel level, @NotNull AgeableMob other) {
        return null;
    }
}
