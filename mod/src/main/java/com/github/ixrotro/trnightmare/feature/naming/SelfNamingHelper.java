package com.github.ixrotro.trnightmare.feature.naming;

import com.github.ixrotro.trnightmare.util.UltimateSlotHelper;

import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.raid.Raider;

/**
 * Self-naming: a nameable player without a name or permanent owner names themself through a high
 * naming once a requirement is met.
 *
 * <p>The requirements, either of which suffices:
 * <ul>
 *   <li>{@link #REQUIRED_HUMAN_KILLS} humans killed in this life, see {@link #humanKillsThisLife} and
 *       {@link #onPlayerKill}; {@link #resetLifeHumanKills} clears the count.</li>
 *
 *   <li>{@link #REQUIRED_RAIDS} raids won per the vanilla custom stat {@code raid_win}; {@link #completedRaids}.</li>
 * </ul>
 *
 * <p>On success the player is marked self-named, granted the self-naming ultimate slot and given their
 * preferred name if one is stored.
 */
public final class SelfNamingHelper {
    /**
     * These keys live in the player's persistent data, so renaming one orphans the stored value.
     */
    private static final String HUMAN_KILLS_TAG = "trnightmareSelfNamingHumanKills";
    private static final String SELF_NAMED_TAG = "trnightmareSelfNamed";
    private static final String PREFERRED_SELF_NAME_TAG = "trnightmarePreferredSelfName";
    /**
     * Either threshold alone is enough; see hasSelfNamingRequirements.
     */
    private static final int REQUIRED_HUMAN_KILLS = 1_000;
    private static final int REQUIRED_RAIDS = 25;
    private static final int MAX_NAME_LENGTH = 64;
    private static final Set<String> TENSURA_HUMAN_ENTITY_IDS = Set.of(
            "falmuth_knight",
            "folgen",
            "hinata_sakaguchi",
            "kirara_mizutani",
            "kyoya_tachibana",
            "mai_furuki",
            "mark_lauren",
            "shin_ryusei",
            "shinji_tanimura",
            "shizu",
            "shogo_taguchi"
    );

    private SelfNamingHelper() {
    }

    public static void onPlayerKill(ServerPlayer player, LivingEntity killed) {
        if (isHuman(killed)) {
            // A missing tag reads as 0, so the first human kill stores 1. Only resetLifeHumanKills
            // lowers the count.
            player.getPersistentData().putInt(HUMAN_KILLS_TAG, humanKillsThisLife(player) + 1);
        }
        // Runs after every kill, human or not, so a raid count already at 25 also triggers naming
        // here.
        trySelfName(player);
    }

    public static void resetLifeHumanKills(ServerPlayer player) {
        player.getPersistentData().putInt(HUMAN_KILLS_TAG, 0);
    }

    public static int humanKillsThisLife(ServerPlayer player) {
        return player.getPersistentData().getInt(HUMAN_KILLS_TAG);
    }

    public static int completedRaids(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.RAID_WIN));
    }

    /**
     * Whether either self-naming requirement is met.
     */
    public static boolean hasSelfNamingRequirements(ServerPlayer player) {
        return humanKillsThisLife(player) >= REQUIRED_HUMAN_KILLS || completedRaids(player) >= REQUIRED_RAIDS;
    }

    /**
     * Names the player through a high naming if they are nameable, unnamed, have no permanent owner and
     * meet the requirements.
     */
    public static boolean trySelfName(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Players who are unnameable, already named or owned are rejected before the requirements
        // are read.
        if (!existence.isNameable() || existence.getName() != null || existence.getPermanentOwner() != null) return false;

        if (!hasSelfNamingRequirements(player)) return false;

        var preferredName = preferredSelfName(player);
        // Falls back to the account name when no preferred name is stored.
        var spontaneousName = preferredName != null ? preferredName : player.getGameProfile().getName();
        RequestNamingMenuPacket.name(player, null, RequestNamingMenuPacket.NamingType.HIGH, spontaneousName);
        // The existence is read again after the call. If the player is still unnamed, no marker or
        // slot is granted.
        if (TensuraStorages.getExistenceFrom(player).getName() == null) return false;

        finalizeSelfNaming(player);
        return true;
    }

    public static boolean canChangeSelfName(ServerPlayer player) {
        var existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getPermanentOwner() != null) return false;
        // An owner blocks renaming even for self-named players. Otherwise any existing name allows
        // it, not only a self-given one.
        return player.getPersistentData().getBoolean(SELF_NAMED_TAG) || existence.getName() != null;
    }

    public static boolean isSelfNamed(ServerPlayer player) {
        return player.getPersistentData().getBoolean(SELF_NAMED_TAG);
    }

    public static void setPreferredSelfName(ServerPlayer player, String name) {
        player.getPersistentData().putString(PREFERRED_SELF_NAME_TAG, name);
    }

    public static String preferredSelfName(ServerPlayer player) {
        // Whitespace-only stored names count as no preference.
        var saved = player.getPersistentData().getString(PREFERRED_SELF_NAME_TAG).trim();
        return saved.isEmpty() ? null : saved;
    }

    public static boolean applyPreferredSelfNameIfPossible(ServerPlayer player) {
        var preferred = preferredSelfName(player);
        return preferred != null && changeSelfName(player, preferred);
    }

    /**
     * Marks the player self-named, grants the self-naming slot, applies the preferred name and announces
     * the resulting name.
     */
    public static void finalizeSelfNaming(ServerPlayer player) {
        player.getPersistentData().putBoolean(SELF_NAMED_TAG, true);
        UltimateSlotHelper.grantSelfNamingSlot(player);
        // A stored preferred name replaces the name just given. When there is none or it is
        // rejected, the display is refreshed from the existing name.
        if (!applyPreferredSelfNameIfPossible(player)) {
            CharacterNameHelper.refreshPlayerName(player);
        }

        var finalName = TensuraStorages.getExistenceFrom(player).getName();
        if (finalName != null && !finalName.isBlank()) {
            player.sendSystemMessage(Component.translatable("trnightmare.self_naming.success", finalName)
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Renames a player who is allowed to change their self-given name.
     */
    public static boolean changeSelfName(ServerPlayer player, String name) {
        var sanitized = sanitizeName(name);
        // Sanitizing comes first, so an invalid name fails without checking ownership.
        if (sanitized == null || !canChangeSelfName(player)) return false;

        var existence = TensuraStorages.getExistenceFrom(player);
        existence.setName(sanitized);
        existence.markDirty();
        player.setCustomName(Component.literal(sanitized));
        // Any successful rename also marks the player self-named.
        player.getPersistentData().putBoolean(SELF_NAMED_TAG, true);
        CharacterNameHelper.refreshPlayerName(player);
        return true;
    }

    public static String sanitizeName(String name) {
        var trimmed = name == null ? "" : name.trim();
        // "  Kai  " becomes "Kai"; a name still longer than 64 characters after trimming gives
        // null.
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME_LENGTH) return null;
        return trimmed;
    }

    /**
     * Villagers, raiders, witches and players count as human, as do entities whose id names a villager,
     * pillager, evoker, vindicator, illusioner or witch, plus Tensura's human characters.
     */
    private static boolean isHuman(LivingEntity entity) {
        // Player kills count too, because ServerPlayer is matched here.
        if (entity instanceof AbstractVillager || entity instanceof Raider || entity instanceof Witch || entity instanceof ServerPlayer) {
            return true;
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        var path = entityId.getPath().toLowerCase(Locale.ROOT);
        var namespace = entityId.getNamespace().toLowerCase(Locale.ROOT);
        // Substring matching means an id such as "zombie_villager" also counts as human.
        return path.contains("villager")
                || path.contains("pillager")
                || path.contains("evoker")
                || path.contains("vindicator")
                || path.contains("illusioner")
                || path.contains("witch")
                || ("tensura".equals(namespace) && TENSURA_HUMAN_ENTITY_IDS.contains(path));
    }
}
