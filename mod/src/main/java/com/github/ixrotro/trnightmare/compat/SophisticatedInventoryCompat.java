/*
 * Lists every item stored inside a Sophisticated Backpacks or Sophisticated Storage item, reaching
 * the other mods' inventory classes only through reflection so that neither mod is needed at
 * compile time. The first public call resolves and caches the reflected methods once. The walk
 * opens a container through a wrapper built from the stack, reads the handler's slots one by one,
 * passes each non-empty stack to the visitor and then recurses into that stack. Any reflection
 * failure ends the walk for that container without an error.
 */
package com.github.ixrotro.trnightmare.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Traverses into Sophisticated Backpacks + Sophisticated Storage.
 */
public final class SophisticatedInventoryCompat {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String BACKPACKS_MOD = "sophisticatedbackpacks";
    private static final String STORAGE_MOD = "sophisticatedstorage";
    /**
     * The root call is depth 0 and a depth above 16 is ignored, so at most 17 nesting levels are
     * opened; this also stops containers that hold each other from looping forever.
     */
    private static final int MAX_NEST_DEPTH = 16;

    /**
     * Set once ensureInit has run, whether or not the lookups worked, so a failed lookup is not
     * retried.
     */
    private static boolean initialized;
    private static boolean backpacksAvailable;
    private static boolean storageAvailable;

    // Cached reflection
    private static Method backpackFromStack;
    private static Method backpackGetInventory;
    private static Method storageFromStack;
    private static Method storageGetInventory;
    private static Method handlerGetSlots;
    private static Method handlerGetStackInSlot;

    private SophisticatedInventoryCompat() {
    }

    /**
     * @return true if the inventory API of at least one Sophisticated mod is available.
     */
    public static boolean isAnyLoaded() {
        ensureInit();
        return backpacksAvailable || storageAvailable;
    }

    /**
     * Visits every non-empty item inside {@code container}, recursing into nested Sophisticated
     * backpacks and storage items. Safe when compat mods are absent.
     */
    public static void forEachNestedStack(ItemStack container, Level level, Consumer<ItemStack> visitor) {
        forEachNestedStack(container, level, visitor, 0);
    }

    /**
     * The container itself is never visited, only what it holds; callers see it themselves.
     */
    private static void forEachNestedStack(ItemStack container, Level level, Consumer<ItemStack> visitor, int depth) {
        if (container.isEmpty() || depth > MAX_NEST_DEPTH) {
            return;
        }
        ensureInit();
        if (backpacksAvailable && isSophisticatedBackpack(container)) {
            forEachHandlerItem(getBackpackInventory(container), visitor, level, depth);
            // A backpack is never also checked as a storage item.
            return;
        }
        if (storageAvailable && isSophisticatedStorageContainer(container)) {
            forEachHandlerItem(getStorageInventory(level, container), visitor, level, depth);
        }
    }

    private static void ensureInit() {
        if (initialized) return;
        // Set before the lookups so that a thrown lookup still counts as done.
        initialized = true;

        // Sophisticated Backpacks
        if (ModList.get().isLoaded(BACKPACKS_MOD)) {
            try {
                Class<?> wrapper = Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper");
                Class<?> handler = Class.forName("net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler");
                backpackFromStack = wrapper.getMethod("fromStack", ItemStack.class);
                backpackGetInventory = wrapper.getMethod("getInventoryHandler");
                // Both mods read slots through the same handler class, so whichever mod is set up
                // first fills the shared handler methods.
                initHandlerMethods(handler);
                backpacksAvailable = true;
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("[trnightmare] Sophisticated Backpacks present but inventory API unavailable", e);
            }
        }

        // Sophisticated Storage (barrels, shulker boxes, crates)
        if (ModList.get().isLoaded(STORAGE_MOD)) {
            try {
                Class<?> wrapper = Class.forName("net.p3pp3rf1y.sophisticatedstorage.item.StackStorageWrapper");
                Class<?> handler = Class.forName("net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler");
                storageFromStack = wrapper.getMethod("fromStack", HolderLookup.Provider.class, ItemStack.class);
                storageGetInventory = wrapper.getMethod("getInventoryHandler");
                initHandlerMethods(handler);
                storageAvailable = true;
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("[trnightmare] Sophisticated Storage present but inventory API unavailable", e);
            }
        }
    }

    /**
     * Skips lookup when the methods are already cached, so the second mod's setup does not look
     * them up again.
     */
    private static void initHandlerMethods(Class<?> handlerClass) throws NoSuchMethodException {
        if (handlerGetSlots != null) return;
        handlerGetSlots = handlerClass.getMethod("getSlots");
        handlerGetStackInSlot = handlerClass.getMethod("getStackInSlot", int.class);
    }

    private static boolean isSophisticatedBackpack(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && BACKPACKS_MOD.equals(id.getNamespace());
    }

    /**
     * Only items in the storage namespace whose path contains one of these words are treated as
     * containers; for example a path with "barrel" matches, while any other storage item is left
     * alone.
     */
    private static boolean isSophisticatedStorageContainer(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !STORAGE_MOD.equals(id.getNamespace())) return false;
        String path = id.getPath();
        return path.contains("shulker") || path.contains("barrel") || path.contains("chest")
                || path.contains("limited") || path.contains("crate") || path.contains("pouch");
    }

    /**
     * Returns null when the reflected call fails, which forEachHandlerItem treats as an empty
     * container.
     */
    private static Object getBackpackInventory(ItemStack stack) {
        try {
            Object wrapper = backpackFromStack.invoke(null, stack);
            return backpackGetInventory.invoke(wrapper);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object getStorageInventory(Level level, ItemStack stack) {
        try {
            // The storage wrapper needs the level's registry access as its lookup provider, which
            // the backpack wrapper does not take.
            Object wrapper = storageFromStack.invoke(null, level.registryAccess(), stack);
            return storageGetInventory.invoke(wrapper);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Needs a handler from one of the getters plus the cached slot methods; it returns at once if
     * any is missing.
     */
    private static void forEachHandlerItem(Object handler, Consumer<ItemStack> visitor, Level level, int depth) {
        if (handler == null || handlerGetSlots == null || handlerGetStackInSlot == null) return;
        try {
            int slots = (int) handlerGetSlots.invoke(handler);
            for (int i = 0; i < slots; i++) {
                ItemStack inner = (ItemStack) handlerGetStackInSlot.invoke(handler, i);
                if (inner.isEmpty()) continue;
                visitor.accept(inner);
                // Each inner stack is visited before its own contents, so the visitor sees a
                // nested backpack before the items inside it.
                forEachNestedStack(inner, level, visitor, depth + 1);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

}
