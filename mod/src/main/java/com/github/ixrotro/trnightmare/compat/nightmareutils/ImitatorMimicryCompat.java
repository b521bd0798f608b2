/*
 * Sets and clears a player's race mimicry by calling NightmareUtils mimicry methods that are
 * looked up by reflection once, when the class loads. When none of them resolve or succeed, it
 * falls back to editing the player's persistent NBT. Each public operation tries its candidates in
 * a fixed order and stops at the first call that returns without throwing. invoke reports a
 * missing method or a thrown exception as false, logging the exception at debug level.
 * clearMimicAttributes instead calls two helper classes directly.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import com.mojang.logging.LogUtils;

import dev.shadowako.nightmareutils.mimicry.MimicryAttributeHelper;
import dev.shadowako.nightmareutils.mimicry.MimicryRaceHelper;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Reflective bridge to NightmareUtils Imitator mimicry APIs.
 */
public final class ImitatorMimicryCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Persistent-data keys used by the NBT fallback: a state compound under TAG_STATE holds the
     * race entry key and the mimicked race id, and a legacy TAG_ACTIVE compound marks race mimicry
     * through its "kind" string.
     */
    private static final String TAG_STATE = "nightmareutils_mimicry_state";
    private static final String TAG_ACTIVE = "nightmareutils_mimicry_active";
    private static final String TAG_MIMICKED_RACE = "mimickedRace";
    private static final String KEY_RACE_ENTRY = "raceEntryKey";
    private static final String KEY_APPEARANCE_KIND = "appearanceKind";

    private static final String KIND_RACE = "race";

    /**
     * Each handle is null when its class, or a public method with exactly these parameter types,
     * is absent; invoke then skips it.
     */
    private static final Method SET_RACE_MIMIC =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryState", "setRaceMimic", Player.class, String.class,
                    ResourceLocation.class);
    private static final Method CLEAR_RACE_MIMIC =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryState", "clearRaceMimic", Player.class);
    private static final Method SET_ACTIVE =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryState", "setActive", Player.class, String.class, String.class,
                    ResourceLocation.class);
    private static final Method CLEAR_ACTIVE =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryState", "clearActive", Player.class);
    private static final Method APPLY_RACE_ATTRS =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryAttributeHelper", "applyRaceMimicAttributes", Player.class,
                    ResourceLocation.class);
    private static final Method RACE_COMPAT_HOOK =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryRaceCompatHooks", "onRaceMimicApplied", ServerPlayer.class,
                    ResourceLocation.class);
    private static final Method RACE_ATTRS_APPLY =
            resolve("dev.shadowako.nightmareutils.mimicry.MimicryRaceAttributes", "apply", Player.class, ResourceLocation.class);

    private ImitatorMimicryCompat() {
    }

    /**
     * Tries setRaceMimic, then setActive with kind "race", and writes the NBT state itself only
     * when both fail. A null player or race id does nothing; a null entry key is passed through,
     * or stored as an empty string by the NBT path.
     */
    public static void setRaceMimic(Player player, String entryKey, ResourceLocation raceId) {
        if (player == null || raceId == null) {
            return;
        }
        if (invoke(SET_RACE_MIMIC, player, entryKey, raceId)) {
            return;
        }
        if (invoke(SET_ACTIVE, player, KIND_RACE, entryKey, raceId)) {
            return;
        }
        writeRaceMimicNbt(player, entryKey, raceId);
    }

    /**
     * Fallback order: clearRaceMimic, then stripping only the race fields from the NBT state, then
     * clearActive, then removing a legacy active compound of kind race. Each later step runs only
     * when every earlier one reported false.
     */
    public static void clearRaceMimic(Player player) {
        if (player == null) {
            return;
        }
        if (invoke(CLEAR_RACE_MIMIC, player)) {
            return;
        }
        if (clearRaceOnlyFromState(player)) {
            return;
        }
        if (invoke(CLEAR_ACTIVE, player)) {
            return;
        }
        clearLegacyRaceActive(player);
    }

    /**
     * Tries applyRaceMimicAttributes, then MimicryRaceAttributes.apply. If neither runs, no
     * attributes are applied and the caller is not told.
     */
    public static void applyRaceMimicAttributes(Player player, ResourceLocation raceId) {
        if (player == null || raceId == null) {
            return;
        }
        if (invoke(APPLY_RACE_ATTRS, player, raceId)) {
            return;
        }
        if (invoke(RACE_ATTRS_APPLY, player, raceId)) {
            return;
        }
    }

    /**
     * Does nothing when the hook is missing or throws; the failure is only logged at debug level.
     */
    public static void onRaceMimicApplied(ServerPlayer player, ResourceLocation raceId) {
        invoke(RACE_COMPAT_HOOK, player, raceId);
    }

    /**
     * Unlike the other operations, this calls the helper classes directly, with no reflective
     * lookup or fallback.
     */
    public static void clearMimicAttributes(Player player) {
        if (player == null) {
            return;
        }
        MimicryAttributeHelper.clearMimicAttributes(player);
        MimicryRaceHelper.clearHealthPenalty(player);
    }

    private static void writeRaceMimicNbt(Player player, String entryKey, ResourceLocation raceId) {
        CompoundTag data = player.getPersistentData();
        // Edits a copy of any existing state compound and writes it back, so fields other than the
        // race entry and the race id are kept.
        CompoundTag state =
                data.contains(TAG_STATE, Tag.TAG_COMPOUND) ? data.getCompound(TAG_STATE).copy() : new CompoundTag();

        state.putString(KEY_RACE_ENTRY, entryKey == null ? "" : entryKey);
        state.putString(TAG_MIMICKED_RACE, raceId.toString());
        data.put(TAG_STATE, state);
        // Removes any legacy active compound, so the race mimic is held only in the state form.
        data.remove(TAG_ACTIVE);
    }

    /**
     * Returns true only when the state compound existed and held a race field, which lets
     * clearRaceMimic stop; otherwise its next fallback runs.
     */
    private static boolean clearRaceOnlyFromState(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(TAG_STATE, Tag.TAG_COMPOUND)) {
            return false;
        }

        CompoundTag state = data.getCompound(TAG_STATE).copy();
        boolean hadRace = state.contains(KEY_RACE_ENTRY) || state.contains(TAG_MIMICKED_RACE);
        if (!hadRace) {
            return false;
        }

        state.remove(KEY_RACE_ENTRY);
        state.remove(TAG_MIMICKED_RACE);

        // KEY_RACE_ENTRY was just removed, so the state is kept only when it still has an
        // appearanceKind. For example, a state of {raceEntryKey, mimickedRace, someOtherKey} is
        // dropped entirely.
        if (state.isEmpty() || (!state.contains(KEY_RACE_ENTRY)
                && !state.contains(KEY_APPEARANCE_KIND))) {
            data.remove(TAG_STATE);
        } else {
            data.put(TAG_STATE, state);
        }
        return true;
    }

    private static void clearLegacyRaceActive(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(TAG_ACTIVE, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag legacy = data.getCompound(TAG_ACTIVE);
        // Only a legacy compound whose kind is "race" is removed; other kinds stay in place.
        if (KIND_RACE.equals(legacy.getString("kind"))) {
            data.remove(TAG_ACTIVE);
        }
    }

    /**
     * Uses getMethod, so only public methods, including inherited ones, are found; any lookup
     * failure yields null.
     */
    private static Method resolve(String className, String methodName, Class<?>... params) {
        try {
            Class<?> type = Class.forName(className);
            return type.getMethod(methodName, params);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Calls the method as static, with a null receiver. Any exception, such as bad arguments or a
     * failure inside the target, counts as false, so the caller moves on to its next fallback.
     */
    private static boolean invoke(Method method, Object... args) {
        if (method == null) {
            return false;
        }
        try {
            method.invoke(null, args);
            return true;
        } catch (Exception e) {
            LOGGER.debug("Imitator mimicry compat call failed: {}.{}", method.getDeclaringClass().getSimpleName(),
                    method.getName(), e);
            return false;
        }
    }
}
