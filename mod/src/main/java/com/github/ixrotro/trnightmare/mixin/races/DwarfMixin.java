/*
 * Adds TRUE_DWARF as one more evolution option returned by DivineDwarfRace.getNextEvolutions.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.dwarf.DivineDwarfRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineDwarfRace.class)
public class DwarfMixin {
    /**
     * The handler's value replaces the target's return value at each return point; the trailing
     * parameters mirror getNextEvolutions and must match it for the injector to apply.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>(original);
        // Whether TRUE_DWARF actually lands in the list is left to the compat helper; the original
        // entries stay first.
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.TRUE_DWARF);
        return list;
    }
}
