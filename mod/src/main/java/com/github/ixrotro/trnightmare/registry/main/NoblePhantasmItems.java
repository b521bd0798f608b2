/*
 * Registers one item for each NoblePhantasmType and keeps each type's deferred item in an enum
 * map. After register has attached the item register to the mod event bus, get turns a type into
 * its item.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.gear.NoblePhantasmItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NoblePhantasmItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");
    private static final Map<NoblePhantasmType, DeferredItem<Item>> ENTRIES = new EnumMap<>(NoblePhantasmType.class);

    static {
        for (NoblePhantasmType type : NoblePhantasmType.values()) {
            // Each name is noble_phantasm_ plus the type's id, so ids must differ across types.
            // The lambda captures this iteration's type.
            ENTRIES.put(type, ITEMS.register("noble_phantasm_" + type.id(), () -> NoblePhantasmItem.create(type)));
        }
    }

    private NoblePhantasmItems() {
    }

    public static Item get(NoblePhantasmType type) {
        return ENTRIES.get(type).get();
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
