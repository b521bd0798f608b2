package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.StorageEvolutionDispatch;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.lang.invoke.MethodHandle;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks {@code checkAcquiringRequirement(Player, double)} on {@code TensuraSkill}: when the skill's
 * class has a storage-evolution handler, found through {@link StorageEvolutionDispatch} and called
 * via a {@link MethodHandle}, that handler decides the result.
 *
 * <p>Also blocks skill interaction during time stop and for skill instances tagged
 * {@code Michaeled}.</p>
 */
@Mixin(value = TensuraSkill.class, remap = false)
public class TensuraSkillStorageEvolutionMixin {

    /**
     * Runs at HEAD and is cancellable: setting a return value skips the original body. Returning
     * without one lets it run.
     */
    @Inject(method = "checkAcquiringRequirement(Lnet/minecraft/world/entity/player/Player;D)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$invokeStorageEvolution(
            Player entity, double newEP, CallbackInfoReturnable<Boolean> cir) {
        TensuraSkill self = (TensuraSkill) (Object) this;
        Optional<MethodHandle> handle = StorageEvolutionDispatch.of(self.getClass());
        if (handle.isEmpty()) {
            // No handler for this skill class: keep the original implementation.
            return;
        }
        try {
            // The handler gets the skill, the player, the new EP and the player's current skill
            // storage.
            boolean result = StorageEvolutionDispatch.invoke(
                    handle.get(), self, entity, newEP, SkillAPI.getSkillsFrom(entity));
            cir.setReturnValue(result);
        } catch (Throwable ex) {
            // A failing handler denies acquisition.
            TRNightmare.LOGGER.warn("Failed storage evolution check for {}",
                    self.getClass().getName(), ex);
            cir.setReturnValue(false);
        }
    }

    @ModifyReturnValue(method = "canInteractSkill", at = @At("RETURN"))
    private static boolean trnightmare$canInteractSkill(boolean original, ManasSkillInstance instance, LivingEntity entity) {
        // A null entity skips the time-stop checks. The effect is checked on both sides, but the
        // handler's freeze test only on the server.
        if (entity != null && (entity.hasEffect(NightmareMobEffects.TIME_STOP) || (!entity.level().isClientSide() && TimestopHandler.shouldFreezeTick(entity)))) {
            return false;
        }
        // The tag key must be present and true. getOrCreateTag creates an empty tag on an instance
        // that has none.
        if (instance.getOrCreateTag().contains("Michaeled") && instance.getOrCreateTag().getBoolean("Michaeled")) {
            return false;
        }
        return original;
    }
}
