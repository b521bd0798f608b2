/*
 * Adds ELEMENTAL_SOUL_ONI and TRUE_ONI to the evolutions DivineOniRace.getNextEvolutions returns,
 * the same two that FighterMixin gives DivineFighterRace.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.ogre.DivineOniRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineOniRace.class)
public class OniMixin {
    /**
     * Whatever this handler returns becomes what callers of getNextEvolutions receive, so it must
     * carry the original entries as well as the new ones.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // Starts from a copy so original options keep their order and the target's own list is not
        // modified.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.ELEMENTAL_SOUL_ONI);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.TRUE_ONI);
        return list;
    }
}
