/*
 * Appends GOD_VAMPIRE to the evolutions DivineVampireRace.getNextEvolutions returns.
 */
package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.vampire.DivineVampireRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DivineVampireRace.class)
public class VampireMixin {
    /**
     * At each return of getNextEvolutions, MixinExtras hands over the computed list as original
     * and uses this method's result instead.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // The new list begins with every original entry, so the existing evolutions stay offered
        // and in place.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.GOD_VAMPIRE);
        // GOD_VAMPIRE, if the helper added it, is the last element.
        return list;
    }
}
