/*
 * Builds the "song" command node. Used alone it reports the bonded song; "set" bonds a disc held
 * in a hand, "clear" unbonds, and "stop" halts playback. Each handler first needs a player source,
 * since getPlayerOrException throws a CommandSyntaxException otherwise. It then needs the Concerto
 * skill, checked by singer, before it touches ConcertoMusic. Handlers return 1 after a success
 * message and 0 after a failure message, so the command result tells callers whether it worked.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.concerto;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.JukeboxSong;

/**
 * The {@code song} subcommand: show, set, clear and stop the bonded song.
 */
public final class ConcertoSongCommand {

    private ConcertoSongCommand() {
    }

    /**
     * Returns the unbuilt literal, so the caller can nest it with then under its own parent
     * command.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("song")
                // No argument: report the bonded song.
                .executes(ConcertoSongCommand::show)
                // Bond the music disc in the holder's hand (the main hand is
                // preferred, then the off-hand).
                .then(Commands.literal("set").executes(ConcertoSongCommand::set))
                // Unbond.
                .then(Commands.literal("clear").executes(ConcertoSongCommand::clear))
                // Stop the bonded song's playback without forgetting it.
                .then(Commands.literal("stop").executes(ConcertoSongCommand::stop));
    }

    /** Whether the player has the Concerto skill; reports a failure otherwise. */
    private static boolean singer(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // A non-null skill instance is the only requirement; mastery and toggle state are not
        // checked.
        if (ConcertoSongs.instanceOf(player) != null) return true;
        ctx.getSource().sendFailure(Component.translatable("trnightmare.concerto.song.no_skill"));
        return false;
    }

    /** The music disc in either of the holder's hands. */
    private static Optional<Holder<JukeboxSong>> held(ServerPlayer player) {
        Optional<Holder<JukeboxSong>> main =
                JukeboxSong.fromStack(player.registryAccess(), player.getItemInHand(InteractionHand.MAIN_HAND));
        // The off-hand is read only when the main hand holds no song, so a disc in the main hand
        // wins when both hands hold one.
        return main.isPresent() ? main
                : JukeboxSong.fromStack(player.registryAccess(), player.getItemInHand(InteractionHand.OFF_HAND));
    }

    private static int set(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!singer(ctx, player)) return 0;

        Optional<Holder<JukeboxSong>> song = held(player);
        // The check short-circuits, so setSong runs only when a disc was found. A song with no
        // registry key makes setSong return false and reuses the no_disc message. A successful
        // setSong also stops the current playback.
        if (song.isEmpty() || !ConcertoMusic.setSong(player, song.get())) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.concerto.song.no_disc"));
            return 0;
        }
        Component name = song.get().value().description();
        // The false flag keeps the success from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.concerto.song.set", name), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!singer(ctx, player)) return 0;
        // The boolean is ignored, so clearing with no bonded song still reports cleared; any
        // playback is stopped as well.
        ConcertoMusic.clearSong(player);
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.concerto.song.cleared"), false);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!singer(ctx, player)) return 0;
        // stop returns false only when nothing is playing; the bond itself is kept either way.
        if (!ConcertoMusic.stop(player)) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.concerto.song.not_playing"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.concerto.song.stopped"), false);
        return 1;
    }

    private static int show(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!singer(ctx, player)) return 0;
        // The result is null when no song is bonded or the stored id no longer resolves; the
        // lambda picks the "none" or "current" message from it.
        Holder<JukeboxSong> song = ConcertoMusic.song(player);
        ctx.getSource().sendSuccess(() -> song == null
                ? Component.translatable("trnightmare.concerto.song.none")
                : Component.translatable("trnightmare.concerto.song.current", song.value().description()), false);
        // Returns 1 even when no song is bonded, because reporting "none" counts as success.
        return 1;
    }
}
