package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Flame Alchemist's wet-gloves state: water or exposure to rain soaks the
 * gloves, and they stay wet for a configured drying time.
 *
 * <p>Config {@code wetMode}: FIZZLE (default), PENALTY, or OFF, which
 * disables wetness entirely.</p>
 */
public final class FlameGloves {
    /** Skill tag key mirroring the wet state. */
    public static final String TAG_WET = "FAWet";

    /**
     * A null or unrecognised config value is read as FIZZLE.
     */
    public enum WetMode {
        FIZZLE,
        PENALTY,
        OFF
    }

    /** Game time until which each player stays wet. */
    private static final Map<UUID, Long> WET_UNTIL = new HashMap<>();

    private FlameGloves() {
    }

    public static WetMode mode() {
        String raw = FlameAlchemistConfig.get().wetMode;
        if (raw == null) {
            return WetMode.FIZZLE;
        }
        try {
            return WetMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return WetMode.FIZZLE;
        }
    }

    /** Whether the player's gloves are currently wet. */
    public static boolean wet(Player player) {
        if (mode() == WetMode.OFF) {
            return false;
        }
        Long until = WET_UNTIL.get(player.getUUID());
        // Strictly greater, so the player is dry on the tick equal to the stored time.
        return until != null && until > player.level().getGameTime();
    }

    public static int dryTicks(ServerPlayer player, ManasSkillInstance instance) {
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        // Example: 30 s → 600 ticks; mastered × 0.5 → 300; dry_time flag 0.25 → 225. A flag of 1
        // or more gives 0.
        double ticks = Math.max(0.0, cfg.drySeconds) * 20.0;
        // Mastery scales the drying time.
        if (instance.isMastered(player)) {
            ticks *= Math.max(0.0, cfg.masteredDryMultiplier);
        }
        // The dry_time flag shortens it further.
        ticks *= Math.max(0.0, 1.0 - FlameCasting.flag(player, "dry_time"));
        return (int) Math.round(ticks);
    }

    /** Exposed to rain at the feet or eyes: thunder always wets; plain rain
     * wets unless the light_rain flag is set. */
    public static boolean rainExposed(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!level.isRaining()) {
            return false;
        }
        BlockPos feet = player.blockPosition();
        if (!level.isRainingAt(feet) && !level.isRainingAt(BlockPos.containing(player.getEyePosition()))) {
            return false;
        } // a roofed player stays dry
        return level.isThundering() || FlameCasting.flag(player, "light_rain") <= 0.0;
    }

    public static void soak(ServerPlayer player, ManasSkillInstance instance) {
        if (mode() == WetMode.OFF) {
            return;
        }
        // At least one tick, so a zero drying time still marks the player wet.
        long until = player.level().getGameTime() + Math.max(1, dryTicks(player, instance));
        // Max-merge: a soak never shortens a longer wet timer already running.
        WET_UNTIL.merge(player.getUUID(), until, Math::max);
        sync(player, instance);
    }

    /** Water or rain exposure refreshes the wet timer. */
    public static void tick(ServerPlayer player,
            ManasSkillInstance instance) {
        // Clearing and syncing drops the skill tag to false when wetness is turned off.
        if (mode() == WetMode.OFF) {
            WET_UNTIL.remove(player.getUUID());
            sync(player, instance);
            return;
        }
        if (player.isInWaterOrBubble() || rainExposed(player)) {
            // put, not merge: continuous exposure keeps resetting the timer to now plus the drying
            // time.
            WET_UNTIL.put(player.getUUID(), player.level().getGameTime() + Math.max(1, dryTicks(player, instance)));
        }
        sync(player, instance);
    }

    private static void sync(ServerPlayer player, ManasSkillInstance instance) {
        boolean wet = wet(player);
        // Writes and messages only on a change, so per-tick calls neither mark dirty nor spam the
        // action bar.
        if (instance.getOrCreateTag().getBoolean(TAG_WET) == wet) {
            return;
        }
        instance.getOrCreateTag().putBoolean(TAG_WET, wet);
        instance.markDirty();
        player.displayClientMessage(Component.translatable(wet
                ? "trnightmare.flame_alchemist.soaked" : "trnightmare.flame_alchemist.dried")
                .withStyle(wet ? ChatFormatting.AQUA : ChatFormatting.GOLD), true);
        // Removes the expired entry once the dry state has been synced.
        if (!wet) {
            WET_UNTIL.remove(player.getUUID());
        }
    }

    public static void forget(UUID id) {
        WET_UNTIL.remove(id);
    }

    public static void clearAll() {
        WET_UNTIL.clear();
    }
}
