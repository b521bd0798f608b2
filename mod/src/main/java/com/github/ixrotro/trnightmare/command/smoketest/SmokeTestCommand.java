/*
 * Builds the command tree that gates a smoke-test run behind a warning. Each kind subcommand calls
 * warn, which records the player's UUID in WARNED and prints a confirm command rebuilt from the
 * same kind and filter. The confirm branch calls start, which needs that UUID to be recorded, no
 * active session, at least one matching entry and a living player before it hands the kinds and
 * filter to SmokeTestSession.start. The stop and status commands only read the single active
 * session that SmokeTestSession exposes.
 */
package com.github.ixrotro.trnightmare.command.smoketest;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /trnightmare smoketest <skills|effects|items|entities|all> [filter]}.
 *
 * <p>The whole tree needs permission level 4. The plain subcommands only show
 * the warning; a run starts only through {@code confirm}, and only for a
 * player who has seen the warning.
 */
public final class SmokeTestCommand {

    private static final String ROOT = "/trnightmare smoketest";
    /**
     * Each name here becomes both a warning subcommand under the root and a starting subcommand
     * under confirm. The name "all" has no case of its own in kinds or describe and falls through
     * to their default branches.
     */
    private static final String[] SUBS = {"skills", "effects", "items", "entities", "all"};

    /** Players who have seen the danger warning and can therefore confirm. */
    private static final Set<UUID> WARNED = ConcurrentHashMap.newKeySet();

    private SmokeTestCommand() {
    }

    /**
     * The tree is returned unregistered, so a caller has to attach it to a parent literal for the
     * command paths printed in the messages to match.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("smoketest")
                .requires(src -> src.hasPermission(4));

        LiteralArgumentBuilder<CommandSourceStack> confirm = Commands.literal("confirm");
        // Each kind gets two executable paths, one without a filter and one with it. The filter
        // uses StringArgumentType.string(), which reads one word or one quoted string, so a filter
        // with spaces only parses when it is quoted. That is why warn passes it through quote.
        for (String sub : SUBS) {
            root.then(Commands.literal(sub)
                    .executes(ctx -> warn(ctx.getSource(), sub, ""))
                    .then(Commands.argument("filter", StringArgumentType.string())
                            .executes(ctx -> warn(ctx.getSource(), sub,
                                    StringArgumentType.getString(ctx, "filter")))));

            confirm.then(Commands.literal(sub)
                    .executes(ctx -> start(ctx.getSource(), sub, ""))
                    .then(Commands.argument("filter", StringArgumentType.string())
                            .executes(ctx -> start(ctx.getSource(), sub,
                                    StringArgumentType.getString(ctx, "filter")))));
        }
        // The confirm node is attached after the loop so that it already holds a child for every
        // name in SUBS.
        root.then(confirm);
        root.then(Commands.literal("stop").executes(ctx -> stop(ctx.getSource())));
        root.then(Commands.literal("status").executes(ctx -> status(ctx.getSource())));
        return root;
    }

    /**
     * Any name outside the four single kinds, including "all", selects every Kind, so kinds never
     * returns an empty set.
     */
    private static Set<SmokeTestSession.Kind> kinds(String sub) {
        return switch (sub) {
            case "skills" -> EnumSet.of(SmokeTestSession.Kind.SKILLS);
            case "effects" -> EnumSet.of(SmokeTestSession.Kind.EFFECTS);
            case "items" -> EnumSet.of(SmokeTestSession.Kind.ITEMS);
            case "entities" -> EnumSet.of(SmokeTestSession.Kind.ENTITIES);
            default -> EnumSet.allOf(SmokeTestSession.Kind.class);
        };
    }

    /**
     * The UUID is added before anything else and is never removed anywhere in this class. Once a
     * player has seen any warning, a later confirm for any kind or filter starts without showing
     * the warning again.
     */
    private static int warn(CommandSourceStack source, String sub, String filter)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        WARNED.add(player.getUUID());
        // The same count is checked again in start, so the number shown here is the one the run
        // will be refused on if it is zero.
        int count = SmokeTestSession.countFor(kinds(sub), filter);
        // An empty filter adds nothing to the command. For the kind skills and the filter fire
        // ball, this gives /trnightmare smoketest confirm skills "fire ball", which parses back to
        // the same filter.
        String confirmCommand = "/trnightmare smoketest confirm " + sub
                + (filter.isEmpty() ? "" : " " + quote(filter));

        source.sendSystemMessage(Component.literal("=== TRNightmare smoke test: READ THIS FIRST ===")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        source.sendSystemMessage(Component.literal("This fires every " + describe(sub) + " the mod "
                        + "registers (" + count + " entries" + (filter.isEmpty()
                        ? "" : " matching \"" + filter + "\"") + "): explosions, world spells, "
                        + "time stop, terrain changes, dimension hops, summons and boss spawns.")
                .withStyle(ChatFormatting.RED));
        source.sendSystemMessage(Component.literal("Only run it in a THROWAWAY test world. "
                        + "Blocks it breaks are not restored, and world-unique skills may get claimed.")
                .withStyle(ChatFormatting.RED));
        source.sendSystemMessage(Component.literal("You will be put in survival, made invulnerable, "
                        + "given huge MP/AP, and your inventory is cleared while items run. Game "
                        + "mode, health, inventory, effects, skills, MP/AP and position are "
                        + "restored when the run ends or is stopped; a server crash skips that "
                        + "restore.")
                .withStyle(ChatFormatting.YELLOW));
        source.sendSystemMessage(Component.literal("Stand on open flat ground. Abort any time with "
                        + "/trnightmare smoketest stop.")
                .withStyle(ChatFormatting.YELLOW));
        source.sendSystemMessage(Component.literal("[Click to put the confirm command in chat]")
                .withStyle(style -> style.withColor(ChatFormatting.GOLD)
                        .withBold(true)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND,
                                confirmCommand))
                        .withHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                Component.literal(confirmCommand)))));
        source.sendSystemMessage(Component.literal("or type: " + confirmCommand)
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * The checks run in this order. The warning comes first, then a running session, then an empty
     * match, then a dead player. Each refusal returns 0 and starts nothing.
     */
    private static int start(CommandSourceStack source, String sub, String filter)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Falling back to warn also records the player. For example, a player who types confirm
        // first sees the warning, and typing the same confirm again then starts the run.
        if (!WARNED.contains(player.getUUID())) {
            // Show the warning first to a player who has not seen it.
            return warn(source, sub, filter);
        }
        // Only one session can run at a time. The message includes the running session's progress
        // so the player can decide whether to stop it.
        if (SmokeTestSession.active() != null) {
            source.sendFailure(Component.literal("A smoke test is already running ("
                    + SmokeTestSession.active().progress() + "). Use "
                    + "/trnightmare smoketest stop first."));
            return 0;
        }
        if (SmokeTestSession.countFor(kinds(sub), filter) == 0) {
            source.sendFailure(Component.literal("Nothing in the trnightmare"
                    + " namespace matches that."));
            return 0;
        }
        // The start is refused while the player is dead or dying, so the player must respawn
        // before a run can begin.
        if (player.isDeadOrDying()) {
            source.sendFailure(Component.literal("Respawn first."));
            return 0;
        }
        SmokeTestSession.start(player, kinds(sub), filter);
        return 1;
    }

    /**
     * Stopping only sets a request on the session and returns at once. Restoring the player and
     * writing the report are left to the session itself.
     */
    private static int stop(CommandSourceStack source) {
        SmokeTestSession session = SmokeTestSession.active();
        if (session == null) {
            source.sendFailure(Component.literal("No smoke test is running."));
            return 0;
        }
        session.requestStop();
        source.sendSuccess(() -> Component.literal("Stopping the smoke test after this tick; you "
                + "will be restored and the report written.").withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * The command returns 0 when no session is running and 1 when progress was printed, so the
     * result tells a caller whether a run is active.
     */
    private static int status(CommandSourceStack source) {
        SmokeTestSession session = SmokeTestSession.active();
        if (session == null) {
            source.sendSuccess(() -> Component.literal("No smoke test is running."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Smoke test: " + session.progress())
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * This text is only inserted into the first warning line. The default branch names every kind
     * for "all".
     */
    private static String describe(String sub) {
        return switch (sub) {
            case "skills" -> "skill, spell and battlewill art";
            case "effects" -> "mob effect";
            case "items" -> "item";
            case "entities" -> "entity type";
            default -> "item, entity, effect, skill, spell and art";
        };
    }

    private static String quote(String filter) {
        // Filters made only of ASCII letters, digits and _ - . + are sent lowercased and unquoted.
        // Any other filter is quoted, with backslashes and quotes escaped. For example, fire ball
        // becomes "fire ball", and a"b becomes "a\"b".
        return filter.chars().allMatch(c -> StringReader.isAllowedInUnquotedString((char) c))
                ? filter.toLowerCase(Locale.ROOT)
                : "\"" + filter.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
