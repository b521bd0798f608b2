package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.network.play2client.SpellCosmeticSyncPacket;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Player-chosen colours for specific spells.
 *
 * <p>Each {@link Spell} stores its own colour choice under its own key in the persistent data; changes are
 * synced to the player and everyone tracking them.
 */
public final class SpellCosmetics {

    private SpellCosmetics() {}

    /** Palette names; choice {@code 0} = "Base" = the spell's own colour. */
    public static final String[] COLORS = {
            "Base", "Blue", "Cyan", "Red", "Crimson", "Midnight Black",
            "Jet Black", "Moss Green", "Emerald Green", "White"
    };

    /** The colourizable spells. */
    public enum Spell {
        FORBIDDEN("Forbidden", "forbidden"),
        NUCLEAR_FLAME("NuclearFlame", "nuclear_flame"),
        NUCLEAR_CANNON("NuclearCannon", "nuclear_cannon"),
        DRACONIC_BURST("DraconicBurst", "draconic_burst"),
        HOLY_RAY("HolyRay", "holy_ray");

        private final String command;
        private final String id;

        Spell(String command, String id) {
            this.command = command;
            this.id = id;
        }

        /** Command token. */
        public String command() {
            return command;
        }

        /** Stored spell id. */
        public String id() {
            return id;
        }

        private String key() {
            // Stored per spell id, so renaming an id orphans the stored choice.
            return "trnightmare_spell_color_" + id;
        }
    }

    /** {@code entity}'s stored choice for {@code spell}, or 0 (Base). */
    public static int get(LivingEntity entity, Spell spell) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        // An absent key reads as 0 (Base). Choices are bounded by COLORS.length.
        return CosmeticColor.read(data, spell.key(), 0, COLORS.length);
    }

    /** Every choice in {@link Spell} order -- the sync payload. */
    public static int[] all(LivingEntity entity) {
        // Slot i of the payload is Spell.values()[i], so reordering or inserting constants changes
        // which spell each slot means to receivers.
        Spell[] values = Spell.values();
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) out[i] = get(entity, values[i]);
        return out;
    }

    /** Stores {@code player}'s pick for {@code spell} and syncs it ({@link #broadcast}). */
    public static void set(ServerPlayer player, Spell spell, int color) {
        CompoundTag data = player.getData(NightmareAttachments.PERSISTENT_DATA);
        CosmeticColor.write(data, spell.key(), color, COLORS.length);
        player.setData(NightmareAttachments.PERSISTENT_DATA, data);
        // Every change resends the whole choice array, not just the edited spell.
        broadcast(player);
    }

    /** Pushes all the player's choices to tracking clients and themselves. */
    public static void broadcast(ServerPlayer player) {
        // The owner receives it along with everyone tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SpellCosmeticSyncPacket(player.getId(), all(player)));
    }

    /** Pushes {@code owner}'s choices to a single viewer. */
    public static void sendTo(ServerPlayer viewer, ServerPlayer owner) {
        // Sends the same payload as broadcast(), but to one viewer only.
        PacketDistributor.sendToPlayer(viewer,
                new SpellCosmeticSyncPacket(owner.getId(), all(owner)));
    }
}
