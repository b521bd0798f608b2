/*
 * Builds the Brigadier command trees for each player's base and store dimensions and carries out
 * their commands. The admin reset changes flags in the target's skill tag instead of touching any
 * level directly. The owner commands reuse one set of builders, with a boolean that picks store or
 * base. Each owner handler first resolves the caller's level and its saved data through
 * getWorldData and getDomicileLevel, and stops with 0 when there is none. The handlers then read
 * or flip flags and lists in that saved data, or teleport players out to the overworld spawn. The
 * class holds no mutable state: the only fields are the three constant type words.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileData;
import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileSkill;
import com.github.ixrotro.trnightmare.world.DomicileDimensionService;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;
import com.github.ixrotro.trnightmare.world.DomicileWorldData;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Command implementations for domicile operations:
 * <ul>
 *   <li>{@code /resetdomicile <player> <base|shop|canino>} — admin reset ability.</li>
 *   <li>{@code /domicile} — base owner commands (whitelist, blacklist, kick, lock, togglesafety).</li>
 *   <li>{@code /domicilestore} — store owner commands (same subcommands).</li>
 * </ul>
 */
public final class DomicileCommand {

    /**
     * The accepted type words for /resetdomicile. The suggestion provider and the switch in
     * resetDomicile both use these constants, so what is offered and what is accepted stay in
     * step; a new type must be added in both places.
     */
    private static final String RESET_TYPE_BASE = "base";
    private static final String RESET_TYPE_SHOP = "shop";
    private static final String RESET_TYPE_CANINO = "canino";

    /**
     * Only static builders and handlers live here, so the class is never instantiated.
     */
    private DomicileCommand() {}

    // =========================================================================
    // Command tree builders
    // =========================================================================

    /**
     * Registers the {@code /resetdomicile <player> <base|shop|canino>} command tree.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerReset() {
        // Permission level 2 is the vanilla game-master level. The targets argument takes a player
        // selector, so one call can reset several players.
        return Commands.literal("resetdomicile")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    builder.suggest(RESET_TYPE_BASE);
                                    builder.suggest(RESET_TYPE_SHOP);
                                    builder.suggest(RESET_TYPE_CANINO);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    // Each selected player is handled on its own. For example, a
                                    // selector matching three players with type "shop" gives three
                                    // success messages and three log lines. An invalid type gives
                                    // one failure message per player.
                                    Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                                    String type = StringArgumentType.getString(ctx, "type");
                                    CommandSourceStack source = ctx.getSource();

                                    for (ServerPlayer target : targets) {
                                        resetDomicile(target, type, source);
                                    }
                                    // Returns 1 however many players matched and whether or not
                                    // the type was valid, so the command result does not reflect
                                    // per-target failures.
                                    return 1;
                                })));
    }

    /**
     * Registers the {@code /domicile} command tree for base owners.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerDomicile() {
        // The requires check hides the command from sources whose entity is not a server player,
        // such as the console. Because of it, the handlers can cast getEntity() to ServerPlayer.
        return Commands.literal("domicile")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .then(buildWhitelistSub(false)) // false = base
                .then(buildBlacklistSub(false))
                .then(buildKickSub(false))
                .then(buildLockSub(false))
                .then(buildToggleSafetySub(false));
    }

    /**
     * Registers the {@code /domicilestore} command tree for store owners.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerDomicileStore() {
        // Same subcommands as /domicile, but each builder gets true. That sends every lookup to
        // the owner's store dimension and store flags instead of the base ones.
        return Commands.literal("domicilestore")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .then(buildWhitelistSub(true)) // true = store
                .then(buildBlacklistSub(true))
                .then(buildKickSub(true))
                .then(buildLockSub(true))
                .then(buildToggleSafetySub(true));
    }

    // =========================================================================
    // Admin reset
    // =========================================================================

    private static void resetDomicile(ServerPlayer target, String type, CommandSourceStack source) {
        // For "base" and "shop" the skill tag is marked reset and not generated. getDomicileLevel
        // also treats a reset tag as "made", so the owner commands keep finding the existing level
        // after a reset.
        UUID playerUUID = target.getUUID();

        switch (type) {
            case RESET_TYPE_BASE -> {
                // If the player lacks the domicile skill there is nothing to flag. The success
                // message and log line are still sent in that case.
                ManasSkillInstance instance = DomicileSkill.findDomicileInstance(target);
                if (instance != null) {
                    CompoundTag tag = instance.getOrCreateTag();
                    DomicileData.setBaseReset(tag, true);
                    DomicileData.setBaseGenerated(tag, false);
                    // markDirty flags the skill instance as changed after its tag has been edited.
                    instance.markDirty();
                }
                // Passing true as the second argument broadcasts the feedback to other operators
                // as well as the caller.
                source.sendSuccess(() ->
                        Component.translatable("trnightmare.command.domicile.reset_base", target.getName())
                                .withStyle(ChatFormatting.GREEN), true);
                TRNightmare.LOGGER.info("Domicile base reset for player {} by {}",
                        target.getName().getString(), source.getTextName());
            }
            case RESET_TYPE_SHOP -> {
                ManasSkillInstance instance = DomicileSkill.findDomicileInstance(target);
                if (instance != null) {
                    CompoundTag tag = instance.getOrCreateTag();
                    DomicileData.setStoreReset(tag, true);
                    DomicileData.setStoreGenerated(tag, false);
                    instance.markDirty();
                }
                source.sendSuccess(() ->
                        Component.translatable("trnightmare.command.domicile.reset_shop", target.getName())
                                .withStyle(ChatFormatting.GREEN), true);
                TRNightmare.LOGGER.info("Domicile shop reset for player {} by {}",
                        target.getName().getString(), source.getTextName());
            }
            // The canino type edits no data. It only sends the success message and writes the log
            // line.
            case RESET_TYPE_CANINO -> {
                source.sendSuccess(() ->
                        Component.translatable("trnightmare.command.domicile.reset_canino", target.getName())
                                .withStyle(ChatFormatting.GREEN), true);
                TRNightmare.LOGGER.info("Domicile canino reset for player {} by {}",
                        target.getName().getString(), source.getTextName());
            }
            // Only unknown types reach this branch. It sends a red failure message and does not
            // log.
            default -> {
                source.sendFailure(Component.translatable(
                        "trnightmare.command.domicile.invalid_type", type)
                        .withStyle(ChatFormatting.RED));
                return;
            }
        }
    }

    // =========================================================================
    // Owner-facing command builders (shared logic parameterized by isStore)
    // =========================================================================

    // --- Whitelist ---

    private static LiteralArgumentBuilder<CommandSourceStack> buildWhitelistSub(boolean isStore) {
        // The add and remove branches take a game profile argument, so offline players known to
        // the server can be named too. The list branch takes no argument.
        return Commands.literal("whitelist")
                .then(Commands.literal("add")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(ctx -> runWhitelistAdd(ctx, isStore))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(ctx -> runWhitelistRemove(ctx, isStore))))
                .then(Commands.literal("list")
                        .executes(ctx -> runWhitelistList(ctx, isStore)));
    }

    /**
     * The cast relies on the requires check on the root literal. The null check returns 0 if the
     * source has no entity.
     */
    private static int runWhitelistAdd(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        // getWorldData has already told the player why when it returns null, so this only needs to
        // return 0.
        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        try {
            // A profile argument can resolve to several profiles. Each one is stored by its UUID
            // and reported in its own message.
            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
            for (GameProfile profile : profiles) {
                data.addWhitelist(profile.getId());
                // The profile name can be null, so the message falls back to the UUID string.
                ctx.getSource().sendSuccess(() ->
                        Component.literal("§aAdded ")
                                .append(Component.literal(profile.getName() != null ? profile.getName() : profile.getId().toString()))
                                .append(Component.literal(" to whitelist")), true);
            }
        } catch (CommandSyntaxException e) {
            // A selector that does not resolve lands here. The method still returns 1 after the
            // failure message.
            ctx.getSource().sendFailure(Component.literal("§cInvalid player: " + e.getMessage()));
        }
        return 1;
    }

    private static int runWhitelistRemove(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        try {
            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
            for (GameProfile profile : profiles) {
                // Removal is by UUID. Each profile is reported as removed whether or not it was on
                // the list.
                data.removeWhitelist(profile.getId());
                ctx.getSource().sendSuccess(() ->
                        Component.literal("§cRemoved ")
                                .append(Component.literal(profile.getName() != null ? profile.getName() : profile.getId().toString()))
                                .append(Component.literal(" from whitelist")), true);
            }
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("§cInvalid player: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Listing changes nothing, so every message here is sent with false and is not broadcast to
     * operators.
     */
    private static int runWhitelistList(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        // The saved data keeps entries as UUID strings. Each entry is turned back into a readable
        // name for display.
        Set<String> whitelist = data.getWhitelist();
        if (whitelist.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("§eWhitelist is empty."), false);
        } else {
            // The header shows the entry count. Each entry then goes out as its own message.
            ctx.getSource().sendSuccess(() ->
                    Component.literal("§6Whitelisted players (" + whitelist.size() + "):"), false);
            MinecraftServer server = ctx.getSource().getServer();
            for (String uuidStr : whitelist) {
                // The name goes into a local variable so the message supplier lambda can capture
                // it.
                String name = resolvePlayerName(uuidStr, server);
                ctx.getSource().sendSuccess(() ->
                        Component.literal(" §7- ").append(Component.literal(name)), false);
            }
        }
        return 1;
    }

    // --- Blacklist ---

    private static LiteralArgumentBuilder<CommandSourceStack> buildBlacklistSub(boolean isStore) {
        // Same layout as the whitelist builder, but the handlers edit the blacklist. Add is shown
        // in red and remove in green, the reverse of the whitelist colours.
        return Commands.literal("blacklist")
                .then(Commands.literal("add")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(ctx -> runBlacklistAdd(ctx, isStore))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(ctx -> runBlacklistRemove(ctx, isStore))))
                .then(Commands.literal("list")
                        .executes(ctx -> runBlacklistList(ctx, isStore)));
    }

    /**
     * Follows the same steps as runWhitelistAdd: resolve the caller, load the saved data, then add
     * each resolved profile's UUID.
     */
    private static int runBlacklistAdd(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        try {
            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
            for (GameProfile profile : profiles) {
                data.addBlacklist(profile.getId());
                ctx.getSource().sendSuccess(() ->
                        Component.literal("§cAdded ")
                                .append(Component.literal(profile.getName() != null ? profile.getName() : profile.getId().toString()))
                                .append(Component.literal(" to blacklist")), true);
            }
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("§cInvalid player: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Follows the same steps as runWhitelistRemove, but acts on the blacklist.
     */
    private static int runBlacklistRemove(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        try {
            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
            for (GameProfile profile : profiles) {
                data.removeBlacklist(profile.getId());
                ctx.getSource().sendSuccess(() ->
                        Component.literal("§aRemoved ")
                                .append(Component.literal(profile.getName() != null ? profile.getName() : profile.getId().toString()))
                                .append(Component.literal(" from blacklist")), true);
            }
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("§cInvalid player: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Prints the blacklist in the same way runWhitelistList prints the whitelist.
     */
    private static int runBlacklistList(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        Set<String> blacklist = data.getBlacklist();
        if (blacklist.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("§eBlacklist is empty."), false);
        } else {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("§6Blacklisted players (" + blacklist.size() + "):"), false);
            MinecraftServer server = ctx.getSource().getServer();
            for (String uuidStr : blacklist) {
                String name = resolvePlayerName(uuidStr, server);
                ctx.getSource().sendSuccess(() ->
                        Component.literal(" §7- ").append(Component.literal(name)), false);
            }
        }
        return 1;
    }

    // --- Kick ---

    private static LiteralArgumentBuilder<CommandSourceStack> buildKickSub(boolean isStore) {
        // "kick player" needs exactly one online target. "kick nonwhitelisted" clears the caller's
        // level of everyone except the owner and whitelisted players.
        return Commands.literal("kick")
                .then(Commands.literal("player")
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> runKickPlayer(ctx, isStore))))
                .then(Commands.literal("nonwhitelisted")
                        .executes(ctx -> runKickNonWhitelisted(ctx, isStore)));
    }

    /**
     * A target outside the caller's own domicile level is refused with 0 and left where they are.
     */
    private static int runKickPlayer(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer executor = (ServerPlayer) ctx.getSource().getEntity();
        if (executor == null) return 0;

        try {
            // EntityArgument.getPlayer throws CommandSyntaxException when the selector does not
            // match exactly one player. That exception is caught below.
            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
            if (!isInCorrectDimension(target, isStore, executor)) {
                ctx.getSource().sendFailure(Component.literal(
                        "§cThat player is not in your " + (isStore ? "store" : "base") + " dimension."));
                return 0;
            }
            kickToSpawn(target);
            ctx.getSource().sendSuccess(() ->
                    Component.literal("§eKicked ")
                            .append(target.getDisplayName())
                            .append(Component.literal(" from your " + (isStore ? "store" : "base"))), true);
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("§cInvalid target: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * getWorldData is called before getDomicileLevel so that a missing dimension produces the
     * player-facing message. The level is then looked up again to get its player list.
     */
    private static int runKickNonWhitelisted(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer executor = (ServerPlayer) ctx.getSource().getEntity();
        if (executor == null) return 0;

        DomicileWorldData data = getWorldData(executor, isStore);
        if (data == null) return 0;

        ServerLevel domicileLevel = getDomicileLevel(executor, isStore);
        if (domicileLevel == null) return 0;

        UUID ownerId = executor.getUUID();
        int kicked = 0;

        // Copy the list: teleporting a player out removes them from the level's player list
        for (ServerPlayer p : new ArrayList<>(domicileLevel.players())) {
            // The owner is never kicked, even when they are not on their own whitelist.
            if (p.getUUID().equals(ownerId)) continue;
            // Only whitelist membership is checked here; the blacklist plays no part. For example,
            // with the owner, a whitelisted player and one other player present, exactly one
            // player is kicked and the count reads 1.
            if (data.isWhitelisted(p.getUUID())) continue;
            kickToSpawn(p);
            kicked++;
        }

        // The counter changes inside the loop, so it is copied into a final local that the message
        // lambda can capture.
        final int count = kicked;
        ctx.getSource().sendSuccess(() ->
                Component.literal("§eKicked " + count + " non-whitelisted player(s) from your " + (isStore ? "store" : "base")), true);
        return 1;
    }

    // --- Lock ---

    private static LiteralArgumentBuilder<CommandSourceStack> buildLockSub(boolean isStore) {
        // The lock subcommand takes no argument. Each call flips the current state.
        return Commands.literal("lock")
                .executes(ctx -> runToggleLock(ctx, isStore));
    }

    private static int runToggleLock(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        // toggleLocked returns the state after the flip. That result picks the ENABLED or DISABLED
        // wording and decides whether the extra note is sent.
        boolean nowLocked = data.toggleLocked();
        ctx.getSource().sendSuccess(() ->
                Component.literal("§6" + (isStore ? "Store" : "Base") + " lock: " + (nowLocked ? "§cENABLED" : "§aDISABLED")), true);

        if (nowLocked) {
            // The explanation is only sent when the lock is switched on, and it goes to the caller
            // alone.
            ctx.getSource().sendSuccess(() ->
                    Component.literal("§7Only whitelisted players can enter/exit. Teleportation blocked for non-whitelisted."), false);
        }
        return 1;
    }

    // --- Toggle Safety ---

    private static LiteralArgumentBuilder<CommandSourceStack> buildToggleSafetySub(boolean isStore) {
        // Players and entities have separate flags, each flipped by its own literal.
        return Commands.literal("togglesafety")
                .then(Commands.literal("players")
                        .executes(ctx -> runToggleSafetyPlayers(ctx, isStore)))
                .then(Commands.literal("entities")
                        .executes(ctx -> runToggleSafetyEntities(ctx, isStore)));
    }

    private static int runToggleSafetyPlayers(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        // The returned flag is the state after the toggle. true is reported as violence ALLOWED
        // and false as BLOCKED.
        boolean now = data.toggleSafetyPlayers();
        ctx.getSource().sendSuccess(() ->
                Component.literal("§6" + (isStore ? "Store" : "Base") + " player violence: "
                        + (now ? "§aALLOWED" : "§cBLOCKED")), true);
        return 1;
    }

    private static int runToggleSafetyEntities(CommandContext<CommandSourceStack> ctx, boolean isStore) {
        ServerPlayer player = (ServerPlayer) ctx.getSource().getEntity();
        if (player == null) return 0;

        DomicileWorldData data = getWorldData(player, isStore);
        if (data == null) return 0;

        // Works the same way as the player toggle, but flips the entity flag in the same saved
        // data.
        boolean now = data.toggleSafetyEntities();
        ctx.getSource().sendSuccess(() ->
                Component.literal("§6" + (isStore ? "Store" : "Base") + " entity violence: "
                        + (now ? "§aALLOWED" : "§cBLOCKED")), true);
        return 1;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Gets the DomicileWorldData for the player's base or store dimension.
     * Returns {@code null} (and sends a failure message) if the dimension does not exist yet.
     */
    private static DomicileWorldData getWorldData(ServerPlayer player, boolean isStore) {
        // The message goes to the player directly rather than through the command source. Every
        // caller sees this message and then returns 0.
        UUID ownerId = player.getUUID();
        ServerLevel domicileLevel = getDomicileLevel(player, isStore);
        if (domicileLevel == null) {
            player.sendSystemMessage(Component.literal(
                    "§cYour " + (isStore ? "store" : "base") + " dimension has not been created yet. "
                            + "Activate the skill on a door first."));
            return null;
        }
        // The saved data is attached to the domicile level, so base and store each keep their own
        // lists and flags.
        return DomicileWorldData.get(domicileLevel);
    }

    /**
     * Gets the domicile ServerLevel for the player's base or store, or {@code null} if it is
     * not loaded and the player's skill shows it neither generated nor reset (a reset keeps the
     * level and its data until the next entry rebuilds it).
     */
    private static ServerLevel getDomicileLevel(ServerPlayer player, boolean isStore) {
        // The level's identity comes from the caller's UUID, so each player can only ever reach
        // their own base or store through these commands.
        UUID ownerId = player.getUUID();
        ManasSkillInstance instance = DomicileSkill.findDomicileInstance(player);
        // A player without the skill gets an empty tag, so every flag reads false. In that case
        // the level is returned only if the dimension service reports it already exists.
        CompoundTag tag = instance != null ? instance.getOrCreateTag() : new CompoundTag();
        // A reset also counts as made. After an admin reset clears the generated flag, the owner
        // commands still reach the existing level.
        boolean made = isStore ? DomicileData.isStoreGenerated(tag) || DomicileData.isStoreReset(tag)
                : DomicileData.isBaseGenerated(tag) || DomicileData.isBaseReset(tag);
        // The lookup is skipped only when both checks fail. For example, generated false, reset
        // false and no existing dimension gives null. If either flag is true, getOrCreate is
        // called and may create the level.
        if (!made && !DomicileDimensionService.exists(player.getServer(), ownerId, isStore)) return null;
        if (isStore) {
            return DomicileDimensionService.getOrCreateStore(player.getServer(), ownerId);
        } else {
            return DomicileDimensionService.getOrCreateBase(player.getServer(), ownerId);
        }
    }

    /**
     * Checks if a player target is currently in the owner's own domicile dimension.
     */
    private static boolean isInCorrectDimension(ServerPlayer target, boolean isStore, ServerPlayer owner) {
        // The cheap type check comes first, so a target outside any domicile of the right kind is
        // rejected without looking up the owner's level.
        boolean inDomicile = isStore
                ? DomicileDimensions.isDomicileStore(target.level())
                : DomicileDimensions.isDomicileBase(target.level());
        if (!inDomicile) return false;
        ServerLevel ownLevel = getDomicileLevel(owner, isStore);
        // Both checks are needed: being in some store or base is not enough, because the target's
        // level key must also equal the owner's own level key.
        return ownLevel != null && ownLevel.dimension().equals(target.level().dimension());
    }

    /**
     * Teleports a player to the overworld's shared spawn position.
     */
    private static void kickToSpawn(ServerPlayer player) {
        // The destination is always the overworld's shared spawn, whatever dimension the player is
        // in.
        ServerLevel overworld = player.getServer().overworld();
        BlockState spawnBlock = overworld.getSharedSpawnPos() != null ?
                overworld.getBlockState(overworld.getSharedSpawnPos()) : null;
        // The bed check and the plain branch compute the same position. The x and z are centred on
        // the block and y is one block above it, so spawn (10, 64, -5) gives (10.5, 65, -4.5).
        if (spawnBlock != null && spawnBlock.getBlock() instanceof BedBlock) {
            // The player's current yaw and pitch are kept across the teleport.
            player.teleportTo(overworld,
                    overworld.getSharedSpawnPos().getX() + 0.5,
                    overworld.getSharedSpawnPos().getY() + 1,
                    overworld.getSharedSpawnPos().getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        } else {
            player.teleportTo(overworld,
                    overworld.getSharedSpawnPos().getX() + 0.5,
                    overworld.getSharedSpawnPos().getY() + 1,
                    overworld.getSharedSpawnPos().getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        }
    }

    /**
     * Tries to resolve a player name from a UUID string. Uses online player name if available.
     */
    private static String resolvePlayerName(String uuidStr, MinecraftServer server) {
        // Names are only looked up among online players. For those players the current name
        // replaces the stored UUID.
        try {
            UUID uuid = UUID.fromString(uuidStr);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.getUUID().equals(uuid)) {
                    return p.getName().getString();
                }
            }
            // An offline player's UUID is shortened to its first eight characters plus "...". For
            // example, "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567...".
            return uuidStr.substring(0, 8) + "...";
        } catch (IllegalArgumentException e) {
            // A stored string that does not parse as a UUID is shown unchanged.
            return uuidStr;
        }
    }
}
