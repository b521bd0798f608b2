/*
 * Posts an OwnerChangeEvent on the NeoForge bus before ExistenceStorage sets a permanent or
 * temporary owner, and cancels the original setter when a listener cancels the event. The event
 * carries the entity this storage belongs to, the new owner's UUID, and a flag that is true on the
 * permanent path and false on the temporary one.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.event.OwnerChangeEvent;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExistenceStorage.class, priority = 917, remap = false)
public abstract class OwnerChangeMixin {
    @Shadow
    protected abstract LivingEntity getOwner();

    @Inject(method = "setPermanentOwner", at = @At("HEAD"), cancellable = true)
    private void setPermOwner(UUID owner, CallbackInfo ci) {
        LivingEntity tamed = this.getOwner();
        // Without a living entity there is nothing to report, so the setter runs unchanged and no
        // event is posted.
        if (tamed == null) return;

        OwnerChangeEvent event = new OwnerChangeEvent(tamed, owner, true);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            ci.cancel();
        }
    }

    @Inject(method = "setTemporaryOwner", at = @At("HEAD"), cancellable = true)
    private void setTempOwner(UUID owner, CallbackInfo ci) {
        LivingEntity tamed = this.getOwner();
        if (tamed == null) return;

        OwnerChangeEvent event = new OwnerChangeEvent(tamed, owner, false);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            ci.cancel();
        }
    }
}
