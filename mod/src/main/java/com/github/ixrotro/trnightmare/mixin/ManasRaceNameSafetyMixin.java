/*
 * Catches a null result from ManasRace.getName after it returns and substitutes a name, leaving
 * non-null names alone.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;

import io.github.manasmods.manascore.race.api.ManasRace;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When {@link ManasRace#getName} returns null, falls back to an id-based translation key or the class name.
 */
@Mixin(value = ManasRace.class, remap = false)
public class ManasRaceNameSafetyMixin {

    @Inject(method = "getName", at = @At("RETURN"), cancellable = true)
    private void trnightmare$safeGetName(CallbackInfoReturnable<MutableComponent> cir) {
        if (cir.getReturnValue() != null) {
            return;
        }

        ManasRace self = (ManasRace)(Object) this;
        // The registry id decides the key: an id example:abc yields the translation key
        // example.race.abc.
        ResourceLocation id = ManasRaceRegistryCompat.getId(self);
        if (id != null && "trnightmare".equals(id.getNamespace())) {
            cir.setReturnValue(Component.translatable("trnightmare.race." + id.getPath()));
            return;
        }
        if (id != null) {
            cir.setReturnValue(Component.translatable(id.getNamespace() + ".race." + id.getPath()));
            return;
        }
        // With no registry id, the simple class name is shown as an untranslated literal, so the
        // result is never null.
        cir.setReturnValue(Component.literal(self.getClass().getSimpleName()));
    }
}
