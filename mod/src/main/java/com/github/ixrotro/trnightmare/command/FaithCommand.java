/*
 * Builds two Brigadier command trees: a player-facing faith tree and an operator-only grace tree.
 * Each handler reads FaithWorldData for the level of the player or command source and checks its
 * rules in a fixed order. Only after those checks pass does it change the stored data and call
 * FaithHelper, so the player's own state follows the stored record. Handlers return 1 on success
 * and 0 when a check fails, and report the outcome as a chat message.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.world.FaithWorldData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static builders and handlers; the private constructor keeps it from being
 * instantiated.
 */
public final class FaithCommand {
    private FaithCommand() {
    }

    /**
     * The player subcommands (all except list) resolve the sender with getPlayerOrException, so
     * they fail with a command error when run from the console. Player-facing names use
     * greedyString, which takes the rest of the input, spaces included. The admin branch needs
     * permission level 2. Its create uses string() for the faith, because a greedy argument would
     * swallow the leader name that follows it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> faith() {
        return Commands.literal("faith")
                .then(Commands.literal("faith")
                        .executes(ctx -> showFaith(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("list")
                        .executes(ctx -> listFaiths(ctx.getSource())))
                .then(Commands.literal("join")
                        .then(Commands.argument("faith", StringArgumentType.greedyString())
                                .executes(ctx -> joinFaith(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "faith")))))
                .then(Commands.literal("leave")
                        .executes(ctx -> leaveFaith(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("create")
                        .then(Commands.argument("faith", StringArgumentType.greedyString())
                                .executes(ctx -> createFaith(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "faith")))))
                .then(Commands.literal("faithful")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> renameFaithful(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("create")
                                .then(Commands.argument("faith", StringArgumentType.string())
                                        .then(Commands.argument("leader", EntityArgument.player())
                                                .executes(ctx -> adminCreateFaith(ctx.getSource(), StringArgumentType.getString(ctx, "faith"), EntityArgument.getPlayer(ctx, "leader"))))))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("faith", StringArgumentType.greedyString())
                                        .executes(ctx -> adminDeleteFaith(ctx.getSource(), StringArgumentType.getString(ctx, "faith")))))
                );
    }

    /**
     * Only forcegod exists here, and the permission check on the root hides the whole tree from
     * sources below level 2.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> grace() {
        return Commands.literal("grace")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("forcegod")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> forceGod(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));
    }

    /**
     * Finds the faith by the player's UUID and prints its name, God and faithful title, or a
     * notice when there is none; it returns 1 in both cases.
     */
    private static int showFaith(ServerPlayer player) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        data.faithOf(player.getUUID()).ifPresentOrElse(
                faith -> player.sendSystemMessage(Component.literal("Faith: " + faith.name() + " | God: " + faith.leaderName() + " | Faithful: " + faith.faithfulName()).withStyle(ChatFormatting.GOLD)),
                () -> player.sendSystemMessage(Component.literal("You have no faith.").withStyle(ChatFormatting.YELLOW))
        );
        return 1;
    }

    /**
     * Sends one line per faith to the source rather than to a player, so it also works from the
     * console. An empty world still counts as success and returns 1.
     */
    private static int listFaiths(CommandSourceStack source) {
        FaithWorldData data = FaithWorldData.get(source.getLevel());
        if (data.faiths().isEmpty()) {
            source.sendSuccess(() -> Component.literal("No faiths exist yet.").withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("Faiths:").withStyle(ChatFormatting.GOLD), false);
        for (FaithWorldData.FaithRecord faith : data.faiths()) {
            // sendSuccess takes a supplier; the loop variable is a fresh final binding each
            // iteration, so each line captures its own record.
            source.sendSuccess(() -> Component.literal("- " + faith.name() + " (God: " + faith.leaderName() + ")"), false);
        }
        return 1;
    }

    private static int createFaith(ServerPlayer player, String faithName) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        // Checks run in this order: not a God, name already taken, already in a faith, then the
        // world cap. The first one that fails sends its message and returns 0.
        if (!FaithHelper.isGod(player)) {
            player.sendSystemMessage(Component.literal("You are not considered a God.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (data.hasFaith(faithName)) {
            player.sendSystemMessage(Component.literal("That faith already exists.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (data.faithOf(player.getUUID()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already belong to a faith.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!data.canCreateFaith()) {
            player.sendSystemMessage(Component.literal("The world has reached its maximum amount of Gods/Faiths.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // canCreateFaith was already checked, but a null result from createFaith is still treated
        // as the world limit and gets the same message. The faith type is read from FaithHelper
        // for this player at creation time.
        FaithWorldData.FaithRecord created = data.createFaith(
                faithName,
                player.getUUID(),
                player.getGameProfile().getName(),
                FaithHelper.faithType(player)
        );
        if (created == null) {
            player.sendSystemMessage(Component.literal("The world has reached its maximum amount of Gods/Faiths.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // onBecameGod is reached only after a non-null record, so FaithHelper is told about the
        // new faith only once it is stored.
        FaithHelper.onBecameGod(player, faithName);
        player.sendSystemMessage(Component.literal("Created faith: " + faithName).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Admin variant of createFaith without the isGod check: the leader can be any online player,
     * and failures go to the command source through sendFailure instead of to the leader.
     */
    private static int adminCreateFaith(CommandSourceStack source, String faithName, ServerPlayer leader) {
        FaithWorldData data = FaithWorldData.get(source.getLevel());
        if (data.hasFaith(faithName)) {
            source.sendFailure(Component.literal("That faith already exists."));
            return 0;
        }
        if (data.faithOf(leader.getUUID()).isPresent()) {
            source.sendFailure(Component.literal("That player already belongs to a faith."));
            return 0;
        }
        if (!data.canCreateFaith()) {
            source.sendFailure(Component.literal("The world has reached its maximum amount of Gods/Faiths."));
            return 0;
        }
        // forceGod runs before createFaith, so faithType(leader) is read with the leader already
        // made a God.
        FaithHelper.forceGod(leader);
        FaithWorldData.FaithRecord created = data.createFaith(
                faithName,
                leader.getUUID(),
                leader.getGameProfile().getName(),
                FaithHelper.faithType(leader)
        );
        if (created == null) {
            source.sendFailure(Component.literal("The world has reached its maximum amount of Gods/Faiths."));
            return 0;
        }
        FaithHelper.onBecameGod(leader, faithName);
        // Passing true also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal("Created faith " + faithName + " for " + leader.getGameProfile().getName()), true);
        return 1;
    }

    private static int joinFaith(ServerPlayer player, String faithName) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        // The faith is looked up by the typed name. From here on faith.name() is used, so later
        // calls get the name as it is stored in the record.
        FaithWorldData.FaithRecord faith = data.faith(faithName).orElse(null);
        if (faith == null) {
            player.sendSystemMessage(Component.literal("Faith not found.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (data.faithOf(player.getUUID()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already belong to a faith.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // canJoinFaith guards the follower limit; a false return from join itself is reported as
        // already belonging to a faith.
        if (!data.canJoinFaith(faith.name())) {
            player.sendSystemMessage(Component.literal("That faith has reached its maximum amount of followers.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!data.join(player.getUUID(), player.getGameProfile().getName(), faith.name())) {
            player.sendSystemMessage(Component.literal("You already belong to a faith.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Membership is stored before FaithHelper updates the player's own state.
        FaithHelper.onBecameFaithful(player, faith.name());
        player.sendSystemMessage(Component.literal("Joined faith: " + faith.name()).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int leaveFaith(ServerPlayer player) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        // Only this membership check is done here; removing the player is left wholly to
        // FaithHelper.leaveFaith.
        if (data.faithOf(player.getUUID()).isEmpty()) {
            player.sendSystemMessage(Component.literal("You are not in a faith.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        FaithHelper.leaveFaith(player);
        player.sendSystemMessage(Component.literal("You left your faith.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int renameFaithful(ServerPlayer player, String faithfulName) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        FaithWorldData.FaithRecord faith = data.faithOf(player.getUUID()).orElse(null);
        // A missing faith and a faith led by someone else get the same refusal, so only the
        // record's leader UUID can rename. The new title can be any text, because the argument is
        // greedy.
        if (faith == null || !faith.leader().equals(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Only a faith's God can rename its faithful.").withStyle(ChatFormatting.RED));
            return 0;
        }
        data.renameFaithful(faith.name(), faithfulName);
        player.sendSystemMessage(Component.literal("Faithful are now called: " + faithfulName).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int adminDeleteFaith(CommandSourceStack source, String faithName) {
        FaithWorldData data = FaithWorldData.get(source.getLevel());
        // Members are copied into a new list before deleteFaith runs, so the loop below works from
        // the membership as it stood before deletion. For an unknown name deleteFaith returns
        // false and nobody is notified.
        List<FaithWorldData.FaithMember> members = new ArrayList<>(data.members(faithName));
        if (!data.deleteFaith(faithName)) {
            source.sendFailure(Component.literal("Faith not found."));
            return 0;
        }
        for (FaithWorldData.FaithMember member : members) {
            // Only members who are online now get their faith state cleared and a message; offline
            // members are skipped here.
            ServerPlayer onlineMember = source.getServer().getPlayerList().getPlayer(member.uuid());
            if (onlineMember != null) {
                FaithHelper.clearFaithState(onlineMember);
                onlineMember.sendSystemMessage(Component.literal("Your faith was deleted by an admin.").withStyle(ChatFormatting.RED));
            }
        }
        source.sendSuccess(() -> Component.literal("Deleted faith: " + faithName).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Marks the player as a God without creating a faith, which lets them pass the isGod check in
     * the player create subcommand.
     */
    private static int forceGod(CommandSourceStack source, ServerPlayer player) {
        FaithHelper.forceGod(player);
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " is now considered a God."), true);
        return 1;
    }
}
