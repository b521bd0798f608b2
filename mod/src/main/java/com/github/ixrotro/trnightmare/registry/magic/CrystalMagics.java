/*
 * Declares four crystal skills in the skill registry under the trnightmare namespace, exposes them
 * through spells and binds them to a mod event bus through init. Each holder is created while the
 * class loads and resolves to its skill once the registry event has run.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.crystal.CrystalPillarMagic;
import com.github.ixrotro.trnightmare.ability.magic.crystal.CrystalPrisonMagic;
import com.github.ixrotro.trnightmare.ability.magic.crystal.CrystalShardStormMagic;
import com.github.ixrotro.trnightmare.ability.magic.crystal.PrismBeamMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of skills for the Crystal folder. Skills are registered using the {@link DeferredRegister}
 * mechanism.
 */
public class CrystalMagics {

    // Create the deferred register for skills using the mod id
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * The holder can be stored and passed around at once, but reading its value before the
     * registry event fires fails.
     */
    public static final DeferredHolder<ManasSkill, PrismBeamMagic> PRISM_BEAM =
            SPELLS.register("prism_beam", PrismBeamMagic::new);
    public static final DeferredHolder<ManasSkill, CrystalPillarMagic> CRYSTAL_PILLAR =
            SPELLS.register("crystal_pillar", CrystalPillarMagic::new);
    public static final DeferredHolder<ManasSkill, CrystalPrisonMagic> CRYSTAL_PRISON =
            SPELLS.register("crystal_prison", CrystalPrisonMagic::new);
    public static final DeferredHolder<ManasSkill, CrystalShardStormMagic> CRYSTAL_SHARD_STORM =
            SPELLS.register("crystal_shard_storm", CrystalShardStormMagic::new);

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    /**
     * Calling this method loads the class first, so all four register calls have run before the
     * register is attached to the bus.
     */
    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
