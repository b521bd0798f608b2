/*
 * Builds the Brigadier tree for player families: create, invite, accept, leave, list and an admin
 * delete. Each handler reads FamilyWorldData for the player's level, checks its rules in order,
 * and only then changes that data. When membership ends through leave or delete, the returned
 * UUIDs are used to clear the shown family name on whichever of those players are online. Messages
 * use translation keys, so their wording comes from the language files.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.family.FamilyHelper;
import com.github.ixrotro.trnightmare.world.FamilyWorldData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class FamilyCommand {
    private FamilyCommand() {
    }

    /**
     * Player subcommands resolve the sender with getPlayerOrException and so need a player; admin
     * delete works on the source and needs permission level 2. Greedy names may contain spaces,
     * and the invite argument suggests the names of online players.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("family")
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> create(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ctx.getSource().getOnlinePlayerNames(), builder))
                                .executes(ctx -> invite(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("accept")
                        .executes(ctx -> accept(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("leave")
                        .executes(ctx -> leave(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("family", StringArgumentType.greedyString())
                                        .executes(ctx -> deleteFamily(ctx.getSource(), StringArgumentType.getString(ctx, "family")))))
                );
    }

    private static int create(ServerPlayer player, String rawName) {
        // The raw text is sanitized first, and a null result means the name was rejected, so no
        // other check runs. The sanitized name, not rawName, is used for every later check and for
        // the stored family.
        String familyName = FamilyHelper.sanitizeFamilyName(rawName);
        if (familyName == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.bad_name").withStyle(ChatFormatting.RED));
            return 0;
        }
        FamilyWorldData data = FamilyWorldData.get(player.serverLevel());
        if (data.hasFamily(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.already_in_family").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (data.familyExists(familyName)) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.name_taken", familyName).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Even after all the checks pass, a false result from createFamily is reported separately
        // as create_failed.
        if (!data.createFamily(player, familyName)) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.create_failed").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.family.created", familyName).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int invite(ServerPlayer player, ServerPlayer target) {
        // A self-invite is refused by UUID before any world data is loaded.
        if (player.getUUID().equals(target.getUUID())) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.cannot_invite_self").withStyle(ChatFormatting.RED));
            return 0;
        }
        FamilyWorldData data = FamilyWorldData.get(player.serverLevel());
        // A null family name means the inviter has no family. After that, only the family's owner
        // may invite, and a target already in any family is refused.
        String familyName = data.getFamilyName(player.getUUID());
        if (familyName == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.no_family").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!data.isOwner(player)) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.not_owner").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (data.hasFamily(target.getUUID())) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.target_has_family", target.getGameProfile().getName()).withStyle(ChatFormatting.RED));
            return 0;
        }
        // When invite succeeds both players are told: the inviter in gold and the target in
        // yellow, each message naming the other player and the family.
        if (!data.invite(player, target)) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.invite_failed").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.family.invited", target.getGameProfile().getName(), familyName).withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.translatable("trnightmare.family.invited_target", player.getGameProfile().getName(), familyName).withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    private static int accept(ServerPlayer player) {
        FamilyWorldData data = FamilyWorldData.get(player.serverLevel());
        // A player already in a family cannot accept. The pending invite's family name is read
        // before acceptInvite so it can still be shown in the success message.
        if (data.hasFamily(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.already_in_family").withStyle(ChatFormatting.RED));
            return 0;
        }
        String familyName = data.getPendingInviteFamilyName(player.getUUID());
        if (familyName == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.no_invite").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!data.acceptInvite(player)) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.accept_failed").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.family.accepted", familyName).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int leave(ServerPlayer player) {
        FamilyWorldData data = FamilyWorldData.get(player.serverLevel());
        String familyName = data.getFamilyName(player.getUUID());
        if (familyName == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.no_family").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Each UUID returned by leaveFamily whose player is online has the shown family name reset
        // with null, and offline ones are skipped. The leaver is then cleared separately below.
        for (UUID uuid : data.leaveFamily(player.getUUID())) {
            ServerPlayer onlineMember = player.getServer().getPlayerList().getPlayer(uuid);
            if (onlineMember != null) {
                FamilyHelper.applyFamilyName(onlineMember, null);
            }
        }
        FamilyHelper.applyFamilyName(player, null);
        player.sendSystemMessage(Component.translatable("trnightmare.family.left", familyName).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int deleteFamily(CommandSourceStack source, String familyName) {
        FamilyWorldData data = FamilyWorldData.get(source.getLevel());
        // An unknown name is refused before deleteFamily runs, so the loop only runs for a family
        // that existed.
        if (!data.familyExists(familyName)) {
            source.sendFailure(Component.translatable("trnightmare.family.delete_not_found", familyName));
            return 0;
        }
        // Works like leave: only returned members who are online have their shown name reset, and
        // they receive no message.
        for (UUID uuid : data.deleteFamily(familyName)) {
            ServerPlayer onlineMember = source.getServer().getPlayerList().getPlayer(uuid);
            if (onlineMember != null) {
                FamilyHelper.applyFamilyName(onlineMember, null);
            }
        }
        source.sendSuccess(() -> Component.translatable("trnightmare.family.deleted", familyName), true);
        return 1;
    }

    private static int list(ServerPlayer player) {
        FamilyWorldData data = FamilyWorldData.get(player.serverLevel());
        String familyName = data.getFamilyName(player.getUUID());
        if (familyName == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.family.no_family").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.family.list_header", familyName).withStyle(ChatFormatting.GOLD));
        // Members are looked up through the caller's own UUID, so this lists only the caller's
        // family. The owner's line gets the translated owner marker appended in yellow after the
        // name.
        for (FamilyWorldData.MemberEntry member : data.getMembers(player.getUUID())) {
            MutableComponent line = Component.literal("- " + member.name());
            if (member.owner()) {
                line = line.append(Component.translatable("trnightmare.family.owner_marker").withStyle(ChatFormatting.YELLOW));
            }
            player.sendSystemMessage(line);
        }
        return 1;
    }
}
