package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.screen.CosmeticScreen;
import com.github.ixrotro.trnightmare.feature.cosmetic.DragonScaleCosmetics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cache of each player's synced {@link DragonScaleCosmetics} data, keyed by entity id.
 * Cleared on logout.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DragonScaleClientState {
    /**
     * Keyed by entity id; entries go only on a wrong-size sync or at logout.
     */
    private static final Map<Integer, int[]> DATA = new HashMap<>();

    private DragonScaleClientState() {
    }

    /**
     * Server update: cache, or forget on a payload of the wrong size so the model falls back to the
     * default cosmetic.
     */
    public static void onSync(int entityId, int[] data) {
        if (data.length != DragonScaleCosmetics.PACKED) {
            DATA.remove(entityId);
        } else {
            // A copy, so later writes by the sender into its array can't change the cached data.
            DATA.put(entityId, data.clone()); // store a copy of the given array
        }
    }

    /**
     * The raw synced values, ignoring the cosmetic-screen preview override.
     */
    @Nullable
    public static int[] synced(Entity entity) {
        // The cached array itself; writing into it changes the cache.
        return DATA.get(entity.getId());
    }

    /** The values being previewed for this entity, else the synced ones, or null if neither exists. */
    @Nullable
    public static int[] data(Entity entity) {
        int[] synced = DATA.get(entity.getId());
        // The cosmetic screen may override the values with the ones currently being edited.
        int[] preview = CosmeticScreen.previewScaleData(entity, synced);
        return preview != null ? preview : synced;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from one connection mean nothing in the next.
        DATA.clear();
    }
}
