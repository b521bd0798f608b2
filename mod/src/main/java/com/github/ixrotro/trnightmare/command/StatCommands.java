/*
 * Builds the `/stat` command tree for Brigadier and runs its handlers, which read or change
 * per-player and per-entity stats. The stats are held by helper classes and by Tensura existence
 * storage. register() puts four branches under one permission-level-2 root, and each branch's
 * argument builders route to a handler. The nihility, spiritron and stardust handlers check that
 * the target has the stat, send a failure and return 0 if not, and otherwise apply the change and
 * echo a before/after summary, returning 1. The entity-awakening setters write the existence data,
 * call markDirty and then sync through TensuraPlayerCapability. format() renders every number
 * shown in feedback.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GabrielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;
import com.github.ixrotro.trnightmare.event.NightmareAwakeningEvents;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.util.StardustHelper;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class StatCommands {

    /**
     * Thrown by requireLiving when the selected entity is not a LivingEntity; Brigadier then
     * reports the message as a command error instead of running the handler.
     */
    private static final SimpleCommandExceptionType NOT_LIVING =
            new SimpleCommandExceptionType(Component.literal("Target must be a living entity."));

    /**
     * Inclusive upper bound of the stardust amount argument, shared by all four operations,
     * including the one that sets the base maximum.
     */
    private static final int MAX_STARDUST_ARGUMENT = 1_000_000;

    private StatCommands() {}

    /**
     * Returns the root builder for the caller to register; the level-2 permission check here gates
     * every branch below it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("stat")
                .requires(src -> src.hasPermission(2))
                .then(buildNihilityBranch())
                .then(buildSpiritronBranch())
                .then(buildStardustBranch())
                .then(buildEntityAwakeningBranch());
    }

    /**
     * `/stat nihility add|set <amount> [player]`, where both subcommands share buildAmountArgument
     * and differ only in the add flag passed to run.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildNihilityBranch() {
        LiteralArgumentBuilder<CommandSourceStack> nihility = Commands.literal("nihility");
        nihility.then(Commands.literal("add").then(buildAmountArgument(true)));
        nihility.then(Commands.literal("set").then(buildAmountArgument(false)));
        return nihility;
    }

    /**
     * {@code /stat spiritrons add|set} &lt;amount&gt; [player].
     * Operates on the player's <em>current</em> Spiritrons value.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSpiritronBranch() {
        LiteralArgumentBuilder<CommandSourceStack> spiritrons = Commands.literal("spiritrons");
        spiritrons.then(Commands.literal("add").then(buildSpiritronAmountArgument(true)));
        spiritrons.then(Commands.literal("set").then(buildSpiritronAmountArgument(false)));
        return spiritrons;
    }

    /** {@code /stat stardust add|remove|set|max} &lt;amount&gt; [player]. */
    private static LiteralArgumentBuilder<CommandSourceStack> buildStardustBranch() {
        LiteralArgumentBuilder<CommandSourceStack> stardust = Commands.literal("stardust");
        stardust.then(Commands.literal("add")
                .then(buildStardustAmountArgument(StardustOp.ADD)));
        stardust.then(Commands.literal("remove")
                .then(buildStardustAmountArgument(StardustOp.REMOVE)));
        stardust.then(Commands.literal("set")
                .then(buildStardustAmountArgument(StardustOp.SET)));
        stardust.then(Commands.literal("max")
                .then(buildStardustAmountArgument(StardustOp.MAX)));
        return stardust;
    }

    /**
     * Chooses which mutation stardust() performs; MAX alone changes the base maximum rather than
     * the current pool.
     */
    private enum StardustOp { ADD, REMOVE, SET, MAX }

    /**
     * Accepts 0 to MAX_STARDUST_ARGUMENT; without a target the source's own player is used, and
     * getPlayerOrException makes the command fail when the source is not a player, such as the
     * server console.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> buildStardustAmountArgument(StardustOp op) {
        return Commands.argument("amount", IntegerArgumentType.integer(0, MAX_STARDUST_ARGUMENT))
                .executes(ctx -> stardust(ctx, op, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> stardust(ctx, op, EntityArgument.getPlayer(ctx, "target"))));
    }

    private static int stardust(CommandContext<CommandSourceStack> ctx, StardustOp op, ServerPlayer target) {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // A player without stardust gets a red failure and 0, so none of the mutations below run
        // on them.
        if (!StardustHelper.hasStardust(target)) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.stardust.none", target.getDisplayName())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // MAX reports the base maximum before and after, while the other operations report the
        // current pool, so the summary shows the value the operation actually changed.
        boolean max = op == StardustOp.MAX;
        double before = max ? StardustHelper.baseMaxStardust(target) : StardustHelper.currentStardust(target);
        switch (op) {
            case ADD -> StardustHelper.increaseCurrent(target, amount);
            // Removal is done as a set of the current value minus the amount; with 50 current and
            // amount 80 this passes -30 to setCurrent, and no lower bound is applied in this
            // method.
            case REMOVE -> StardustHelper.setCurrent(target, StardustHelper.currentStardust(target) - amount);
            case SET -> StardustHelper.setCurrent(target, amount);
            case MAX -> {
                StardustHelper.setBase(target, amount);
                // Re-clamp the current pool to the new maximum.
                StardustHelper.setCurrent(target, StardustHelper.currentStardust(target));
            }
        }
        double after = max ? StardustHelper.baseMaxStardust(target) : StardustHelper.currentStardust(target);
        // The trailing figure is maxStardust, read after the change, which is a separate call from
        // baseMaxStardust; the true flag lets the feedback also go to other operators as the
        // server allows.
        ctx.getSource().sendSuccess(() -> Component.literal(max ? "Max Stardust for " : "Stardust for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(format(before)).withStyle(ChatFormatting.GRAY))
                .append(" -> ")
                .append(Component.literal(format(after)).withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" / " + format(StardustHelper.maxStardust(target)))
                        .withStyle(ChatFormatting.DARK_GRAY)), true);
        return 1;
    }

    /**
     * Status and enforce need permission level 2, while the set subtree needs level 4. Every leaf
     * resolves its target through requireLiving, so non-living entities fail before any handler
     * runs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEntityAwakeningBranch() {
        return Commands.literal("entityawakening")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("status")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(ctx -> showEntityAwakening(ctx, requireLiving(ctx)))))
                .then(Commands.literal("enforce")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(ctx -> enforceEntityAwakening(ctx, requireLiving(ctx)))))
                .then(Commands.literal("set")
                        .requires(src -> src.hasPermission(4))
                        .then(Commands.literal("majin")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> setMajin(ctx, requireLiving(ctx), BoolArgumentType.getBool(ctx, "value"))))))
                        .then(Commands.literal("demonlordseed")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> setDemonLordSeed(ctx, requireLiving(ctx), BoolArgumentType.getBool(ctx, "value"))))))
                        .then(Commands.literal("truedemonlord")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> setTrueDemonLord(ctx, requireLiving(ctx), BoolArgumentType.getBool(ctx, "value"))))))
                        .then(Commands.literal("soulpoints")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setSoulPoints(ctx, requireLiving(ctx), IntegerArgumentType.getInteger(ctx, "amount"))))))
                        .then(Commands.literal("ep")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0))
                                                .executes(ctx -> setEp(ctx, requireLiving(ctx), DoubleArgumentType.getDouble(ctx, "amount")))))));
    }

    /**
     * Nihility amounts are limited to 0 through 100,000; the target-less form acts on the command
     * source's own player.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> buildAmountArgument(boolean add) {
        return Commands.argument("amount", IntegerArgumentType.integer(0, 100_000))
                .executes(ctx -> run(ctx, add, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> run(ctx, add, EntityArgument.getPlayer(ctx, "target"))));
    }

    /**
     * Amount argument for the Spiritrons command, bounded by {@link SpiritronHelper#maxPossible()}.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> buildSpiritronAmountArgument(boolean add) {
        // maxPossible() is called once, while the tree is built, so the accepted range stays fixed
        // for as long as this registration is used.
        return Commands.argument("amount", IntegerArgumentType.integer(0, SpiritronHelper.maxPossible()))
                .executes(ctx -> spiritor(ctx, add, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> spiritor(ctx, add, EntityArgument.getPlayer(ctx, "target"))));
    }

    /**
     * Spiritron handler, shaped like run: it checks hasSpiritrons, then either adds to or
     * overwrites the current value, and reports the before and after values.
     */
    private static int spiritor(CommandContext<CommandSourceStack> ctx, boolean add, ServerPlayer target)
            throws CommandSyntaxException {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        if (!SpiritronHelper.hasSpiritrons(target)) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.spiritrons.none", target.getDisplayName())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Read before the change so the feedback shows the real previous value even when
        // increaseCurrent or setCurrent adjust what is stored.
        double before = SpiritronHelper.currentSpiritrons(target);
        if (add) {
            SpiritronHelper.increaseCurrent(target, amount);
        } else {
            SpiritronHelper.setCurrent(target, amount);
        }
        double after = SpiritronHelper.currentSpiritrons(target);

        ctx.getSource().sendSuccess(() -> Component.literal("Spiritrons for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(format(before)).withStyle(ChatFormatting.GRAY))
                .append(" -> ")
                .append(Component.literal(format(after)).withStyle(ChatFormatting.LIGHT_PURPLE)), true);
        return 1;
    }

    /**
     * Nihility handler; a target without the nihility skill gets a translated failure naming them
     * and returns 0 with nothing changed.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, boolean add, ServerPlayer target) throws CommandSyntaxException {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        if (!NihilityHelper.hasNihility(target)) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.nihility.missing_skill", target.getDisplayName())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Before and after both come from NihilityHelper.get, so the message reflects whatever add
        // or set actually stored rather than the requested amount.
        double before = NihilityHelper.get(target);
        if (add) {
            NihilityHelper.add(amount, target);
        } else {
            NihilityHelper.set(amount, target);
        }
        double after = NihilityHelper.get(target);

        ctx.getSource().sendSuccess(() -> Component.literal("Nihility for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(format(before)).withStyle(ChatFormatting.GRAY))
                .append(" -> ")
                .append(Component.literal(format(after)).withStyle(ChatFormatting.LIGHT_PURPLE)), true);
        return 1;
    }

    /**
     * Whole values print without a fraction, so 12.0 gives "12" while 12.5 gives "12.5". For 1e20
     * the cast saturates to Long.MAX_VALUE, the comparison fails and Double.toString gives
     * "1.0E20". NaN casts to 0, which also fails the comparison, so it prints "NaN".
     */
    private static String format(double value) {
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    // ── Entity awakening ────────────────────────────────────────────────────────

    private static LivingEntity requireLiving(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reuses the generic "target" entity argument, so any selector is accepted by the parser
        // and narrowed to living entities here.
        Entity target = EntityArgument.getEntity(ctx, "target");
        if (target instanceof LivingEntity living) return living;
        throw NOT_LIVING.create();
    }

    /**
     * Prints a report only to the command source, since every sendSuccess here passes false. It
     * holds the target's Majin flag, EP, soul points and demon-lord flags beside the thresholds
     * that NightmareAwakeningEvents reads from the target's level.
     */
    private static int showEntityAwakening(CommandContext<CommandSourceStack> ctx, LivingEntity target) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // Entities without existence data get a failure and 0 before any threshold is looked up.
        if (ex == null) {
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        int epReq = NightmareAwakeningEvents.getEntityAwakeningEpThreshold(target.level());
        int soulsReqRaw = NightmareAwakeningEvents.getEntityAwakeningSoulThresholdRaw(target.level());
        boolean majin = TensuraEPCapability.isMajin(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Entity awakening status for ")
                .append(target.getDisplayName().copy())
                .append(":"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Majin: " + majin), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  EP: " + format(ex.getEP()) + " / " + epReq),
                false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Soul Points (raw): " + ex.getSoulPoints() + " / " + soulsReqRaw), false);
        // The shown figure divides by 1000, and for the int threshold this is integer division, so
        // a raw 2500 is shown as 2.
        ctx.getSource().sendSuccess(() -> Component.literal("  Soul Points (shown): " + (ex.getSoulPoints() / 1000) + " / " + (soulsReqRaw / 1000)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Demon Lord Seed: " + ex.isDemonLordSeed()), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  True Demon Lord: " + ex.isTrueDemonLord()), false);
        return 1;
    }

    private static int enforceEntityAwakening(CommandContext<CommandSourceStack> ctx, LivingEntity target) {
        // Returns 1 even when enforceEntityAwakening reports no change; only the coloured word in
        // the feedback tells the two outcomes apart.
        boolean changed = NightmareAwakeningEvents.enforceEntityAwakening(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Entity awakening enforce on ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(changed
                        ? Component.literal("changed").withStyle(ChatFormatting.GREEN)
                        : Component.literal("no change").withStyle(ChatFormatting.YELLOW)), true);
        return 1;
    }

    private static int setMajin(CommandContext<CommandSourceStack> ctx, LivingEntity target, boolean value) {
        // A false result from setMajin is reported as the target lacking the EP capability, and
        // the command returns 0.
        if (!NightmareAwakeningEvents.setMajin(target, value)) {
            ctx.getSource().sendFailure(Component.literal("Target has no EP capability for Majin flag."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Set Majin for ")
                .append(target.getDisplayName().copy())
                .append(": " + value), true);
        return 1;
    }

    private static int setDemonLordSeed(CommandContext<CommandSourceStack> ctx, LivingEntity target, boolean value) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null) {
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        // The flag is written, then markDirty and sync are called in that order, the same sequence
        // as the other existence setters below.
        ex.setDemonLordSeed(value);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Set Demon Lord Seed for ")
                .append(target.getDisplayName().copy())
                .append(": " + value), true);
        return 1;
    }

    private static int setTrueDemonLord(CommandContext<CommandSourceStack> ctx, LivingEntity target, boolean value) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null) {
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        ex.setTrueDemonLord(value);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        // The Gabriel reward check runs only when the flag is granted; clearing the flag does not
        // call it.
        if (value) {
            GabrielSkill.ensurePatientDemonReward(target);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Set True Demon Lord for ")
                .append(target.getDisplayName().copy())
                .append(": " + value), true);
        return 1;
    }

    private static int setSoulPoints(CommandContext<CommandSourceStack> ctx, LivingEntity target, int amount) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null) {
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        // The argument parser already keeps the amount at or above 0, and the feedback divides it
        // by 1000 with integer division, so 2500 is reported as "2 shown".
        ex.setSoulPoints(amount);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Set soul points (raw) for ")
                .append(target.getDisplayName().copy())
                .append(": " + amount + " (" + (amount / 1000) + " shown)"), true);
        return 1;
    }

    private static int setEp(CommandContext<CommandSourceStack> ctx, LivingEntity target, double amount) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null) {
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        // The amount is at least 0.0 because of the argument bounds; the feedback echoes the
        // requested amount through format rather than reading EP back from storage.
        ex.setEP(amount);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Set EP for ")
                .append(target.getDisplayName().copy())
                .append(": " + format(amount)), true);
        return 1;
    }
}
