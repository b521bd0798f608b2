/*
 * Declares six bubble skills as deferred entries in the skill registry, lists them through spells
 * and attaches them to a mod event bus through init. The static fields queue each entry as the
 * class loads, while the skill objects themselves are built by their constructor references only
 * when the registry event fires.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.water.bubble.AbyssalBubbleMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.bubble.BubblePrisonMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.bubble.BubbleShieldMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.bubble.BubbleShotMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.bubble.PopBarrageMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.bubble.SeaOfFoamMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of skills for the Bubble folder. Skills are registered using the {@link DeferredRegister}
 * mechanism.
 */
public class BubbleMagics {

    // Create the deferred register for skills using the mod id
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Field order sets the order in which entries are queued, and so the order in which spells
     * returns them. SPELLS has to be declared above so it is already set when these initializers
     * run.
     */
    public static final DeferredHolder<ManasSkill, BubbleShotMagic> BUBBLE_SHOT =
            SPELLS.register("bubble_shot", BubbleShotMagic::new);
    public static final DeferredHolder<ManasSkill, PopBarrageMagic> POP_BARRAGE =
            SPELLS.register("pop_barrage", PopBarrageMagic::new);
    public static final DeferredHolder<ManasSkill, BubblePrisonMagic> BUBBLE_PRISON =
            SPELLS.register("bubble_prison", BubblePrisonMagic::new);
    public static final DeferredHolder<ManasSkill, BubbleShieldMagic> BUBBLE_SHIELD =
            SPELLS.register("bubble_shield", BubbleShieldMagic::new);
    public static final DeferredHolder<ManasSkill, SeaOfFoamMagic> SEA_OF_FOAM =
            SPELLS.register("sea_of_foam", SeaOfFoamMagic::new);
    public static final DeferredHolder<ManasSkill, AbyssalBubbleMagic> ABYSSAL_BUBBLE =
            SPELLS.register("abyssal_bubble", AbyssalBubbleMagic::new);

    /**
     * The collection covers only this class's six entries, since each register class keeps its own
     * DeferredRegister even though they share the namespace.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    /**
     * Needs to run before the skill registry fills; if it is never called, the holders from
     * BUBBLE_SHOT onward stay unbound.
     */
    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
