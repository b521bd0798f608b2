package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SyncControlDataPacket;
import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Per-player control traits: a movement-speed factor and a jump-height factor.
 * Persisted to player NBT, applied to the player's movement speed and jump strength, and synced to the owning client.
 */
public final class ControlCapability {
    private ControlCapability() {}

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "control");
    public static final EntityCapability<IControlData, Void> CAPABILITY = EntityCapability.createVoid(ID, IControlData.class);
    private static final String PERSIST_KEY = "trnightmare:control_cap";
    /**
     * Weak keys, so an entry goes away once its Player object is collected. Guava weak keys
     * compare by identity, so each player object gets its own entry.
     */
    private static final Map<Player, ControlDataImpl> CACHE = new MapMaker().weakKeys().makeMap();

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerEntity(CAPABILITY, EntityType.PLAYER,
                (entity, ctx) -> entity instanceof Player player ? resolve(player) : null);
    }

    static ControlDataImpl resolve(Player player) {
        // One instance per player object. The first resolve loads any persisted values through the
        // constructor.
        synchronized (CACHE) { return CACHE.computeIfAbsent(player, ControlDataImpl::new); }
    }

    /** Never null; defaults to no effect (1.0 / 1.0). */
    public static IControlData get(Player p) {
        // A detached instance has default 1.0/1.0. Setting values on it neither persists nor
        // sticks.
        if (p == null) return new ControlDataImpl(null);
        IControlData d = p.getCapability(CAPABILITY);
        return d != null ? d : new ControlDataImpl(null);
    }

    /** Set the speed % (clamped to 1..100) and persist. 100 = full speed. */
    public static void setSpeedPercent(Player p, int percent) {
        if (p == null) return;
        IControlData d = get(p); d.setSpeedPercent(percent);
        // Only an instance bound to a player writes to NBT. The setters never sync, so callers
        // must call syncToClient for the change to apply and reach the client.
        if (d instanceof ControlDataImpl impl && impl.player != null) impl.persist();
    }

    /** Set the jump-height % (clamped to 1..100) and persist. 100 = full jump. */
    public static void setJumpPercent(Player p, int percent) {
        if (p == null) return;
        IControlData d = get(p); d.setJumpPercent(percent);
        if (d instanceof ControlDataImpl impl && impl.player != null) impl.persist();
    }

    public static void syncToClient(Player player) {
        // Server only. The factors scale the attributes through transient modifiers, kept in step
        // here. The client receives the multipliers, not the percentages.
        if (player.level().isClientSide()) return;
        IControlData d = player.getCapability(CAPABILITY);
        if (d == null) return;
        player.getAttribute(Attributes.MOVEMENT_SPEED).addOrUpdateTransientModifier(new AttributeModifier(ID, d.speedMultiplier() - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        player.getAttribute(Attributes.JUMP_STRENGTH).addOrUpdateTransientModifier(new AttributeModifier(ID, d.jumpMultiplier() - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        NightmareNetwork.sendTo(new SyncControlDataPacket(d.speedMultiplier(), d.jumpMultiplier()), player);
    }

    public interface IControlData {
        void setSpeedPercent(int percent);
        void setJumpPercent(int percent);
        /** Movement-speed factor in (0,1]; 1 = normal. */
        float speedMultiplier();
        /** Jump-height factor in (0,1]; 1 = normal. */
        float jumpMultiplier();
        CompoundTag save();
        void load(CompoundTag tag);
    }

    /**
     * Holds the two factors for one player. A null player means a detached default that is never
     * saved.
     */
    public static class ControlDataImpl implements IControlData {
        /** Held weakly, as the cache entry's value must not keep its key player reachable. */
        private final WeakReference<Player> player;
        private float speed = 1.0f;
        private float jump = 1.0f;

        ControlDataImpl(Player player) {
            this.player = player != null ? new WeakReference<>(player) : null;
            // Type 10 is a compound tag. Without one the defaults of 1.0 stay.
            if (player != null && player.getPersistentData().contains(PERSIST_KEY, 10)) {
                load(player.getPersistentData().getCompound(PERSIST_KEY));
            }
        }

        void persist() { Player p = player != null ? player.get() : null; if (p != null) p.getPersistentData().put(PERSIST_KEY, save()); }

        /**
         * 50 gives 0.5, 150 gives 1.0, and 0 or a negative gives 0.01, so the factor never reaches
         * zero.
         */
        @Override public void setSpeedPercent(int percent) { speed = Math.max(0.01f, Math.min(1f, percent / 100f)); }
        @Override public void setJumpPercent(int percent) { jump = Math.max(0.01f, Math.min(1f, percent / 100f)); }
        @Override public float speedMultiplier() { return speed; }
        @Override public float jumpMultiplier() { return jump; }

        @Override
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putFloat("spd", speed);
            tag.putFloat("jmp", jump);
            return tag;
        }

        @Override
        public void load(CompoundTag tag) {
            // A missing key keeps the current value. Loaded values are not clamped.
            if (tag.contains("spd")) speed = tag.getFloat("spd");
            if (tag.contains("jmp")) jump = tag.getFloat("jmp");
        }
    }

    @EventBusSubscriber(modid = "trnightmare")
    public static class Events {
        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone e) {
            // Copies the old body's values onto the new player and writes them to its persistent
            // data, so they survive death and end-exit cloning.
            IControlData oldCap = e.getOriginal().getCapability(CAPABILITY);
            IControlData newCap = e.getEntity().getCapability(CAPABILITY);
            if (oldCap instanceof ControlDataImpl oldImpl && newCap instanceof ControlDataImpl newImpl) {
                newImpl.load(oldImpl.save());
                newImpl.persist();
            }
        }

        /**
         * The modifiers are reapplied and the client copy resent on login, dimension change and respawn.
         */
        @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) { syncToClient(e.getEntity()); }
        @SubscribeEvent public static void onDimChange(PlayerEvent.PlayerChangedDimensionEvent e) { syncToClient(e.getEntity()); }
        @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) { syncToClient(e.getEntity()); }
    }
}
