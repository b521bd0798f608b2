/*
 * Appends CHAOS_ELF and TRUE_ELF to the evolutions DivineElfRace.getNextEvolutions offers, keeping
 * the original options first.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.elf.DivineElfRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineElfRace.class)
public class ElfMixin {
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // A fresh ArrayList holds the original entries so the appends cannot fail on, or alter,
        // the list the target built.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.CHAOS_ELF);
        // Call order sets list order: with one original entry and both races added, the result is
        // the original entry, then CHAOS_ELF, then TRUE_ELF.
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.TRUE_ELF);
        return list;
    }
}
