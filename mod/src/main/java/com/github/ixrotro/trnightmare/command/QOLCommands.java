/*
 * Builds an operator-only Brigadier command tree, /qol stats, that reads and writes per-player
 * values from two sources: the Tensura existence storage with spiritron helpers, and vanilla
 * statistics. Builder methods assemble literal and argument nodes. Their executors parse
 * arguments, resolve the stat, then call one of the get or set handlers, which send feedback to
 * the command source. Existence values go through the ExistenceStat enum, where each constant
 * pairs a command id with a getter and an apply step. Vanilla values go through MinecraftStatRef
 * records produced by the resolve methods. The optional trailing player argument picks the target;
 * without it the executing player is used.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;

/**
 * Static-only holder whose only shared state is the two exception factories and the enum
 * constants.
 */
public final class QOLCommands {

    /**
     * Builds the CommandSyntaxException raised when a custom statistic id is null or not in the
     * custom stat registry; Brigadier reports its message to the source as the command failure.
     */
    private static final DynamicCommandExceptionType UNKNOWN_CUSTOM_STAT =
            new DynamicCommandExceptionType(id -> Component.literal("Unknown custom statistic: " + id));

    /**
     * Raised by both item resolvers when the parsed id is not a key in the item registry, since
     * the id argument accepts any well-formed namespace:path.
     */
    private static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> Component.literal("Unknown item: " + id));

    private QOLCommands() {}

    /**
     * Returns the root builder without registering it, so the caller has to hand it to the
     * dispatcher. The requires check at permission level 4 sits on the root, so sources below that
     * level neither see nor can run any subcommand below it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("qol")
                .requires(src -> src.hasPermission(4))
                .then(buildStatsBranch());
    }

    /**
     * Joins the overview leaf with the existence and minecraft branches. The overview node runs
     * bare for the executor's own player or with a target argument. The bare form calls
     * getPlayerOrException, which throws when the source is not a player, for example the server
     * console.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildStatsBranch() {
        return Commands.literal("stats")
                .then(Commands.literal("overview")
                        .executes(ctx -> showOverview(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> showOverview(ctx.getSource(), EntityArgument.getPlayer(ctx, "target")))))
                .then(buildExistenceBranch())
                .then(buildMinecraftBranch());
    }

    /**
     * Generates one child per ExistenceStat under each of get, set and add, so adding an enum
     * constant adds its three subcommands with no change here. Set and add are built by the same
     * method and differ only by the add flag.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildExistenceBranch() {
        LiteralArgumentBuilder<CommandSourceStack> existence = Commands.literal("existence");
        // The list output is a fixed string in listExistenceStats, not derived from the enum, so
        // it has to be edited by hand when a constant is added or renamed.
        existence.then(Commands.literal("list").executes(ctx -> listExistenceStats(ctx.getSource())));

        LiteralArgumentBuilder<CommandSourceStack> get = Commands.literal("get");
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        LiteralArgumentBuilder<CommandSourceStack> add = Commands.literal("add");

        for (ExistenceStat stat : ExistenceStat.values()) {
            get.then(buildExistenceGetNode(stat));
            set.then(buildExistenceSetNode(stat, false));
            add.then(buildExistenceSetNode(stat, true));
        }

        return existence.then(get).then(set).then(add);
    }

    /**
     * Wires the six vanilla stat kinds under get, set and add. The set and add trees are built by
     * separate calls with the add flag false or true, so each parent gets its own node instances.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftBranch() {
        LiteralArgumentBuilder<CommandSourceStack> minecraft = Commands.literal("minecraft")
                .then(Commands.literal("list").executes(ctx -> listMinecraftStats(ctx.getSource())));

        LiteralArgumentBuilder<CommandSourceStack> get = Commands.literal("get")
                .then(buildMinecraftRaidWinGetNode())
                .then(buildMinecraftMobKillsGetNode())
                .then(buildMinecraftCustomGetNode())
                .then(buildMinecraftItemUsedGetNode())
                .then(buildMinecraftRadGetNode())
                .then(buildMinecraftItemsEatenGetNode());
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set")
                .then(buildMinecraftRaidWinSetNode(false))
                .then(buildMinecraftMobKillsSetNode(false))
                .then(buildMinecraftCustomSetNode(false))
                .then(buildMinecraftItemUsedSetNode(false))
                .then(buildMinecraftRadSetNode(false))
                .then(buildMinecraftItemsEatenSetNode(false));
        LiteralArgumentBuilder<CommandSourceStack> add = Commands.literal("add")
                .then(buildMinecraftRaidWinSetNode(true))
                .then(buildMinecraftMobKillsSetNode(true))
                .then(buildMinecraftCustomSetNode(true))
                .then(buildMinecraftItemUsedSetNode(true))
                .then(buildMinecraftRadSetNode(true))
                .then(buildMinecraftItemsEatenSetNode(true));

        return minecraft.then(get).then(set).then(add);
    }

    /**
     * Command shape: existence get <id> [target]. The stat is captured by the lambdas, so one
     * method serves every enum constant.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildExistenceGetNode(ExistenceStat stat) {
        return Commands.literal(stat.id)
                .executes(ctx -> getExistenceStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), stat))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> getExistenceStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), stat)));
    }

    /**
     * Command shape: existence set|add <id> <value> [target], with value before the optional
     * target. Integer-valued stats use an integer argument, so the parser rejects input such as
     * 1.5. The int is widened to double for setExistenceStat and rounded back inside apply.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildExistenceSetNode(ExistenceStat stat, boolean add) {
        if (stat.integerValue) {
            return Commands.literal(stat.id)
                    .then(Commands.argument("value", IntegerArgumentType.integer())
                            .executes(ctx -> setExistenceStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), stat, IntegerArgumentType.getInteger(ctx, "value"), add))
                            .then(Commands.argument("target", EntityArgument.player())
                                    .executes(ctx -> setExistenceStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), stat, IntegerArgumentType.getInteger(ctx, "value"), add))));
        }

        // Non-integer stats accept any double, including negatives; this method applies no range.
        return Commands.literal(stat.id)
                .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                        .executes(ctx -> setExistenceStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), stat, DoubleArgumentType.getDouble(ctx, "value"), add))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> setExistenceStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), stat, DoubleArgumentType.getDouble(ctx, "value"), add))));
    }

    /**
     * Suggests custom stat ids, but resolveCustomStat also accepts raid_win and mob_kills and
     * throws for anything unregistered. The check is needed because suggestions do not restrict
     * what can be typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftCustomGetNode() {
        return Commands.literal("custom")
                .then(Commands.argument("stat", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(customStatSuggestions(), builder))
                        .executes(ctx -> getMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveCustomStat(ctx)))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> getMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveCustomStat(ctx)))));
    }

    /**
     * The raid_win and mob_kills nodes take no id. The stat is resolved when the command runs, so
     * a lookup failure shows up as a command error rather than at registration.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftRaidWinGetNode() {
        return Commands.literal("raid_win")
                .executes(ctx -> getMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveRaidWinStat()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> getMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveRaidWinStat())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftMobKillsGetNode() {
        return Commands.literal("mob_kills")
                .executes(ctx -> getMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveMobKillsStat()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> getMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveMobKillsStat())));
    }

    /**
     * Item ids are suggested from the item registry keys, but resolveItemUsedStat checks again
     * that the typed id exists.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftItemUsedGetNode() {
        return Commands.literal("item_used")
                .then(Commands.argument("item", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                        .executes(ctx -> getMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveItemUsedStat(ctx)))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> getMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveItemUsedStat(ctx)))));
    }

    /**
     * Resolves minecraft:rad through the custom stat registry; if that id is not registered the
     * command fails with the unknown custom statistic error.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftRadGetNode() {
        return Commands.literal("rad")
                .executes(ctx -> getMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveRadStat()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> getMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveRadStat())));
    }

    /**
     * Same shape as item_used: items_eaten <item> [target], resolved by resolveItemsEatenStat.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftItemsEatenGetNode() {
        return Commands.literal("items_eaten")
                .then(Commands.argument("item", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                        .executes(ctx -> getMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveItemsEatenStat(ctx)))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> getMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveItemsEatenStat(ctx)))));
    }

    /**
     * Command shape: custom <stat> <value> [target]. The vanilla value is always an integer.
     * setMinecraftStat treats it as absolute when add is false and as a delta when add is true.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftCustomSetNode(boolean add) {
        return Commands.literal("custom")
                .then(Commands.argument("stat", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(customStatSuggestions(), builder))
                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                .executes(ctx -> setMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveCustomStat(ctx), IntegerArgumentType.getInteger(ctx, "value"), add))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> setMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveCustomStat(ctx), IntegerArgumentType.getInteger(ctx, "value"), add)))));
    }

    /**
     * With add true a negative value lowers the stat, floored at zero in setMinecraftStat.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftRaidWinSetNode(boolean add) {
        return Commands.literal("raid_win")
                .then(Commands.argument("value", IntegerArgumentType.integer())
                        .executes(ctx -> setMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveRaidWinStat(), IntegerArgumentType.getInteger(ctx, "value"), add))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> setMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveRaidWinStat(), IntegerArgumentType.getInteger(ctx, "value"), add))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftMobKillsSetNode(boolean add) {
        return Commands.literal("mob_kills")
                .then(Commands.argument("value", IntegerArgumentType.integer())
                        .executes(ctx -> setMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveMobKillsStat(), IntegerArgumentType.getInteger(ctx, "value"), add))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> setMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveMobKillsStat(), IntegerArgumentType.getInteger(ctx, "value"), add))));
    }

    /**
     * The item argument comes before the value, e.g. set item_used minecraft:apple 20 [target].
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftItemUsedSetNode(boolean add) {
        return Commands.literal("item_used")
                .then(Commands.argument("item", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                .executes(ctx -> setMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveItemUsedStat(ctx), IntegerArgumentType.getInteger(ctx, "value"), add))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> setMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveItemUsedStat(ctx), IntegerArgumentType.getInteger(ctx, "value"), add)))));
    }

    /**
     * The rad nodes take only a value and the optional target, like raid_win.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftRadSetNode(boolean add) {
        return Commands.literal("rad")
                .then(Commands.argument("value", IntegerArgumentType.integer())
                        .executes(ctx -> setMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveRadStat(), IntegerArgumentType.getInteger(ctx, "value"), add))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> setMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveRadStat(), IntegerArgumentType.getInteger(ctx, "value"), add))));
    }

    /**
     * Same layout as item_used: item, then value, then optional target.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMinecraftItemsEatenSetNode(boolean add) {
        return Commands.literal("items_eaten")
                .then(Commands.argument("item", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                .executes(ctx -> setMinecraftStat(ctx.getSource(), ctx.getSource().getPlayerOrException(), resolveItemsEatenStat(ctx), IntegerArgumentType.getInteger(ctx, "value"), add))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> setMinecraftStat(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), resolveItemsEatenStat(ctx), IntegerArgumentType.getInteger(ctx, "value"), add)))));
    }

    /**
     * Copies the registry key set into a new ArrayList because the list is extended and sorted in
     * place. It is rebuilt on each suggestion request, so it reflects the registry at that moment.
     */
    private static List<ResourceLocation> customStatSuggestions() {
        List<ResourceLocation> suggestions = new ArrayList<>(Stats.CUSTOM.getRegistry().keySet());
        // Each add is skipped when the id is null, already present or not registered, so no entry
        // appears twice.
        addCustomStatSuggestion(suggestions, Stats.RAID_WIN);
        addCustomStatSuggestion(suggestions, Stats.MOB_KILLS);
        // compareNamespaced orders by namespace first, then by path.
        suggestions.sort(ResourceLocation::compareNamespaced);
        return suggestions;
    }

    private static void addCustomStatSuggestion(List<ResourceLocation> suggestions, ResourceLocation id) {
        if (id != null && !suggestions.contains(id) && Stats.CUSTOM.getRegistry().containsKey(id)) {
            suggestions.add(id);
        }
    }

    /**
     * Reads the existence storage once and reuses it for six of the lines. The maxima come from
     * EnergyHelper and both spiritron numbers from SpiritronHelper. Each line is sent with the
     * broadcast flag false, so only the caller sees it. Returns 1 as the Brigadier success count.
     */
    private static int showOverview(CommandSourceStack source, ServerPlayer target) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);

        // Each message is passed as a supplier, and the text, including the stat reads inside it,
        // is built inside that supplier.
        source.sendSuccess(() -> Component.literal("QoL stats for ").append(target.getDisplayName().copy()).withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("Existence").withStyle(ChatFormatting.AQUA), false);
        // format drops the decimals of whole values, so an EP of 1200.0 against a max of 1500.5
        // shows as "1200 / 1500.50".
        source.sendSuccess(() -> Component.literal("  EP: " + format(ex.getEP()) + " / " + format(EnergyHelper.getMaxEP(target))), false);
        source.sendSuccess(() -> Component.literal("  Magicule: " + format(ex.getMagicule()) + " / " + format(EnergyHelper.getMaxMagicule(target))), false);
        source.sendSuccess(() -> Component.literal("  Aura: " + format(ex.getAura()) + " / " + format(EnergyHelper.getMaxAura(target))), false);
        source.sendSuccess(() -> Component.literal("  Spiritual Health: " + format(ex.getSpiritualHealth())), false);
        // Soul points and human kills are appended as they are, without format.
        source.sendSuccess(() -> Component.literal("  Soul Points: " + ex.getSoulPoints()), false);
        source.sendSuccess(() -> Component.literal("  Human Kills: " + ex.getHumanKill()), false);
        // The current spiritron count is appended directly, while the maximum goes through format.
        source.sendSuccess(() -> Component.literal("  Spiritrons: " + SpiritronHelper.currentSpiritrons(target) + " / " + format(SpiritronHelper.maxSpiritrons(target))), false);
        return 1;
    }

    /**
     * The ids listed must match the ExistenceStat ids, because any other id typed after get, set
     * or add fails to parse.
     */
    private static int listExistenceStats(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Existence stats: ep, max_ep, magicule, max_magicule, aura, max_aura, spiritual_health, soul_points, human_kills, spiritrons")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * The branch names and example commands repeat the literals in buildMinecraftBranch and have
     * to be kept in step with them by hand.
     */
    private static int listMinecraftStats(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Minecraft stat branches: raid_win, mob_kills, custom, item_used, rad, items_eaten")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("Examples: /qol stats minecraft set raid_win 5")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("          /qol stats minecraft add mob_kills 100")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("          /qol stats minecraft set custom minecraft:raid_win 5")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("          /qol stats minecraft set item_used minecraft:apple 20")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("          /qol stats minecraft set items_eaten minecraft:apple 20")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("          /qol stats minecraft set rad 10")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Integer-valued stats are shown rounded to an int, e.g. 12.0 shows as 12. Others go through
     * format, so 3.14159 shows as 3.14. The broadcast flag is false, so only the caller gets the
     * reply.
     */
    private static int getExistenceStat(CommandSourceStack source, ServerPlayer target, ExistenceStat stat) {
        double value = stat.get(target);
        source.sendSuccess(() -> Component.literal(stat.label + " for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(stat.integerValue ? Integer.toString((int) Math.round(value)) : format(value)).withStyle(ChatFormatting.GREEN)), false);
        return 1;
    }

    /**
     * Reads the value before and after apply instead of computing the new value here, so the
     * message shows what the getter returns once apply has run. The broadcast flag is true, so the
     * change also goes to other operators' feedback and the server log.
     */
    private static int setExistenceStat(CommandSourceStack source, ServerPlayer target, ExistenceStat stat, double amount, boolean add) {
        double before = stat.get(target);
        stat.apply(target, amount, add);
        double after = stat.get(target);

        source.sendSuccess(() -> Component.literal((add ? "Adjusted " : "Set ") + stat.label + " for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(stat.integerValue ? Integer.toString((int) Math.round(before)) : format(before)).withStyle(ChatFormatting.GRAY))
                .append(" -> ")
                .append(Component.literal(stat.integerValue ? Integer.toString((int) Math.round(after)) : format(after)).withStyle(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * The value comes from the player's server stats counter for the resolved Stat.
     */
    private static int getMinecraftStat(CommandSourceStack source, ServerPlayer target, MinecraftStatRef statRef) {
        int value = target.getStats().getValue(statRef.stat());
        source.sendSuccess(() -> Component.literal(statRef.label() + " for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(Integer.toString(value)).withStyle(ChatFormatting.GREEN)), false);
        return 1;
    }

    /**
     * Add mode adds amount to the current value and set mode uses amount directly. Both results
     * are clamped at zero: before 3 with add -10 gives max(0, -7) = 0, and set -5 gives 0. The
     * clamped value is written with setValue and echoed as before -> after.
     */
    private static int setMinecraftStat(CommandSourceStack source, ServerPlayer target, MinecraftStatRef statRef, int amount, boolean add) {
        int before = target.getStats().getValue(statRef.stat());
        int after = Math.max(0, add ? before + amount : amount);
        target.getStats().setValue(target, statRef.stat(), after);

        source.sendSuccess(() -> Component.literal((add ? "Adjusted " : "Set ") + statRef.label() + " for ")
                .append(target.getDisplayName().copy())
                .append(": ")
                .append(Component.literal(Integer.toString(before)).withStyle(ChatFormatting.GRAY))
                .append(" -> ")
                .append(Component.literal(Integer.toString(after)).withStyle(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * raid_win and mob_kills ids go to their own resolvers, so their labels read "Raid wins" and
     * "Mob kills" instead of "Custom stat ...". Every other id goes straight to the registry
     * check.
     */
    private static MinecraftStatRef resolveCustomStat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "stat");

        if (Stats.RAID_WIN.equals(id)) {
            return resolveRaidWinStat();
        }
        if (Stats.MOB_KILLS.equals(id)) {
            return resolveMobKillsStat();
        }

        return resolveRegisteredCustomStat(id, "Custom stat " + id);
    }

    /**
     * Builds the minecraft:rad id on each call and checks it like any other custom stat.
     */
    private static MinecraftStatRef resolveRadStat() throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "rad");
        return resolveRegisteredCustomStat(id, "Minecraft rad");
    }

    /**
     * Throws UNKNOWN_ITEM before the registry get, so the lookup only runs for registered ids.
     * Stats.ITEM_USED.get returns the item-used statistic for that item.
     */
    private static MinecraftStatRef resolveItemUsedStat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw UNKNOWN_ITEM.create(id);
        }

        Item item = BuiltInRegistries.ITEM.get(id);
        return new MinecraftStatRef("Item used " + id, Stats.ITEM_USED.get(item));
    }

    /**
     * Reads the same item-used statistic as resolveItemUsedStat; only the label differs.
     */
    private static MinecraftStatRef resolveItemsEatenStat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw UNKNOWN_ITEM.create(id);
        }

        Item item = BuiltInRegistries.ITEM.get(id);
        return new MinecraftStatRef("Item eaten " + id, Stats.ITEM_USED.get(item));
    }

    /**
     * Stats.RAID_WIN is the vanilla custom stat id, and it still goes through the registry check.
     */
    private static MinecraftStatRef resolveRaidWinStat() throws CommandSyntaxException {
        return resolveRegisteredCustomStat(Stats.RAID_WIN, "Raid wins");
    }

    private static MinecraftStatRef resolveMobKillsStat() throws CommandSyntaxException {
        return resolveRegisteredCustomStat(Stats.MOB_KILLS, "Mob kills");
    }

    /**
     * Every custom stat path ends here. The null test comes first so containsKey never sees null.
     * containsKey then guards the get on the custom stat registry, and Stats.CUSTOM.get turns the
     * registered id into the Stat that the stats counter is keyed by.
     */
    private static MinecraftStatRef resolveRegisteredCustomStat(ResourceLocation id, String label) throws CommandSyntaxException {
        if (id == null || !Stats.CUSTOM.getRegistry().containsKey(id)) {
            throw UNKNOWN_CUSTOM_STAT.create(id);
        }

        return new MinecraftStatRef(label, Stats.CUSTOM.get(BuiltInRegistries.CUSTOM_STAT.get(id)));
    }

    /**
     * Called by every apply override except SPIRITRONS, after the new value is stored.
     */
    private static void syncExistence(ServerPlayer target) {
        TensuraPlayerCapability.sync(target);
    }

    /**
     * A value equal to its own long cast is whole and is printed with no decimal point, so 42.0
     * gives "42". Otherwise it gets two decimals with Locale.ROOT, so 2.5 gives "2.50" and the
     * separator is a dot whatever the server locale.
     */
    private static String format(double value) {
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Each constant binds a command id (the literal node name), a display label and an
     * integerValue flag, and overrides get and apply. The flag picks the argument type and the
     * display rounding. apply gets the parsed amount and the add flag: false replaces the value,
     * true adds amount to the current one.
     */
    private enum ExistenceStat {
        EP("ep", "EP", false) {
            @Override
            double get(ServerPlayer player) {
                return ex(player).getEP();
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                // Read-modify-write on one storage object. The add case reads the current value,
                // the setter stores the result, then markDirty runs before syncExistence.
                IExistence ex = ex(player);
                ex.setEP(add ? ex.getEP() + amount : amount);
                ex.markDirty();
                syncExistence(player);
            }
        },
        /**
         * The maximum comes from EnergyHelper rather than the storage, and this apply calls no
         * markDirty.
         */
        MAX_EP("max_ep", "Max EP", false) {
            @Override
            double get(ServerPlayer player) {
                return EnergyHelper.getMaxEP(player);
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                // In add mode the new base max is the current max from get plus amount, e.g. a max
                // of 1000 with add 50 writes 1050 as the base.
                EnergyHelper.setBaseMaxEP(player, add ? get(player) + amount : amount);
                syncExistence(player);
            }
        },
        MAGICULE("magicule", "Magicule", false) {
            @Override
            double get(ServerPlayer player) {
                return ex(player).getMagicule();
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                IExistence ex = ex(player);
                ex.setMagicule(add ? ex.getMagicule() + amount : amount);
                ex.markDirty();
                syncExistence(player);
            }
        },
        /**
         * Same get and apply pattern as MAX_EP, writing through setMaxMagicule.
         */
        MAX_MAGICULE("max_magicule", "Max Magicule", false) {
            @Override
            double get(ServerPlayer player) {
                return EnergyHelper.getMaxMagicule(player);
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                // Add mode again starts from get, the current max magicule.
                EnergyHelper.setMaxMagicule(player, add ? get(player) + amount : amount);
                syncExistence(player);
            }
        },
        AURA("aura", "Aura", false) {
            @Override
            double get(ServerPlayer player) {
                return ex(player).getAura();
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                IExistence ex = ex(player);
                ex.setAura(add ? ex.getAura() + amount : amount);
                ex.markDirty();
                syncExistence(player);
            }
        },
        /**
         * Same pattern as MAX_EP, writing through setMaxAura.
         */
        MAX_AURA("max_aura", "Max Aura", false) {
            @Override
            double get(ServerPlayer player) {
                return EnergyHelper.getMaxAura(player);
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                EnergyHelper.setMaxAura(player, add ? get(player) + amount : amount);
                syncExistence(player);
            }
        },
        /**
         * A double-valued stat backed by the storage, with the same set, markDirty, sync order as
         * EP.
         */
        SPIRITUAL_HEALTH("spiritual_health", "Spiritual Health", false) {
            @Override
            double get(ServerPlayer player) {
                return ex(player).getSpiritualHealth();
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                IExistence ex = ex(player);
                ex.setSpiritualHealth(add ? ex.getSpiritualHealth() + amount : amount);
                ex.markDirty();
                syncExistence(player);
            }
        },
        /**
         * integerValue is true, so the command argument is an integer and displays are rounded.
         */
        SOUL_POINTS("soul_points", "Soul Points", true) {
            @Override
            double get(ServerPlayer player) {
                return ex(player).getSoulPoints();
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                IExistence ex = ex(player);
                // Rounds the double back to an int. Command values are already whole, so this only
                // undoes the widening, e.g. 7.0 becomes 7. Adding 3 to 10 soul points stores 13.
                int value = (int) Math.round(amount);
                ex.setSoulPoints(add ? ex.getSoulPoints() + value : value);
                ex.markDirty();
                syncExistence(player);
            }
        },
        HUMAN_KILLS("human_kills", "Human Kills", true) {
            @Override
            double get(ServerPlayer player) {
                return ex(player).getHumanKill();
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                IExistence ex = ex(player);
                // Same rounding as SOUL_POINTS before setting or adding human kills.
                int value = (int) Math.round(amount);
                ex.setHumanKill(add ? ex.getHumanKill() + value : value);
                ex.markDirty();
                syncExistence(player);
            }
        },
        /**
         * Writes go through SpiritronHelper rather than the existence storage, with add mapped to
         * increaseCurrent and set to setCurrent.
         */
        SPIRITRONS("spiritrons", "Spiritrons", true) {
            @Override
            double get(ServerPlayer player) {
                return SpiritronHelper.currentSpiritrons(player);
            }

            @Override
            void apply(ServerPlayer player, double amount, boolean add) {
                int value = (int) Math.round(amount);
                if (add) {
                    SpiritronHelper.increaseCurrent(player, value);
                } else {
                    SpiritronHelper.setCurrent(player, value);
                }
            }
        };

        /**
         * Used as the literal node name under get, set and add, so it must be a single word that
         * is a valid command literal and unique across constants.
         */
        private final String id;
        /**
         * Text used at the start of get and set feedback messages.
         */
        private final String label;
        /**
         * True for whole-number stats: selects the integer argument type in buildExistenceSetNode
         * and int rounding in displays.
         */
        private final boolean integerValue;

        ExistenceStat(String id, String label, boolean integerValue) {
            this.id = id;
            this.label = label;
            this.integerValue = integerValue;
        }

        /**
         * Returns a double even for integer stats so a single handler path serves every constant.
         */
        abstract double get(ServerPlayer player);
        /**
         * add false stores amount; add true adds amount to the current value.
         */
        abstract void apply(ServerPlayer player, double amount, boolean add);

        /**
         * Shortcut to the player's existence storage, used by the constants backed by IExistence.
         */
        static IExistence ex(ServerPlayer player) {
            return TensuraStorages.getExistenceFrom(player);
        }
    }

    /**
     * Pairs the resolved vanilla Stat with the label used in feedback; only the resolve methods
     * create it.
     */
    private record MinecraftStatRef(String label, Stat<?> stat) {}
}
