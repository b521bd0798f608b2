/*
 * Registers five spell skills in the ManasCore skill registry under the "trnightmare" namespace,
 * each built by a no-argument constructor. The static holders queue factories on one
 * DeferredRegister, and init attaches it to the mod event bus so they are created during the
 * registry event.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.greattomb.ChainDragonLightningMagic;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.FallenDownMagic;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.GoalOfAllLifeMagic;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.GraspHeartMagic;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.RealitySlashMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class GreatTombMagics {
    /**
     * This must come before the holders below, which call register on it while the class
     * initializes.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, ChainDragonLightningMagic> CHAIN_DRAGON_LIGHTNING =
            SPELLS.register("chain_dragon_lightning", ChainDragonLightningMagic::new);

    public static final DeferredHolder<ManasSkill, GraspHeartMagic> GRASP_HEART =
            SPELLS.register("grasp_heart", GraspHeartMagic::new);

    public static final DeferredHolder<ManasSkill, RealitySlashMagic> REALITY_SLASH =
            SPELLS.register("reality_slash", RealitySlashMagic::new);

    /**
     * The registered id is the full string, not the shorter field name, so any lookup by id must
     * use this string.
     */
    public static final DeferredHolder<ManasSkill, GoalOfAllLifeMagic> GOAL_OF_ALL_LIFE =
            SPELLS.register("the_goal_of_all_life_is_death", GoalOfAllLifeMagic::new);

    public static final DeferredHolder<ManasSkill, FallenDownMagic> FALLEN_DOWN =
            SPELLS.register("fallen_down", FallenDownMagic::new);

    /**
     * This must be called before the registry event fires, and only once, since NeoForge rejects a
     * second attachment of the same register.
     */
    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }
}
