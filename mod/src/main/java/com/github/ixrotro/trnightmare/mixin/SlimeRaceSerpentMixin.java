/*
 * Adds SERPENT_SLIME to the evolution options returned by SlimeRace.getNextEvolutions. It returns
 * a fresh list and applies only to SlimeRace itself.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.slime.SlimeRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SlimeRace.class, remap = false)
public class SlimeRaceSerpentMixin {

    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$addSerpentSlime(List<ManasRace> original,
                                                         ManasRaceInstance instance,
                                                         LivingEntity entity) {
        // The exact-class check excludes subclasses that inherit getNextEvolutions; they get the
        // original list unchanged.
        if ((Object) this.getClass() != SlimeRace.class) return original;
        // Copying into a new ArrayList means the add never touches the list returned by the
        // original method.
        List<ManasRace> list = new ArrayList<>(original);
        // ManasRaceRegistryCompat decides whether the race is actually appended.
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.SERPENT_SLIME);
        return list;
    }
}
