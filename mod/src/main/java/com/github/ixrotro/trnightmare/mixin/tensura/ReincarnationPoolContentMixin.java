/*
 * Filters the race and skill pools that ReincarnationMenu offers, dropping entries that
 * ContentGroups marks as disabled. All four pool getters are hooked at return and routed through
 * one race filter or one skill filter. Both filters return null or empty pools as they are. When
 * filtering would remove every entry, they fall back to the unfiltered pool, so a non-empty pool
 * never becomes empty.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.content.ContentGroups;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReincarnationMenu.class, remap = false)
public abstract class ReincarnationPoolContentMixin {

    @Inject(method = "getRacePool", at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$filterRacePool(CallbackInfoReturnable<List<ManasRace>> cir) {
        cir.setReturnValue(trnightmare$races(cir.getReturnValue()));
    }

    @Inject(method = "getRandomRacePool", at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$filterRandomRacePool(CallbackInfoReturnable<List<ManasRace>> cir) {
        cir.setReturnValue(trnightmare$races(cir.getReturnValue()));
    }

    @Inject(method = "getSkillPool", at = @At("RETURN"), cancellable = true, remap = false)
    private static void trnightmare$filterSkillPool(CallbackInfoReturnable<List<ManasSkill>> cir) {
        cir.setReturnValue(trnightmare$skills(cir.getReturnValue()));
    }

    @Inject(method = "getSecondSkillPool", at = @At("RETURN"), cancellable = true, remap = false)
    private static void trnightmare$filterSecondSkillPool(CallbackInfoReturnable<List<ManasSkill>> cir) {
        cir.setReturnValue(trnightmare$skills(cir.getReturnValue()));
    }

    private static List<ManasRace> trnightmare$races(List<ManasRace> pool) {
        if (pool == null || pool.isEmpty()) {
            return pool;
        }

        // Races are checked by their id from RaceAPI's race registry, while skills are passed to
        // ContentGroups directly.
        List<ManasRace> kept = pool.stream()
                .filter(race -> !ContentGroups.raceDisabled(RaceAPI.getRaceRegistry().getId(race)))
                .toList();
        // Example: a pool of three races that are all disabled gives an empty kept list, so the
        // original three are returned; if one stays enabled, only that one is returned.
        // Stream.toList produces an unmodifiable list.
        return kept.isEmpty() ? pool : kept;
    }

    private static List<ManasSkill> trnightmare$skills(List<ManasSkill> pool) {
        if (pool == null || pool.isEmpty()) {
            return pool;
        }

        List<ManasSkill> kept = pool.stream()
                .filter(skill -> !ContentGroups.skillDisabled(skill))
                .toList();
        return kept.isEmpty() ? pool : kept;
    }
}
