/*
 * Registers three summoning spells as skills under the trnightmare namespace, through a
 * DeferredRegister that init attaches to the mod event bus. This class offers no collection
 * accessor, so within it the spells are exposed only through the three public holder constants.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.summoning.DaemonArmyMagic;
import com.github.ixrotro.trnightmare.ability.magic.summoning.SummonPegasusMagic;
import com.github.ixrotro.trnightmare.ability.magic.summoning.SummonSubordinateMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class SummoningMagics {
    /**
     * Must stay above the holders, which call register on it while the class initialises.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, SummonPegasusMagic> SUMMON_PEGASUS = SPELLS.register("summon_pegasus", SummonPegasusMagic::new);
    public static final DeferredHolder<ManasSkill, DaemonArmyMagic> DAEMON_ARMY = SPELLS.register("daemon_army", DaemonArmyMagic::new);
    public static final DeferredHolder<ManasSkill, SummonSubordinateMagic> SUMMON_SUBORDINATE = SPELLS.register("summon_subordinate", SummonSubordinateMagic::new);

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
