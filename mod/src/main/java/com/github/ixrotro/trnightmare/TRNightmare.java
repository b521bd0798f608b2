/*
 * Mod entry point that NeoForge constructs with the mod event bus and this mod's container. In one
 * fixed sequence it registers seven SERVER-type config specs under their file paths, then hands
 * the mod bus to the item, registry, content-gate, dragon-slayer and statistics setup. Next it
 * adds mod-bus listeners for capabilities, common setup, entity attributes, network payloads and
 * data generation. Last come initialisers that take no bus, then client-only setup. Everything
 * here only wires things up; the listeners run later, when the mod bus posts their events.
 */
package com.github.ixrotro.trnightmare;

import com.github.ixrotro.trnightmare.capability.ControlCapability;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.capability.OtsutsukiStatsCapability;
import com.github.ixrotro.trnightmare.client.NeoNightmareClient;
import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.config.mechanic.UltimateSlotConfig;
import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossConfig;
import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossRewardsConfig;
import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareFaithGraceConfig;
import com.github.ixrotro.trnightmare.data.NightmareDataGen;
import com.github.ixrotro.trnightmare.event.DaemonMaterialCraftingEvents;
import com.github.ixrotro.trnightmare.event.EventBusHandler;
import com.github.ixrotro.trnightmare.feature.content.ContentGate;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftService;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.registry.ConfigRegister;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.NightmareRegistry;
import com.github.ixrotro.trnightmare.registry.NightmareStatistics;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityAttributes;
import com.github.ixrotro.trnightmare.setup.NightmareCommonSetup;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * The annotation value is the MODID constant, so the loader and every resource id built from MODID
 * use the same namespace.
 */
@Mod(TRNightmare.MODID)
public final class TRNightmare {
    /**
     * Namespace for this mod's resource locations, e.g. AuraArmorSkill builds its attribute
     * modifier ids with it.
     */
    public static final String MODID = "trnightmare";
    /**
     * Shared logger; the constructor ends by writing its load message through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public TRNightmare(IEventBus modEventBus, ModContainer container) {
        System.out.println("Nightmare mod starting check has gone through!");
        // Runs before the explicit spec registrations below, so its work is done before any of
        // those seven files are registered.
        ConfigRegister.init();

        // SERVER nightmare configs.
        container.registerConfig(ModConfig.Type.SERVER, NightmareMechanicConfig.SPEC,
                "nightmare/mechanic/nightmare_mechanics.toml");
        // SERVER-type configs belong to each world and are loaded when a server starts, so their
        // values are not yet available while this constructor runs.
        container.registerConfig(ModConfig.Type.SERVER, NightmareBossConfig.SPEC,
                "nightmare/mechanic/spawns/nightmare_bosses.toml");
        container.registerConfig(ModConfig.Type.SERVER, NightmareBossRewardsConfig.SPEC,
                "nightmare/mechanic/boss_rewards.toml");
        container.registerConfig(ModConfig.Type.SERVER, NightmareFaithGraceConfig.SPEC,
                "nightmare/mechanic/faith_grace.toml");
        container.registerConfig(ModConfig.Type.SERVER, UltimateSlotConfig.SPEC,
                "nightmare/mechanic/UltimateSlotConfig.toml");
        // These two specs are written under a tensura-reincarnated folder rather than the
        // nightmare/ folder used by the five above.
        container.registerConfig(ModConfig.Type.SERVER, NightmareRacesConfig.SPEC,
                "tensura-reincarnated/trnightmare-races.toml");
        container.registerConfig(ModConfig.Type.SERVER, NightmareUltimateConfig.SPEC,
                "tensura-reincarnated/trnightmare-ultimates.toml");

        // Each of these setup calls receives the mod bus so it can attach its own registration
        // handlers to it.
        TRNightmareItems.init(modEventBus);
        NightmareRegistry.register(modEventBus);
        ContentGate.init(modEventBus);
        // After the content gate, so its refusal of a skill comes before the slayer hooks record the element.
        DragonSlayerRegistry.register(modEventBus);
        NightmareStatistics.init(modEventBus);
        // Each method reference is subscribed by its parameter's event type, so it fires only when
        // the mod bus posts that event.
        modEventBus.addListener(NightmareCapabilities::register);
        modEventBus.addListener(ControlCapability::registerCapabilities);
        modEventBus.addListener(OtsutsukiStatsCapability::register);
        modEventBus.addListener(NightmareCommonSetup::onCommonSetup);
        modEventBus.addListener(NightmareEntityAttributes::register);
        modEventBus.addListener(NightmareNetwork::registerPayloads);
        modEventBus.addListener(NightmareDataGen::gatherData);

        // Unlike the calls above, these initialisers take no bus argument.
        EventBusHandler.busInit();
        SpellcraftService.register();
        DaemonMaterialCraftingEvents.register();
        FtbChunksCompat.init();

        // Guarded by the physical side so client-only classes are never loaded on a dedicated
        // server, where they could not resolve.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoNightmareClient.init(modEventBus);
        }

        // Logged last, so seeing this line means the constructor finished without throwing.
        LOGGER.info("TR: Nightmare loaded (NeoForge 1.21.1).");
    }
}
