/*
 * Lets DivineFighterRace evolve into ELEMENTAL_SOUL_ONI or TRUE_ONI by adding them to the list
 * getNextEvolutions returns, the same pair OniMixin adds for DivineOniRace.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.ogre.DivineFighterRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineFighterRace.class)
public class FighterMixin {
    /**
     * Runs on the value at each return of getNextEvolutions; instance and entity are captured only
     * to match the target's parameters.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // Copy before appending, as the original result may not accept additions.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.ELEMENTAL_SOUL_ONI);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.TRUE_ONI);
        return list;
    }
}
