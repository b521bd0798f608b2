/*
 * Stores per-player movement speed and jump multipliers as a second player capability and sends
 * them to the client. The provider returns one cached ControlDataImpl per Player, which loads from
 * persistent NBT when it is created. The static setters clamp the new value and then write it back
 * to persistent data. The nested Events class copies the data onto cloned players and pushes it to
 * the client on login, respawn and dimension change.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SyncControlDataPacket;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Control capability — stores per-player speed and jump multipliers.
 *
 * <p>Data is stored as a NeoForge Entity Capability and also written as raw
 * NBT to the player's persistent data under the key
 * <code>"trnightmare:control_cap"</code>.</p>
 */
public final class ControlCapability {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "control");

    public static final EntityCapability<IControlData, Void> CAPABILITY =
            EntityCapability.createVoid(ID, IControlData.class);

    private static final String PERSIST_KEY = "trnightmare:control_cap";
    /**
     * Unlike the nightmare capability cache, values here are held strongly, so an instance lives
     * exactly as long as its Player key stays reachable.
     */
    private static final WeakHashMap<Player, ControlDataImpl> CACHE = new WeakHashMap<>();

    private ControlCapability() {}

    /** Registers the capability on players with a void context. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerEntity(CAPABILITY, EntityType.PLAYER, (entity, ctx) -> {
            if (entity instanceof Player player) {
                return resolve(player);
            }
            return null;
        });
    }

    static ControlDataImpl resolve(Player player) {
        synchronized (CACHE) {
            // computeIfAbsent builds a new instance, and with it the load from persistent data,
            // only on the first lookup for each Player object.
            return CACHE.computeIfAbsent(player, ControlDataImpl::new);
        }
    }

    // ── public accessors ────────────────────────────────────────

    public static IControlData get(Player p) {
        // A null player or a missing capability yields a detached instance at 1.0 speed and jump.
        // It is neither cached nor persisted, so changes made to it are lost after the call.
        if (p == null) return new ControlDataImpl(null);
        IControlData d = p.getCapability(CAPABILITY);
        return d != null ? d : new ControlDataImpl(null);
    }

    public static void setSpeedPercent(Player p, int percent) {
        if (p == null) return;
        IControlData d = get(p);
        d.setSpeedPercent(percent);
        // Writing back happens here rather than in the setter; impl.player is the WeakReference
        // field, which is non-null for any instance built with a real Player.
        if (d instanceof ControlDataImpl impl && impl.player != null) impl.persist();
    }

    public static void setJumpPercent(Player p, int percent) {
        if (p == null) return;
        IControlData d = get(p);
        d.setJumpPercent(percent);
        if (d instanceof ControlDataImpl impl && impl.player != null) impl.persist();
    }

    /** Pushes current control data to the given player's client. Called
     *  after login / respawn / dimension-change. */
    public static void syncToClient(Player player) {
        // Sending happens only on the server; the packet carries just the two multipliers.
        if (player.level().isClientSide()) return;
        IControlData d = player.getCapability(CAPABILITY);
        if (d != null) {
            NightmareNetwork.sendTo(
                    new SyncControlDataPacket(
                            d.speedMultiplier(), d.jumpMultiplier()), player);
        }
    }

    // ── data interface ───────────────────────────────────────────

    public interface IControlData {
        void setSpeedPercent(int percent);
        void setJumpPercent(int percent);
        float speedMultiplier();
        float jumpMultiplier();
        CompoundTag save();
        void load(CompoundTag tag);
    }

    // ── data implementation ─────────────────────────────────────

    public static class ControlDataImpl implements IControlData {

        /** Held weakly, as the cache entry's value must not keep its key player reachable. */
        private final WeakReference<Player> player;
        private float speed = 1.0f;
        private float jump  = 1.0f;

        ControlDataImpl(Player player) {
            this.player = player != null ? new WeakReference<>(player) : null;
            if (player != null && player.getPersistentData().contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
                load(player.getPersistentData().getCompound(PERSIST_KEY));
            }
        }

        void persist() {
            // Does nothing for a detached instance or once its player has been collected.
            Player p = player != null ? player.get() : null;
            if (p != null) {
                p.getPersistentData().put(PERSIST_KEY, save());
            }
        }

        /**
         * The percent becomes a factor clamped to [0.01, 1.0]: 50 gives 0.5, 150 gives 1.0 and 0
         * or less gives 0.01, so no setter can raise a multiplier above the 1.0 default.
         */
        @Override public void setSpeedPercent(int p) { speed = Math.max(0.01f, Math.min(1.0f, p / 100.0f)); }
        @Override public void setJumpPercent(int p)  { jump  = Math.max(0.01f, Math.min(1.0f, p / 100.0f)); }
        @Override public float speedMultiplier()     { return speed; }
        @Override public float jumpMultiplier()      { return jump; }

        @Override
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putFloat("spd", speed);
            t.putFloat("jmp", jump);
            return t;
        }

        @Override
        public void load(CompoundTag t) {
            // Absent keys keep the current values, and the loaded floats are taken as stored,
            // without the clamp the setters apply.
            if (t.contains("spd")) speed = t.getFloat("spd");
            if (t.contains("jmp")) jump  = t.getFloat("jmp");
        }
    }

    // ── NeoForge events ─────────────────────────────────────────

    @EventBusSubscriber(modid = "trnightmare")
    public static class Events {

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone e) {
            IControlData oldCap = e.getOriginal().getCapability(CAPABILITY);
            IControlData newCap = e.getEntity().getCapability(CAPABILITY);
            // The copy runs only when both players resolve to ControlDataImpl; save, load and then
            // persist carry the values into the new player's persistent data too.
            if (oldCap instanceof ControlDataImpl oldImpl
                    && newCap instanceof ControlDataImpl newImpl) {
                newImpl.load(oldImpl.save());
                newImpl.persist();
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            syncToClient(e.getEntity());
        }

        @SubscribeEvent
        public static void onDimChange(PlayerEvent.PlayerChangedDimensionEvent e) {
            syncToClient(e.getEntity());
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
            syncToClient(e.getEntity());
        }
    }
}
