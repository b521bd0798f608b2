/*
 * Extends the evolution options of DivineSkeletonRace with GRIM_REAPER and DEATH_GOD, appended to
 * the list getNextEvolutions returns.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.wight.DivineSkeletonRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineSkeletonRace.class)
public class UndeadMixin {
    /**
     * The ManasRaceInstance and LivingEntity parameters are the target method's arguments, passed
     * through unused; they must keep this type and order.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // Copying avoids writing into the target's list, which may be unmodifiable.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.GRIM_REAPER);
        // DEATH_GOD follows GRIM_REAPER, so both sit after the original entries in that order.
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.DEATH_GOD);
        return list;
    }
}
