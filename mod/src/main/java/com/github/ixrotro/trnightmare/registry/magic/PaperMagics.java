/*
 * Registers four paper-themed ManasCore skills in the trnightmare namespace. Each public constant
 * is a DeferredHolder that stays unbound until NeoForge processes the register. That happens only
 * after init has attached SPELLS to the mod event bus. spells() gives other code the same four
 * holders as one collection.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperButterfliesMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperSeaMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperShurikenMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperWingsMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class PaperMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");

    /**
     * These ids share the trnightmare namespace and skill registry with every other register in
     * this package, so each name must stay unique across all of them or registration fails on the
     * duplicate key.
     */
    public static final DeferredHolder<ManasSkill, PaperButterfliesMagic> PAPER_BUTTERFLIES = SPELLS.register("paper_butterflies", PaperButterfliesMagic::new);
    public static final DeferredHolder<ManasSkill, PaperShurikenMagic>   PAPER_SHURIKEN   = SPELLS.register("paper_shuriken",   PaperShurikenMagic::new);
    public static final DeferredHolder<ManasSkill, PaperWingsMagic>      PAPER_WINGS      = SPELLS.register("paper_wings",      PaperWingsMagic::new);
    public static final DeferredHolder<ManasSkill, PaperSeaMagic>        PAPER_SEA        = SPELLS.register("paper_sea",        PaperSeaMagic::new);


    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }


    /**
     * Holders resolve to their skill only after this register has been processed on the bus;
     * calling get() on one before then fails.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
