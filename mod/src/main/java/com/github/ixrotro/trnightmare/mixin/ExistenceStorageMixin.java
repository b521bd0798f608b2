/*
 * Passes a newly set Tensura name on to the lord of a Vampirism minion. It runs after setName
 * returns and reads the storage owner through the shadowed getOwner, the lord's UUID through
 * MinionEntityInvoker, and the lord player from the server's player list. It then hands the
 * minion, the player and the name to TensuraVampirismMinionExistence.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.vampirism.TensuraVampirismMinionExistence;

import de.teamlapen.vampirism.entity.minion.MinionEntity;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExistenceStorage.class, remap = false)
public abstract class ExistenceStorageMixin {

    @Shadow protected abstract LivingEntity getOwner();

    @Inject(method = "setName", at = @At("RETURN"))
    private void trnightmare$afterSetName(String name, CallbackInfo ci) {
        if (name == null || name.isBlank()) {
            return;
        }
        LivingEntity owner = this.getOwner();
        if (!(owner instanceof MinionEntity<?> minion)) {
            return;
        }
        Optional<UUID> lord = ((MinionEntityInvoker) minion).trnightmare$getLordId();
        // A null server, as on a client-side level, fails the instanceof test, so the sync only
        // runs server-side.
        if (lord.isEmpty() || !(owner.level().getServer() instanceof MinecraftServer server)) {
            return;
        }
        // A lord who is not online gives null here, and then the name is not synced.
        Player p = server.getPlayerList().getPlayer(lord.get());
        if (p == null) {
            return;
        }
        TensuraVampirismMinionExistence.syncMinionSlotAfterTensuraName(minion, p, name);
    }
}
