/*
 * On every EP update, moves a player of one of two elemental base races onto the element-specific
 * variant chosen by the element stored in their Nightmare player capability. Two listeners handle
 * the two base races separately, each mapping one of nine element values to a race key. Both hand
 * that key to evolvePlayer, which resolves it through the race registry and evolves the player.
 * Non-players, players of other races and players without the capability are left alone.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ElementalHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ElementalSoulOniRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.ixrotro.legacytensura.event.UpdateEPEvent;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.RaceHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "trnightmare")
public class ElementalRaceHandler {

    @SubscribeEvent
    public static void onEvolveOni(UpdateEPEvent event) {
        // The race test runs before the player test, so getRace is called for every living entity
        // whose EP updates.
        LivingEntity entity = event.getEntity();

        if (!(TensuraPlayerCapability.getRace(entity) instanceof ElementalSoulOniRace)) return;

        if (entity instanceof Player player) {
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {
                NightmareElemental playerElement = cap.getElement();
                // Each of the nine listed elements maps to its own ELEMENTAL_SOUL race key. An
                // element value not listed here falls through and leaves the race as it is.
                switch (playerElement) {
                    case FLAME -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_FLAME);
                    case WIND -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_WIND);
                    case WATER -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_WATER);
                    case EARTH -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_EARTH);
                    case SPACE -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_SPACE);
                    case LIGHT -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_LIGHT);
                    case DARKNESS -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_DARKNESS);
                    case BATTLE -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_BATTLE);
                    case FANTASY -> evolvePlayer(player, NightmareRaces.ELEMENTAL_SOUL_FANTASY);
                }
            });
        }
    }


    @SubscribeEvent
    public static void onEvolveHybrid(UpdateEPEvent event) {
        LivingEntity entity = event.getEntity();

        if (!(TensuraPlayerCapability.getRace(entity) instanceof ElementalHybridRace)) return;

        if (entity instanceof Player player) {
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {
                NightmareElemental playerElement = cap.getElement();
                switch (playerElement) {
                    case FLAME -> evolvePlayer(player, NightmareRaces.HYBRID_FLAME);
                    case WIND -> evolvePlayer(player, NightmareRaces.HYBRID_WIND);
                    case WATER -> evolvePlayer(player, NightmareRaces.HYBRID_WATER);
                    case EARTH -> evolvePlayer(player, NightmareRaces.HYBRID_EARTH);
                    case SPACE -> evolvePlayer(player, NightmareRaces.HYBRID_SPACE);
                    case LIGHT -> evolvePlayer(player, NightmareRaces.HYBRID_LIGHT);
                    case DARKNESS -> evolvePlayer(player, NightmareRaces.HYBRID_DARKNESS);
                    case BATTLE -> evolvePlayer(player, NightmareRaces.HYBRID_BATTLE);
                    case FANTASY -> evolvePlayer(player, NightmareRaces.HYBRID_FANTASY);
                }
            });
        }
    }

    /**
     * A key with no registered race yields null and is skipped without any message. Otherwise both
     * boolean flags are passed to RaceHelper.evolveRace as true.
     */
    private static void evolvePlayer(Player player, ResourceLocation targetRaceKey) {
        ManasRace targetRace = ManasRaceRegistryCompat.get(targetRaceKey);
        if (targetRace != null) {
            RaceHelper.evolveRace(player, targetRace, true, true);
        }
    }
}
