/*
 * Queues four nuclear spells in the ManasCore skill registry under the "trnightmare" namespace.
 * The first init call loads the class, and class loading runs the holder initializers before
 * init's body. All four are therefore queued before the register is attached to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.DeathStreakMagic;
import com.github.ixrotro.trnightmare.ability.magic.nuclear.GravityCollapseMagic;
import com.github.ixrotro.trnightmare.main.magic.nuclear.DarkMeltSlashMagic;
import com.github.ixrotro.trnightmare.main.magic.nuclear.NuclearFlameMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NuclearMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    /**
     * DARK_MELT maps to the path dark_melt_slash, which is the name registry lookups use.
     */
    public static final DeferredHolder<ManasSkill, DarkMeltSlashMagic> DARK_MELT
            = SPELLS.register("dark_melt_slash", DarkMeltSlashMagic::new);
    public static final DeferredHolder<ManasSkill, NuclearFlameMagic> NUCLEAR_FLAME
            = SPELLS.register("nuclear_flame", NuclearFlameMagic::new);

    /**
     * The second type argument lets DEATH_STREAK.get() return DeathStreakMagic without a cast.
     */
    public static final DeferredHolder<ManasSkill, DeathStreakMagic> DEATH_STREAK
            = SPELLS.register("death_streak", DeathStreakMagic::new);
    public static final DeferredHolder<ManasSkill, GravityCollapseMagic> GRAVITY_COLLAPSE
            = SPELLS.register("gravity_collapse", GravityCollapseMagic::new);
}
