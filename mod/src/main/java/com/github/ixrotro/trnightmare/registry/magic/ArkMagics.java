/*
 * Declares the Ark skills as deferred entries in the skill registry under the trnightmare
 * namespace and attaches them to a mod event bus through init. Loading the class runs each
 * register call, so all four holders exist before init hands the register to the bus. Each skill
 * object is only built when the registry event fires.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.ark.ArkHolyChestMagic;
import com.github.ixrotro.trnightmare.ability.magic.ark.ArkMagic;
import com.github.ixrotro.trnightmare.ability.magic.ark.ArkRadianceMagic;
import com.github.ixrotro.trnightmare.ability.magic.ark.ArkSaintsCoatMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of skills for the Ark pair. Skills are registered using the {@link DeferredRegister}
 * mechanism.
 */
public class ArkMagics {

    // Create the deferred register for skills using the mod id
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * The id becomes trnightmare:ark_saints_coat. SPELLS must stay declared above these fields,
     * since static fields initialize in text order and SPELLS would otherwise still be null here.
     */
    public static final DeferredHolder<ManasSkill, ArkSaintsCoatMagic> SAINTS_COAT =
            SPELLS.register("ark_saints_coat", ArkSaintsCoatMagic::new);
    public static final DeferredHolder<ManasSkill, ArkHolyChestMagic> HOLY_CHEST =
            SPELLS.register("ark_holy_chest", ArkHolyChestMagic::new);
    public static final DeferredHolder<ManasSkill, ArkRadianceMagic> RADIANCE =
            SPELLS.register("ark_radiance", ArkRadianceMagic::new);
    public static final DeferredHolder<ManasSkill, ArkMagic> ARK =
            SPELLS.register("ark", ArkMagic::new);

    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
