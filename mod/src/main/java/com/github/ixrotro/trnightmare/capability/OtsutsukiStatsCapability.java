package com.github.ixrotro.trnightmare.capability;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Otsutsuki stats of a player: health, attack damage, attack speed, sprint speed and
 * spiritual health.
 *
 * <p>An entity capability backed by one {@link StatsImpl} per {@link Player} (weak-keyed
 * cache); the data is stored in the player's {@code getPersistentData}.
 */
public final class OtsutsukiStatsCapability {

    private OtsutsukiStatsCapability() {}

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "otsutsuki_stats");

    /** Entity capability exposing a player's Otsutsuki stats. */
    public static final EntityCapability<IOtsutsukiStats, Void> CAPABILITY = EntityCapability.createVoid(
            ID, IOtsutsukiStats.class);

    /** {@code getPersistentData()} key. */
    private static final String PERSIST_KEY = "trnightmare:otsutsuki_stats";

    /** Weak-keyed store so each player has a single live {@link StatsImpl}. */
    private static final Map<Player, StatsImpl> CACHE = new MapMaker().weakKeys().makeMap();

    /** Register the capability for player entities. */
    public static void register(RegisterCapabilitiesEvent event) {
        // Registered only for EntityType.PLAYER. Any entity that is not a Player gets no
        // capability.
        event.registerEntity(CAPABILITY, EntityType.PLAYER, (entity, context) ->
                entity instanceof Player player ? resolve(player) : null);
    }

    /** Returns the cached stats of the player, creating them on first use. */
    static StatsImpl resolve(Player player) {
        // The lock keeps computeIfAbsent from building two StatsImpl objects for one player when
        // threads race. A concurrent map alone may run the factory more than once.
        synchronized (CACHE) {
            // Guava weak keys compare by identity. A new Player object for the same player gets a
            // fresh StatsImpl, loaded from persistent data.
            return CACHE.computeIfAbsent(player, StatsImpl::new);
        }
    }

    public interface IOtsutsukiStats {

        void setHealth(double health);
        void setAttackDamage(double attackDamage);
        void setAttackSpeed(double attackSpeed);
        void setSprintSpeed(double sprintSpeed);

        void setSpiritualHealth(double spiritualHealth);

        // Getters
        double getHealth();
        double getAttackDamage();
        double getAttackSpeed();
        double getSprintSpeed();
        double getSpiritualHealth();

        /** Writes the stats to the player's {@code getPersistentData}. */
        void persist();
    }

    /** Default in-memory + persistence implementation. */
    public static class StatsImpl implements IOtsutsukiStats {
        private final WeakReference<Player> player;
        /**
         * These defaults apply only when no stored compound exists.
         */
        private double health = 30.0;
        private double attackDamage = 1.0;
        private double attackSpeed = 4.0;
        private double sprintSpeed = 1.5;
        private double spiritualHealth = 120.0;

        StatsImpl(Player player) {
            // A null player is tolerated; nothing is loaded or persisted then.
            this.player = new WeakReference<>(player);
            // Without a stored compound the defaults are kept.
            if (player != null && player.getPersistentData().contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
                load(player.getPersistentData().getCompound(PERSIST_KEY));
            }
        }

        @Override
        public void persist() {
            Player p = player.get();
            if (p != null) {
                // Setters change memory only; nothing is saved until persist is called.
                p.getPersistentData().put(PERSIST_KEY, save());
            }
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // These keys must match the ones read in load.
            tag.putDouble("hp", health);
            tag.putDouble("dmg", attackDamage);
            tag.putDouble("atkSpd", attackSpeed);
            tag.putDouble("sprint", sprintSpeed);
            tag.putDouble("shp", spiritualHealth);
            return tag;
        }

        private void load(CompoundTag tag) {
            // getDouble returns 0.0 for a missing key, so a partial tag sets the missing stats to
            // 0 rather than to their defaults.
            health = tag.getDouble("hp");
            attackDamage = tag.getDouble("dmg");
            attackSpeed = tag.getDouble("atkSpd");
            sprintSpeed = tag.getDouble("sprint");
            spiritualHealth = tag.getDouble("shp");
        }

        @Override
        public void setHealth(double health) { this.health = health; }
        @Override
        public void setAttackDamage(double attackDamage) { this.attackDamage = attackDamage; }
        @Override
        public void setAttackSpeed(double attackSpeed) { this.attackSpeed = attackSpeed; }
        @Override
        public void setSprintSpeed(double sprintSpeed) { this.sprintSpeed = sprintSpeed; }
        @Override
        public void setSpiritualHealth(double spiritualHealth) { this.spiritualHealth = spiritualHealth; }

        @Override
        public double getHealth() { return health; }
        @Override
        public double getAttackDamage() { return attackDamage; }
        @Override
        public double getAttackSpeed() { return attackSpeed; }
        @Override
        public double getSprintSpeed() { return sprintSpeed; }
        @Override
        public double getSpiritualHealth() { return spiritualHealth; }
    }
}
