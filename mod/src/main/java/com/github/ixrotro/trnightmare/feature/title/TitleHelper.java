/*
 * Gives title code one entry point: the title ids and the grant, ownership, activation, sync and
 * kill-recording calls all pass straight through to TitleAPI. The logic that lives here is entity
 * classification. matchesType sorts a living entity into the target-type words by matching
 * substrings of its registry id, its registry path and its race path. excluded and targetMatches
 * apply that test to a definition's exclusion and target lists. A per-player "provoked" flag is
 * kept in the target entity's persistent data: markProvoked sets it and wasProvokedBy reads it.
 */
package com.github.ixrotro.trnightmare.feature.title;

import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerTraits;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Helper API over the stored title-definition system. */
public final class TitleHelper {
    /**
     * Each constant holds the id that TitleAPI defines under the same name, so ids from either
     * class compare equal.
     */
    public static final ResourceLocation TRUE_DEMON_LORD = TitleAPI.TRUE_DEMON_LORD;
    public static final ResourceLocation DEMON_LORD = TitleAPI.DEMON_LORD;
    public static final ResourceLocation TRUE_HERO = TitleAPI.TRUE_HERO;
    public static final ResourceLocation HERO = TitleAPI.HERO;
    public static final ResourceLocation BEAST_HUNTER = TitleAPI.BEAST_HUNTER;
    public static final ResourceLocation DRAGON_SLAYER = TitleAPI.DRAGON_SLAYER;
    public static final ResourceLocation DAEMON_SLAYER = TitleAPI.DAEMON_SLAYER;
    public static final ResourceLocation ELEMENTAL_EATER = TitleAPI.ELEMENTAL_EATER;
    public static final ResourceLocation SAVIOR_OF_DWARGON = TitleAPI.SAVIOR_OF_DWARGON;
    public static final ResourceLocation GOBLIN_CHAMPION = TitleAPI.GOBLIN_CHAMPION;
    public static final ResourceLocation MAJIN_OF_WISDOM = TitleAPI.MAJIN_OF_WISDOM;
    public static final ResourceLocation PHANTOM_THIEF = TitleAPI.PHANTOM_THIEF;

    private TitleHelper() {
    }

    public static ResourceLocation id(String path) {
        return TitleAPI.id(path);
    }

    public static boolean grant(ServerPlayer player, ResourceLocation title) {
        return TitleAPI.grant(player, title);
    }

    public static boolean grant(ServerPlayer player, ResourceLocation title, boolean force) {
        return TitleAPI.grant(player, title, force);
    }

    public static boolean has(ServerPlayer player, ResourceLocation title) {
        return TitleAPI.has(player, title);
    }

    public static Set<ResourceLocation> owned(ServerPlayer player) {
        return TitleAPI.owned(player);
    }

    public static boolean activate(ServerPlayer player, ResourceLocation title) {
        return TitleAPI.activate(player, title);
    }

    public static void clearActive(ServerPlayer player) {
        TitleAPI.clearActive(player);
    }

    public static Optional<TitleDefinition> active(ServerPlayer player) {
        return TitleAPI.active(player);
    }

    public static Component displayName(ResourceLocation title) {
        return TitleAPI.displayName(title);
    }

    public static void syncProgressionTitles(ServerPlayer player) {
        TitleAPI.syncPlayer(player);
    }

    public static void recordKill(ServerPlayer player, LivingEntity killed) {
        TitleAPI.recordKill(player, killed);
    }

    /**
     * Returns true when the entity falls under the given type word, which is case-insensitive. One
     * entity can match several types. For example, path "orc_disaster" passes "beast" through
     * "orc" and also passes "demon_lord".
     */
    public static boolean matchesType(LivingEntity entity, String type) {
        // The full id includes the namespace and is used for exact-id checks. The path below drops
        // the namespace and is used for substring checks.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().toLowerCase(Locale.ROOT);
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath().toLowerCase(Locale.ROOT);
        // An entity with no race gets an empty race string, so every race-based substring check
        // below fails for it.
        String race = RaceAPI.getRaceFrom(entity).getRace()
                .map(instance -> instance.getRaceId().getPath().toLowerCase(Locale.ROOT))
                .orElse("");
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "divine" -> ArcaneSlayerTraits.isDivine(entity);
            case "demonic" -> ArcaneSlayerTraits.isDemonic(entity);
            case "elemental" -> containsAny(path, "aqua_frog", "undyne", "winged_cat", "akash", "salamander", "ifrit",
                    "gnome", "feathered_serpent", "sylphine") || race.contains("elemental");
            case "dragon" -> entity instanceof DragonLordEntity
                    || containsAny(path, "charybdis", "veldora", "velgrynd", "velzard", "veldanava", "milim", "lizard", "ender_dragon")
                    || containsAny(race, "lizard", "dragon", "drake", "dragonoid");
            case "dragon_lord" -> entity instanceof DragonLordEntity;
            case "warden" -> id.equals("minecraft:warden");
            // "winged_cat" is listed here and under "elemental", so such an entity counts as both
            // types.
            case "beast" -> containsAny(path, "orc", "direwolf", "bear", "barghest", "blade_tiger", "hound_dog", "winged_cat", "okami")
                    || containsAny(race, "beast", "orc", "direwolf", "chimera", "fox");
            case "demon_lord" -> containsAny(path, "orc_disaster", "milim") || race.contains("demon_lord");
            // The path test is broad: any path containing "demon", such as "lesser_demon" or
            // "demon_lord_x", passes.
            case "daemon" -> id.contains("daemon") || path.contains("demon") || containsAny(race, "daemon", "demon");
            case "hero" -> containsAny(path, "gazel", "hinata", "masayuuki");
            // These two bypass types match only exact ids, with no substring matching.
            case "hero_pacification_bypass" -> id.equals("trnightmare:sentient_boss_milim_wrath")
                    || id.equals("trnightmare:sentient_boss_gii_crimson");
            case "demon_lord_pacification_bypass" -> id.equals("tensura:gazel_dwargo")
                    || id.equals("tensura:hinata_sakaguchi")
                    || id.equals("trnightmare:sentient_boss_masayuuki");
            // Type words not listed here never match, so a misspelled target type matches no
            // entity.
            default -> false;
        };
    }

    public static boolean excluded(TitleDefinition title, LivingEntity entity) {
        // True if any single exclusion matches. An empty exclusion list excludes nothing.
        return title.exclusions().stream().anyMatch(type -> matchesType(entity, type));
    }

    public static boolean targetMatches(TitleDefinition title, LivingEntity entity) {
        // An empty target list means the title applies to every entity. Otherwise at least one
        // listed type must match.
        return title.targetTypes().isEmpty() || title.targetTypes().stream().anyMatch(type -> matchesType(entity, type));
    }

    public static boolean wasProvokedBy(LivingEntity target, Player player) {
        // The key includes the player's UUID, so each player has a separate flag on the same
        // target. A missing key reads as false.
        return target.getPersistentData().getBoolean("trnightmareTitleProvoked_" + player.getUUID());
    }

    public static void markProvoked(LivingEntity target, Player player) {
        // Only ever sets the flag to true. Nothing in this class clears it.
        target.getPersistentData().putBoolean("trnightmareTitleProvoked_" + player.getUUID(), true);
    }

    /**
     * Plain substring search that stops at the first needle found.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
