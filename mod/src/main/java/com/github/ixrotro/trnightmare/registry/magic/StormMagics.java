/*
 * Registers the three spells from the truedragon.storm package as skills under the trnightmare
 * namespace. Static initialisation creates their DeferredHolders on SPELLS. init then attaches
 * SPELLS to the mod event bus so the registry event constructs each spell, and spells() returns
 * the holders together.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.DarkLightningMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.DestructionStormMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.RuinTempestMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class StormMagics {
    /**
     * Kept above the holders: static fields initialise in order, and each holder line calls
     * register on this register.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, DarkLightningMagic> DARK_LIGHTNING = SPELLS.register("dark_lightning", DarkLightningMagic::new);
    public static final DeferredHolder<ManasSkill, DestructionStormMagic> DESTRUCTION_STORM = SPELLS.register("destruction_storm", DestructionStormMagic::new);
    public static final DeferredHolder<ManasSkill, RuinTempestMagic> RUIN_TEMPEST = SPELLS.register("ruin_tempest", RuinTempestMagic::new);

    public static void init(IEventBus modEventBus) {
        // Touching SPELLS here loads the class first, so all three holders already exist when the
        // bus is attached.
        SPELLS.register(modEventBus);
    }
}
