/*
 * Holds four earth spells for the ManasCore skill registry, queued in a deferred register under
 * "trnightmare" that init attaches to the mod event bus. The holders are bare references until
 * that registration event runs, and only then are the constructors behind each method reference
 * called.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.ability.magic.earth.DrillBreakMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.EarthTunnelMagic;
import com.github.ixrotro.trnightmare.main.magic.earth.EarthDigMagic;
import com.github.ixrotro.trnightmare.main.magic.earth.EarthTremourMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class EarthMagics {
    /**
     * Declared ahead of the holders because static fields initialize in text order; placed after
     * them, SPELLS would still be null when they call register.
     */
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    public static final DeferredHolder<ManasSkill, EarthDigMagic> DIG
            = SPELLS.register("earth_dig", EarthDigMagic::new);

    public static final DeferredHolder<ManasSkill, EarthTunnelMagic> TUNNEL
            = SPELLS.register("earth_tunnel", EarthTunnelMagic::new);

    public static final DeferredHolder<ManasSkill, EarthTremourMagic> TREMOUR
            = SPELLS.register("earth_tremour", EarthTremourMagic::new);

    public static final DeferredHolder<ManasSkill, DrillBreakMagic> DRILL_BREAK
            = SPELLS.register("drill_break", DrillBreakMagic::new);
}
