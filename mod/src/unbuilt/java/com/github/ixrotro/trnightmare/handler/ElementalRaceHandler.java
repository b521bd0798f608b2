/*
 * Evolves players of two elemental race families into an element-specific race whenever their EP
 * is updated. Both handlers listen to the same UpdateEPEvent. Each first checks the entity's race
 * class, then reads the player's NightmareElemental from NightmarePlayerCapability. It maps that
 * element to a target race id and passes the id to evolvePlayer, which resolves it in the Tensura
 * race registry and calls RaceHelper.evolveRace.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ElementalHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ElementalSoulOniRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.event.UpdateEPEvent;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.race.TensuraRaces;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Registered on the FORGE bus, where UpdateEPEvent is posted.
 */
@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ElementalRaceHandler {
    /**
     * No EP amount or threshold is checked here. Any UpdateEPEvent for a player whose race is an
     * ElementalSoulOniRace triggers the evolution for their element.
     */
    @SubscribeEvent
    public static void onEvolveOni(final UpdateEPEvent event) {
        final LivingEntity livingEntity = event.getEntity();
        // The race is read for any LivingEntity, but only players continue past the check below.
        final Race playerRace = TensuraPlayerCapability.getRace(livingEntity);

        if (!(playerRace instanceof ElementalSoulOniRace)) {
            return;
        }
        if (livingEntity instanceof Player player) {
            // If the player has no NightmarePlayerCapability, ifPresent skips the lambda and
            // nothing happens.
            NightmarePlayerCapability.getFrom(player).ifPresent((netherNess) -> {
                final NightmareElemental playerElement = netherNess.getElement();
                // The registry is fetched inside the lambda, so it is looked up only for players
                // who have the capability.
                IForgeRegistry<Race> registry = (IForgeRegistry)TensuraRaces.RACE_REGISTRY.get();

                // There are nine elements, each mapped to its ELEMENTAL_SOUL race. An element with
                // no case here falls through and the race stays unchanged.
                switch (playerElement) {
                    case FLAME -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_FLAME);
                    case WIND -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_WIND);
                    case WATER -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_WATER);
                    case EARTH -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_EARTH);
                    case SPACE -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_SPACE);
                    case LIGHT -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_LIGHT);
                    case DARKNESS -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_DARKNESS);
                    case BATTLE -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_BATTLE);
                    case FANTASY -> evolvePlayer(player, registry, NightmareRaces.ELEMENTAL_SOUL_FANTASY);
                }
            });
        }
    }
    /**
     * Same flow as onEvolveOni, but it gates on ElementalHybridRace and maps to the HYBRID_ races.
     * Both handlers run for every UpdateEPEvent, and each returns early when its own race check
     * fails.
     */
    @SubscribeEvent
    public static void onEvolveHybrid(final UpdateEPEvent event) {
        final LivingEntity livingEntity = event.getEntity();
        final Race playerRace = TensuraPlayerCapability.getRace(livingEntity);

        if (!(playerRace instanceof ElementalHybridRace)) {
            return;
        }
        if (livingEntity instanceof Player player) {
            NightmarePlayerCapability.getFrom(player).ifPresent((netherNess) -> {
                final NightmareElemental playerElement = netherNess.getElement();
                IForgeRegistry<Race> registry = (IForgeRegistry)TensuraRaces.RACE_REGISTRY.get();

                switch (playerElement) {
                    case FLAME -> evolvePlayer(player, registry, NightmareRaces.HYBRID_FLAME);
                    case WIND -> evolvePlayer(player, registry, NightmareRaces.HYBRID_WIND);
                    case WATER -> evolvePlayer(player, registry, NightmareRaces.HYBRID_WATER);
                    case EARTH -> evolvePlayer(player, registry, NightmareRaces.HYBRID_EARTH);
                    case SPACE -> evolvePlayer(player, registry, NightmareRaces.HYBRID_SPACE);
                    case LIGHT -> evolvePlayer(player, registry, NightmareRaces.HYBRID_LIGHT);
                    case DARKNESS -> evolvePlayer(player, registry, NightmareRaces.HYBRID_DARKNESS);
                    case BATTLE -> evolvePlayer(player, registry, NightmareRaces.HYBRID_BATTLE);
                    case FANTASY -> evolvePlayer(player, registry, NightmareRaces.HYBRID_FANTASY);
                }
            });
        }
    }

    /**
     * Shared by both handlers. It converts a ResourceLocation into a Race and applies it.
     */
    private static void evolvePlayer(Player player, IForgeRegistry<Race> raceRegistry, ResourceLocation targetRaceResourceLocation) {
        player.m_20148_();

        // A location that is missing from the registry yields null and skips the evolution without
        // error.
        Race targetRace = raceRegistry.getValue(targetRaceResourceLocation);
        if (targetRace != null) {
            RaceHelper.evolveRace(player, targetRace, true, true);
        }
    }
}
