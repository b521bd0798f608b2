/*
 * Builds the /title command tree. Its list, activate and clear branches act on the running player
 * and fail when the source is not a player. The admin branch requires gamemaster permission and
 * opens the editor, grants titles, and creates or removes registry titles. Handlers delegate
 * ownership and the active title to TitleHelper and title definitions to TitleRegistry. Refusals
 * are reported in red, and handlers return 0 on failure and SINGLE_SUCCESS otherwise.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.title.TitleBenefits;
import com.github.ixrotro.trnightmare.feature.title.TitleDefinition;
import com.github.ixrotro.trnightmare.feature.title.TitleEditor;
import com.github.ixrotro.trnightmare.feature.title.TitleHelper;
import com.github.ixrotro.trnightmare.feature.title.TitleRegistry;
import com.github.ixrotro.trnightmare.feature.title.TitleStyle;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player title commands. list, activate and clear act on the running player, and the admin branch
 * grants, creates and removes titles and opens the title editor.
 */
public final class TitleCommand {
    private TitleCommand() {
    }

    /**
     * Suggestions for activate list only the ids the runner owns, while grant and remove suggest
     * every id in TitleRegistry; suggestions do not stop other ids from being typed.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("title")
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("activate")
                        .then(Commands.argument("title", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                        TitleHelper.owned(ctx.getSource().getPlayerOrException()), builder))
                                .executes(ctx -> activate(ctx.getSource().getPlayerOrException(),
                                        ResourceLocationArgument.getId(ctx, "title")))))
                .then(Commands.literal("clear")
                        .executes(ctx -> {
                            // Returns success unconditionally, whether or not a title was active.
                            TitleHelper.clearActive(ctx.getSource().getPlayerOrException());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("editor")
                                .executes(ctx -> {
                                    // Opens the editor for the runner, so the console cannot use
                                    // this branch.
                                    TitleEditor.open(ctx.getSource().getPlayerOrException());
                                    return Command.SINGLE_SUCCESS;
                                }))
                        .then(Commands.literal("grant")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("title", ResourceLocationArgument.id())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                        TitleRegistry.all().stream().map(TitleDefinition::id), builder))
                                                .executes(ctx -> grant(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        ResourceLocationArgument.getId(ctx, "title"))))))
                        .then(Commands.literal("create")
                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .then(Commands.argument("description", StringArgumentType.greedyString())
                                                        .executes(ctx -> create(
                                                                ctx.getSource().getPlayerOrException(),
                                                                ResourceLocationArgument.getId(ctx, "id"),
                                                                StringArgumentType.getString(ctx, "name"),
                                                                StringArgumentType.getString(ctx, "description")))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("title", ResourceLocationArgument.id())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                TitleRegistry.all().stream().map(TitleDefinition::id), builder))
                                        .executes(ctx -> remove(
                                                ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "title"))))));
    }

    /**
     * Prints a header, then one line for each owned id that TitleRegistry still resolves; owned
     * ids it no longer knows are skipped silently, and success is returned even when nothing is
     * listed.
     */
    private static int list(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("trnightmare.title.manager.header").withStyle(ChatFormatting.GOLD));
        for (ResourceLocation id : TitleHelper.owned(player)) {
            // The resolved definition is only used as an existence check, and the shown text comes
            // from TitleHelper.displayName for the id.
            TitleRegistry.get(id).ifPresent(title -> player.sendSystemMessage(
                    Component.literal("- ").append(TitleHelper.displayName(id))));
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * A false result from TitleHelper.activate is reported with the missing-title message and a
     * result of 0.
     */
    private static int activate(ServerPlayer player, ResourceLocation id) {
        if (!TitleHelper.activate(player, id)) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.missing").withStyle(ChatFormatting.RED));
            return 0;
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Messages go to the command source rather than a player, so the console can grant titles to
     * any online player.
     */
    private static int grant(CommandSourceStack source, ServerPlayer player, ResourceLocation id) {
        // Unknown ids are refused before anything is granted, and the runner is told.
        if (TitleRegistry.get(id).isEmpty()) {
            source.sendFailure(Component.translatable("trnightmare.title.unknown").withStyle(ChatFormatting.RED));
            return 0;
        }

        // The result of TitleHelper.grant is not inspected, so success is returned once the id is
        // known.
        TitleHelper.grant(player, id, true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Checks are made in order: a null id or a blank name is invalid, an id already in the
     * registry is refused, and a refusal from the registry is also reported as invalid; every
     * message goes to the runner.
     */
    private static int create(ServerPlayer player, ResourceLocation id, String name, String description) {
        if (id == null || name == null || name.isBlank()) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.invalid").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (TitleRegistry.get(id).isPresent()) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.exists").withStyle(ChatFormatting.RED));
            return 0;
        }
        // A null description becomes an empty string, and every other field takes the fixed
        // default values written here.
        TitleDefinition title = new TitleDefinition(id, name, description == null ? "" : description,
                "", "generic", new TitleStyle("", false), List.of(), 0, TitleBenefits.NONE, -1);
        // A false result from registerRuntimeTitle reuses the invalid message, since the id was
        // already checked as unused.
        if (!TitleRegistry.registerRuntimeTitle(title)) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.invalid").withStyle(ChatFormatting.RED));
            return 0;
        }

        player.sendSystemMessage(Component.translatable("trnightmare.title.created", Component.literal(id.toString()))
                .withStyle(ChatFormatting.GREEN));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * A null id and a false result from removeRuntimeTitle are both reported as unknown and return
     * 0.
     */
    private static int remove(ServerPlayer player, ResourceLocation id) {
        if (id == null || !TitleRegistry.removeRuntimeTitle(id)) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.unknown").withStyle(ChatFormatting.RED));
            return 0;
        }

        // The confirmation includes the removed id as plain text.
        player.sendSystemMessage(Component.translatable("trnightmare.title.removed", Component.literal(id.toString()))
                .withStyle(ChatFormatting.YELLOW));
        return Command.SINGLE_SUCCESS;
    }
}
