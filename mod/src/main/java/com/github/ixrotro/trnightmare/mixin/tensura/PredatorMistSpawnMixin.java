/*
 * Adds one server-side retry around PredatorMistProjectile.spawnPredationMist. The injection runs
 * at every return: a non-null mist is turned toward its owner, and a null result triggers a second
 * call with identical arguments. A static flag stops the nested call's own injection from retrying
 * yet again.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSoulGluttonyHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Re-run {@link PredatorMistProjectile#spawnPredationMist} when it returns no mist,
 * and turn the spawned mist to face the caster. A retried mist keeps the Azathoth
 * Soul Gluttony mark when the instance carries it.
 */
@Mixin(value = PredatorMistProjectile.class, remap = false)
public class PredatorMistSpawnMixin {
    /**
     * Set only for the duration of the nested call. The finally block clears it even if the retry
     * throws; otherwise every later null result would skip its retry.
     */
    @Unique
    private static boolean trnightmare$retrying = false;

    @Inject(
            method = "spawnPredationMist",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void trnightmare$respawnIfStaleMistCleared(
            EntityType<? extends PredatorMistProjectile> entityType,
            LivingEntity owner,
            ManasSkillInstance instance,
            int mode,
            float damage,
            Pair<Double, Double> cost,
            float length,
            int blockMode,
            boolean projectile,
            CallbackInfoReturnable<PredatorMistProjectile> cir
    ) {
        // Client-side calls keep the original result untouched.
        if (owner.level().isClientSide()) {
            return;
        }
        PredatorMistProjectile mist = cir.getReturnValue();
        if (mist != null) {
            mist.updateAngle(owner);
            return;
        }
        // When this injection fires inside the retry itself, a second null is returned as-is,
        // which limits the process to one extra attempt.
        if (trnightmare$retrying) {
            return;
        }
        PredatorMistProjectile retry;
        trnightmare$retrying = true;
        try {
            retry = PredatorMistProjectile.spawnPredationMist(
                    entityType, owner, instance, mode, damage, cost, length, blockMode, projectile);
        } finally {
            trnightmare$retrying = false;
        }
        // If the retry also yields null, the callback keeps the original null result.
        if (retry != null) {
            if (AzathothSoulGluttonyHelper.isAzathothSoulGluttony(instance)) {
                AzathothSoulGluttonyHelper.markAzathothSoulGluttony(retry);
            }
            retry.updateAngle(owner);
            cir.setReturnValue(retry);
        }
    }
}
