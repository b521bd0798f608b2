/*
 * Queues three summoning spells in the ManasCore skill registry under "trnightmare", and init
 * hands the register to the mod event bus. The holders stay unbound until the registry event
 * fires, so their values can be read only after that event.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.ability.magic.summoning.DaemonArmyMagic;
import com.github.ixrotro.trnightmare.ability.magic.summoning.SummonPegasusMagic;
import com.github.ixrotro.trnightmare.ability.magic.summoning.SummonSubordinateMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class SummoningMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Must be given the mod event bus rather than the game bus, since registry events fire on the
     * mod bus.
     */
    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    public static final DeferredHolder<ManasSkill, SummonPegasusMagic> SUMMON_PEGASUS
            = SPELLS.register("summon_pegasus", SummonPegasusMagic::new);

    public static final DeferredHolder<ManasSkill, DaemonArmyMagic> DAEMON_ARMY
            = SPELLS.register("daemon_army", DaemonArmyMagic::new);

    public static final DeferredHolder<ManasSkill, SummonSubordinateMagic> SUMMON_SUBORDINATE
            = SPELLS.register("summon_subordinate", SummonSubordinateMagic::new);

}
