/*
 * Builds one registry entry for each DemonArt constant and keys the holders in an EnumMap so they
 * can be looked up by art. init binds the register to a mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArt;
import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArtMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the Demon folder: one {@link DemonArtMagic} per {@link DemonArt}, registered under
 * the art's id.
 */
public final class DemonMagics {

    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    private static final Map<DemonArt, DeferredHolder<ManasSkill, DemonArtMagic>> ARTS =
            new EnumMap<>(DemonArt.class);

    static {
        for (DemonArt art : DemonArt.values()) {
            // The lambda captures the loop's art, so each DemonArtMagic is built for its own art
            // when the registry event fires. Art ids must differ from each other and from every
            // other name in the namespace.
            ARTS.put(art, SPELLS.register(art.id(), () -> new DemonArtMagic(art)));
        }
    }

    private DemonMagics() {}

    /** The registered holder for the given art. */
    public static DeferredHolder<ManasSkill, DemonArtMagic> get(DemonArt art) {
        // Never null for a non-null art, since the static block stored a holder for every
        // constant; a null art gives null.
        return ARTS.get(art);
    }

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }
}
