/*
 * Builds the operator-only "stat" command tree and the handlers it runs, to read or change values
 * kept by other helpers. Those values are nihility and spiritron amounts on players, plus Majin,
 * demon lord flags, soul points and EP on a living entity. register joins three branches. Each
 * leaf's executes lambda picks its target (the sender, a named player, or one entity narrowed to a
 * living one by requireLiving) and calls a static handler. Handlers check that the target has the
 * needed data, write through a helper or the existence object, then report to the source. They
 * return 1 after a change or report and 0 after a reported failure.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GabrielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;
import com.github.ixrotro.trnightmare.event.NightmareAwakeningEvents;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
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
     * Thrown by requireLiving when the selector picks an entity that is not a LivingEntity, such
     * as a dropped item. Brigadier then shows this message as a command error and the handler
     * never runs.
     */
    private static final SimpleCommandExceptionType NOT_LIVING =
            new SimpleCommandExceptionType(Component.literal("Target must be a living entity."));

    private StatCommands() {}

    /**
     * The level-2 requirement on the root gates every branch beneath it, since children are
     * reached only through this node. The node is returned unregistered, so the caller decides
     * where it is attached.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(){
        return Commands.literal("stat")
                .requires(src -> src.hasPermission(2))
                .then(buildNihilityBranch())
                .then(buildSpiritronBranch())
                .then(buildEntityAwakeningBranch());
    }

    /**
     * "add" and "set" share one argument builder and differ only in the flag. Both accept an
     * amount from 0 to 100000 with an optional player target.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildNihilityBranch(){
        var nihility = Commands.literal("nihility");
        nihility.then(Commands.literal("add").then(buildAmountArgument(true)));
        nihility.then(Commands.literal("set").then(buildAmountArgument(false)));
        return nihility;
    }
    /**
     * Same shape as the nihility branch, but the upper bound is SpiritronHelper.maxPossible(),
     * read once when the tree is built rather than on each use.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSpiritronBranch(){
        var spiritrons = Commands.literal("spiritrons");
        spiritrons.then(Commands.literal("add").then(buildSpiritronAmountArgument(true)));
        spiritrons.then(Commands.literal("set").then(buildSpiritronAmountArgument(false)));
        return spiritrons;
    }
    /**
     * The level-2 check repeats the root's gate. "set" raises it to level 4, so status and enforce
     * need level 2 while every set leaf needs level 4. Each leaf runs requireLiving inside its
     * lambda, so a non-living target fails before the handler. Soul points accept only
     * non-negative ints and EP only non-negative doubles.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEntityAwakeningBranch(){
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
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                                .executes(ctx -> setEp(ctx, requireLiving(ctx), DoubleArgumentType.getDouble(ctx, "amount")))))));
    }

    /**
     * There are two forms. "amount" alone targets the sender, and getPlayerOrException throws for
     * a non-player source such as the console. "amount target" targets the named player. Both
     * forms call run with the same add flag.
     */
    private static RequiredArgumentBuilder<CommandSourceStack,Integer> buildAmountArgument(boolean add){
        return Commands.argument("amount", IntegerArgumentType.integer(0, 100000))
                .executes(ctx -> run(ctx, add, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> run(ctx, add, EntityArgument.getPlayer(ctx, "target"))));
    }
    /**
     * Mirrors buildAmountArgument, but both forms dispatch to spiritor.
     */
    private static RequiredArgumentBuilder<CommandSourceStack,Integer> buildSpiritronAmountArgument(boolean add){
        return Commands.argument("amount", IntegerArgumentType.integer(0, SpiritronHelper.maxPossible()))
                .executes(ctx -> spiritor(ctx, add, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> spiritor(ctx, add, EntityArgument.getPlayer(ctx, "target"))));
    }

    /**
     * Refuses players without spiritrons before touching anything. It reads the value before and
     * after the write, so the message shows what was actually stored rather than the requested
     * amount. Returns 1 on any applied change.
     */
    private static int spiritor(CommandContext<CommandSourceStack> ctx,boolean add,ServerPlayer target) throws CommandSyntaxException {
        // The amount is read from the context here because both executes lambdas share this method
        // and only the target differs.
        final int amount = IntegerArgumentType.getInteger(ctx,"amount");
        if (!SpiritronHelper.hasSpiritrons(target)){
            ctx.getSource().sendFailure(Component.translatable("trnightmare.spiritrons.none",target.getDisplayName()).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Captured before the write so the report can show the old value next to the new one.
        double before = SpiritronHelper.currentSpiritrons(target);
        if (add){
            SpiritronHelper.increaseCurrent(target,amount);
        }else SpiritronHelper.setCurrent(target,amount);

        double after = SpiritronHelper.currentSpiritrons(target);
        // The component is built lazily by the supplier. Passing true also broadcasts the change
        // to other operators and the server log.
        ctx.getSource().sendSuccess(
                () -> Component.literal("Spiritrons for ")
                        .append(target.getDisplayName().copy())
                        .append(": ").append(Component.literal(format(before)).withStyle(ChatFormatting.GRAY))
                        .append(" -> ").append(Component.literal(format(after)).withStyle(ChatFormatting.LIGHT_PURPLE)),
                true);
        return 1;

    }

    /**
     * Same flow as spiritor, applied to nihility: it requires the skill, snapshots the value,
     * writes, re-reads and broadcasts. NihilityHelper takes (amount, target), the reverse order of
     * SpiritronHelper's methods.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, boolean add, ServerPlayer target) throws CommandSyntaxException {
        final int amount = IntegerArgumentType.getInteger(ctx, "amount");
        if (!NihilityHelper.hasNihility(target)) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.nihility.missing_skill", target.getDisplayName()).withStyle(ChatFormatting.RED));
            return 0;
        }

        double before = NihilityHelper.get(target);
        if (add) {
            NihilityHelper.add(amount, target);
        } else {
            NihilityHelper.set(amount, target);
        }

        double after = NihilityHelper.get(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal("Nihility for ")
                        .append(target.getDisplayName().copy())
                        .append(": ").append(Component.literal(format(before)).withStyle(ChatFormatting.GRAY))
                        .append(" -> ").append(Component.literal(format(after)).withStyle(ChatFormatting.LIGHT_PURPLE)),
                true);
        return 1;
    }

    /**
     * Prints whole doubles without a trailing ".0": 42.0 gives "42" while 2.5 gives "2.5".
     * Out-of-range values fall through to Double.toString because the long cast saturates, so 1e30
     * casts to Long.MAX_VALUE, the comparison fails, and the result is "1.0E30". NaN casts to 0,
     * so it prints "NaN".
     */
    private static String format(double value) {
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
    /**
     * EntityArgument.entity() resolves exactly one entity. This narrows it to LivingEntity or
     * throws NOT_LIVING, so handlers can take a LivingEntity directly.
     */
    private static LivingEntity requireLiving(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException{
        Entity target = EntityArgument.getEntity(ctx,"target");
        if (target instanceof LivingEntity living) return living;
        throw NOT_LIVING.create();
    }
    /**
     * Report-only and not broadcast, because every message passes false. The EP and soul
     * thresholds come from the target's level, so they can differ per dimension. The "shown" line
     * divides by 1000. For the int threshold the remainder is dropped, so a raw 2500 shows as 2.
     */
    private static int showEntityAwakening(CommandContext<CommandSourceStack> ctx,LivingEntity target){
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null){
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }

        int epReq = NightmareAwakeningEvents.getEntityAwakeningEpThreshold(target.level());
        int soulsReqRaw = NightmareAwakeningEvents.getEntityAwakeningSoulThresholdRaw(target.level());
        boolean majin = TensuraEPCapability.isMajin(target);

        ctx.getSource().sendSuccess(() -> Component.literal("Entity awakening status for ").append(target.getDisplayName().copy()).append(":"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Majin: " + majin), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  EP: " + format(ex.getEP()) + " / " + epReq), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Soul Points (raw): " + ex.getSoulPoints() + " / " + soulsReqRaw), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Soul Points (shown): " + (ex.getSoulPoints() / 1000) + " / " + (soulsReqRaw / 1000)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  Demon Lord Seed: " + ex.isDemonLordSeed()), false);
        ctx.getSource().sendSuccess(() -> Component.literal("  True Demon Lord: " + ex.isTrueDemonLord()), false);
        return 1;
    }

    /**
     * Delegates the whole check to NightmareAwakeningEvents and only reports whether it changed
     * anything. It returns 1 even on "no change", so a command chain cannot tell the two outcomes
     * apart from the result.
     */
    private static int enforceEntityAwakening(CommandContext<CommandSourceStack> ctx,LivingEntity target){
        boolean changed = NightmareAwakeningEvents.enforceEntityAwakening(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal("Entity awakening enforce on ")
                        .append(target.getDisplayName().copy())
                        .append(": ")
                        .append(changed
                                ? Component.literal("changed").withStyle(ChatFormatting.GREEN)
                                : Component.literal("no change").withStyle(ChatFormatting.YELLOW)),
                true);
        return 1;
    }

    /**
     * A false result from NightmareAwakeningEvents.setMajin is taken to mean the EP capability is
     * absent, and nothing is reported as changed.
     */
    private static int setMajin(CommandContext<CommandSourceStack> ctx, LivingEntity target, boolean value){
        if (!NightmareAwakeningEvents.setMajin(target, value)){
            ctx.getSource().sendFailure(Component.literal("Target has no EP capability for Majin flag."));
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("Set Majin for ")
                        .append(target.getDisplayName().copy())
                        .append(": " + value),
                true);
        return 1;
    }

    /**
     * Writes in a fixed order: set the flag, markDirty so the storage is saved, then sync to
     * clients. The success message is sent only after all three.
     */
    private static int setDemonLordSeed(CommandContext<CommandSourceStack> ctx, LivingEntity target, boolean value){
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null){
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        ex.setDemonLordSeed(value);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal("Set Demon Lord Seed for ")
                        .append(target.getDisplayName().copy())
                        .append(": " + value),
                true);
        return 1;
    }

    /**
     * Follows the same write-then-sync order as setDemonLordSeed. Only setting true calls
     * ensurePatientDemonReward, and setting false takes nothing away here.
     */
    private static int setTrueDemonLord(CommandContext<CommandSourceStack> ctx, LivingEntity target, boolean value){
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null){
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        ex.setTrueDemonLord(value);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        if (value) {
            GabrielSkill.ensurePatientDemonReward(target);
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("Set True Demon Lord for ")
                        .append(target.getDisplayName().copy())
                        .append(": " + value),
                true);
        return 1;
    }

    /**
     * The amount is stored raw, and the message also prints the value divided by 1000 with integer
     * division. For example, 2500 is reported as "2500 (2 shown)".
     */
    private static int setSoulPoints(CommandContext<CommandSourceStack> ctx, LivingEntity target, int amount){
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null){
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        ex.setSoulPoints(amount);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal("Set soul points (raw) for ")
                        .append(target.getDisplayName().copy())
                        .append(": " + amount + " (" + (amount / 1000) + " shown)"),
                true);
        return 1;
    }

    /**
     * Writes EP with the same markDirty-then-sync order as the other setters. The echoed value
     * goes through format, so 500.0 prints as "500".
     */
    private static int setEp(CommandContext<CommandSourceStack> ctx, LivingEntity target, double amount){
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (ex == null){
            ctx.getSource().sendFailure(Component.literal("Target has no Tensura existence data."));
            return 0;
        }
        ex.setEP(amount);
        ex.markDirty();
        TensuraPlayerCapability.sync(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal("Set EP for ")
                        .append(target.getDisplayName().copy())
                        .append(": " + format(amount)),
                true);
        return 1;
    }

}
