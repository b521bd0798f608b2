/*
 * Registers the /leader queue command tree, which lets a player who has a leader instance view and
 * edit a job queue kept per group through LeaderGroupHelper. All four handlers first call leader()
 * to resolve the executing player and reject non-leaders, then read a group index that Brigadier
 * has already range-checked. add looks up the typed job, checks a configured size limit and writes
 * the whole list back with setQueue, while clear writes an empty list. next finds the group's
 * current job from a loaded member and passes it to SubordinateBehaviours.advance. Each handler
 * returns 1 on success and 0 on failure.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The group job queue. {@code /leader queue <group>} lists it, {@code add <job>} appends a
 * job unless the queue is already full, {@code clear} empties it, and {@code next} advances
 * the group past its current job.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LeaderQueueCommand {
    private LeaderQueueCommand() {}

    /**
     * Suggests every LeaderJob name in lower case, which add accepts because its lookup ignores
     * case.
     */
    private static final SuggestionProvider<CommandSourceStack> JOBS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(LeaderJob.values())
                            .map(job -> job.name().toLowerCase(Locale.ROOT)), builder);

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The upper bound is read from getMaxGroups() when this method runs. With 4 groups the
        // range is 0 to 3, so an input of 4 is rejected before any handler runs.
        event.getDispatcher().register(Commands.literal("leader")
                .then(Commands.literal("queue")
                        .then(Commands.argument("group",
                                        IntegerArgumentType.integer(
                                                0, LeaderGroupHelper.getMaxGroups() - 1))
                                .executes(LeaderQueueCommand::list)
                                .then(Commands.literal("add")
                                        .then(Commands.argument("job",
                                                        StringArgumentType.word())
                                                .suggests(JOBS).executes(LeaderQueueCommand::add)))
                                .then(Commands.literal("clear")
                                        .executes(LeaderQueueCommand::clear))
                                .then(Commands.literal("next")
                                        .executes(LeaderQueueCommand::next)))));
    }

    /**
     * Returns null after sending the no_leader failure when LeaderProgression reports no leader
     * instance, so every caller must return 0 on null. getPlayerOrException throws a
     * CommandSyntaxException for a source that is not a player.
     */
    @Nullable
    private static ServerPlayer leader(
            CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (LeaderProgression.leaderInstance(player).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.skill.leader.queue.no_leader"));
            return null;
        }
        return player;
    }

    private static int list(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = leader(ctx);
        if (player == null) return 0;
        int group = IntegerArgumentType.getInteger(ctx, "group");
        List<LeaderJob> queue =
                LeaderGroupHelper.getQueue(player, group);
        // An empty queue gets its own message, so names() is only called with at least one job.
        if (queue.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.leader.queue.empty", group));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.leader.queue.list", group, names(queue))
                    .withStyle(ChatFormatting.AQUA));
        }
        return 1;
    }

    private static int add(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = leader(ctx);
        if (player == null) return 0;
        int group = IntegerArgumentType.getInteger(ctx, "group");
        String raw = StringArgumentType.getString(ctx, "job");
        // The scan has no break and compares names ignoring case, so a job typed in any letter
        // case resolves to its constant. Text that matches no constant leaves job null.
        LeaderJob job = null;
        for (LeaderJob candidate : LeaderJob.values()) {
            if (candidate.name().equalsIgnoreCase(raw)) job = candidate;
        }
        if (job == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.skill.leader.queue.unknown_job", raw));
            return 0;
        }
        List<LeaderJob> queue =
                LeaderGroupHelper.getQueue(player, group);
        // Math.max keeps the limit at 1 or more. For example, a configured size of 0 or -2 still
        // allows one queued job.
        int limit = Math.max(1, WorkingConditions.config().telepathyQueueSize);
        // With a limit of 3, a queue that already holds 3 jobs is refused. A queue of 2 accepts
        // the job, and the message then reports 3 of 3.
        if (queue.size() >= limit) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.skill.leader.queue.full", group, limit));
            return 0;
        }
        // The list from getQueue is appended in place and then stored with setQueue, so the add
        // only works if getQueue returns a modifiable list.
        queue.add(job);
        LeaderGroupHelper.setQueue(player, group, queue);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.leader.queue.added", job.getDisplayName(), group, queue.size(), limit)
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = leader(ctx);
        if (player == null) return 0;
        int group = IntegerArgumentType.getInteger(ctx, "group");
        // Overwrites the group's queue with an empty list and reports success whether or not the
        // queue had any jobs.
        LeaderGroupHelper.setQueue(player, group, List.of());
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.leader.queue.cleared", group));
        return 1;
    }

    private static int next(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = leader(ctx);
        if (player == null) return 0;
        int group = IntegerArgumentType.getInteger(ctx, "group");
        // The group's current job, read off the first loaded member that has one.
        LeaderJob current = null;
        // Members are looked up only in the leader's current level, so an entity that is unloaded
        // or in another level is skipped. A member counts only if this player owns it and it is in
        // the requested group. A matching member with no assigned job does not end the search.
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            if (player.serverLevel().getEntity(id) instanceof LivingEntity member
                    && player.getUUID().equals(LeaderJobAssignmentHelper.getOwnerUuid(member))
                    && LeaderGroupHelper
                            .getSubordinateGroup(player, member.getUUID()) == group) {
                current = LeaderJobAssignmentHelper.getAssignedJob(member);
                if (current != null) break;
            }
        }
        // No current job and a false result from advance both produce the same queue-empty
        // failure.
        if (current == null || !SubordinateBehaviours.advance(player.serverLevel(), player, group, current)) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.skill.leader.queue.empty", group));
            return 0;
        }
        return 1;
    }

    /**
     * Joins display names in queue order with " > ", so three jobs show as A > B > C.
     */
    private static Component names(List<LeaderJob> queue) {
        MutableComponent text = Component.empty();
        for (int i = 0; i < queue.size(); i++) {
            if (i > 0) text.append(" > ");
            text.append(queue.get(i).getDisplayName());
        }
        return text;
    }
}
