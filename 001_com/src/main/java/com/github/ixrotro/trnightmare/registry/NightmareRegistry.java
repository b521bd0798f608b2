package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.compat.vampirism.TRMinionTasks;
import com.github.ixrotro.trnightmare.registry.main.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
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

import net.neoforged.bus.api.IEventBus;

public class NightmareRegistry {
    /**
     * The skill registers shown attach to the bus here and create their entries only when the bus
     * fires its registration events, so this must run during mod construction.
     */
    public static void register(IEventBus mod){
        {
            UniqueSkills.init(mod);
            UltimateSkills.init(mod);
            NightmareTools.register(mod);
            NightmareRaces.init(mod);
            IntrinsicSkills.register(mod);
            NightmareMobEffects.register(mod);
            NightmareMenuTypes.register(mod);
            NightmareEntity.register(mod);
            ExtraSkills.init(mod);
            NightmareMobDrops.register(mod);
            NightmareEngravements.init(mod);
            NightmareTabs.register(mod);
            // NeoNightmareRaces.init registers nothing itself; the call forces the class to load
            // so its static fields queue the races.
            NeoNightmareRaces.init(mod);
            TRMinionTasks.register(mod);
        }
    }
}
