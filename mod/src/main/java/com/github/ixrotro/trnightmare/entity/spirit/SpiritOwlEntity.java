/*
 * Defines the owl-form dark medium spirit: its constructor and navigation make it a flier, and
 * gravity and fall damage are turned off. The base tick loop calls useSpecial to bind a target in
 * shadow. While ridden, applyExtraRidingMovement turns the rider's pitch into climb or dive speed.
 */
package com.github.ixrotro.trnightmare.entity.spirit;

import com.github.ixrotro.trnightmare.config.mob.LightDarkSpiritConfig;

import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Medium darkness spirit in owl form: flies without gravity or fall damage, and uses a shadow bind as its special.
 */
public class SpiritOwlEntity extends MediumElementSpiritEntity {
    public SpiritOwlEntity(EntityType<? extends SpiritOwlEntity> type, Level level) {
        super(type, level);
        // Replaces the default ground controller; the arguments give a maximum turn of 20 degrees
        // and let the owl hover in place when it has no path.
        this.moveControl = new FlyingMoveControl(this, 20, true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Adds combat and Tensura regeneration values on top of the shared tamable defaults; the
        // attack of 20 is also the base that the special's damage multiplier scales.
        return TensuraTamableEntity.setAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 2.0);
    }

    @Override
    public boolean darkSpirit() {
        return true;
    }

    @Override
    public boolean isNoGravity() {
        // Without gravity, vertical motion comes only from the flying controller, the navigation
        // or the rider.
        return true;
    }

    @Override
    protected @NotNull PathNavigation createNavigation(@NotNull Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        // Flying paths may pass through open doorways but never open doors themselves.
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(true);
        navigation.setCanPassDoors(true);
        return navigation;
    }

    @Override
    protected void addWanderGoal() {
        // Random flights skip water and run at 0.8 of the flying speed.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomFlyingGoal(this, 0.8));
    }

    /**
     * Left empty so no fall distance turns into damage, matching the fall immunity in the base
     * class.
     */
    @Override
    protected void checkFallDamage(double y, boolean onGround, @NotNull BlockState state, @NotNull BlockPos pos) {
    }

    /** Shadow bind: a Darkness hit on the target that also slows it if it lands. */
    @Override
    protected void useSpecial(LivingEntity target, float damage) {
        // Slowness is applied only if the Darkness hit registers. Amplifier 3 is level IV, and a
        // configured duration of 0 or less is raised to 1 tick.
        if (SpiritHits.hit(this, target, true, damage))
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    Math.max(1, LightDarkSpiritConfig.get().shadowBindTicks), 3), this);
        // The swoop sound plays whether or not the hit landed.
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.NEUTRAL, 0.8f, 1.3f);
    }

    /** While moving forward the owl climbs or dives with the rider's pitch; otherwise its vertical drift is damped. */
    @Override
    protected void applyExtraRidingMovement(Player driver, Vec3 direction) {
        if (direction.z > 0.0) {
            // A rider looking straight up (pitch -90) gives +1, adding 0.08 upward per tick;
            // looking straight down gives -0.08.
            double pitch = -Math.sin(Math.toRadians(driver.getXRot()));
            setDeltaMovement(getDeltaMovement().add(0.0, pitch * 0.08, 0.0));
        } else {
            // Without forward input, each tick keeps 80% of the vertical speed, so a climb or dive
            // fades out.
            setDeltaMovement(getDeltaMovement().multiply(1.0, 0.8, 1.0));
        }
    }
}
