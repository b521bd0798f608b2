/*
 * Registers the lava fire spells as deferred ManasSkill entries under the trnightmare namespace.
 * The static holders are queued when the class loads, and init hooks the register to the mod event
 * bus so the constructors run during registry setup. spells returns the queued holders as one
 * collection.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.fire.lava.GreatEruptionMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.lava.LavaFlowMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.lava.LavaPoolMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.lava.MagmaArmorMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.lava.MagmaFistMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.lava.MeteorVolcanoMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LavaMagics {

    /**
     * Each name given here becomes trnightmare:<name> in the shared skill registry, so it must
     * differ from the names used by the other trnightmare skill registers.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, MagmaFistMagic> MAGMA_FIST = SPELLS.register("magma_fist", MagmaFistMagic::new);
    public static final DeferredHolder<ManasSkill, LavaFlowMagic> LAVA_FLOW = SPELLS.register("lava_flow", LavaFlowMagic::new);
    public static final DeferredHolder<ManasSkill, LavaPoolMagic> LAVA_POOL = SPELLS.register("lava_pool", LavaPoolMagic::new);
    public static final DeferredHolder<ManasSkill, MagmaArmorMagic> MAGMA_ARMOR = SPELLS.register("magma_armor", MagmaArmorMagic::new);
    public static final DeferredHolder<ManasSkill, MeteorVolcanoMagic> METEOR_VOLCANO = SPELLS.register("meteor_volcano", MeteorVolcanoMagic::new);
    public static final DeferredHolder<ManasSkill, GreatEruptionMagic> GREAT_ERUPTION = SPELLS.register("great_eruption", GreatEruptionMagic::new);

    /**
     * Holds exactly the six holders declared above. A new lava spell appears here only once it is
     * registered on SPELLS.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Call this during mod construction. Until the registry event has run, calling get on any
     * holder above fails.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
