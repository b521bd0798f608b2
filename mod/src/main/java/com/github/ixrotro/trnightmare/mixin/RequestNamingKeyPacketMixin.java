/*
 * Passes naming context from Tensura's canName to the max-EP lookups it triggers on the same
 * thread. A head injection stores the naming player and target in a thread-local, and a return
 * injection clears it. Two redirects read it: one replaces every getMaxEP call inside canName, and
 * the other replaces only the first such call inside isNotSubmitting. The isNotSubmitting redirect
 * sees a context only while that method runs within canName; called on its own, it reports the
 * real value.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.vampirism.VampirismMinionTensuraEvents;

import de.teamlapen.vampirism.entity.minion.MinionEntity;

import io.github.manasmods.tensura.network.c2s.RequestNamingKeyPacket;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tensura {@code canName} / {@code isNotSubmitting} check the sub's {@link EnergyHelper#getMaxEP}.
 * While {@code canName} runs, a {@link MinionEntity} whose lord is the naming player reports a max EP of {@code 0}
 * to these checks.
 */
@Mixin(value = RequestNamingKeyPacket.class, remap = false)
public class RequestNamingKeyPacketMixin {

    /**
     * A ThreadLocal keeps naming requests on different threads from seeing each other's player.
     * Slot 0 holds the player and slot 1 the target.
     */
    @Unique
    private static final ThreadLocal<Object[]> trnightmare$NAMING_CTX = new ThreadLocal<>();

    @Inject(method = "canName", at = @At("HEAD"), remap = false)
    private static void trnightmare$canNameHead(Player player, LivingEntity sub, CallbackInfoReturnable<Boolean> cir) {
        trnightmare$NAMING_CTX.set(new Object[]{player, sub});
    }

    @Inject(method = "canName", at = @At("RETURN"), remap = false)
    private static void trnightmare$canNameReturn(Player player, LivingEntity sub, CallbackInfoReturnable<Boolean> cir) {
        trnightmare$NAMING_CTX.remove();
    }

    @Redirect(
        method = "canName",
        at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/tensura/util/EnergyHelper;getMaxEP(Lnet/minecraft/world/entity/LivingEntity;)D"
        ),
        remap = false
    )
    private static double trnightmare$lackEpGate(LivingEntity sub) {
        final var ctx = trnightmare$NAMING_CTX.get();
        // The override needs three things: an active context, a Vampirism minion as the target,
        // and the naming player as its lord. Any other case, such as naming a minion whose lord is
        // someone else, falls back to the real max EP.
        if (ctx != null
                && ctx[0] instanceof Player player
                && sub instanceof MinionEntity<?> m
                && VampirismMinionTensuraEvents.minionLordIs(m, player)) {
            return 0.0D;
        }
        return EnergyHelper.getMaxEP(sub);
    }

    @Redirect(
        method = "isNotSubmitting",
        at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/tensura/util/EnergyHelper;getMaxEP(Lnet/minecraft/world/entity/LivingEntity;)D",
            ordinal = 0
        ),
        remap = false
    )
    private static double trnightmare$submitEpGate(LivingEntity sub) {
        final var ctx = trnightmare$NAMING_CTX.get();
        if (ctx != null
                && ctx[0] instanceof Player player
                && sub instanceof MinionEntity<?> m
                && VampirismMinionTensuraEvents.minionLordIs(m, player)) {
            return 0.0D;
        }
        return EnergyHelper.getMaxEP(sub);
    }
}
