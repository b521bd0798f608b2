/*
 * Builds the Brigadier trees for the nation feature: build() returns the player tree and
 * buildAdmin() returns the operator tree, which requires permission level 2. Most executes lambdas
 * resolve the calling player and pass it to a service class such as NationService, NationDiplomacy
 * or NationMarket. The boolean that service returns is turned into Brigadier's 1 or 0 result
 * through run, withName or withMember. The suggestion providers read live nation data at
 * tab-completion time. The private view methods only format service data into chat lines; treasury
 * alone calls a refresh before it reads.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.world.FaithWorldData;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /nation} command trees for players and operators.
 */
public final class NationCommand {

    /**
     * Reads the stored nations again on every completion request, so nations founded or renamed
     * after registration appear without rebuilding the tree.
     */
    private static final SuggestionProvider<CommandSourceStack> NATION_NAMES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(NationService.data(ctx.getSource().getServer()).all().stream()
                    .map(Nation::name), builder);

    /**
     * Suggests members of the caller's own nation only, for kick, promote and demote.
     */
    private static final SuggestionProvider<CommandSourceStack> MEMBER_NAMES = (ctx, builder) -> {
        ServerPlayer player = ctx.getSource().getPlayer();
        // getPlayer yields null for a non-player source such as the console, and nationOf may find
        // no nation; both cases fall through to the empty result below instead of throwing.
        Nation nation = player == null ? null : NationService.nationOf(player);
        // Returns the builder's future with nothing added, so the client shows no suggestions
        // rather than an error.
        if (nation == null) return builder.buildFuture();
        // Takes the name field of each member record in the nation's member map, so the
        // suggestions come from stored data and not from the online player list.
        return SharedSuggestionProvider.suggest(nation.members().values().stream()
                .map(member -> member.name), builder);
    };

    /**
     * Offers the key of every NationLaw constant; these are the same strings the law argument
     * later resolves through NationLaw.byKey.
     */
    private static final SuggestionProvider<CommandSourceStack> LAW_NAMES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(Arrays.stream(NationLaw.values())
                    .map(NationLaw::key), builder);

    /**
     * Static-only holder; never instantiated.
     */
    private NationCommand() {}

    /**
     * The player tree sets no permission requirement, but every subcommand routed through run,
     * withName, withMember or getPlayerOrException fails for a non-player source. Greedy string
     * arguments take the rest of the input, so nation names with spaces work, and they must stay
     * the last argument of their node. Member arguments use word() and take one token. Several
     * verbs share handlers: peace and neutral both propose NEUTRAL, bare war and war status both
     * show status, bare snapshot and snapshot list both list, and bare market and book both open
     * the book at page 0.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Brigadier checks integer ranges before any lambda runs. Market sell prices fall in 1 to
        // 4096. Request count is capped at 9 * 256 = 2304, and the reward falls in 0 to 4096, so a
        // value such as 5000 is rejected at parse time and never reaches NationMarket or
        // NationRequests.
        return Commands.literal("nation")
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.literal("help").executes(ctx -> help(ctx.getSource())))
                .then(Commands.literal("found")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> withName(ctx, NationService::found))))
                .then(Commands.literal("claim")
                        .executes(ctx -> run(ctx, player -> NationService.claim(player, player.chunkPosition()))))
                .then(Commands.literal("unclaim")
                        .executes(ctx -> run(ctx, player -> NationService.unclaim(player, player.chunkPosition()))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> NationService.invite(
                                        ctx.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(ctx, "player")) ? 1 : 0)))
                .then(Commands.literal("join")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(NATION_NAMES)
                                .executes(ctx -> withName(ctx, NationService::join))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(NATION_NAMES)
                                .executes(ctx -> withName(ctx, NationService::decline))))
                .then(Commands.literal("leave").executes(ctx -> run(ctx, NationService::leave)))
                .then(Commands.literal("kick")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests(MEMBER_NAMES)
                                .executes(ctx -> withMember(ctx, NationService::kick))))
                .then(Commands.literal("promote")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests(MEMBER_NAMES)
                                .executes(ctx -> withMember(ctx, (player, name) ->
                                        NationService.setRole(player, name, NationRole.EXECUTIVE)))))
                .then(Commands.literal("demote")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests(MEMBER_NAMES)
                                .executes(ctx -> withMember(ctx, (player, name) ->
                                        NationService.setRole(player, name, NationRole.CITIZEN)))))
                .then(Commands.literal("transfer")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> NationService.transfer(
                                        ctx.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(ctx, "player")) ? 1 : 0)))
                .then(Commands.literal("rename")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> withName(ctx, NationService::rename))))
                .then(Commands.literal("disband")
                        .executes(ctx -> {
                            // Bare disband only sends the confirmation prompt and reports 0.
                            // NationService.disband is reached only through the separate confirm
                            // literal, so one mistyped command cannot disband a nation.
                            ctx.getSource().sendFailure(Component.translatable("trnightmare.nation.msg.disband_confirm"));
                            return 0;
                        })
                        .then(Commands.literal("confirm").executes(ctx -> run(ctx, NationService::disband))))
                .then(Commands.literal("info")
                        .executes(ctx -> info(ctx, null))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(NATION_NAMES)
                                .executes(ctx -> info(ctx, StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("list").executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("rankings").executes(ctx -> rankings(ctx.getSource())))
                .then(Commands.literal("faith")
                        .executes(ctx -> run(ctx, NationCommand::faith))
                        .then(Commands.literal("adopt").executes(ctx -> run(ctx, NationFaith::adopt)))
                        .then(Commands.literal("abandon").executes(ctx -> run(ctx, NationFaith::abandon)))
                        .then(Commands.literal("festival").executes(ctx -> run(ctx, NationFaith::festival))))
                .then(Commands.literal("market")
                        .executes(ctx -> run(ctx, player -> {
                            // Opening the book always counts as success, so this branch returns 1
                            // for any player source.
                            NationBook.open(player, 0);
                            return true;
                        }))
                        .then(Commands.literal("sell")
                                .then(Commands.argument("price", IntegerArgumentType.integer(1, 4096))
                                        .executes(ctx -> run(ctx, player ->
                                                NationMarket.sell(player, IntegerArgumentType.getInteger(ctx, "price"))))))
                        .then(Commands.literal("collect").executes(ctx -> run(ctx, NationMarket::collect))))
                .then(Commands.literal("request")
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 9 * 256))
                                .then(Commands.argument("reward", IntegerArgumentType.integer(0, 4096))
                                        .executes(ctx -> run(ctx, player ->
                                                NationRequests.post(player,
                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                        IntegerArgumentType.getInteger(ctx, "reward")))))))
                .then(Commands.literal("storehouse")
                        .executes(ctx -> run(ctx, NationEconomy::markLookedAt)))
                .then(Commands.literal("treasury").executes(ctx -> run(ctx, NationCommand::treasury)))
                .then(Commands.literal("laws").executes(ctx -> run(ctx, NationCommand::laws)))
                .then(Commands.literal("law")
                        .then(Commands.argument("law", StringArgumentType.word())
                                .suggests(LAW_NAMES)
                                .executes(ctx -> {
                                    // byKey returns null for an unrecognised key, which the check
                                    // below handles. This lookup runs before any player is
                                    // resolved, so a bad key gets the unknown_law message even
                                    // from the console.
                                    NationLaw law = NationLaw.byKey(StringArgumentType.getString(ctx, "law"));
                                    // Typed text that is not a law key ends here with result 0,
                                    // and NationLaws is never called.
                                    if (law == null) {
                                        ctx.getSource().sendFailure(
                                                Component.translatable("trnightmare.nation.msg.unknown_law"));
                                        return 0;
                                    }
                                    // law is effectively final, so the lambda can capture it; the
                                    // player check inside run happens only after the key has been
                                    // validated.
                                    return run(ctx, player -> NationLaws.toggle(player, law));
                                })))
                .then(Commands.literal("diplomacy")
                        .then(diplomacy("ally", (p, n) -> NationDiplomacy.propose(p, n, NationRelation.ALLY)))
                        .then(diplomacy("trade", (p, n) -> NationDiplomacy.propose(p, n, NationRelation.TRADE)))
                        .then(diplomacy("war", (p, n) -> NationDiplomacy.propose(p, n, NationRelation.WAR)))
                        .then(diplomacy("peace", (p, n) -> NationDiplomacy.propose(p, n, NationRelation.NEUTRAL)))
                        .then(diplomacy("neutral", (p, n) -> NationDiplomacy.propose(p, n, NationRelation.NEUTRAL)))
                        .then(diplomacy("accept", NationDiplomacy::accept))
                        .then(diplomacy("decline", NationDiplomacy::decline)))
                .then(Commands.literal("war")
                        .executes(ctx -> run(ctx, NationWars::status))
                        .then(Commands.literal("status").executes(ctx -> run(ctx, NationWars::status)))
                        .then(diplomacy("banner", (p, n) -> NationDiplomacy.declareWar(p, n, NationWar.Objective.BANNER)))
                        .then(diplomacy("border", (p, n) -> NationDiplomacy.declareWar(p, n, NationWar.Objective.BORDER)))
                        .then(diplomacy("pylon", (p, n) -> NationDiplomacy.declareWar(p, n, NationWar.Objective.PYLON))))
                .then(Commands.literal("snapshot")
                        .executes(ctx -> run(ctx, NationMasonry::list))
                        .then(Commands.literal("list").executes(ctx -> run(ctx, NationMasonry::list)))
                        .then(Commands.literal("remove").executes(ctx -> run(ctx, NationMasonry::removeHere)))
                        .then(Commands.literal("clear").executes(ctx -> run(ctx, NationMasonry::clear)))
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .executes(ctx -> run(ctx, player -> NationMasonry.snapshot(player,
                                                BlockPosArgument.getBlockPos(ctx, "from"),
                                                BlockPosArgument.getBlockPos(ctx, "to")))))))
                .then(Commands.literal("book")
                        .executes(ctx -> run(ctx, player -> {
                            // Same page-0 open as bare market; both always return true.
                            NationBook.open(player, 0);
                            return true;
                        })));
    }

    /** The operator-only {@code nation} subtree: charters, forced disbanding, FTB Chunks sync and raids. */
    public static LiteralArgumentBuilder<CommandSourceStack> buildAdmin() {
        // The permission check on this root covers every child node. The ftb node repeats the same
        // level-2 check, which grants no extra access. Unlike the player tree, none of these
        // handlers resolve a player, so they all work from the console.
        return Commands.literal("nation")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("grant")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> setCharters(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), true))))
                .then(Commands.literal("revoke")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> setCharters(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), false))))
                .then(Commands.literal("disband")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(NATION_NAMES)
                                .executes(ctx -> {
                                    // Reads the greedy argument as typed, so the unknown_nation
                                    // message can echo exactly what the operator entered.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // adminDisband reports through its boolean whether a nation
                                    // was disbanded; false is treated below as an unknown name.
                                    boolean done = NationService.adminDisband(ctx.getSource().getServer(), name);
                                    if (!done) {
                                        ctx.getSource().sendFailure(
                                                Component.translatable("trnightmare.nation.msg.unknown_nation", name));
                                    }
                                    // Result is 1 only when the disband happened, so chained
                                    // commands can tell a typo from success.
                                    return done ? 1 : 0;
                                })))
                .then(Commands.literal("ftb")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("overlaps")
                                .executes(ctx -> FtbChunksCompat.overlaps(ctx.getSource())))
                        .then(Commands.literal("sync")
                                .executes(ctx -> FtbChunksCompat.sync(ctx.getSource()))))
                .then(Commands.literal("raid")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(NATION_NAMES)
                                .executes(ctx -> {
                                    // Resolves the nation by name from server data, not through
                                    // any player, because the operator need not belong to the
                                    // target nation.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    Nation nation = NationService.data(ctx.getSource().getServer()).byName(name);
                                    // The two failure paths send different messages, so an
                                    // operator can tell a misspelled name from a raid that
                                    // NationRaids refused to start.
                                    if (nation == null) {
                                        ctx.getSource().sendFailure(
                                                Component.translatable("trnightmare.nation.msg.unknown_nation", name));
                                        return 0;
                                    }
                                    // NationRaids.start reports refusal through false; no success
                                    // message goes out in that case.
                                    if (!NationRaids.start(ctx.getSource().getServer(), nation)) {
                                        ctx.getSource().sendFailure(Component.translatable(
                                                "trnightmare.nation.admin.raid_failed", nation.name()));
                                        return 0;
                                    }
                                    // sendSuccess takes a supplier, so the component is built only
                                    // if it is sent; the true argument also broadcasts the message
                                    // to other operators.
                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "trnightmare.nation.admin.raid_started", nation.name()), true);
                                    return 1;
                                })));
    }

    /** Builds a diplomacy verb subtree that targets a named nation. */
    private static LiteralArgumentBuilder<CommandSourceStack> diplomacy(
            String literal, BiFunction<ServerPlayer, String, Boolean> action) {
        // Every diplomacy and war verb has the same shape: a literal, then a greedy name argument
        // with nation suggestions. withName hands the action the caller and the typed name. The
        // argument must be named "name", because withName reads it by that key.
        return Commands.literal(literal)
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .suggests(NATION_NAMES)
                        .executes(ctx -> withName(ctx, action)));
    }

    /** Refreshes and sends the player a summary of the nation's treasury. */
    private static boolean treasury(ServerPlayer player) {
        // Fails with a red no_nation message and result 0 when the caller has no nation; the lines
        // below assume a nation is present.
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The economy is refreshed before nation.treasury() is read on the next line, so every
        // figure sent below comes from after this refresh.
        NationEconomy.refresh(player.getServer(), nation);
        NationEconomy.Treasury t = nation.treasury();
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.treasury_header",
                        nation.name()).withStyle(ChatFormatting.GOLD));
        // Sends storehouse count, loaded count and used versus total slots on one line, for
        // example 3 storehouses with 120 of 162 slots used.
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.treasury_storehouses",
                nation.storehouses().size(), t.loaded(), t.usedSlots(), t.totalSlots()));
        // Food is set against NationEconomy.dailyNeed, and the fed flag picks between the fed and
        // hungry labels.
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.treasury_food",
                t.food(), NationEconomy.dailyNeed(nation),
                Component.translatable(nation.fed() ? "trnightmare.nation.info.fed"
                        : "trnightmare.nation.info.hungry")));
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.treasury_goods",
                t.wood(), t.stone(), t.metal(), t.gems(), t.tools()));
        // Housing is reported as housed beside workers.
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.treasury_housing",
                nation.housed(), nation.workers()));
        return true;
    }

    /** Shows what faith the state holds and how keenly the nation adheres to it. */
    private static boolean faith(ServerPlayer player) {
        // Same no-nation guard as treasury and laws: red message and false.
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        Optional<FaithWorldData.FaithRecord> faith = NationFaith.stateFaith(player.getServer(), nation);
        // A nation with no state faith still gets a grey faith_none line and returns true, because
        // showing "none" counts as a successful query.
        if (faith.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.info.faith_none",
                            nation.name()).withStyle(ChatFormatting.GRAY));
            return true;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.faith_header",
                        nation.name(), faith.get().name(), faith.get().leaderName())
                .withStyle(ChatFormatting.GOLD));
        // Devotion is shown against a fixed maximum of 1000, with the tier name that NationFaith
        // derives from the nation.
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.faith_devotion",
                nation.devotion(), 1000, NationFaith.tierName(NationFaith.tier(nation))));
        // The believer count is shown next to the total member count, for example 4 of 7 members.
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.faith_believers",
                NationFaith.believers(player.getServer(), nation), nation.members().size()));
        return true;
    }

    /** Lists every law with its current state. */
    private static boolean laws(ServerPlayer player) {
        // Guards against callers without a nation before any law state is read.
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.nation.info.laws_header",
                        nation.name()).withStyle(ChatFormatting.GOLD));
        // Walks every NationLaw constant in declaration order, so new laws appear here with no
        // change to this method.
        for (NationLaw law : NationLaw.values()) {
            boolean on = nation.law(law);
            // A filled square marks an enabled law and a hollow one a disabled law; the outer
            // style colours the whole line green or grey, including the appended name and
            // description, unless those carry their own colour.
            player.sendSystemMessage(Component.literal(on ? " ■ " : " □ ")
                    .append(law.displayName())
                    .append(Component.literal(" - "))
                    .append(law.description())
                    .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        return true;
    }

    /** Shows the top ten nations of the rankings. */
    private static int rankings(CommandSourceStack source) {
        // Ordering comes entirely from NationDiplomacy.rankings; this method only cuts the list
        // and prints it. No player is needed, so it works from the console.
        List<Nation> ranked = NationDiplomacy.rankings(source.getServer());
        // An empty ranking reports none_exist and returns 0, the same way list does.
        if (ranked.isEmpty()) {
            source.sendSystemMessage(Component.translatable("trnightmare.nation.msg.none_exist"));
            return 0;
        }
        source.sendSystemMessage(Component.translatable("trnightmare.nation.info.rankings_header")
                .withStyle(ChatFormatting.GOLD));
        // Prints at most ten entries: with 3 nations the loop runs i = 0 to 2, and with 15 it
        // stops at i = 9.
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            Nation n = ranked.get(i);
            // i + 1 makes the positions shown start at 1, so the first entry appears as rank 1 and
            // not rank 0.
            source.sendSystemMessage(Component.translatable("trnightmare.nation.info.rankings_entry",
                    i + 1, n.name(), n.tier().displayName(), n.population(),
                    n.claimCount(), n.raidsRepelled()));
        }
        return 1;
    }

    /** Grants or revokes nation charters, with op feedback for each target. */
    private static int setCharters(CommandSourceStack source, Collection<ServerPlayer> targets, boolean granted) {
        // Each target gets its charter flag set, then a feedback message broadcast to operators,
        // and then its own notice.
        for (ServerPlayer target : targets) {
            NationService.setCharter(target, granted);
            if (granted) {
                source.sendSuccess(() -> Component.translatable("trnightmare.nation.admin.granted",
                        target.getDisplayName()), true);
                target.sendSystemMessage(Component.translatable("trnightmare.nation.admin.granted_target")
                        .withStyle(ChatFormatting.GOLD));
                // After a grant, warns the operator in yellow when the target lacks leadership;
                // the charter is set anyway.
                if (!NationService.hasLeadership(target)) {
                    source.sendSystemMessage(Component.translatable(
                            "trnightmare.nation.admin.granted_no_leader", target.getDisplayName())
                            .withStyle(ChatFormatting.YELLOW));
                }
            } else {
                source.sendSuccess(() -> Component.translatable("trnightmare.nation.admin.revoked",
                        target.getDisplayName()), true);
                target.sendSystemMessage(Component.translatable("trnightmare.nation.admin.revoked_target")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // After all targets are handled, tells the operator when founding is open on this server,
        // in which case founding is not limited to charter holders.
        if (NationService.isFoundingOpen(source.getServer())) {
            source.sendSystemMessage(Component.translatable("trnightmare.nation.admin.open_anyway")
                    .withStyle(ChatFormatting.GRAY));
        }
        // The result is the number of targets handled, so a grant to three players returns 3.
        return targets.size();
    }

    /**
     * Shared adapter for player-only actions: getPlayerOrException throws a CommandSyntaxException
     * for non-player sources, which Brigadier reports to the sender, and the action's boolean
     * becomes result 1 or 0.
     */
    private static int run(CommandContext<CommandSourceStack> ctx,
                           Function<ServerPlayer, Boolean> action)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return action.apply(player) ? 1 : 0;
    }

    /**
     * Reads the argument named "name", so every node routed here must declare an argument with
     * exactly that name, or getString throws at run time.
     */
    private static int withName(CommandContext<CommandSourceStack> ctx,
                                BiFunction<ServerPlayer, String, Boolean> action)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return action.apply(player, StringArgumentType.getString(ctx, "name")) ? 1 : 0;
    }

    /**
     * Same as withName but reads the "member" argument, which matches the word arguments of kick,
     * promote and demote.
     */
    private static int withMember(CommandContext<CommandSourceStack> ctx,
                                  BiFunction<ServerPlayer, String, Boolean> action)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return action.apply(player, StringArgumentType.getString(ctx, "member")) ? 1 : 0;
    }

    /**
     * The help keys form a fixed list kept apart from the command tree and used only as
     * translation-key suffixes; adding a subcommand shows no help until its key and translation
     * are added here. Always returns 1.
     */
    private static int help(CommandSourceStack source) {
        for (String key : List.of("found", "claim", "invite", "join", "leave", "roles", "info", "book",
                "storehouse", "laws", "diplomacy", "war", "snapshot", "rankings", "faith", "market", "request")) {
            source.sendSystemMessage(Component.translatable("trnightmare.nation.help." + key)
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /** Own nation when no name is given, otherwise any nation by name. */
    private static int info(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        // With no name, the caller must be a player and their own nation is shown; with a name,
        // the lookup goes through server data and also works from the console.
        Nation nation;
        if (name == null) {
            nation = NationService.nationOf(ctx.getSource().getPlayerOrException());
        } else {
            nation = NationService.data(ctx.getSource().getServer()).byName(name);
        }
        if (nation == null) {
            // The failure text depends on how the lookup was made: no_nation when the caller has
            // none, unknown_nation with the typed name otherwise.
            ctx.getSource().sendFailure(name == null
                    ? Component.translatable("trnightmare.nation.msg.no_nation")
                    : Component.translatable("trnightmare.nation.msg.unknown_nation", name));
            return 0;
        }
        // NationService.describe builds the lines, and each is sent as its own chat message.
        for (Component line : NationService.describe(nation, ctx.getSource().getServer())) {
            ctx.getSource().sendSystemMessage(line);
        }
        return 1;
    }

    /**
     * Lists every stored nation in the collection's iteration order with no cap, unlike rankings,
     * which stops at ten.
     */
    private static int list(CommandSourceStack source) {
        // Reads the current server nation data on each call, so the listing reflects nations
        // founded or disbanded since the last call.
        Collection<Nation> nations = NationService.data(source.getServer()).all();
        if (nations.isEmpty()) {
            source.sendSystemMessage(Component.translatable("trnightmare.nation.msg.none_exist"));
            return 0;
        }
        // Each entry shows name, tier, population and member count, so population and
        // members.size() appear side by side.
        for (Nation nation : nations) {
            source.sendSystemMessage(Component.translatable("trnightmare.nation.info.list_entry",
                    nation.name(), nation.tier().displayName(), nation.population(), nation.members().size()));
        }
        return 1;
    }
}
