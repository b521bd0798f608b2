/*
 * Queues three spells in the ManasCore skill registry under the "trnightmare" namespace and
 * attaches them to the mod event bus through init. The entries are added while the class
 * initializes. That happens before init's body runs, so each spell is queued before the register
 * is handed to the bus.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.ability.magic.nihile.ForbiddenMagic;
import com.github.ixrotro.trnightmare.main.magic.dark.NightCloakMagic;
import com.github.ixrotro.trnightmare.main.magic.nihile.NihilisticBanishMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class DarkMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    public static final DeferredHolder<ManasSkill, ForbiddenMagic> FORBIDDEN
            = SPELLS.register("forbidden", ForbiddenMagic::new);

    /**
     * The Java name BANISH differs from the registry path, and lookups by id must use
     * nihilistic_banish.
     */
    public static final DeferredHolder<ManasSkill, NihilisticBanishMagic> BANISH
            = SPELLS.register("nihilistic_banish", NihilisticBanishMagic::new);

    public static final DeferredHolder<ManasSkill, NightCloakMagic> NIGHT_CLOAK
            = SPELLS.register("night_cloak", NightCloakMagic::new);

}
