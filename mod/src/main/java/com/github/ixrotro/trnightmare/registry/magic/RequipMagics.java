/*
 * Declares the requip spell family as skills in the skill registry under the trnightmare
 * namespace. Loading the class creates one DeferredHolder per spell on the shared SPELLS register.
 * init then attaches that register to the mod event bus, so the registry event builds each spell
 * through its constructor reference, and it also hands the same bus to RequipStorage. spells()
 * exposes the holders for code that iterates over the whole family.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.ArmorArtMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.BlumenblattMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.HeavensWheelMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipStorage;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.TheKnightMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.TitaniasResolveMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class RequipMagics {
    /**
     * Must stay above the holder fields: static fields initialise in textual order, so a holder
     * declared earlier would call register on a null SPELLS.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, RequipMagic> REQUIP = SPELLS.register("requip", RequipMagic::new);
    public static final DeferredHolder<ManasSkill, HeavensWheelMagic> HEAVENS_WHEEL = SPELLS.register("heavens_wheel", HeavensWheelMagic::new);
    public static final DeferredHolder<ManasSkill, BlumenblattMagic> BLUMENBLATT = SPELLS.register("blumenblatt", BlumenblattMagic::new);
    public static final DeferredHolder<ManasSkill, TheKnightMagic> THE_KNIGHT = SPELLS.register("the_knight", TheKnightMagic::new);
    public static final DeferredHolder<ManasSkill, ArmorArtMagic> ARMOR_ART = SPELLS.register("armor_art", ArmorArtMagic::new);
    public static final DeferredHolder<ManasSkill, TitaniasResolveMagic> TITANIAS_RESOLVE = SPELLS.register("titanias_resolve", TitaniasResolveMagic::new);

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
        // RequipStorage receives the same bus, so one call to init wires both the spells and that
        // storage.
        RequipStorage.register(modEventBus);
    }
}
