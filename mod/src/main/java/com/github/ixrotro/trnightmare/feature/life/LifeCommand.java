/*
 * Registers the /sublife command tree when the server builds its commands, and turns each branch
 * into a call on the matching social helper: LifeSocial for matches, LifeRequests for subordinate
 * requests, LifeRomance for the spouse warp and PlayerSocial for player-to-player proposals,
 * blocks and the open toggle. Every handler first requires a player as the command source, then
 * passes that player together with the parsed argument and a boolean choosing between the branch's
 * two outcomes. Each handler returns the helper's boolean result as 1 or 0, which Brigadier
 * reports as the command's result count.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /sublife} command.
 *
 * <pre>
 * /sublife match approve|deny &lt;entity&gt;
 * /sublife request accept|decline &lt;entity&gt;
 * /sublife spouse
 * /sublife player accept|decline|block|unblock &lt;player&gt;
 * /sublife player on|off
 * </pre>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeCommand {

    /**
     * Only static members; the private constructor stops instances from being made.
     */
    private LifeCommand() {
    }

    /**
     * The class-level EventBusSubscriber annotation hooks this method up, so no manual
     * registration call is needed.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Each paired literal (approve/deny, accept/decline, block/unblock, on/off) points at the
        // same handler and differs only in the boolean it passes, so adding a branch means picking
        // the handler and the flag.
        event.getDispatcher().register(Commands.literal("sublife")
            .then(Commands.literal("match")
                .then(Commands.literal("approve")
                    .then(Commands.argument("entity", UuidArgument.uuid())
                        .executes(ctx -> answer(ctx, true))))
                .then(Commands.literal("deny")
                    .then(Commands.argument("entity", UuidArgument.uuid())
                        .executes(ctx -> answer(ctx, false)))))
            .then(Commands.literal("request")
                .then(Commands.literal("accept")
                    .then(Commands.argument("entity", UuidArgument.uuid())
                        .executes(ctx -> request(ctx, true))))
                .then(Commands.literal("decline")
                    .then(Commands.argument("entity", UuidArgument.uuid())
                        .executes(ctx -> request(ctx, false)))))
            .then(Commands.literal("spouse")
                .executes(ctx -> spouse(ctx)))
            .then(Commands.literal("player")
                .then(Commands.literal("accept")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> playerAnswer(ctx, true))))
                .then(Commands.literal("decline")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> playerAnswer(ctx, false))))
                .then(Commands.literal("block")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> playerBlock(ctx, true))))
                .then(Commands.literal("unblock")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> playerBlock(ctx, false))))
                .then(Commands.literal("on")
                    .executes(ctx -> PlayerSocial.setOpen(ctx.getSource().getPlayerOrException(), true) ? 1 : 0))
                .then(Commands.literal("off")
                    .executes(ctx -> PlayerSocial.setOpen(ctx.getSource().getPlayerOrException(), false) ? 1 : 0))));
    }

    /** Accept or decline another player's proposal ({@link PlayerSocial}). */
    private static int playerAnswer(CommandContext<CommandSourceStack> ctx, boolean approve) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player, so
        // console and command blocks get an error instead of reaching PlayerSocial.
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        // The player argument must resolve to exactly one online player, or parsing fails before
        // PlayerSocial is called.
        ServerPlayer actor = EntityArgument.getPlayer(ctx, "player");
        // The same true or false result maps to 1 or 0 in every handler below, matching
        // Brigadier's result-count convention.
        return PlayerSocial.resolve(sender, actor, approve) ? 1 : 0;
    }

    /** Block or unblock another player ({@link PlayerSocial}). */
    private static int playerBlock(CommandContext<CommandSourceStack> ctx, boolean blocked) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        ServerPlayer actor = EntityArgument.getPlayer(ctx, "player");
        return PlayerSocial.setBlocked(sender, actor, blocked) ? 1 : 0;
    }

    /** Accept or decline a subordinate's request ({@link LifeRequests}). */
    private static int request(CommandContext<CommandSourceStack> ctx, boolean accept) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        // The entity is passed on as a raw UUID; it is not resolved to a loaded entity here.
        java.util.UUID target = UuidArgument.getUuid(ctx, "entity");
        return LifeRequests.resolve(sender, target, accept) ? 1 : 0;
    }

    /** Approve or deny a match ({@link LifeSocial}). */
    private static int answer(CommandContext<CommandSourceStack> ctx, boolean approve) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        java.util.UUID target = UuidArgument.getUuid(ctx, "entity");
        return LifeSocial.resolve(sender, target, approve) ? 1 : 0;
    }

    /** {@code /sublife spouse} - warps the player via {@link LifeRomance#warp}. */
    private static int spouse(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Takes no argument; LifeRomance.warp decides the destination from the sender alone.
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        return LifeRomance.warp(sender) ? 1 : 0;
    }
}
