/*
 * Holds a player's element, god flag and resource counters, keeps them in the player's persistent
 * NBT under PERSIST_KEY, and sends them to clients. Instances come from resolve, which caches one
 * per Player object, and the constructor reloads saved state. Each setter rewrites the persistent
 * tag through persist, and setElement also broadcasts the change. The static helpers look the data
 * up through the registered capability, so they reach the same cached instance that the provider
 * returns.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SyncPlayerCapabilityPacket;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.WeakHashMap;

import lombok.Getter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Player-side implementation of {@link INightmarePlayerCapability}.
 * Attached as a NeoForge capability and also written to the player's
 * persistent NBT.
 */
@Getter
public class NightmarePlayerCapability implements INightmarePlayerCapability {

    /**
     * This is the key in the player's persistent data where serializeNBT output is written and
     * where the constructor reads it back.
     */
    static final String PERSIST_KEY = "trnightmare:player_element_cap";

    /**
     * At most one live instance per Player object. A cloned player gets a new entry, and its
     * state comes from persistent data or the Clone handler.
     */
    private static final WeakHashMap<Player, WeakReference<NightmarePlayerCapability>> CACHE = new WeakHashMap<>();

    /**
     * This is a strong reference back to the owner. The cache holds the instance only through a
     * WeakReference, so this field does not keep its own WeakHashMap key alive.
     */
    private final Player player;

    // ── state ────────────────────────────────────────────────────
    private NightmareElemental element;
    /**
     * isSpirit, lightningStrikes and soulQuality have no setters here; they change only by being
     * loaded from NBT, and they are written back on every save.
     */
    private boolean isSpirit;
    private int lightningStrikes;
    private int soulQuality;
    private int currentUltimates;
    private int currentSpiritrons;
    private int trueDragonBlessings;
    private int currentNihility;
    private int currentStardust;

    private boolean evilGod = false;

    private NightmarePlayerCapability(Player player) {
        this.player = player;
        // Loading in the constructor means each freshly resolved instance, including one for a
        // cloned player, starts from whatever was last persisted on that Player's data.
        loadFromDisk();
    }

    static NightmarePlayerCapability resolve(Player player) {
        synchronized (CACHE) {
            // Either the map entry is missing (new Player object) or its referent was collected;
            // in both cases a new instance is built, reloaded from persistent data and cached. The
            // lock guards the WeakHashMap.
            WeakReference<NightmarePlayerCapability> ref = CACHE.get(player);
            NightmarePlayerCapability cap = ref == null ? null : ref.get();
            if (cap == null) {
                cap = new NightmarePlayerCapability(player);
                CACHE.put(player, new WeakReference<>(cap));
            }
            return cap;
        }
    }

    // ── static access helpers ────────────────────────────────────

    public static Optional<INightmarePlayerCapability> getFrom(Player player) {
        return Optional.ofNullable(player.getCapability(NightmareCapabilities.CAPABILITY));
    }

    public static void sync(Player player) {
        // Runs only for a server-side player. The packet carries the entity id so receivers can
        // tell whose data it is, and it goes to the player and to everyone tracking it.
        if (player instanceof ServerPlayer serverPlayer) {
            INightmarePlayerCapability data = serverPlayer.getCapability(NightmareCapabilities.CAPABILITY);
            if (data != null) {
                NightmareNetwork.sendToAllTrackingAndSelf(
                        new SyncPlayerCapabilityPacket(data, serverPlayer.registryAccess(),
                                serverPlayer.getId()),
                        serverPlayer);
            }
        }
    }

    public static void checkForFirstLogin(Player entity) {
        if (entity instanceof ServerPlayer player) {
            getFrom(player).ifPresent(cap -> {
                // nothing is granted on first login
            });
        }
    }

    // ── persistence ──────────────────────────────────────────────

    public void persist() {
        // Writing is skipped while the player has no level.
        if (player.level() == null) return;
        player.getPersistentData().put(PERSIST_KEY, serializeNBT(player.registryAccess()));
    }

    private void loadFromDisk() {
        // Only a compound under the key is read; a missing or differently typed entry leaves the
        // defaults of zero, false and a null element.
        if (player.getPersistentData().contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
            applyFromNbt(player.getPersistentData().getCompound(PERSIST_KEY));
        }
    }

    // ── INightmarePlayerCapability accessors ─────────────────────

    @Override
    public void setElement(NightmareElemental element) {
        // Unlike the other setters, a change of element is also broadcast right away, but only
        // from a server-side player.
        this.element = element;
        persist();
        if (player instanceof ServerPlayer serverPlayer) {
            sync(serverPlayer);
        }
    }

    @Override
    public NightmareElemental getElement() {
        return element;
    }

    @Override
    public void setEvilGod(boolean value) {
        this.evilGod = value;
        persist();
    }

    @Override
    public boolean isEvilGod() {
        return evilGod;
    }

    @Override
    public void setHolyGod(boolean value) {
        // no-op
    }

    @Override
    public boolean isHolyGod() {
        return false;
    }

    @Override
    public void setTimeGod(boolean value) {
        // no-op
    }

    @Override
    public boolean isTimeGod() {
        return false;
    }

    @Override
    public int getCurrentUltimates() {
        return currentUltimates;
    }

    @Override
    public void setCurrentUltimates(int ultimates) {
        this.currentUltimates = ultimates;
        persist();
    }

    @Override
    public int getCurrentSpiritrons() {
        return currentSpiritrons;
    }

    @Override
    public void setCurrentSpiritrons(int value) {
        this.currentSpiritrons = value;
        persist();
    }

    @Override
    public int getTrueDragonBlessings() {
        return trueDragonBlessings;
    }

    @Override
    public void setTrueDragonBlessings(int value) {
        this.trueDragonBlessings = value;
        persist();
    }

    @Override
    public int getCurrentNihility() {
        return currentNihility;
    }

    @Override
    public void setCurrentNihility(int value) {
        this.currentNihility = value;
        persist();
    }

    @Override
    public int getCurrentStardust() {
        return currentStardust;
    }

    @Override
    public void setCurrentStardust(int value) {
        this.currentStardust = value;
        persist();
    }

    // ── serialization ────────────────────────────────────────────

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // A null element is omitted instead of written; when loading, an absent key leaves the
        // field as it was.
        if (element != null) {
            tag.putString("element", element.name());
        }
        tag.putBoolean("isSpirit", isSpirit);
        tag.putInt("lightningStrikes", lightningStrikes);
        tag.putInt("soulQuality", soulQuality);
        tag.putInt("currentUltimates", currentUltimates);
        tag.putInt("currentSpiritrons", currentSpiritrons);
        tag.putInt("trueDragonBlessings", trueDragonBlessings);
        tag.putInt("currentNihility", currentNihility);
        tag.putInt("currentStardust", currentStardust);
        tag.putBoolean("evilGod", evilGod);
        return tag;
    }

    private void applyFromNbt(CompoundTag tag) {
        // A stored name that matches no NightmareElemental constant clears element to null instead
        // of throwing; missing int and boolean keys read as 0 and false.
        if (tag.contains("element")) {
            try {
                element = NightmareElemental.valueOf(tag.getString("element"));
            } catch (IllegalArgumentException e) {
                element = null;
            }
        }
        this.isSpirit          = tag.getBoolean("isSpirit");
        this.lightningStrikes   = tag.getInt("lightningStrikes");
        this.soulQuality        = tag.getInt("soulQuality");
        this.currentUltimates   = tag.getInt("currentUltimates");
        this.currentSpiritrons = tag.getInt("currentSpiritrons");
        this.trueDragonBlessings = tag.getInt("trueDragonBlessings");
        this.currentNihility = tag.getInt("currentNihility");
        this.currentStardust = tag.getInt("currentStardust");
        this.evilGod            = tag.getBoolean("evilGod");
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        // The tag is applied first and then re-persisted with the given provider, so data copied
        // in by the Clone handler survives the next reload from persistent data.
        applyFromNbt(nbt);
        if (player.level() != null) {
            player.getPersistentData().put(PERSIST_KEY, serializeNBT(provider));
        }
    }
}
