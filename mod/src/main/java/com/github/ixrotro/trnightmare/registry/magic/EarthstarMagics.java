/*
 * Registers three earth-themed spell skills in the ManasCore skill registry under the
 * "trnightmare" namespace through a deferred register. Each holder field is queued when the class
 * loads. init must then attach the register to the mod event bus so the suppliers run during
 * registry setup, and spells() exposes every holder to code that iterates over them.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.GravityBreakMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.MeteorDropMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.TectonicQuakeMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class EarthstarMagics {

    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, GravityBreakMagic> GRAVITY_BREAK =
            SPELLS.register("gravity_break", GravityBreakMagic::new);
    public static final DeferredHolder<ManasSkill, MeteorDropMagic> METEOR_DROP =
            SPELLS.register("meteor_drop", MeteorDropMagic::new);
    public static final DeferredHolder<ManasSkill, TectonicQuakeMagic> TECTONIC_QUAKE =
            SPELLS.register("tectonic_quake", TectonicQuakeMagic::new);

    /**
     * Holders stay unbound until the registry event fires, so calling get() on any returned entry
     * before then fails.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }
}
