/*
 * Applies family names for players. applyFamilyName writes the character's family name, then
 * copies it as the surname of the three true dragons in the player's inner world. leaveFamily
 * removes the player from the world's family record and clears the name of each affected player
 * who is online. resolveDragonSurname picks the name a dragon should show: its stored surname,
 * then the owner's family name for true dragons.
 */
package com.github.ixrotro.trnightmare.feature.family;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.naming.CharacterNameHelper;
import com.github.ixrotro.trnightmare.feature.naming.SelfNamingHelper;
import com.github.ixrotro.trnightmare.world.FamilyWorldData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps family names consistent between the player's character name and the surnames of
 * true dragons held in their inner world.
 */
public final class FamilyHelper {
    private FamilyHelper() {}

    /**
     * Family names go through the same cleaning as self-chosen names.
     */
    public static String sanitizeFamilyName(String value) {
        return SelfNamingHelper.sanitizeName(value);
    }

    public static void applyFamilyName(ServerPlayer player, @Nullable String familyName) {
        CharacterNameHelper.setFamilyName(player, familyName);
        syncTrueDragonFamily(player, familyName);
    }

    public static void syncTrueDragonFamily(ServerPlayer player, @Nullable String familyName) {
        // Clearing a family name (null or blank) resets only the character name; dragon surnames
        // already set are left as they were.
        if (familyName == null || familyName.isBlank()) {
            return;
        }
        // Does nothing when the player has no inner-world skill instance.
        InnerWorldDragonData.innerWorld(player).ifPresent(instance -> {
            syncTrueDragonSurname(instance, DragonType.VELDORA, familyName);
            syncTrueDragonSurname(instance, DragonType.VELGRYND, familyName);
            syncTrueDragonSurname(instance, DragonType.VELZARD, familyName);
        });
    }

    public static void leaveFamily(ServerPlayer player) {
        FamilyWorldData data = FamilyWorldData.get(player.serverLevel());
        // The world data reports which members' names change when this player leaves; only those
        // online right now are updated, and offline ones are skipped.
        for (UUID changedUuid : data.leaveFamily(player.getUUID())) {
            ServerPlayer changed = player.getServer().getPlayerList().getPlayer(changedUuid);
            if (changed != null) {
                applyFamilyName(changed, null);
            }
        }
        // The leaving player's own name is cleared only if they are still in the server's player
        // list.
        if (player.getServer().getPlayerList().getPlayer(player.getUUID()) != null) {
            applyFamilyName(player, null);
        }
    }

    /**
     * Fallback order: the surname stored for that dragon, then the player's family name if the
     * dragon is one of the three true dragons, otherwise an empty string.
     */
    public static String resolveDragonSurname(ServerPlayer player, DragonType type, ManasSkillInstance instance) {
        String surname = InnerWorldDragonData.getSurname(instance, type);
        if (!surname.isBlank()) {
            return surname;
        }
        if (!isFamilyTrueDragon(type)) {
            return "";
        }
        String familyName = CharacterNameHelper.familyName(player);
        return familyName == null ? "" : familyName;
    }

    public static boolean isFamilyTrueDragon(DragonType type) {
        return type == DragonType.VELDORA || type == DragonType.VELGRYND || type == DragonType.VELZARD;
    }

    /**
     * Only dragons that already have a mental image in the inner world receive the surname.
     */
    private static void syncTrueDragonSurname(ManasSkillInstance instance, DragonType type, String familyName) {
        if (InnerWorldDragonData.hasMentalImage(instance, type)) {
            InnerWorldDragonData.setSurname(instance, type, familyName);
        }
    }
}
