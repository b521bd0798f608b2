/*
 * Registers the /trnightmare command tree and carries out its two branches: control, which reads
 * or sets a player's speed and jump percentages through ControlCapability, and element, which
 * shows, sets or randomizes a player's NightmareElemental through the Nightmare capability. The
 * RegisterCommandsEvent handler builds the tree from the builder methods, and each node's executor
 * hands off to a private handler. Handlers that change state write the capability first, sync it
 * to the client, then report to the command source and sometimes to the target. Self-forms use the
 * executing player, so they fail for non-player sources.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.ControlCapability;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The annotation has the event bus call the static register method when the server builds its
 * command dispatcher, so this class needs no separate listener wiring.
 */
@EventBusSubscriber(modid = "trnightmare")
public class NightmareCommands {
    public static boolean creative = false;

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // The whole tree is registered in one call; both branches hang off the single trnightmare
        // literal built below.
        e.getDispatcher().register(buildRootCommand());
    }


    private static LiteralArgumentBuilder<CommandSourceStack> buildRootCommand() {
        // Element and control become sibling subcommands, each with its own permission rules, so
        // the root itself adds no requirement.
        return Commands.literal("trnightmare")
                .then(buildElementCommand())
                .then(buildControlCommands())
                        ;
    }

    // /trnightmare control <show [target] | speed <percent> [target] | jump <percent> [target]>
    private static LiteralArgumentBuilder<CommandSourceStack> buildControlCommands() {
        // Permission level 2 is required only on the target argument nodes, so any player can show
        // or change their own values, while naming another player needs operator rights; a console
        // source using a self-form fails inside getPlayerOrException.
        var root = Commands.literal("control");

        // show (self) & show <target> (op)
        root.then(Commands.literal("show")
                .executes(ctx -> showControl(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player()).requires(src -> src.hasPermission(2))
                        .executes(ctx -> showControl(ctx.getSource(), EntityArgument.getPlayer(ctx, "target")))
                ));

        // speed <num> (self) & speed <num> <target> (op)
        root.then(Commands.literal("speed")
                .then(Commands.argument("percent", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> setControlSpeed(ctx.getSource(),
                                ctx.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(ctx, "percent")))
                        .then(Commands.argument("target", EntityArgument.player()).requires(src -> src.hasPermission(2))
                                .executes(ctx -> setControlSpeed(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "target"),
                                        IntegerArgumentType.getInteger(ctx, "percent")))
                        )
                ));

        // jump <num> (self) & jump <num> <target> (op)
        root.then(Commands.literal("jump")
                .then(Commands.argument("percent", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> setControlJump(ctx.getSource(),
                                ctx.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(ctx, "percent")))
                        .then(Commands.argument("target", EntityArgument.player()).requires(src -> src.hasPermission(2))
                                .executes(ctx -> setControlJump(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "target"),
                                        IntegerArgumentType.getInteger(ctx, "percent")))
                        )
                ));

        // The literal node is returned unbuilt so the root can attach it with then.
        return root;
    }

    /**
     * Shows the stored multipliers as whole percentages, e.g. a speed multiplier of 0.5 shows as
     * 50%; sending with broadcast false keeps the line to the caller only, and it returns 1 as the
     * success count.
     */
    private static int showControl(CommandSourceStack source, ServerPlayer target) {
        var d = ControlCapability.get(target);
        // Math.round on a float gives an int and rounds halves up, so a multiplier of 0.125
        // becomes 12.5 and is shown as 13%.
        int s = Math.round(d.speedMultiplier() * 100.0F);
        int j = Math.round(d.jumpMultiplier()  * 100.0F);
        Component line = Component.literal("Control for ")
                .append(target.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                .append(Component.literal(": "))
                .append(Component.literal("Speed ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(s + "%").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" | "))
                .append(Component.literal("Jump ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(j + "%").withStyle(ChatFormatting.YELLOW));
        source.sendSuccess(() -> line, false);
        return 1;
    }

    /**
     * The new speed is stored before the sync so the packet sent to the client carries the updated
     * value. The caller gets a private confirmation when changing their own speed; otherwise the
     * confirmation is broadcast to operators (second sendSuccess argument true). The target also
     * gets a chat message whenever the source is not that same player.
     */
    private static int setControlSpeed(CommandSourceStack source, ServerPlayer target, int percent) {
        // Keeps the stored value within 1–100 on its own, independent of the argument parser's
        // bounds.
        int clamped = clampPercent(percent);
        ControlCapability.setSpeedPercent(target, clamped);
        ControlCapability.syncToClient(target);

        // Players are compared by UUID, so an operator who names themselves through the target
        // form still gets the self message and no second notice.
        if (source.getEntity() instanceof ServerPlayer se && se.getUUID().equals(target.getUUID())) {
            // 자기 자신 변경
            source.sendSuccess(() -> Component.literal("Set your Speed to ")
                    .append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        } else {
            // OP 타인 변경
            source.sendSuccess(() -> Component.literal("Set ")
                    .append(target.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("'s Speed to "))
                    .append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), true);
        }
        // This condition is the exact negation of the one above, so the target is told only in the
        // branch where someone else made the change; a console or command-block source always
        // counts as someone else.
        if (!(source.getEntity() instanceof ServerPlayer se) || !se.getUUID().equals(target.getUUID())) {
            target.displayClientMessage(Component.literal("Your Speed was set to ")
                    .append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    /**
     * Mirrors setControlSpeed for the jump percentage, with the same clamp, the same
     * store-then-sync order and the same rules for who is told.
     */
    private static int setControlJump(CommandSourceStack source, ServerPlayer target, int percent) {
        int clamped = clampPercent(percent);
        ControlCapability.setJumpPercent(target, clamped);
        ControlCapability.syncToClient(target);

        if (source.getEntity() instanceof ServerPlayer se && se.getUUID().equals(target.getUUID())) {
            source.sendSuccess(() -> Component.literal("Set your Jump to ")
                    .append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        } else {
            source.sendSuccess(() -> Component.literal("Set ")
                    .append(target.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("'s Jump to "))
                    .append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), true);
        }
        if (!(source.getEntity() instanceof ServerPlayer se) || !se.getUUID().equals(target.getUUID())) {
            target.displayClientMessage(Component.literal("Your Jump was set to ")
                    .append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    /**
     * Bounds p to 1..100: 0 becomes 1, 150 becomes 100, 42 stays 42.
     */
    private static int clampPercent(int p) {
        return Math.max(1, Math.min(100, p));
    }

    /**
     * The requires check sits on the element literal itself, so every element form, including
     * viewing one's own element, needs permission level 2. The bare and target forms show; set and
     * random each have a self variant using the executing player and a target variant.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildElementCommand() {
        return Commands.literal("element")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // getPlayerOrException throws a command syntax error when the source is not a
                    // player, so the bare form fails from the console.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    return showElement(ctx.getSource(), player);
                })
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            return showElement(ctx.getSource(), target);
                        })
                )
                .then(Commands.literal("set")
                        .then(Commands.argument("element", StringArgumentType.word())
                                .suggests((ctx, sb) -> {
                                    // Suggestions list each enum constant in lower case under
                                    // Locale.ROOT; setElement upper-cases input the same way, so
                                    // every suggested name maps back to its constant, and
                                    // StringArgumentType.word limits input to one unquoted token.
                                    for (NightmareElemental e : NightmareElemental.values()) {
                                        sb.suggest(e.name().toLowerCase(Locale.ROOT));
                                    }
                                    return sb.buildFuture();
                                })
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    return setElement(ctx.getSource(), player, StringArgumentType.getString(ctx, "element"));
                                })
                        )
                        .then(Commands.argument("target", EntityArgument.player())
                                .then(Commands.argument("element", StringArgumentType.word())
                                        .suggests((ctx, sb) -> {
                                            // Same suggestions as the self form; they are attached
                                            // again because this element node sits under the
                                            // target argument.
                                            for (NightmareElemental e : NightmareElemental.values()) {
                                                sb.suggest(e.name().toLowerCase(Locale.ROOT));
                                            }
                                            return sb.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                            return setElement(ctx.getSource(), target, StringArgumentType.getString(ctx, "element"));
                                        })
                                )
                        )
                )
                .then(Commands.literal("random")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            return randomizeElement(ctx.getSource(), player);
                        })
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    return randomizeElement(ctx.getSource(), target);
                                })
                        )
                );
    }

    /**
     * A missing capability and a missing element each produce a failure message, while a present
     * element is shown through the assign translation key with its display-name key as the
     * argument; the method returns 1 on every path.
     */
    private static int showElement(CommandSourceStack source, ServerPlayer player) {
        var cap = player.getCapability(NightmareCapabilities.CAPABILITY);
        if (cap != null) {
            var element = cap.getElement();
            if (element != null) {
                source.sendSuccess(() -> Component.translatable("trnightmare.element.assign",
                        Component.translatable(element.getDisplayName())
                ).withStyle(ChatFormatting.AQUA), false);
            } else {
                source.sendFailure(Component.translatable("trnightmare.element.none").withStyle(ChatFormatting.RED));
            }
        } else {
            source.sendFailure(Component.literal("§cNightmare capability not found."));
        }
        return 1;
    }

    /**
     * valueOf throws IllegalArgumentException for a name matching no constant, which the catch
     * turns into a failure message and a result of 0. With a capability present, the element is
     * stored, synced and announced to the player in the element's own chat colour. The
     * confirmation to the source is sent whether or not the capability was found.
     */
    private static int setElement(CommandSourceStack source, ServerPlayer player, String elementName) {
        try {
            // Upper-casing with Locale.ROOT makes the match independent of the server's default
            // locale, where some locales upper-case letters such as i differently.
            var element = NightmareElemental.valueOf(elementName.toUpperCase(Locale.ROOT));
            var cap = player.getCapability(NightmareCapabilities.CAPABILITY);
            if (cap != null) {
                cap.setElement(element);
                // The sync follows the write so the client receives the new element.
                NightmareCapabilities.sync(player);
                player.displayClientMessage(Component.translatable("trnightmare.element.assign",
                        Component.translatable(element.getDisplayName()).withStyle(element.getChatFormatting())
                ), false);
            }
            source.sendSuccess(() -> Component.literal("Element set to ")
                    .append(Component.literal(element.name()).withStyle(ChatFormatting.GOLD))
                    .append(" for " + player.getName().getString()), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cInvalid element: " + elementName));
            return 0;
        }
    }

    /**
     * Draws an element with the player's own random source, then follows the same store, sync and
     * notify steps as setElement; there is no name to parse, so it returns 1 unconditionally.
     */
    private static int randomizeElement(CommandSourceStack source, ServerPlayer player) {
        var element = NightmareElemental.getRandomNightmareElement(player.getRandom());
        var cap = player.getCapability(NightmareCapabilities.CAPABILITY);
        if (cap != null) {
            cap.setElement(element);
            NightmareCapabilities.sync(player);
            player.displayClientMessage(Component.translatable("trnightmare.element.assign",
                    Component.translatable(element.getDisplayName()).withStyle(element.getChatFormatting())
            ), false);
        }
        // The confirmation prints the constant name rather than the translated display name and is
        // not broadcast.
        source.sendSuccess(() -> Component.literal("Randomized element to ")
                .append(Component.literal(element.name()).withStyle(ChatFormatting.AQUA))
                .append(" for " + player.getName().getString()), false);
        return 1;
    }

}
