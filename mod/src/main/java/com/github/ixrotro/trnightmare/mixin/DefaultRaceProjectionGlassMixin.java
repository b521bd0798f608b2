/*
 * Disables race abilities while either of two effects is active.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.DefaultRace;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Blocks racial abilities of {@code DefaultRace} races while Projection Glass or
 * Enkidu Bind is active.
 */
@Mixin(value = DefaultRace.class, remap = false)
public class DefaultRaceProjectionGlassMixin {

    @ModifyReturnValue(method = "canActivateAbility", at = @At("RETURN"))
    private boolean trnightmare$raceAbility(boolean original, ManasRaceInstance raceInstance, LivingEntity entity) {
        // Either effect forces false regardless of the original answer; the hook can only deny
        // activation, never allow it.
        if (entity.hasEffect(NightmareMobEffects.PROJECTION_GLASS) || entity.hasEffect(NightmareMobEffects.ENKIDU_BIND)) return false;
        return original;
    }
}
