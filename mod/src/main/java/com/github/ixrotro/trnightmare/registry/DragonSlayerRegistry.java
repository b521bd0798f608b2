/*
 * For every dragon element, queues a dragon-slayer root skill and a lacrima item, plus a tome when
 * the element reports having one. The holders go into public enum maps. The static block queues
 * these entries when the class loads. The holders resolve only after register attaches both
 * deferred registers to the mod event bus; the same call also wires up the listed hook classes.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.magic.SlayerRoarCleanup;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonLacrimaItem;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerEvents;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerRootSkill;
import com.github.ixrotro.trnightmare.feature.dragonslayer.Dragonization;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerTomeItem;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerTreeReset;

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

public final class DragonSlayerRegistry {
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * ROOTS and LACRIMAS get an entry for every element, but TOMES only for elements whose
     * hasTome() is true, so TOMES.get can return null.
     */
    public static final Map<DragonElement, DeferredHolder<ManasSkill, DragonSlayerRootSkill>> ROOTS =
            new EnumMap<>(DragonElement.class);
    public static final Map<DragonElement, DeferredItem<SlayerTomeItem>> TOMES =
            new EnumMap<>(DragonElement.class);
    public static final Map<DragonElement, DeferredItem<DragonLacrimaItem>> LACRIMAS =
            new EnumMap<>(DragonElement.class);

    private DragonSlayerRegistry() {}

    static {
        for (DragonElement element : DragonElement.values()) {
            // The "_dragon_slayer" suffix differs from the "_slayer" suffix that
            // ArcaneSlayerRegistry uses in the same namespace.
            ROOTS.put(element, SKILLS.register(element.id() + "_dragon_slayer",
                    () -> new DragonSlayerRootSkill(element)));
            if (element.hasTome()) {
                // Tomes stack to 1 with epic rarity but, unlike the lacrima, are not fire
                // resistant.
                TOMES.put(element, ITEMS.registerItem(element.id() + "_slayer_tome", props ->
                        new SlayerTomeItem(element, props.stacksTo(1).rarity(Rarity.EPIC))));
            }
            LACRIMAS.put(element, ITEMS.registerItem(element.id() + "_dragon_lacrima", props ->
                    new DragonLacrimaItem(element, props.stacksTo(16).rarity(Rarity.EPIC)
                            .fireResistant())));
        }
    }

    /**
     * @return every tome and lacrima item; elements without a tome contribute only their lacrima.
     */
    public static List<net.minecraft.world.item.Item> items() {
        List<net.minecraft.world.item.Item> items = new java.util.ArrayList<>();
        for (DragonElement element : DragonElement.values()) {
            // The containsKey guard mirrors the hasTome check in the static block. An element
            // without a tome adds only its lacrima, and one with a tome adds tome then lacrima.
            if (TOMES.containsKey(element)) items.add(TOMES.get(element).get());
            items.add(LACRIMAS.get(element).get());
        }
        return items;
    }

    /**
     * Call this once, on the mod bus, before the registry events fire; until then the holders in
     * the maps stay unbound, and items() cannot resolve them.
     */
    public static void register(IEventBus modEventBus) {
        SKILLS.register(modEventBus);
        ITEMS.register(modEventBus);
        DragonSlayerEvents.registerArchitecturyHooks();
        Dragonization.registerArchitecturyHooks();
        SlayerTreeReset.registerArchitecturyHooks();
        SlayerRoarCleanup.registerArchitecturyHooks();
    }
}
