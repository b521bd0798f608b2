package com.github.ixrotro.trnightmare.client.vfx;

import io.github.manasmods.tensura.ability.magic.Element;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The client's view of Spirit Union: which element each entity is sustaining, with its cosmetics,
 * armor hiding and colors. An element of -1 clears an entry; entries also expire when syncs stop
 * arriving, and everything is cleared on logout.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SpiritUnionClientState {
    private SpiritUnionClientState() {
    }

    /**
     * Client ticks without a sync after which an entry is dropped.
     */
    private static final int EXPIRE_TICKS = 60;

    private static final Int2IntOpenHashMap ELEMENTS = new Int2IntOpenHashMap();
    private static final Int2LongOpenHashMap LAST_SEEN = new Int2LongOpenHashMap();
    private static final Int2LongOpenHashMap STARTED = new Int2LongOpenHashMap();
    private static final Int2IntOpenHashMap COSMETICS = new Int2IntOpenHashMap();
    private static final IntOpenHashSet HIDDEN_ARMOR = new IntOpenHashSet();
    private static final Int2ObjectOpenHashMap<int[]> COLORS = new Int2ObjectOpenHashMap<>();
    /**
     * Shared by every entity without colors and returned by colors(), so callers must not write
     * into it.
     */
    private static final int[] NO_COLORS = new int[4];
    private static long clientTicks;

    // ---- sync ---------------------------------------------------------------

    public static void onSync(int entityId, int element, int cosmetics, boolean hideArmor, int[] colors) {
        // -1 clears the same six collections that expiry and logout clear.
        if (element == -1) {
            ELEMENTS.remove(entityId);
            LAST_SEEN.remove(entityId);
            STARTED.remove(entityId);
            COSMETICS.remove(entityId);
            HIDDEN_ARMOR.remove(entityId);
            COLORS.remove(entityId);
        } else {
            // get returns 0 for a missing key, so containsKey is needed to tell a new entry from
            // one on element 0.
            if (!ELEMENTS.containsKey(entityId) || ELEMENTS.get(entityId) != element) {
                STARTED.put(entityId, clientTicks); // a fresh (or re-elemented) sustain restarts its clock
            }
            ELEMENTS.put(entityId, element);
            COSMETICS.put(entityId, cosmetics);
            // Fewer than three colors falls back to the shared zero array; otherwise the array is
            // kept as passed, not copied.
            COLORS.put(entityId, colors.length >= 3 ? colors : NO_COLORS);
            LAST_SEEN.put(entityId, clientTicks);
            if (hideArmor) HIDDEN_ARMOR.add(entityId); else HIDDEN_ARMOR.remove(entityId);
        }
    }

    // ---- queries ------------------------------------------------------------

    /** This entity's synced cosmetics value, or 0 when none is synced. */
    public static int cosmetics(Entity entity) {
        return COSMETICS.getOrDefault(entity.getId(), 0);
    }

    /** This entity's synced colors, or all zeros when none are synced. */
    public static int[] colors(Entity entity) {
        int[] c = COLORS.get(entity.getId());
        return c == null ? NO_COLORS : c;
    }

    /** True when this entity's real armor is hidden while the spirit is worn. */
    public static boolean hidesArmor(Entity entity) {
        return HIDDEN_ARMOR.contains(entity.getId()) && ELEMENTS.containsKey(entity.getId());
    }

    /** The element currently being sustained by the entity, or null if none is synced. */
    @Nullable
    public static Element element(Entity entity) {
        // containsKey first, since get would return 0 for an entity with no entry.
        return ELEMENTS.containsKey(entity.getId()) ? Element.byId(ELEMENTS.get(entity.getId())) : null;
    }

    /** Client ticks elapsed since the sustain began (with partial tick), or 0 when inactive. */
    public static float activeTicks(Entity entity, float partialTick) {
        // Started at tick 100, now 130, partial 0.5: returns 30.5.
        return STARTED.containsKey(entity.getId())
                ? (clientTicks - STARTED.get(entity.getId())) + partialTick : 0f;
    }

    // ---- lifecycle --------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clientTicks++;
        ObjectIterator<Int2LongMap.Entry> it = LAST_SEEN.int2LongEntrySet().iterator();
        while (it.hasNext()) {
            Int2LongMap.Entry entry = it.next();
            // An entry last seen at tick 40 survives through tick 100 and is dropped on tick 101.
            // LAST_SEEN is removed through the iterator, the other collections by key.
            if (clientTicks - entry.getLongValue() > EXPIRE_TICKS) {
                ELEMENTS.remove(entry.getIntKey());
                STARTED.remove(entry.getIntKey());
                COSMETICS.remove(entry.getIntKey());
                HIDDEN_ARMOR.remove(entry.getIntKey());
                COLORS.remove(entry.getIntKey());
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // clientTicks is kept; stored ticks are only ever compared against it.
        ELEMENTS.clear();
        LAST_SEEN.clear();
        STARTED.clear();
        COSMETICS.clear();
        HIDDEN_ARMOR.clear();
        COLORS.clear();
    }
}
