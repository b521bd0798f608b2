package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Ego awakening sessions: an ego chosen in Ego Management can be awakened to take control of its holder
 * (while it does, only Ego Management and Auto Battle Mode may be activated), a wrathful ego can force
 * that takeover, and the holder can reclaim control. Auto Battle Mode's copilot and the Wise ego's
 * control are toggles of the same session. The state lives in the player's persistent data.
 */
public final class EgoAwakenSessionHelper {
    private static final String TAG = "trnightmare_ego_awaken_session";
    private static final String AWAKENED = "Awakened", COPILOT = "Copilot", WISE = "WiseControl", FORCED = "Forced";
    private static final String SELECTION = "ego_awaken_selection";

    private EgoAwakenSessionHelper() {}

    private static CompoundTag session(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(TAG)) root.put(TAG, new CompoundTag());
        return root.getCompound(TAG);
    }

    private static List<EgoInstance> egos(ServerPlayer player) {
        return List.copyOf(EgoAPI.getFrom(player).getEgos());
    }

    /** Whether an ego currently controls the player. */
    public static boolean isAwakened(ServerPlayer player) {
        return !session(player).getString(AWAKENED).isEmpty();
    }

    public static boolean isCopilotEnabled(ServerPlayer player) {
        return session(player).getBoolean(COPILOT);
    }

    /** Moves the Ego Management selection to the holder's next ego. */
    public static void cycleSelection(ServerPlayer player, ManasSkillInstance instance) {
        List<EgoInstance> egos = egos(player);
        if (egos.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.ego.awaken.none"), true);
            return;
        }
        int next = Math.floorMod(instance.getOrCreateTag().getInt(SELECTION) + 1, egos.size());
        instance.getOrCreateTag().putInt(SELECTION, next);
        instance.markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.ego.awaken.selected", egos.get(next).getDisplayName()), true);
    }

    /** Awakens the selected ego, or reclaims control when one is already awake. */
    public static void toggleAwaken(ServerPlayer player, ManasSkillInstance instance) {
        if (isAwakened(player)) {
            reclaimControl(player);
            return;
        }
        List<EgoInstance> egos = egos(player);
        if (egos.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.ego.awaken.none"), true);
            return;
        }
        awaken(player, egos.get(Math.floorMod(instance.getOrCreateTag().getInt(SELECTION), egos.size())), false);
    }

    /**
     * Lets the holder's ego of {@code personality} take control. Refused when the player holds no such ego
     * or another ego is already awake (unless {@code force}). Returns whether the takeover happened.
     */
    public static boolean forceTakeover(ServerPlayer player, Ego personality, boolean force, boolean announce) {
        if (isAwakened(player) && !force) return false;
        Optional<EgoInstance> ego = egos(player).stream().filter(e -> e.getEgo() == personality).findFirst();
        if (ego.isEmpty()) return false;
        awaken(player, ego.get(), true);
        if (announce) player.displayClientMessage(Component.translatable("trnightmare.ego.awaken.takeover", ego.get().getDisplayName()), false);
        return true;
    }

    private static void awaken(ServerPlayer player, EgoInstance ego, boolean forced) {
        CompoundTag session = session(player);
        session.putString(AWAKENED, ego.getLabel());
        session.putBoolean(FORCED, forced);
        player.displayClientMessage(Component.translatable("trnightmare.ego.awaken.awakened", ego.getDisplayName()), true);
    }

    /** Ends the session: the holder has its body back. */
    public static void reclaimControl(ServerPlayer player) {
        if (!isAwakened(player)) return;
        CompoundTag session = session(player);
        session.remove(AWAKENED);
        session.remove(FORCED);
        session.remove(WISE);
        player.displayClientMessage(Component.translatable("trnightmare.ego.awaken.reclaimed"), true);
    }

    /** Auto Battle Mode's copilot: the ego fights alongside without taking control. */
    public static void toggleCopilot(ServerPlayer player) {
        boolean on = !isCopilotEnabled(player);
        session(player).putBoolean(COPILOT, on);
        player.displayClientMessage(Component.translatable(on ? "trnightmare.ego.copilot.on" : "trnightmare.ego.copilot.off"), true);
    }

    /** Hands control to the Wise ego ({@code on}) or takes it back. */
    public static void toggleWiseControl(ServerPlayer player, boolean on) {
        session(player).putBoolean(WISE, on);
        session(player).putBoolean(COPILOT, on);
        player.displayClientMessage(Component.translatable(on ? "trnightmare.ego.wise_control.on" : "trnightmare.ego.wise_control.off"), true);
    }
}
