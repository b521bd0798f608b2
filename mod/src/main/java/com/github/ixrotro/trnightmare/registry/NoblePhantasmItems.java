package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.gear.NoblePhantasmArmorItem;
import com.github.ixrotro.trnightmare.gear.NoblePhantasmItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Noble Phantasm projection items, built from the shared {@link NoblePhantasmType} definitions.
 * The weapon is one item per type; the armor is a full four-piece projection per type.
 */
public final class NoblePhantasmItems {

    /**
     * A second register for the same namespace, separate from NightmareTools.ITEMS. Ids across the
     * two must still be unique, because both feed the one item registry.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");
    /**
     * ENTRIES gets one value for every NoblePhantasmType, while ARMOR only holds the armor types.
     * pieces() relies on that gap to tell weapons from armor.
     */
    private static final Map<NoblePhantasmType, DeferredItem<Item>> ENTRIES = new EnumMap<>(NoblePhantasmType.class);
    private static final Map<NoblePhantasmType, List<DeferredItem<Item>>> ARMOR = new EnumMap<>(NoblePhantasmType.class);
    /**
     * Index i here must line up with NoblePhantasmType.ARMOR_SLOTS.get(i), which supplies the id
     * suffix for that slot. If ARMOR_SLOTS has fewer than four entries, get(i) throws during class
     * init.
     */
    private static final ArmorItem.Type[] ARMOR_TYPES = {
            ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS
    };

    static {
        // Runs at class initialization, so every entry is queued before register() passes ITEMS to
        // the bus.
        for (NoblePhantasmType type : NoblePhantasmType.values()) {
            if (type.isArmor()) {
                List<DeferredItem<Item>> pieces = new ArrayList<>();
                for (int i = 0; i < ARMOR_TYPES.length; i++) {
                    // Copied into a local so the lambda captures a fixed slot; the loop counter i
                    // cannot be captured.
                    ArmorItem.Type slot = ARMOR_TYPES[i];
                    // Armor ids take the form type id plus "_" plus the slot suffix, with no
                    // "noble_phantasm_" prefix.
                    pieces.add(ITEMS.register(type.id() + "_" + NoblePhantasmType.ARMOR_SLOTS.get(i),
                            () -> new NoblePhantasmArmorItem(type, slot)));
                }
                ARMOR.put(type, pieces);
                // Index 1 is only the chestplate because ARMOR_TYPES[1] is CHESTPLATE; reordering
                // that array changes which piece represents the type.
                ENTRIES.put(type, pieces.get(1)); // chestplate stands in as the type's representative
            } else {
                // Weapon ids are prefixed, so a type with id "foo" registers "noble_phantasm_foo".
                ENTRIES.put(type, ITEMS.register("noble_phantasm_" + type.id(),
                        () -> NoblePhantasmItem.create(type)));
            }
        }
    }

    /**
     * Static registry holder, never instantiated.
     */
    private NoblePhantasmItems() {
    }

    /** The representative item for a projection type (the weapon, or the armor chestplate). */
    public static Item get(NoblePhantasmType type) {
        // The map lookup is never null, since every type has an entry. The holder's get() only
        // works once the item registry has been populated.
        return ENTRIES.get(type).get();
    }

    /** Every projectable piece of a type — armor returns all four, weapons return just themselves. */
    public static List<Item> pieces(NoblePhantasmType type) {
        // A null list marks a weapon type, which has a single piece.
        List<DeferredItem<Item>> pieces = ARMOR.get(type);
        if (pieces == null) return List.of(get(type));
        // Holders resolve at call time, returned as an unmodifiable list in helmet, chestplate,
        // leggings, boots order.
        return pieces.stream().map(DeferredHolder::get).toList();
    }

    /**
     * Same rules as NightmareTools.register: call once with the mod event bus.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
