/*
 * Registers three headwind dragon spell skills in the ManasCore skill registry under the
 * "trnightmare" namespace. Each field queues a name and a constructor reference when the class
 * loads. init hooks the register to the event bus so the skills are built and bound during
 * registry setup, and spells() returns the three holders.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind.CrimsonLightningMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind.DevastatingStormMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind.LifeExorcisingWindMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HeadwindMagics {

    /**
     * Shares the registry and namespace with the other spell registers, so these three names must
     * not repeat any name those registers use.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, CrimsonLightningMagic> CRIMSON_LIGHTNING =
            SPELLS.register("crimson_lightning", CrimsonLightningMagic::new);
    public static final DeferredHolder<ManasSkill, DevastatingStormMagic> DEVASTATING_STORM =
            SPELLS.register("devastating_storm", DevastatingStormMagic::new);
    public static final DeferredHolder<ManasSkill, LifeExorcisingWindMagic> LIFE_EXORCISING_WIND =
            SPELLS.register("life_exorcising_wind", LifeExorcisingWindMagic::new);

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
