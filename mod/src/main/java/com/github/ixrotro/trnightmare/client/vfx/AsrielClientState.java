package com.github.ixrotro.trnightmare.client.vfx;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class AsrielClientState {

    /**
     * An entry lapses 60 ticks (3 seconds at 20 ticks per second) after its last sync, so syncs
     * have to arrive more often than that to keep a phase alive.
     */
    private static final int EXPIRE_TICKS = 60;
    /** Distance from the player within which an entity's phase affects the sky. */
    private static final double SKY_RANGE = 160;

    /** entity id → phase ({@code 1} awakened, {@code 2} Hyper Death), only for entities seen this session. */
    private static final Int2IntOpenHashMap PHASES = new Int2IntOpenHashMap();
    /** entity id → {@link #clientTicks} at its most recent sync (expiry, so a despawn leaves no residue). */
    private static final Int2LongOpenHashMap LAST_SEEN = new Int2LongOpenHashMap();

    /** Free-running client tick counter. */
    private static long clientTicks;

    private AsrielClientState() {}

    /** Record a phase from a sync; phase {@code 0} (dormant) clears any stale entry. */
    public static void onFormSync(int entityId, int phase) {
        if (phase == 0) {
            PHASES.remove(entityId);
            LAST_SEEN.remove(entityId);
            return;
        }
        PHASES.put(entityId, phase);
        // Stamped with the current counter; the tick handler measures age from this.
        LAST_SEEN.put(entityId, clientTicks);
    }

    /** Awakened phase ({@code 0}/{@code 1}/{@code 2}) for a known entity, else {@code 0}. */
    public static int phase(Entity entity) {
        // Unknown ids, and ids dropped by expiry or logout, read as phase 0.
        return PHASES.getOrDefault(entity.getId(), 0);
    }

    public static boolean isAwakened(Entity entity) {
        return phase(entity) != 0;
    }

    public static boolean isHyperDeath(Entity entity) {
        return phase(entity) == 2;
    }

    /** Phase for the sky: {@code 1} if an awakened entity is in range, else {@code 2} for Hyper Death, else {@code 0}. */
    public static int skyPhase() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return 0;
        int phase = 0;
        for (Int2IntMap.Entry e : PHASES.int2IntEntrySet()) {
            Entity entity = mc.level.getEntity(e.getIntKey());
            if (entity == null || entity.distanceToSqr(mc.player) > SKY_RANGE * SKY_RANGE) continue;
            if (e.getIntValue() == 1) return 1; // one awakened is enough, and awakened outranks Hyper Death
            phase = 2;
        }
        return phase;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The counter advances even with no level loaded.
        clientTicks++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        ObjectIterator<Int2IntMap.Entry> it = PHASES.int2IntEntrySet().iterator();
        while (it.hasNext()) {
            int id = it.next().getIntKey();
            // Both maps are filled and cleared together, so every key here has a last-seen stamp.
            if (clientTicks - LAST_SEEN.get(id) > EXPIRE_TICKS) {
                // Removal goes through the iterator so the map can change during the loop.
                it.remove();
                LAST_SEEN.remove(id);
                continue;
            }
            Entity entity = mc.level.getEntity(id);
            // Afterimages are emitted every client tick for each tracked entity that is loaded in
            // the level.
            if (entity != null) RainbowAfterimages.trail(entity);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids are only meaningful within one connection, so leftover entries would attach
        // to unrelated entities after a rejoin.
        PHASES.clear();
        LAST_SEEN.clear();
    }
}
