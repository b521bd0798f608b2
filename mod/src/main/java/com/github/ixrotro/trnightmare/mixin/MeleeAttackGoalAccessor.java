package com.github.ixrotro.trnightmare.mixin;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads how long a melee goal waits before its next swing (Future Attack Prediction). */
@Mixin(MeleeAttackGoal.class)
public interface MeleeAttackGoalAccessor {
    @Accessor("ticksUntilNextAttack")
    int trnightmare$getTicksUntilNextAttack();
}
