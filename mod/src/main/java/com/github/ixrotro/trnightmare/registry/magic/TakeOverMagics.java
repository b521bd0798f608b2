/*
 * Registers three take-over soul spells as skills in the trnightmare namespace. Each holder is
 * created on SPELLS when the class loads. The spell itself is constructed when the registry event
 * runs, after init has attached SPELLS to the mod event bus, and spells() returns the holders as
 * one collection.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.AnimalSoulMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.BeastSoulMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.SatanSoulMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class TakeOverMagics {
    /**
     * Declared first so it is non-null when the holder initialisers below call register.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, AnimalSoulMagic> ANIMAL_SOUL = SPELLS.register("animal_soul", AnimalSoulMagic::new);
    public static final DeferredHolder<ManasSkill, BeastSoulMagic> BEAST_SOUL = SPELLS.register("beast_soul", BeastSoulMagic::new);
    public static final DeferredHolder<ManasSkill, SatanSoulMagic> SATAN_SOUL = SPELLS.register("satan_soul", SatanSoulMagic::new);

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
