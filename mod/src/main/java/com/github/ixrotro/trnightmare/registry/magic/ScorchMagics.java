/*
 * Adds four scorch skills to ManasCore's skill registry under the trnightmare namespace. The
 * static fields build the holders as the class initialises, and init attaches the register to the
 * mod event bus so the entries are created during NeoForge's registry phase. spells() returns the
 * register's entries so callers can iterate the group without naming each constant.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BloodyLavaMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BurningBreathMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BurningEmbraceMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.CardinalCageMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ScorchMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");

    /**
     * Each holder wraps a constructor reference; the constructor runs when the skill registry
     * fires, not here at class load.
     */
    public static final DeferredHolder<ManasSkill, BloodyLavaMagic> BLOODY_LAVA = SPELLS.register("bloody_lava", BloodyLavaMagic::new);
    public static final DeferredHolder<ManasSkill, BurningEmbraceMagic> BURNING_EMBRACE = SPELLS.register("burning_embrace", BurningEmbraceMagic::new);
    public static final DeferredHolder<ManasSkill, CardinalCageMagic> CARDINAL_CAGE = SPELLS.register("cardinal_cage", CardinalCageMagic::new);
    public static final DeferredHolder<ManasSkill, BurningBreathMagic> BURNING_BREATH = SPELLS.register("burning_breath", BurningBreathMagic::new);

    /**
     * Returns the holders for BLOODY_LAVA, BURNING_EMBRACE, CARDINAL_CAGE and BURNING_BREATH as
     * one collection, without resolving them.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
