/*
 * A flying GeckoLib projectile that plays a spawn animation and then a looping flight animation.
 * When it reaches a living target it deals spiritual damage and applies the CORE_DAMAGE effect
 * before the normal damage of TensuraFlyingProjectile. The effect lasts for
 * ForbiddenMagic.CONFIG.coreDuration seconds, converted to ticks. getDamageSource gives a darkness
 * elemental source that names this projectile.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

import com.github.ixrotro.trnightmare.ability.magic.nihile.ForbiddenMagic;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ForbiddenProjectile extends TensuraFlyingProjectile implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ForbiddenProjectile(EntityType<? extends ForbiddenProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition length is 0, so the switch from spawn to flight is immediate.
        controllers.add(new AnimationController<>(this, "controller", 0, state -> {
            // During the first 10 ticks the animation plays forbidden_spawn once; from tick 10 on
            // it loops forbidden_flight.
            if (this.tickCount < 10) {
                state.setAnimation(RawAnimation.begin().thenPlay("forbidden_spawn"));
                return PlayState.CONTINUE;
            } else {
                state.setAnimation(RawAnimation.begin().thenLoop("forbidden_flight"));
                return PlayState.CONTINUE;
            }
        }));
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // Only living targets get the spiritual hit and the effect; any other entity goes straight
        // to the parent damage.
        if (target instanceof LivingEntity lTarget) {
            // Uses the secondary damage value and the owner, not this projectile, as the source of
            // the spiritual hit.
            TensuraDamageHelper.directSpiritualHurt(lTarget, this.getOwner(), this.getSecondaryDamage());

            // The duration in seconds is multiplied by 20 ticks, so a coreDuration of 5 gives 100
            // ticks. Amplifier 1 is the second level of the effect.
            TensuraMobEffect.addEffect(lTarget,
                    new MobEffectInstance(NightmareMobEffects.CORE_DAMAGE,
                            ForbiddenMagic.CONFIG.coreDuration * 20, 1),
                    this, this.getSkill().getSkill());
        }
        // Runs after the extra effects, so living targets get both the spiritual hit and the
        // normal projectile damage.
        return super.dealDamage(target);
    }

    public DamageSource getDamageSource() {
        return TensuraDamageTypes.getEntityDamageSource(level(), TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
