package com.github.ixrotro.trnightmare.mixin.races;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.slime.GodSlimeRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = GodSlimeRace.class)
public class DrakeMixin {
    /**
     * remap = false keeps the target name as written, since GodSlimeRace is not a Minecraft class
     * covered by mapping tables.
     */
    @ModifyReturnValue(method = "getNextEvolutions", at = @At("RETURN"), remap = false)
    private List<ManasRace> trnightmare$injectNextEvolutions(List<ManasRace> original,
                                                             ManasRaceInstance instance, LivingEntity entity) {
        // Copying first means the addition never writes into the original result, which could be
        // immutable.
        List<ManasRace> list = new ArrayList<>(original);
        ManasRaceRegistryCompat.addIfRegistered(list, NightmareRaces.SLIME_DRAKE);
        return list;
    }
}
