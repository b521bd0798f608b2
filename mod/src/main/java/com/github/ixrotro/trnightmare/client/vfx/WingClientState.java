package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side wing state: the worn wing cosmetic of every synced entity, the
 * smoothed spread/presence values the wing renderers read, and the
 * heart-shatter instants of entities.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class WingClientState {

    /** Per-tick approach rate of the smoothed values. */
    private static final float RATE = 0.12f;
    /** Ticks a heart shatter stays visible. */
    private static final int SHATTER_TICKS = 30;

    /**
     * The wings a viewing client knows about one entity: the packed cosmetic,
     * its colours and the smoothed spread/presence values.
     */
    public static final class Wings {
        /** Packed wing cosmetic variant (see {@link com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics}). */
        int packed;
        /** Membrane colour; 0 = default of the packed variant. */
        int color;
        /** Second/accent colour; 0 = default of the packed variant. */
        int accent;
        /** Smoothed "wings spread" amount 0..1. */
        float spread;
        /**
         * This is the previous tick's spread, used for interpolation.
         */
        float spreadO;
        /** Smoothed "wings shown" amount 0..1. */
        float present;
        /**
         * This is the previous tick's presence, used for interpolation.
         */
        float presentO;

        /** Packed wing cosmetic variant (see {@link com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics}). */
        public int packed() { return packed; }
        /** Membrane colour - falls back to the packed variant's default when 0. */
        public int color() { return color != 0 ? color : WingCosmetics.colorOf(packed); }
        /** Accent/second colour - falls back to the packed variant's default when 0. */
        public int accent() { return accent != 0 ? accent : WingCosmetics.accentOf(packed); }
        /** Raw accent channel, also read as the demon dress pick; 0 = default. */
        public int extra() { return accent; }

        /**
         * The wearer's darkness palette resolved from {@link #color()},
         * defaulting to the built-in palette.
         */
        public int[] darkness() {
            return VFXHelper.Colors.resolve(color(),
                    VFXHelper.Colors.DEMON_DARKNESS, VFXHelper.Colors::darknessPalette);
        }

        /** Spread amount interpolated to the partial tick. */
        public float spread(float partial) { return Mth.lerp(partial, spreadO, spread); }
        /** Presence amount interpolated to the partial tick. */
        public float present(float partial) { return Mth.lerp(partial, presentO, present); }
    }

    /**
     * Keyed by entity id. Entries are removed on a clan 0 sync, when the entity leaves a client
     * level, and on logout.
     */
    private static final Int2ObjectOpenHashMap<Wings> WINGS = new Int2ObjectOpenHashMap<>();
    /** Entity id → game time of its heart shatter. */
    private static final Int2LongOpenHashMap SHATTERS = new Int2LongOpenHashMap();

    private WingClientState() {}

    /** A worn wing cosmetic reached this client; clan 0 removes the entry. */
    public static void onSync(int instanceId, int wings, int color, int accent) {
        // Clan 0 means no wings are worn.
        if (WingCosmetics.clanOf(wings) == 0) {
            WINGS.remove(instanceId);
            return;
        }
        Wings state = WINGS.get(instanceId);
        if (state == null) {
            state = new Wings();
            // First sight starts at the resting targets - no opening swell for
            // wings that were already worn.
            state.present = state.presentO = target(wings, true);
            state.spread = state.spreadO = target(wings, false);
            WINGS.put(instanceId, state);
        }
        // A later sync only changes the targets, and the smoothed values then move toward them
        // over the following ticks.
        state.packed = wings;
        state.color = color;
        state.accent = accent;
    }

    /** The wings this client knows an entity wears, if any. */
    @Nullable
    public static Wings of(Entity entity) {
        return WINGS.get(entity.getId());
    }

    /** Records an entity's heart shatter at the current game time. */
    public static void onHeartShatter(int instanceId) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded the shatter is dropped.
        if (level != null) SHATTERS.put(instanceId, level.getGameTime());
    }

    /** Ticks since the entity's heart shatter, or -1 when none is active. */
    public static float shatterAge(Entity entity, float partialTick) {
        // The containsKey check is needed because a missing key would read as game time 0 rather
        // than "none".
        if (!SHATTERS.containsKey(entity.getId())) return -1;
        float age = (entity.level().getGameTime() - SHATTERS.get(entity.getId())) + partialTick;
        // Past SHATTER_TICKS the shatter counts as over, even if the entry is still present.
        return age > SHATTER_TICKS ? -1 : age;
    }

    private static float target(int wings, boolean presence) {
        int show = WingCosmetics.showOf(wings);
        boolean flying = WingCosmetics.flyingOf(wings);
        // show 2 hides the wings entirely. show 1 shows them only while flying. Spread is 1 only
        // while flying.
        if (show == 2) return 0;
        if (presence) return (show == 1 && !flying) ? 0 : 1;
        return flying ? 1 : 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Previous values are stored before stepping, so lerp(partial, O, current) spans this
        // tick. At 0.12 per tick, a full 0→1 change takes 9 ticks.
        for (Wings state : WINGS.values()) {
            state.spreadO = state.spread;
            state.presentO = state.present;
            state.spread = Mth.approach(state.spread, target(state.packed, false), RATE);
            state.present = Mth.approach(state.present, target(state.packed, true), RATE);
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && !SHATTERS.isEmpty()) {
            long now = level.getGameTime();
            // Entries are kept 2 ticks beyond SHATTER_TICKS before removal.
            SHATTERS.int2LongEntrySet().removeIf(e -> now - e.getLongValue() > SHATTER_TICKS + 2L);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only client-level leaves clear wings. Shatters instead age out in the tick handler.
        if (event.getLevel().isClientSide()) WINGS.remove(event.getEntity().getId());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids belong to the world left behind, so both maps are emptied.
        WINGS.clear();
        SHATTERS.clear();
    }
}
