/*
 * Registers the four spells from the truedragon.star package as skills in the trnightmare
 * namespace. Loading the class creates a DeferredHolder for each through the SPELLS register. init
 * attaches that register to the mod event bus, so the registry event constructs each spell with
 * its no-argument constructor. spells() exposes the same holders as one collection for code that
 * processes the group as a whole.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.star.DragoBusterMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.star.DragoNovaMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.star.InvisibleBarrierMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.star.StardustProductionMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class StarMagics {
    /**
     * Declared before the holders because static initialisers run top to bottom and each holder
     * line calls register on it.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, DragoNovaMagic> DRAGO_NOVA = SPELLS.register("drago_nova", DragoNovaMagic::new);
    public static final DeferredHolder<ManasSkill, DragoBusterMagic> DRAGO_BUSTER = SPELLS.register("drago_buster", DragoBusterMagic::new);
    public static final DeferredHolder<ManasSkill, InvisibleBarrierMagic> INVISIBLE_BARRIER = SPELLS.register("invisible_barrier", InvisibleBarrierMagic::new);
    public static final DeferredHolder<ManasSkill, StardustProductionMagic> STARDUST_PRODUCTION = SPELLS.register("stardust_production", StardustProductionMagic::new);

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
