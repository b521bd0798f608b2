/*
 * Registers four water spells in the ManasCore skill registry under the trnightmare namespace. The
 * holders are made at class load and filled when the registry event runs, which happens only once
 * init has hooked the register to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.water.FrozenArmoryMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.HatefulShiverMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.HealingWatersMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.TemperatureDropMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class WaterMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, HealingWatersMagic> HEALING_WATERS = SPELLS.register("healing_waters", HealingWatersMagic::new);
    public static final DeferredHolder<ManasSkill, HatefulShiverMagic> HATEFUL_SHIVER = SPELLS.register("hateful_shiver", HatefulShiverMagic::new);
    public static final DeferredHolder<ManasSkill, FrozenArmoryMagic> FROZEN_ARMORY = SPELLS.register("frozen_armory", FrozenArmoryMagic::new);
    public static final DeferredHolder<ManasSkill, TemperatureDropMagic> TEMPERATURE_DROP = SPELLS.register("temperature_drop", TemperatureDropMagic::new);


    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        // Returns the four holders above as one collection, so callers can loop over them without
        // naming each field.
        return SPELLS.getEntries();
    }

    public static void init(IEventBus modEventBus) {
        // Call this once during mod setup, before the registry events fire, because the register
        // cannot be attached to a second bus.
        SPELLS.register(modEventBus);
    }
}
