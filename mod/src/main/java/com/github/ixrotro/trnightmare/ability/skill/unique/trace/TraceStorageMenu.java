package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;
import com.github.ixrotro.trnightmare.network.play2client.TraceStorageSnapshotPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Trace's storage menu plumbing: sends the client a snapshot of the skill data
 * ({@link TraceStorageSnapshotPacket}) and applies the client's menu actions after
 * re-checking them ("known memory", held skill).
 */
public final class TraceStorageMenu {

    private TraceStorageMenu() {}

    /** Opens the menu for the player: pushes a fresh snapshot (which opens the screen client-side). */
    public static void open(ServerPlayer player, ManasSkillInstance instance) {
        send(player, instance, true);
    }

    /** Pushes the current snapshot; {@code open} asks the client to open the screen (vs. refresh it). */
    public static void send(ServerPlayer player, ManasSkillInstance instance, boolean open) {
        TraceData data = TraceData.of(instance);
        HolderLookup.Provider registries = player.registryAccess();
        List<TraceStorageSnapshotPacket.Row> rows = new ArrayList<>();
        for (TraceData.Entry entry : data.entries(registries)) {
            rows.add(new TraceStorageSnapshotPacket.Row(entry.key(), entry.stack(), entry.level(), entry.times(),
                    TraceProjection.cost(entry.stack(), entry.level())));
        }
        TraceConfig config = TraceConfig.get();
        // The clamps to at least 1 match the server-side use of maxLevel.
        PacketDistributor.sendToPlayer(player,
                new TraceStorageSnapshotPacket(open, data.selected(), Math.max(1, config.tracing.maxLevel),
                        Math.max(1, config.storageSize), rows));
    }

    /** The player's learnt Trace instance, or {@code null}. */
    @Nullable
    private static ManasSkillInstance held(ServerPlayer player) {
        // A Trace instance with negative mastery counts as not held.
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.TRACE.get())
                .filter(instance -> instance.getMastery() >= 0.0)
                .orElse(null);
    }

    /** Applies one menu action (0 = select, 1 = forget), then pushes the fresh snapshot back. */
    public static void handle(ServerPlayer player, int action, String key) {
        ManasSkillInstance instance = held(player);
        // Without Trace, nothing happens and no snapshot is sent.
        if (instance == null) return;
        TraceData data = TraceData.of(instance);
        // Only ever act on memories the player really has — the key is client input.
        boolean known = data.entries(player.registryAccess()).stream().anyMatch(e -> e.key().equals(key));
        if (known) {
            boolean changed = false;
            if (action == 0) {
                // Reselecting the current key is not a change, and otherwise select's result
                // decides.
                changed = !key.equals(data.selected()) && data.select(key);
            } else if (action == 1) {
                data.forget(key);
                // Forgetting always counts as a change.
                changed = true;
            }
            if (changed) {
                // Both the instance and the player's skill storage are flagged so the change is
                // persisted.
                instance.markDirty();
                SkillAPI.getSkillsFrom(player).markDirty();
            }
        }
        // A snapshot is sent even for unknown keys or no-op actions, so the client view is
        // resynced.
        send(player, instance, false);
    }
}
