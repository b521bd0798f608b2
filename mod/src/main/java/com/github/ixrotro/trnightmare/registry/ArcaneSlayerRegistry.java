/*
 * Queues registration of the arcane-slayer content for every element that is not a dragon: one
 * root skill, one tome item and one lacrima item per element, plus one skill per spell. The static
 * block runs when the class loads and fills the public maps with holders at that point. Those
 * holders only point at real objects after register has attached the three deferred registers to
 * the mod event bus. spells() and items() read the same registers and maps back for other code.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerSpellMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerToggleMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSpell;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerLacrimaItem;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerRootSkill;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerTomeItem;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerTraits;
import com.github.ixrotro.trnightmare.feature.dragonslayer.UniqueSlayers;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcaneSlayerRegistry {
    /**
     * SKILLS and SPELLS target the same skill registry and namespace; they are kept apart so that
     * spells() can return only the spell entries, without the root skills.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * Dragon elements are skipped during registration, so they never appear as keys in ROOTS,
     * TOMES or LACRIMAS; get returns null for them.
     */
    public static final Map<ArcaneSlayerElement, DeferredHolder<ManasSkill, ArcaneSlayerRootSkill>> ROOTS =
            new EnumMap<>(ArcaneSlayerElement.class);
    public static final Map<ArcaneSlayerElement, DeferredItem<ArcaneSlayerTomeItem>> TOMES =
            new EnumMap<>(ArcaneSlayerElement.class);
    public static final Map<ArcaneSlayerElement, DeferredItem<ArcaneSlayerLacrimaItem>> LACRIMAS =
            new EnumMap<>(ArcaneSlayerElement.class);
    /**
     * The value type is a wildcard because each spell maps to one of three different skill
     * classes, chosen in the static block.
     */
    public static final Map<ArcaneSpell, DeferredHolder<ManasSkill, ? extends ManasSkill>> MAGIC =
            new EnumMap<>(ArcaneSpell.class);

    private ArcaneSlayerRegistry() {}

    static {
        for (ArcaneSlayerElement element : ArcaneSlayerElement.values()) {
            if (element.dragon()) continue;
            // The skill name is the element id followed by "_slayer"; the supplier only runs when
            // the registry event fires.
            ROOTS.put(element, SKILLS.register(element.id() + "_slayer",
                    () -> new ArcaneSlayerRootSkill(element)));
            // Unlike the lacrima, the tome name comes from tomeId() rather than from id();
            // registerItem hands the factory a Properties object, which is then given a stack size
            // of 1 and epic rarity.
            TOMES.put(element, ITEMS.registerItem(element.tomeId(), props ->
                    new ArcaneSlayerTomeItem(element,
                            // Limited unique slayers get a fire-resistant tome.
                            UniqueSlayers.limited(element)
                                    ? props.stacksTo(1).rarity(Rarity.EPIC).fireResistant()
                                    : props.stacksTo(1).rarity(Rarity.EPIC))));
            // Lacrimas stack to 16 and are fire resistant for every element.
            LACRIMAS.put(element, ITEMS.registerItem(element.id() + "_slayer_lacrima", props ->
                    new ArcaneSlayerLacrimaItem(element, props.stacksTo(16).rarity(Rarity.EPIC)
                            .fireResistant())));
        }

        for (ArcaneSpell spell : ArcaneSpell.values()) {
            DeferredHolder<ManasSkill, ? extends ManasSkill> holder;
            // The toggle test comes first, so a spell that is a mode, or is one of the two named
            // spells, becomes a toggle even if its id ends in "_appetite".
            if (spell.mode() || spell == ArcaneSpell.BLACK_FLAME_ARMS
                    || spell == ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS) {
                holder = SPELLS.register(spell.id(), () -> new ArcaneSlayerToggleMagic(spell));
            } else if (spell.id().endsWith("_appetite")) {
                holder = SPELLS.register(spell.id(), () -> new ArcaneSlayerAppetiteMagic(spell));
            } else {
                // Any spell that is neither a toggle nor an appetite falls through to the plain
                // spell class.
                holder = SPELLS.register(spell.id(), () -> new ArcaneSlayerSpellMagic(spell));
            }
            MAGIC.put(spell, holder);
        }
    }

    /** @return all arcane-slayer spell holders. */
    public static java.util.Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        // Only SPELLS entries are returned, so the root skills registered through SKILLS are not
        // included.
        return SPELLS.getEntries();
    }

    /**
     * @return every tome and lacrima item.
     */
    public static List<net.minecraft.world.item.Item> items() {
        List<net.minecraft.world.item.Item> items = new java.util.ArrayList<>();
        for (ArcaneSlayerElement element : ArcaneSlayerElement.values()) {
            // This must match the skip in the static block; for a dragon element TOMES.get would
            // return null and the next line would throw. Each element adds its tome followed by
            // its lacrima, in enum order.
            if (element.dragon()) continue;
            items.add(TOMES.get(element).get());
            items.add(LACRIMAS.get(element).get());
        }
        return items;
    }

    /**
     * Call this once, on the mod bus, before the registry events fire; otherwise the queued
     * entries are never added to their registries and every holder stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        SKILLS.register(modEventBus);
        SPELLS.register(modEventBus);
        ITEMS.register(modEventBus);
        ArcaneSlayerTraits.registerArchitecturyHooks();
        UniqueSlayers.registerArchitecturyHooks();
    }
}
