/*
 * Builds the "title" command tree. "list", "activate" and "clear" act on the sending player's own
 * titles with no permission check. A level-2 "admin" branch grants registered titles and creates
 * or removes runtime titles. TitleHelper holds each player's owned and active titles, and
 * TitleRegistry holds the definitions. Suggestions for activate come from the sender's owned ids,
 * and those for grant and remove come from every registry entry. Most sub-commands call
 * getPlayerOrException, so they fail from a non-player source.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.feature.title.TitleBenefits;
import com.github.ixrotro.trnightmare.feature.title.TitleDefinition;
import com.github.ixrotro.trnightmare.feature.title.TitleHelper;
import com.github.ixrotro.trnightmare.feature.title.TitleRegistry;
import com.github.ixrotro.trnightmare.feature.title.TitleStyle;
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

public final class TitleCommand {
    private TitleCommand() {}

    /**
     * "clear" returns 1 whether or not a title was active. "admin create" and "admin remove" still
     * need a player sender, while "admin grant" works from any source because it only uses the
     * source for messages.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("title")
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("activate")
                        .then(Commands.argument("title", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(TitleHelper.owned(ctx.getSource().getPlayerOrException()), builder))
                                .executes(ctx -> activate(ctx.getSource().getPlayerOrException(), ResourceLocationArgument.getId(ctx, "title")))))
                .then(Commands.literal("clear")
                        .executes(ctx -> {
                            // Any result TitleHelper.clearActive may produce is ignored, and no
                            // message is sent from here.
                            TitleHelper.clearActive(ctx.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("grant")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("title", ResourceLocationArgument.id())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(TitleRegistry.all().stream().map(t -> t.id()), builder))
                                                .executes(ctx -> grant(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), ResourceLocationArgument.getId(ctx, "title"))))))
                        .then(Commands.literal("create")
                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .then(Commands.argument("description", StringArgumentType.greedyString())
                                                        .executes(ctx -> create(ctx.getSource().getPlayerOrException(), ResourceLocationArgument.getId(ctx, "id"), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "description")))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("title", ResourceLocationArgument.id())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(TitleRegistry.all().stream().map(t -> t.id()), builder))
                                        .executes(ctx -> remove(ctx.getSource().getPlayerOrException(), ResourceLocationArgument.getId(ctx, "title"))))));
    }

    /**
     * Goes through the player's owned ids but prints only those still in the registry, so owned
     * ids with no definition are skipped silently. The display name is built from the id; the
     * looked-up definition itself is not used.
     */
    private static int list(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("trnightmare.title.manager.header").withStyle(ChatFormatting.GOLD));
        for (ResourceLocation id : TitleHelper.owned(player)) {
            TitleRegistry.get(id).ifPresent(title -> player.sendSystemMessage(Component.literal("- ").append(TitleHelper.displayName(id))));
        }
        return 1;
    }

    /**
     * A false result from TitleHelper.activate, such as an id the player does not own, is told to
     * the player with a system message rather than sendFailure, and 0 is returned.
     */
    private static int activate(ServerPlayer player, ResourceLocation id) {
        if (!TitleHelper.activate(player, id)) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.missing").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    /**
     * Unknown ids are rejected before TitleHelper.grant is called, and the sender is told.
     */
    private static int grant(CommandSourceStack source, ServerPlayer player, ResourceLocation id) {
        if (TitleRegistry.get(id).isEmpty()) {
            source.sendFailure(Component.translatable("trnightmare.title.unknown").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Runs only after the registry check, so TitleHelper.grant never sees an unknown id. This
        // method sends no success message of its own.
        TitleHelper.grant(player, id, true);
        return 1;
    }

    /**
     * Validates before touching the registry. A null id, a null name or a blank name such as "   "
     * is rejected as invalid, and an existing id is rejected as already present. The name is a
     * single word or quoted string, and the description takes the rest of the line. A null
     * description is stored as "". Errors go to the player as system messages.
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
        // Only id, name and description come from the command. Every other constructor argument is
        // a fixed value, so each runtime title starts with the same style, category and settings.
        TitleDefinition title = new TitleDefinition(id, name, description == null ? "" : description, "", "generic",
                new TitleStyle("", false), List.of(), 0, TitleBenefits.NONE, -1);
        // registerRuntimeTitle can still refuse after the duplicate check above, and that refusal
        // is reported as an invalid title.
        if (!TitleRegistry.registerRuntimeTitle(title)) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.invalid").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.title.created", Component.literal(id.toString())).withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Removal goes only through TitleRegistry.removeRuntimeTitle, and any false result is reported
     * to the player as an unknown title.
     */
    private static int remove(ServerPlayer player, ResourceLocation id) {
        if (id == null || !TitleRegistry.removeRuntimeTitle(id)) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.unknown").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.title.removed", Component.literal(id.toString())).withStyle(ChatFormatting.YELLOW));
        return 1;
    }
}
