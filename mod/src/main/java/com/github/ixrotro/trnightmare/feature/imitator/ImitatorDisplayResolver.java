/*
 * Works out the name to show for a player who is imitating someone. While the imitated player is
 * online, that player's live display name is used. Otherwise the name comes from the stored
 * identity state; when the Tensura display-name rule is on, a Tensura Existence name and then an
 * FTB Essentials nickname, fetched by reflection, may replace it. An optional set of UUIDs lets
 * callers that resolve names recursively stop at a player already in progress.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.Team;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the display name of an imitated identity, including Tensura
 * Existence names and FTB Essentials nicknames.
 */
public final class ImitatorDisplayResolver {

    private ImitatorDisplayResolver() {}

    /** Live display name wins while the target is online; the stored identity is the offline fallback. */
    public static Component resolveLiveOrStored(ServerPlayer imitator, ImitatorIdentityState.State state) {
        return resolveLiveOrStored(imitator, state, null);
    }

    /** Cycle-guarded variant for players whose names are resolved recursively. */
    public static Component resolveLiveOrStored(ServerPlayer imitator,
                                                ImitatorIdentityState.State state,
                                                @Nullable Set<UUID> resolving) {
        // A state without a spoof UUID, or whose target is offline, goes straight to the stored
        // fallback.
        if (state.spoofUuid() != null) {
            ServerPlayer online = imitator.server.getPlayerList().getPlayer(state.spoofUuid());
            if (online != null) {
                return resolveOnlineDisplay(imitator, online, resolving);
            }
        }
        return offlineDisplay(imitator, state);
    }

    public static Component resolveOnlineDisplay(ServerPlayer viewer,
                                                 ServerPlayer online,
                                                 @Nullable Set<UUID> resolving) {
        // A null player gives an empty component rather than an exception.
        if (online == null) {
            return Component.literal("");
        }
        // A target that is already being resolved gets its profile name, breaking the cycle.
        if (resolving != null && resolving.contains(online.getUUID())) {
            return Component.literal(online.getGameProfile().getName());
        }
        return online.getDisplayName();
    }

    public static Component offlineDisplay(ServerPlayer imitator, ImitatorIdentityState.State state) {
        Component base = readStoredDisplay(imitator, state);
        // With the Tensura display-name rule off, the spoof name itself acts as the nickname: if
        // it is non-blank, it replaces the stored display text while keeping its style.
        if (!imitator.level().getGameRules().getBoolean(TensuraGameRules.TENSURA_DISPLAY_NAME)) {
            return withOptionalNickname(base, state.spoofName());
        }
        String existenceName = state.existenceName();
        // With the rule on, a non-blank Existence name replaces the text but keeps the stored
        // style. An FTB nickname for the spoof name may then replace it again.
        if (existenceName != null && !existenceName.isBlank()) {
            base = Component.literal(existenceName).withStyle(base.getStyle());
        }
        return withOptionalNickname(base, resolveFtbNickname(state.spoofName()));
    }

    /**
     * Never returns null: a null entity or a null Existence name yields an empty string.
     */
    public static String captureExistenceName(LivingEntity entity) {
        if (entity == null) {
            return "";
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        String name = existence.getName();
        return name == null ? "" : name;
    }

    @Nullable
    public static String resolveFtbNickname(@Nullable String profileName) {
        // Returns null for a blank name, or when FTB Essentials is not loaded, so the caller keeps
        // its own name.
        if (profileName == null || profileName.isBlank() || !ModList.get().isLoaded("ftbessentials")) {
            return null;
        }
        try {
            // Reached through reflection, so this class needs no FTB Essentials types at compile
            // time. A missing class or method, or an exception thrown inside invoke, is a
            // ReflectiveOperationException and gives null.
            Class<?> api = Class.forName("dev.ftb.mods.ftbessentials.api.FTBEssentialsAPI");
            Object nickManager = api.getMethod("nickManager").invoke(null);
            if (nickManager == null) {
                return null;
            }
            Object nick = nickManager.getClass().getMethod("getNickname", String.class)
                    .invoke(nickManager, profileName);
            // A non-String or blank result counts as no nickname.
            return nick instanceof String s && !s.isBlank() ? s : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Component readStoredDisplay(ServerPlayer imitator, ImitatorIdentityState.State state) {
        // The fallbacks run in this order: the stored JSON component, then the spoof name, then
        // the imitator's own profile name.
        if (state.displayJson() != null && !state.displayJson().isBlank()) {
            try {
                return Component.Serializer.fromJson(state.displayJson(), imitator.registryAccess());
            } catch (Exception ignored) {
                // Unreadable JSON falls back to the stored spoof name or the profile name.
            }
        }
        if (state.spoofName() != null && !state.spoofName().isBlank()) {
            return Component.literal(state.spoofName());
        }
        return Component.literal(imitator.getGameProfile().getName());
    }

    /**
     * Swaps the text for the nickname but keeps the base style, so colours from the stored
     * component survive.
     */
    private static Component withOptionalNickname(Component base, @Nullable String nickname) {
        if (nickname == null || nickname.isBlank()) {
            return base;
        }
        return Component.literal(nickname).withStyle(base.getStyle());
    }

    /**
     * Applies the imitator's team formatting to the spoofed name.
     */
    public static Component formatForTeam(ServerPlayer imitator, Component spoofed) {
        // Without a team the name is returned as is; with one, the team's formatting is applied to
        // the spoofed name.
        Team team = imitator.getTeam();
        if (team == null) {
            return spoofed;
        }
        return team.getFormattedName(spoofed);
    }
}
