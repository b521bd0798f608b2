package com.github.ixrotro.trnightmare.feature.codex;

import com.github.ixrotro.trnightmare.entity.ai.mind.CreatureMind;
import com.github.ixrotro.trnightmare.entity.ai.mind.Personality;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.network.play2client.OpenCodexPayload;
import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Monster Codex: a per-player record of discovered dragon types, kept in the player's persistent data
 * ({@code PlayerPersisted}), and the delivery of codex views to the client. Discoveries are only announced
 * when the player carries a codex.
 */
public final class MonsterCodex {

    /** Number of dragon looks tracked in the discovery bitmask. */
    public static final int DRAGON_TYPES = 13;

    /**
     * Int bitmask stored under PlayerPersisted, one bit per look index.
     */
    private static final String KEY = "trnightmare_codex_dragons";

    private MonsterCodex() {}

    /**
     * Creates PlayerPersisted if absent so later writes land in the player's data.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted")) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    /** Bitmask of discovered drake species (bit = {@code WildDragonEntity.look()}). */
    public static int discovered(Player player) {
        return data(player).getInt(KEY);
    }

    /** Marks a species discovered. True only when it was new to this player. */
    public static boolean discover(Player player, int look) {
        // Keeps the shift within bits 0 to 12. For example, look 3 sets bit 8.
        if (look < 0 || look >= DRAGON_TYPES) {
            return false;
        }
        int mask = discovered(player);
        int bit = 1 << look;
        if ((mask & bit) != 0) {
            return false;
        }
        // Written only when the bit is new, so repeat discoveries leave the data untouched.
        data(player).putInt(KEY, mask | bit);
        return true;
    }

    /** Whether a codex is anywhere in the player's inventory. */
    public static boolean holdsCodex(Player player) {
        // Walks every slot of the inventory container, not just the hotbar or hands.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(WildDragonRegistration.MONSTER_CODEX.get())) {
                return true;
            }
        }
        return false;
    }

    /** A fresh discovery announces itself on the action bar — only if the player carries the codex to record it.
     *  Discoveries without a codex are kept silently. */
    public static void notifyDiscovery(Player player, WildDragonEntity dragon) {
        // discover must run first. Reversing the && would skip recording whenever no codex is
        // carried.
        if (discover(player, dragon.look()) && holdsCodex(player)) {
            player.displayClientMessage(Component.translatable("trnightmare.codex.discovered",
                    Component.translatable("trnightmare.codex.type." + typeKey(dragon.look()) + ".name")), true);
        }
    }

    /** Lang key suffix for a look index. */
    public static String typeKey(int look) {
        // Look 0 and any index outside 1 to 12 fall through to "storm".
        return switch (look) {
            case 1 -> "frost";
            case 2 -> "flame";
            case 3 -> "earth";
            case 4 -> "holy";
            case 5 -> "daemonic";
            case 6 -> "nether";
            case 7 -> "ender";
            case 8 -> "void";
            case 9 -> "death";
            case 10 -> "vampiric";
            case 11 -> "water";
            case 12 -> "sea";
            default -> "storm";
        };
    }

    // --- delivery to the client ---

    /** Catalogue view (no creature in front of it). */
    public static void openGeneral(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Discovered", discovered(player));
        tag.put("Bestiary", Bestiary.snapshot(player));
        // An entity id of -1 marks the catalogue view with no creature attached.
        PacketDistributor.sendToPlayer(player, new OpenCodexPayload(
                -1, tag));
    }

    /** Studying a living dragon reads its current state: stage, condition, disposition, and how close it is
     *  to its next evolution. */
    public static void openDragon(ServerPlayer player, WildDragonEntity dragon) {
        // Studying also records the species, but without any announcement.
        discover(player, dragon.look());
        CompoundTag tag = new CompoundTag();
        tag.putInt("Discovered", discovered(player));
        tag.put("Bestiary", Bestiary.snapshot(player));
        tag.putString("Name", dragon.getDisplayName().getString());
        tag.putInt("Look", dragon.look());
        tag.putInt("Form", dragon.form());
        tag.putInt("Stage", dragon.getStage());
        tag.putInt("Sex", dragon.sex());
        tag.putBoolean("Baby", dragon.isBaby());
        tag.putFloat("Health", dragon.getHealth());
        tag.putFloat("MaxHealth", dragon.getMaxHealth());
        // An owner that is not a LivingEntity is treated as no owner, and Owner is then sent as an
        // empty string.
        LivingEntity owner = dragon.getOwner() instanceof LivingEntity living ? living : null;
        tag.putBoolean("Tame", dragon.isTame());
        tag.putString("Owner", owner != null ? owner.getName().getString() : "");

        CreatureMind mind = dragon.mind();
        Personality personality = mind.personality();
        tag.putString("Personality", personality.id().getPath());
        CompoundTag traits = new CompoundTag();
        for (Personality.Trait trait : Personality.Trait.values()) {
            traits.putFloat(trait.key(), personality.trait(trait));
        }
        tag.put("Traits", traits);

        tag.putFloat("Hunger", mind.hunger());
        tag.putFloat("Thirst", mind.thirst());
        // Sleep pressure scaled to a 0 to 100 gauge and capped at the top. For example, 600 shows
        // 50, and 1500 shows 100.
        tag.putFloat("Sleep", Math.min(100, mind.sleepPressure() / 12f));
        tag.putString("Mood", mind.mood().key());
        tag.putInt("Rest", dragon.rest());
        GlobalPos home = mind.home();
        // An owned dragon's home is shown only to its owner.
        if (home != null && ((owner == null && !dragon.isTame()) || owner == player)) {
            tag.putInt("HomeX", home.pos().getX());
            tag.putInt("HomeY", home.pos().getY());
            tag.putInt("HomeZ", home.pos().getZ());
        }

        tag.putBoolean("KeepSmall", dragon.keepSmall());
        tag.putBoolean("Enraged", dragon.enraged());
        tag.putDouble("EP", TensuraEPCapability.getEP(dragon));
        tag.putDouble("NextEP", dragon.nextEvolutionEP());
        PacketDistributor.sendToPlayer(player, new OpenCodexPayload(
                dragon.getId(), tag));
    }
}
