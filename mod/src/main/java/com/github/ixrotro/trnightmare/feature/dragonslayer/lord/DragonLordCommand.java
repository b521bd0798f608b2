/*
 * Registers an operator-only (permission level 2) /dragonlord command with list, spawn, reset and
 * kill subcommands, each keyed by an element id. Every element-taking subcommand first resolves
 * the id through element() and returns 0 when it is unknown. The handlers combine two views of a
 * Lord: the persistent per-element record in DragonLordData, fetched from the server, and the
 * loaded entity from DragonLordEntity.find, which is null when none is found. Success messages for
 * spawn, reset and kill are also broadcast to other operators, while list output goes only to the
 * caller.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer.lord;

import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DragonLordCommand {
    private DragonLordCommand() {
    }

    /**
     * Tab-completion offers every element id, but the argument itself is a free word, so
     * unrecognised input still reaches the handlers and is rejected by element().
     */
    private static final SuggestionProvider<CommandSourceStack> ELEMENTS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(DragonElement.values()).map(DragonElement::id), builder);

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("dragonlord")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("list")
                        .executes(DragonLordCommand::list))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("element", StringArgumentType.word())
                                .suggests(ELEMENTS)
                                .executes(DragonLordCommand::spawn)))
                .then(Commands.literal("reset")
                        .then(Commands.argument("element", StringArgumentType.word())
                                .suggests(ELEMENTS)
                                .executes(DragonLordCommand::reset)))
                .then(Commands.literal("kill")
                        .then(Commands.argument("element", StringArgumentType.word())
                                .suggests(ELEMENTS)
                                .executes(DragonLordCommand::kill)));
    }

    /**
     * Maps the raw "element" argument through DragonElement.byId; on no match it reports the typed
     * text back and returns null, and each caller then stops with result 0.
     */
    private static @Nullable DragonElement element(CommandContext<CommandSourceStack> ctx) {
        var element = DragonElement.byId(StringArgumentType.getString(ctx, "element"));
        if (element == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.dragon_lord.command.unknown",
                    StringArgumentType.getString(ctx, "element")));
        }
        return element;
    }

    /**
     * Prints one line per element, built from the saved entry's state, and returns the element
     * count as the command result.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        DragonLordData data = DragonLordData.get(server);
        // Overworld game time is the clock that slain timestamps use, so day differences are
        // measured against it.
        long now = server.overworld().getGameTime();
        for (DragonElement element : DragonElement.values()) {
            DragonLordData.Entry entry = data.entry(element);
            MutableComponent line = Component.empty()
                    .append(DragonLordEntity.lordName(element))
                    .append(Component.literal(" (" + element.id() + "): ").withStyle(ChatFormatting.GRAY));
            switch (entry.state()) {
                case NONE -> line.append(Component.translatable("trnightmare.dragon_lord.command.state.none")
                        .withStyle(ChatFormatting.DARK_GRAY));
                case ALIVE -> {
                    // Health comes from the loaded entity when find returns one; otherwise the
                    // unloaded message is used and both health figures are passed as 0.
                    DragonLordEntity lord = DragonLordEntity.find(server, element);
                    line.append(Component.translatable("trnightmare.dragon_lord.command.state.alive")
                            .withStyle(ChatFormatting.GREEN));
                    line.append(Component.literal(" " + entry.dimension().location() + " "
                            + entry.pos().toShortString()).withStyle(ChatFormatting.WHITE));
                    line.append(Component.translatable(lord != null
                                    ? "trnightmare.dragon_lord.command.loaded"
                                    : "trnightmare.dragon_lord.command.unloaded",
                            lord != null ? Math.round(lord.getHealth()) : 0,
                            lord != null ? Math.round(lord.getMaxHealth()) : 0)
                            .withStyle(ChatFormatting.GRAY));
                }
                case SLAIN -> {
                    // Whole in-game days since death at 24000 ticks per day, truncated and clamped
                    // to zero if the stored death time lies ahead of now; e.g. now 50000 and death
                    // 2000 give 48000 / 24000 = 2.
                    long days = Math.max(0, (now - entry.deathTime()) / 24000L);
                    line.append(Component.translatable("trnightmare.dragon_lord.command.state.slain")
                            .withStyle(ChatFormatting.RED));
                    line.append(Component.translatable("trnightmare.dragon_lord.command.died",
                            entry.deathTime(), days,
                            entry.dimension().location() + " " + entry.pos().toShortString())
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return DragonElement.values().length;
    }

    /**
     * Spawns a Lord 12 blocks above the command source in the source's level, first discarding the
     * Lord that find returns, if any.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx) {
        DragonElement element = element(ctx);
        if (element == null) {
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        DragonLordEntity old = DragonLordEntity.find(server, element);
        if (old != null) {
            old.discard();
        }
        Vec3 at = ctx.getSource().getPosition().add(0.0, 12.0, 0.0);
        DragonLordEntity lord = DragonLordSpawner.spawn(ctx.getSource().getLevel(), element, at, true);
        // A null result from the spawner means no Lord was created, so the caller gets a failure
        // and result 0.
        if (lord == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.dragon_lord.command.spawn_failed", DragonLordEntity.lordName(element)));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "trnightmare.dragon_lord.command.spawned", DragonLordEntity.lordName(element)), true);
        return 1;
    }

    /**
     * Discards the loaded Lord, if found, and then returns the element's saved record to NONE so
     * it may spawn again.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx) {
        DragonElement element = element(ctx);
        if (element == null) {
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        DragonLordEntity lord = DragonLordEntity.find(server, element);
        if (lord != null) {
            lord.discard();
        }
        DragonLordData.get(server).reset(element);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "trnightmare.dragon_lord.command.reset", DragonLordEntity.lordName(element)), true);
        return 1;
    }

    /**
     * Acts only on an element recorded as ALIVE, whether or not its entity is loaded; NONE and
     * SLAIN both fail with result 0.
     */
    private static int kill(CommandContext<CommandSourceStack> ctx) {
        DragonElement element = element(ctx);
        if (element == null) {
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        DragonLordData data = DragonLordData.get(server);
        if (data.entry(element).state() != DragonLordData.State.ALIVE) {
            ctx.getSource().sendFailure(Component.translatable(
                    "trnightmare.dragon_lord.command.not_alive", DragonLordEntity.lordName(element)));
            return 0;
        }
        DragonLordEntity lord = DragonLordEntity.find(server, element);
        if (lord != null) {
            // In this branch only the entity is killed; this method itself writes nothing to the
            // saved data here.
            lord.kill();
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "trnightmare.dragon_lord.command.killed", DragonLordEntity.lordName(element)), true);
        } else {
            // The Lord is not loaded, so mark it slain directly in the data.
            data.slain(element, server.overworld().getGameTime());
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "trnightmare.dragon_lord.command.killed_unloaded",
                    DragonLordEntity.lordName(element)), true);
        }
        return 1;
    }
}
