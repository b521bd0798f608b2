/*
 * Reroutes skill key handling from a projected body to the entity the projection came from. For a
 * ServerPlayer, MindProjectionSessionHelper.skillOrigin supplies that origin. onPressed, onRelease
 * and onHeld then call the skill's handler with the origin and cancel the instance's own method.
 * DivineWisdomCoreSkill is exempt, and entities without an origin fall through unchanged.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreSkill;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionSessionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class ManaSkillInstanceMindProjectionMixin {

    @Shadow
    public abstract ManasSkill getSkill();

    @Inject(method = "onPressed(Lnet/minecraft/world/entity/LivingEntity;II)V", at = @At("HEAD"), cancellable = true)
    private void trnightmare$pressOrigin(LivingEntity shell, int key, int mode, CallbackInfo ci) {
        // DivineWisdomCoreSkill keeps receiving the shell itself.
        if (getSkill() instanceof DivineWisdomCoreSkill) {
            return;
        }
        LivingEntity origin = resolveProjectionOrigin(shell);
        // resolveProjectionOrigin returns the same reference when there is no origin, so this
        // identity test means no redirection.
        if (origin == shell) {
            return;
        }
        // Calls the skill directly with the origin and cancels, so the rest of the instance's own
        // onPressed body does not run for this press.
        getSkill().onPressed((ManasSkillInstance) (Object) this, origin, key, mode);
        ci.cancel();
    }

    @Inject(method = "onRelease(Lnet/minecraft/world/entity/LivingEntity;III)V", at = @At("HEAD"), cancellable = true)
    private void trnightmare$releaseOrigin(LivingEntity shell, int heldTicks, int key, int mode, CallbackInfo ci) {
        if (getSkill() instanceof DivineWisdomCoreSkill) {
            return;
        }
        LivingEntity origin = resolveProjectionOrigin(shell);
        if (origin == shell) {
            return;
        }
        getSkill().onRelease((ManasSkillInstance) (Object) this, origin, heldTicks, key, mode);
        ci.cancel();
    }

    @Inject(method = "onHeld(Lnet/minecraft/world/entity/LivingEntity;II)Z", at = @At("HEAD"), cancellable = true)
    private void trnightmare$heldOrigin(LivingEntity shell, int heldTicks, int mode,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (getSkill() instanceof DivineWisdomCoreSkill) {
            return;
        }
        LivingEntity origin = resolveProjectionOrigin(shell);
        if (origin == shell) {
            return;
        }
        // The skill's boolean result becomes this method's result, so callers see the outcome
        // computed for the origin.
        cir.setReturnValue(getSkill().onHeld((ManasSkillInstance) (Object) this, origin, heldTicks, mode));
        cir.cancel();
    }

    /**
     * Non-ServerPlayer entities, and players without a skill origin, map to themselves.
     */
    private static LivingEntity resolveProjectionOrigin(LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            return MindProjectionSessionHelper.skillOrigin(sp).orElse(entity);
        }
        return entity;
    }
}
