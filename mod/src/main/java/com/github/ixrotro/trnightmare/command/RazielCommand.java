/*
 * Builds the "raziel" chat command, which only sources whose entity is a server player can see or
 * run, with three subcommands: name, rename and locate. Each handler first confirms through
 * RazielHelper that the player holds the Raziel skill. The rename and locate handlers then check
 * their config switch. The work itself is left to RazielHelper, and every outcome is reported to
 * the player as a coloured translatable message. Handlers return 1 on success and 0 on any
 * rejection.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RazielCommand {
    private RazielCommand() {
    }

    /**
     * The requires predicate hides the whole tree from sources without a ServerPlayer entity, such
     * as the server console. Both name arguments are greedy, so "/raziel name Dark Angel" passes
     * "Dark Angel" with its space.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("raziel")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("name")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> setSecretName(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("rename")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> setRename(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("locate")
                        .executes(ctx -> locateSubordinates(ctx.getSource().getPlayerOrException())));
    }

    /**
     * Shared guard that returns true when RazielHelper.getRaziel yields a present value. Otherwise
     * it sends the red no_skill message and returns false, so callers only need to return 0
     * without sending a second message.
     */
    private static boolean ensureRaziel(ServerPlayer player) {
        if (RazielHelper.getRaziel(player).isPresent()) {
            return true;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.no_skill")
                .withStyle(net.minecraft.ChatFormatting.RED));
        return false;
    }

    /**
     * Validation of the alias is left entirely to RazielHelper.setSecretIdentityAlias, and a false
     * return is shown as invalid_name.
     */
    private static int setSecretName(ServerPlayer player, String name) {
        if (!ensureRaziel(player)) {
            return 0;
        }
        if (!RazielHelper.setSecretIdentityAlias(player, name)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.invalid_name")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        // The confirmation reads the alias back from RazielHelper instead of echoing the typed
        // argument, so it shows whatever value the helper stored.
        player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.name_set", RazielHelper.secretIdentityAlias(player))
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        return 1;
    }

    private static int setRename(ServerPlayer player, String name) {
        if (!ensureRaziel(player)) {
            return 0;
        }
        // The config switch is checked after the skill check, so a player without the skill gets
        // no_skill even when renaming is disabled.
        if (!RazielHelper.cfg().enableRenameCommand) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.rename_disabled")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        if (!RazielHelper.setRenameAlias(player, name)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.invalid_name")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.rename_set", RazielHelper.renameAlias(player))
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Lists the player's subordinates, covering only what RazielHelper.findLoadedSubordinates
     * returns, and is gated by enableLocateCommand after the skill check.
     */
    private static int locateSubordinates(ServerPlayer player) {
        if (!ensureRaziel(player)) {
            return 0;
        }
        if (!RazielHelper.cfg().enableLocateCommand) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.locate_disabled")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        List<net.minecraft.world.entity.LivingEntity> subordinates = RazielHelper.findLoadedSubordinates(player);
        // An empty list counts as a failed run and returns 0 with a yellow notice, not the header.
        if (subordinates.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.locate_none")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.command.locate_header")
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        // Sends one chat line per subordinate with its display name, dimension id and block
        // coordinates; for example, a subordinate at block 12, 64, -30 in the overworld passes
        // "minecraft:overworld", 12, 64, -30.
        for (net.minecraft.world.entity.LivingEntity subordinate : subordinates) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.raziel.command.locate_entry",
                    subordinate.getDisplayName(),
                    subordinate.level().dimension().location().toString(),
                    subordinate.blockPosition().getX(),
                    subordinate.blockPosition().getY(),
                    subordinate.blockPosition().getZ()));
        }
        return 1;
    }
}
