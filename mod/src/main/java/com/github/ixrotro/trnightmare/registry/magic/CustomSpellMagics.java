package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.feature.spellcraft.CustomSpellMagic;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellFamily;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Pre-registers a fixed pool of custom spell slots per spell family. Each slot is registered as a
 * {@link CustomSpellMagic} that knows its family and slot number.
 */
public final class CustomSpellMagics {

    /** Number of custom spell slots per family. Every family allocates this exact count. */
    public static final int PER_FAMILY = 10;

    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Both fields are declared before the static block, since static initializers run in textual
     * order and the loop needs them set.
     */
    private static final Map<SpellFamily, List<DeferredHolder<ManasSkill, CustomSpellMagic>>> SLOTS = new EnumMap<>(SpellFamily.class);

    static {
        for (SpellFamily family : SpellFamily.values()) {
            List<DeferredHolder<ManasSkill, CustomSpellMagic>> list = new ArrayList<>();
            // Ids run spell_<family>_1 through spell_<family>_10. Three families would give 30
            // registrations in total.
            for (int i = 1; i <= PER_FAMILY; i++) {
                // Copy of i, because the lambda can only capture an effectively final local.
                int slot = i;
                // Capture family+slot per holder so each instance knows which slot it represents.
                list.add(SPELLS.register("spell_" + family.id() + "_" + i,
                        () -> new CustomSpellMagic(family, slot)));
            }
            // Stored as an unmodifiable copy, so callers of slots() cannot change it. Index 0
            // holds slot 1.
            SLOTS.put(family, List.copyOf(list));
        }
    }

    private CustomSpellMagics() {}

    /** The registered custom spell slots for the given family, in slot order 1..PER_FAMILY. */
    public static List<DeferredHolder<ManasSkill, CustomSpellMagic>> slots(SpellFamily family) {
        // Every family is filled in the static block, so this is non-null for any non-null family.
        return SLOTS.get(family);
    }

    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }
}
