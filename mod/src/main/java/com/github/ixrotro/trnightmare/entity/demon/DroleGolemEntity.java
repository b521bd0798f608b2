/*
 * Implements a melee monster bound to one DroleEntity by UUID. After spawning, raise replaces the
 * default health and damage with configured values and sets a lifetime, and tick calls crumble
 * once tickCount reaches it. Overrides of alliance, targeting and hurt keep the golem from
 * fighting any DroleEntity or other golem, and make it ignore damage whose source entity is a
 * DroleEntity. Saves store the owner and the remaining life.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.DroleConfig;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * An earth golem raised by Drole. It fights for him (never against him or other demons of his
 * clan), uses the configured health and punch damage ({@link DroleConfig#golemHealth} /
 * {@link DroleConfig#golemDamage}) and crumbles after {@link DroleConfig#golemLifeTicks}, or
 * when Drole falls.
 */
public class DroleGolemEntity extends Monster {
    /**
     * Set by raise or loaded from a save. It is null if the golem was never raised.
     */
    @Nullable private UUID ownerId;
    /**
     * Lifetime compared against tickCount. A value of 0 means the golem never times out.
     */
    private int lifeTicks;

    public DroleGolemEntity(EntityType<? extends DroleGolemEntity> type, Level level) {
        super(type, level);
        // The golem drops no experience when killed.
        this.xpReward = 0;
    }

    /**
     * These defaults apply until raise overwrites max health and attack damage. A knockback
     * resistance of 1.0 means hits do not push the golem.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1500.0)
                .add(Attributes.ATTACK_DAMAGE, 150.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ARMOR, 20.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliates against whatever hurts it, except DroleEntity and other golems, which are
        // ignored as attackers. At priority 1 this runs before the player search.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, DroleEntity.class, DroleGolemEntity.class));
        // The true flag makes the player search require line of sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Binds the golem to Drole and applies the configured stats. */
    public void raise(DroleEntity owner, DroleConfig cfg) {
        this.ownerId = owner.getUUID();
        // A negative configured lifetime becomes 0, which disables the timeout.
        this.lifeTicks = Math.max(0, cfg.golemLifeTicks);
        var health = this.getAttribute(Attributes.MAX_HEALTH);
        // The attribute may be absent, so it is null-checked. Configured health below 1 is raised
        // to 1.
        if (health != null) health.setBaseValue(Math.max(1.0, cfg.golemHealth));
        var damage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) damage.setBaseValue(Math.max(0.0, cfg.golemDamage));
        // Raising the maximum leaves current health unchanged, so the golem is healed to the new
        // maximum here.
        this.setHealth(this.getMaxHealth());
        // Keeps the golem from despawning when no player is near.
        this.setPersistenceRequired();
    }

    /** UUID of the Drole that raised this golem, or null. */
    @Nullable
    public UUID owner() {
        return ownerId;
    }

    /** Falls apart into rubble. */
    public void crumble() {
        // Particles and sound are sent only on the server, while discard runs on either side.
        if (this.level() instanceof ServerLevel level) {
            // Sixty coarse-dirt particles are spread over the golem's bounding box, starting at
            // its middle height.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
                    getX(), getY() + getBbHeight() / 2, getZ(), 60, getBbWidth() / 2, getBbHeight() / 2, getBbWidth() / 2, 0.2);
            this.playSound(SoundEvents.ROOTED_DIRT_BREAK, 2.0F, 0.6F);
        }
        this.discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // Only a positive lifetime can expire. tickCount starts again at 0 after a reload, which
        // is why saves keep the remaining life.
        if (lifeTicks > 0 && this.tickCount >= lifeTicks) crumble();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Any DroleEntity or golem counts as an ally, not only this golem's own owner.
        if (other instanceof DroleEntity || other instanceof DroleGolemEntity) return true;
        return super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Refuses any DroleEntity or golem as a target, whoever owns it, before the base checks
        // run.
        return !(target instanceof DroleEntity) && !(target instanceof DroleGolemEntity) && super.canAttack(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Drole's own shockwaves pass through his golems.
        if (source.getEntity() instanceof DroleEntity) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        // Example: lifeTicks 600 saved at tickCount 450 stores 150. The floor of 1 keeps a golem
        // that is just expiring timed instead of turning it into a 0, meaning no limit.
        tag.putInt("Life", lifeTicks > 0 ? Math.max(1, lifeTicks - this.tickCount) : 0);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // The countdown restarts from tickCount 0 after load. A missing tag reads as 0, meaning no
        // limit.
        this.lifeTicks = tag.getInt("Life");
    }
}
