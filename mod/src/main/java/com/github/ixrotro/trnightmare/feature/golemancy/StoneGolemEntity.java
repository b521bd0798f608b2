/*
 * Defines the stone construct: it reads its health, damage, armor and drain multiplier from the
 * stone entries of GolemancyConfig, takes its colour and repair value from GolemType.STONE, and
 * adds a vertical kick to whatever it hits through onHitTarget.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stone golem — on contact it inflicts a small upward launch that is scaled down by the target's
 * knockback resistance (below).
 */
public class StoneGolemEntity extends AbstractConstructEntity {
    public StoneGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Each getter reads GolemancyConfig.get() on every call rather than caching the value.
     */
    @Override protected double baseHealth() { return GolemancyConfig.get().stoneHealth; }
    @Override protected double baseDamage() { return GolemancyConfig.get().stoneDamage; }
    @Override protected double baseArmor() { return GolemancyConfig.get().stoneArmor; }
    @Override protected double typeDrainMultiplier() { return GolemancyConfig.get().stoneDrainMultiplier; }
    @Override public int bodyRgb() { return GolemType.STONE.color(variant()); }
    @Override public double repairValue(ItemStack stack) { return GolemType.STONE.repairValue(stack); }

    @Override
    protected void onHitTarget(LivingEntity target) {
        double resist = target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // Worked values: resistance 0 gives a lift of 0.4, resistance 0.5 gives 0.2, and
        // resistance 1 or more gives 0, because the max clamp stops the result going negative.
        double lift = 0.4 * Math.max(0, 1.0 - resist); // weak launch, scaled by the target's resistance
        // The lift is added to the current velocity, so the target keeps any horizontal motion it
        // already had.
        target.setDeltaMovement(target.getDeltaMovement().add(0, lift, 0));
        // Marking the target as hurt makes the server send the changed velocity to clients.
        target.hurtMarked = true;
        playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.8f);
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.STONE_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.STONE_BREAK; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(SoundEvents.IRON_GOLEM_STEP, 0.8f, 0.8f); }
}
