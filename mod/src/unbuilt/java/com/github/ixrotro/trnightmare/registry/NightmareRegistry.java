/*
 * Connects each of the mod's registries to the mod event bus in one call, which must run during
 * mod construction, before the registry events fire. The game-rule step is the only one here that
 * does not receive the bus.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.registry.main.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.registry.main.NightmareEntity;
import com.github.ixrotro.trnightmare.registry.main.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareTabs;
import com.github.ixrotro.trnightmare.registry.main.NightmareTools;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import net.minecraftforge.eventbus.api.IEventBus;

public class NightmareRegistry {
    /**
     * ExtraSkills and IntrinsicSkills only attach their deferred registers here, so their entries
     * exist after the registry event fires, not when this method returns.
     */
    public static void register(IEventBus modEventBus) {
        UniqueSkills.init(modEventBus);
        UltimateSkills.init(modEventBus);
        NightmareTools.register(modEventBus);
        NightmareRaces.init(modEventBus);
        IntrinsicSkills.register(modEventBus);
        TRNightmareGamerules.registryGameRules();
        NightmareMobEffects.register(modEventBus);
        NightmareMenuTypes.register(modEventBus);
        NightmareEntity.register(modEventBus);
        ExtraSkills.init(modEventBus);
        NightmareMobDrops.register(modEventBus);
        NightmareEngravements.init(modEventBus);
        NightmareTabs.register(modEventBus);
    }
}
