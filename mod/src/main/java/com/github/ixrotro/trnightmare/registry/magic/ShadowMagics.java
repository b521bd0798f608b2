/*
 * Registers six shadow skills in ManasCore's skill registry under the trnightmare namespace, using
 * a NeoForge DeferredRegister. The public constants are holders created when the class
 * initialises. Each holder records only an id and a constructor reference until the registry event
 * builds the skill. init must be given the mod event bus early in mod construction. spells() lets
 * other code iterate over all six holders together.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowBindMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowCloneMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowMeldMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowSpikesMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowStepMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.UmbralTideMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ShadowMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");

    /**
     * Construction is deferred: the ShadowStepMagic instance is created when NeoForge fires the
     * skill registry event, not when this field is initialised.
     */
    public static final DeferredHolder<ManasSkill, ShadowStepMagic> SHADOW_STEP = SPELLS.register(
            "shadow_step", ShadowStepMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowSpikesMagic> SHADOW_SPIKES = SPELLS.register(
            "shadow_spikes", ShadowSpikesMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowBindMagic> SHADOW_BIND = SPELLS.register(
            "shadow_bind", ShadowBindMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowCloneMagic> SHADOW_CLONE = SPELLS.register(
            "shadow_clone", ShadowCloneMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowMeldMagic> SHADOW_MELD = SPELLS.register(
            "shadow_meld", ShadowMeldMagic::new
    );
    public static final DeferredHolder<ManasSkill, UmbralTideMagic> UMBRAL_TIDE = SPELLS.register(
            "umbral_tide", UmbralTideMagic::new
    );

    /**
     * The collection holds all six holders registered above, whether or not they are bound yet.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Referencing the class here runs its static initialisers first, so all six entries are queued
     * before the register subscribes.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
