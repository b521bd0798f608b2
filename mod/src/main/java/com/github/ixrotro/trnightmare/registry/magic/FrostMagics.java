/*
 * Registers two frost dragon spell skills in the skill registry under the "trnightmare" namespace
 * using a deferred register. The holder fields are queued when the class loads. init binds the
 * register to the event bus so the skills are built during registry setup, and spells() returns
 * both holders.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.frost.TrueDragonBlizzardMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.frost.TrueDragonFreezingBreathMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FrostMagics {

    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, TrueDragonBlizzardMagic> TRUE_DRAGON_BLIZZARD =
            SPELLS.register("true_dragon_blizzard", TrueDragonBlizzardMagic::new);
    public static final DeferredHolder<ManasSkill, TrueDragonFreezingBreathMagic> TRUE_DRAGON_FREEZING_BREATH =
            SPELLS.register("true_dragon_freezing_breath", TrueDragonFreezingBreathMagic::new);

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Forces this class to load, so both register calls complete before the bus hookup.
     */
    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
