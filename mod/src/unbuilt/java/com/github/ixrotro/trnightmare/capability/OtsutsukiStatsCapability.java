/*
 * Gives each player one set of five double stats that lasts across sessions, exposed to NeoForge
 * as a player entity capability. The registered provider and resolve both return the instance
 * cached for that player, so every lookup sees the same object. A StatsImpl reads any saved
 * compound from the player's persistent data when it is created. Setters only change fields in
 * memory, so persist must be called to write them back under PERSIST_KEY.
 */
package com.github.ixrotro.trnightmare.capability;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Otsutsuki stats capability — stores persistent stat values per player.
 *
 * <p>Like {@link ControlCapability}, data lives in an entity capability and is
 * also written to the player's persistent NBT.</p>
 */
public final class OtsutsukiStatsCapability {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "otsutsuki_stats");

    /**
     * A void capability takes no context, so a lookup needs only the entity.
     */
    public static final EntityCapability<IOtsutsukiStats, Void> CAPABILITY =
            EntityCapability.createVoid(ID, IOtsutsukiStats.class);

    private static final String PERSIST_KEY = "trnightmare:otsutsuki_stats";
    /**
     * Weak per-player cache, like the other capabilities, synchronized on access.
     */
    private static final WeakHashMap<Player, StatsImpl> CACHE = new WeakHashMap<>();

    private OtsutsukiStatsCapability() {}

    public static void register(RegisterCapabilitiesEvent event) {
        // Registered only for the player entity type. Anything that is not a Player gets null,
        // which NeoForge treats as the capability being absent.
        event.registerEntity(CAPABILITY, EntityType.PLAYER, (entity, ctx) -> {
            if (entity instanceof Player player) {
                return resolve(player);
            }
            return null;
        });
    }

    /**
     * computeIfAbsent builds a StatsImpl only on a player's first lookup, and later calls return
     * that same instance. The lock is needed because WeakHashMap is not thread-safe.
     */
    static StatsImpl resolve(Player player) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(player, StatsImpl::new);
        }
    }

    // ── interface ────────────────────────────────────────────────

    public interface IOtsutsukiStats {
        void setHealth(double hp);
        void setAttackDamage(double dmg);
        void setAttackSpeed(double speed);
        void setSprintSpeed(double speed);
        void setSpiritualHealth(double shp);

        double getHealth();
        double getAttackDamage();
        double getAttackSpeed();
        double getSprintSpeed();
        double getSpiritualHealth();

        /**
         * Writes the current fields into the player's persistent data. Nothing is saved by the
         * setters alone.
         */
        void persist();
    }

    // ── implementation ───────────────────────────────────────────

    public static class StatsImpl implements IOtsutsukiStats {

        /**
         * Held weakly because this object is the cache value for this player. A strong reference
         * would keep the key alive, and the entry would never be dropped.
         */
        private final WeakReference<Player> player;

        /**
         * Defaults for a player with no saved stats.
         */
        private double health          = 30.0;
        private double attackDamage    = 1.0;
        private double attackSpeed     = 4.0;
        private double sprintSpeed     = 1.5;
        private double spiritualHealth = 120;

        /**
         * Saved stats replace the defaults at construction.
         */
        StatsImpl(Player player) {
            this.player = new WeakReference<>(player);
            // The type check means a value of any other tag type under the key is ignored, and the
            // defaults stay.
            if (player != null && player.getPersistentData().contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
                load(player.getPersistentData().getCompound(PERSIST_KEY));
            }
        }

        @Override
        public void persist() {
            // Once the player has been collected, this call writes nothing.
            Player p = player.get();
            if (p != null) {
                // Replaces the whole compound, so no stale keys from an earlier save remain.
                p.getPersistentData().put(PERSIST_KEY, save());
            }
        }

        /**
         * These keys must match the ones load reads, or the renamed stat comes back as 0.0.
         */
        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putDouble("hp", health);
            t.putDouble("dmg", attackDamage);
            t.putDouble("atkSpd", attackSpeed);
            t.putDouble("sprint", sprintSpeed);
            t.putDouble("shp", spiritualHealth);
            return t;
        }

        private void load(CompoundTag t) {
            // A key absent from the tag reads as 0.0, not as the field default.
            health          = t.getDouble("hp");
            attackDamage    = t.getDouble("dmg");
            attackSpeed     = t.getDouble("atkSpd");
            sprintSpeed     = t.getDouble("sprint");
            spiritualHealth = t.getDouble("shp");
        }

        @Override public void setHealth(double v)          { this.health = v; }
        @Override public void setAttackDamage(double v)    { this.attackDamage = v; }
        @Override public void setAttackSpeed(double v)     { this.attackSpeed = v; }
        @Override public void setSprintSpeed(double v)     { this.sprintSpeed = v; }
        @Override public void setSpiritualHealth(double v) { this.spiritualHealth = v; }

        @Override public double getHealth()          { return health; }
        @Override public double getAttackDamage()    { return attackDamage; }
        @Override public double getAttackSpeed()     { return attackSpeed; }
        @Override public double getSprintSpeed()     { return sprintSpeed; }
        @Override public double getSpiritualHealth() { return spiritualHealth; }
    }
}
