package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionSessionHelper;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps the {@code user} argument of {@code ObjectSelectionHelper#getTargetingEntity}
 * for the player's Mind Projection skill origin, when one is present, so the
 * targeting ray is computed from that entity instead of the player.
 */
@Mixin(value = ObjectSelectionHelper.class, remap = false)
public class ObjectSelectionHelperMindProjectionMixin {

    /**
     * Index 1 is the LivingEntity user parameter; the method is static, so index 0 is the Class
     * argument. Non-player users pass through unchanged.
     */
    @ModifyVariable(method = "getTargetingEntity(Ljava/lang/Class;Lnet/minecraft/world/entity/LivingEntity;DDZZZ)"
            + "Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), argsOnly = true, index = 1)
    private static LivingEntity trnightmare$swapProjectingUser(LivingEntity user) {
        if (user instanceof ServerPlayer sp) {
            // Players with no active origin keep themselves as user.
            return MindProjectionSessionHelper.skillOrigin(sp).orElse(user);
        }
        return user;
    }
}
