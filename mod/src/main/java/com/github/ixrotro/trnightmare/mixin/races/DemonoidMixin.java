/*
 * Extends the evolution choices that DivineHumanRace.getNextEvolutions reports, appending three
 * races from NightmareRaces after whatever the original method returned.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.human.DivineHumanRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineHumanRace.class)
public class DemonoidMixin {
    /**
     * MixinExtras passes the original return value first, then the target's own parameters in
     * order; instance and entity are unused here but must stay to match that signature.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // Works on a copy so the list the original method returned, which may be unmodifiable or
        // shared, is never changed.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.MIRROR_DEMONOID);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.ELEMENTAL_HYBRID);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.IMITATION_SLIME);
        return list;
    }
}
