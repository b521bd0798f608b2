/*
 * Builds the name shown for a player and decides when chat should use it instead of the profile
 * name. displayName tries a temporary rename, then a secret-identity alias, then a nameless
 * fallback. The fallback is "Nameless" plus the race name, used when the nameless gamerule is on
 * and no true name is set. Otherwise it joins an optional bracketed title, the true or profile
 * name, and an optional family name. The family name lives in the player's persistent data, and
 * setFamilyName refreshes the display and tab names after each change.
 */
package com.github.ixrotro.trnightmare.feature.naming;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class CharacterNameHelper {
    /**
     * Persistent-data key holding the sanitized family name.
     */
    private static final String FAMILY_NAME_TAG = "trnightmareFamilyName";

    private CharacterNameHelper() {
    }

    public static boolean namelessModeEnabled(ServerPlayer player) {
        return player.serverLevel().getGameRules().getBoolean(TRNightmareGamerules.TRULY_NAMELESS);
    }

    /**
     * Each check returns before the later ones, so a rename hides a secret identity, and either
     * one hides titles and family names. For example, title Hero, true name Alex and family name
     * Stone give "[ Hero ] Alex Stone".
     */
    public static Component displayName(ServerPlayer player) {
        String renamed = RazielHelper.temporaryRename(player);
        if (!renamed.isEmpty()) {
            return Component.literal(renamed);
        }
        if (RazielHelper.isSecretIdentityActive(player)) {
            return Component.literal(RazielHelper.secretIdentityAlias(player));
        }
        if (shouldUseNamelessFallback(player)) {
            return namelessName(player);
        }

        MutableComponent display = Component.empty();
        TitleAPI.active(player).ifPresent(title -> {
            display.append(Component.literal("[ "));
            display.append(TitleAPI.styledName(title));
            display.append(Component.literal(" ] "));
        });
        display.append(Component.literal(primaryName(player)));

        String familyName = familyName(player);
        if (familyName != null) {
            display.append(Component.literal(" " + familyName));
        }
        return display;
    }

    /**
     * Whether chat should show this helper's display name instead of the plain profile name,
     * i.e. when a rename, secret identity, nameless fallback, title, family name or differing
     * true name is in effect.
     */
    public static boolean shouldOverrideChatName(ServerPlayer player) {
        if (RazielHelper.isTemporarilyRenamed(player) || RazielHelper.isSecretIdentityActive(player)) {
            return true;
        }
        if (shouldUseNamelessFallback(player)) {
            return true;
        }
        if (TitleAPI.active(player).isPresent() || familyName(player) != null) {
            return true;
        }
        String tensuraName = tensuraName(player);
        // When nothing else is active, chat is overridden only if the true name differs from the
        // profile name; a missing or blank true name keeps the profile name.
        return tensuraName != null && !tensuraName.equals(player.getGameProfile().getName());
    }

    public static void refreshPlayerName(ServerPlayer player) {
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    // ── Family names ──────────────────────────────────────────────────────────

    public static String familyName(ServerPlayer player) {
        // An absent key reads as an empty string, and a value of only spaces trims to empty, so
        // both are reported as null.
        String familyName = player.getPersistentData().getString(FAMILY_NAME_TAG).trim();
        return familyName.isEmpty() ? null : familyName;
    }

    public static void setFamilyName(ServerPlayer player, String familyName) {
        // When sanitizeName returns null, the stored family name is cleared instead of saved.
        String cleanName = SelfNamingHelper.sanitizeName(familyName);
        if (cleanName == null) {
            player.getPersistentData().remove(FAMILY_NAME_TAG);
        } else {
            player.getPersistentData().putString(FAMILY_NAME_TAG, cleanName);
        }
        // Refreshes right away so the display and tab names pick up the new value.
        refreshPlayerName(player);
    }

    public static boolean hasTrueName(ServerPlayer player) {
        return tensuraName(player) != null;
    }

    private static boolean shouldUseNamelessFallback(ServerPlayer player) {
        // A player with a true name is never shown as nameless, even with the gamerule on.
        return namelessModeEnabled(player) && !hasTrueName(player);
    }

    private static Component namelessName(ServerPlayer player) {
        // Copies the race's display name; a player with no race gets "Nameless Human".
        MutableComponent raceName = RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getDisplayName().copy())
                .orElseGet(() -> Component.literal("Human"));
        return Component.literal("Nameless ").append(raceName);
    }

    private static String primaryName(ServerPlayer player) {
        String tensuraName = tensuraName(player);
        return tensuraName != null ? tensuraName : player.getGameProfile().getName();
    }

    private static String tensuraName(ServerPlayer player) {
        String tensuraName = TensuraStorages.getExistenceFrom(player).getName();
        // Blank names count as absent, and other names are trimmed, so " Alex " matches a profile
        // name "Alex".
        return tensuraName == null || tensuraName.isBlank() ? null : tensuraName.trim();
    }
}
