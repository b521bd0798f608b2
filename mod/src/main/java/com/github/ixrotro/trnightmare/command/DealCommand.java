/*
 * Builds Brigadier command nodes for deal and soul operations and implements them against
 * DealWorldData (per-level deals, soul owners, forfeits and views), DealManager (validation,
 * creation, execution, ending) and the player soul capability. Each register method returns a
 * literal node without registering it, and its executes lambdas read arguments and pass them to a
 * private implementation; the *Static wrappers expose the same implementations. Implementations
 * return 1 on success and 0 when a check fails, usually after a failure message. The contract-book
 * flows read the held written book, rewrite the deal's parties, reindex them, mark the deal
 * accepted, run its offer and receive components and shrink the book.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.item.SoulItem;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Main {@code /trnightmare deal} command tree.
 *
 * <p>Subcommands:
 * <ul>
 *   <li>{@code deal <uuid>} — view deal info</li>
 *   <li>{@code deal <uuid> end} — voluntarily end a deal (requires opt-out permission)</li>
 *   <li>{@code deal confirm <uuid>} — confirm a deal via written contract book</li>
 *   <li>{@code souldeal <player>} — force a contract on someone whose soul you hold</li>
 *   <li>{@code soulinventory <player>} — open another player's soul inventory</li>
 *   <li>{@code trnightmare forcedealbreak <player>} — admin: break all deals for a player</li>
 * </ul>
 */
public final class DealCommand {

    /** NBT tags used by stored souls. */
    private static final String TAG_SOUL_TYPE  = "stored_soul_type";
    private static final String TAG_SOUL_TRAIT = "stored_soul_trait";
    /**
     * Custom-data key that isSoulItemFor compares with the UUID of the player being viewed, so a
     * soul item grants authority over whichever player's UUID it stores under this key.
     */
    private static final String TAG_OWNER_UUID = "soul_owner_uuid";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DealCommand() {}

    /**
     * Register the {@code /trnightmare deal} subcommands.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // The literal confirm and the uuid argument are siblings here. Brigadier takes a matching
        // literal child ahead of argument children, so "deal confirm <uuid>" reaches confirmDeal
        // rather than being read as a deal UUID followed by an unknown word.
        return Commands.literal("deal")
            .then(Commands.argument("uuid", StringArgumentType.word())
                .executes(ctx -> {
                    // word() accepts letters, digits and the characters - _ . +, so a hyphenated
                    // UUID passes as one token. Parsing into a UUID is left to showDeal so that
                    // malformed input gets a readable message instead of a syntax error.
                    String uuidStr = StringArgumentType.getString(ctx, "uuid");
                    return showDeal(ctx.getSource(), uuidStr);
                })
                .then(Commands.literal("end")
                    .executes(ctx -> {
                        // Same uuid argument as the parent node. The end literal only chooses
                        // endDeal over showDeal.
                        String uuidStr = StringArgumentType.getString(ctx, "uuid");
                        return endDeal(ctx.getSource(), uuidStr);
                    })
                )
            )
            .then(Commands.literal("confirm")
                .then(Commands.argument("uuid", StringArgumentType.word())
                    .executes(ctx -> {
                        // The argument value is still a raw string; confirmDeal parses it and
                        // checks it against the UUID stored in the held book.
                        String uuidStr = StringArgumentType.getString(ctx, "uuid");
                        return confirmDeal(ctx.getSource(), uuidStr);
                    })
                )
            );
    }

    /**
     * Register the admin {@code forcedealbreak} subcommand.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerForceDealBreak() {
        // Permission level 2 hides and blocks this node for non-op sources.
        // EntityArgument.player() resolves exactly one player, and a selector that matches several
        // fails before executes runs.
        return Commands.literal("forcedealbreak")
            .requires(src -> src.hasPermission(2))
            .then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                    return forceDealBreak(ctx.getSource(), target);
                })
            );
    }

    /**
     * Register the admin {@code acceptdealfor} subcommand.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerAcceptDealFor() {
        return Commands.literal("acceptdealfor")
            .requires(src -> src.hasPermission(2))
            .then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                    // getPlayerOrException throws a command exception when the source is not a
                    // player, such as the console. The executing player is then used as the agent
                    // whose held book is read.
                    return acceptDealFor(ctx.getSource(), ctx.getSource().getPlayerOrException(), target);
                })
            );
    }

    /**
     * Register the admin {@code stealsoul} subcommand.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerStealSoul() {
        return Commands.literal("stealsoul")
            .requires(src -> src.hasPermission(2))
            .then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                    // The executing player becomes the admin who receives the soul item and is
                    // recorded as owner; a non-player source fails inside getPlayerOrException.
                    return stealSoul(ctx.getSource(), ctx.getSource().getPlayerOrException(), target);
                })
            );
    }

    /**
     * Register the {@code souldeal} and {@code souldeal claim} subcommands.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerSoulDeal() {
        // Two branches: a bare player argument forces a contract, and the claim literal followed
        // by a player claims a forfeited soul.
        return Commands.literal("souldeal")
            .then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                    return forceDealOnSoulOwned(ctx.getSource(), target);
                })
            )
            .then(Commands.literal("claim")
                .then(Commands.argument("target", EntityArgument.player())
                    .executes(ctx -> {
                        // The claimant is the executing player, so claiming needs a player source
                        // even though the permission check is left to DealManager.claimSoul.
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                        return claimForfeitSoul(ctx.getSource(), player, target);
                    })
                )
            );
    }

    /**
     * Register the {@code soulinventory} subcommand.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerSoulInventory() {
        // No requires() filter is set; hasSoulAuthority inside openSoulInventory is the only gate.
        return Commands.literal("soulinventory")
            .then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                    return openSoulInventory(ctx.getSource(), viewer, target);
                })
            );
    }

    /**
     * Register the {@code soulvomit} subcommand.
     * Pops all bonus souls from the player's pool and spawns them as items.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerSoulVomit() {
        // Takes no argument and always acts on the executing player's own soul pool.
        return Commands.literal("soulvomit")
            .executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                return soulVomit(ctx.getSource(), player);
            });
    }

    // ═══════════════════════════════════════════════════════════════
    //  Subcommand implementations
    // ═══════════════════════════════════════════════════════════════

    private static int showDeal(CommandSourceStack source, String uuidStr) {
        // Malformed input makes UUID.fromString throw IllegalArgumentException, which is turned
        // into a usage message with result 0.
        UUID dealUuid;
        try {
            dealUuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Invalid UUID format. Use: /trnightmare deal <uuid>")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        // A player is needed because deal data is looked up per level from the player's current
        // dimension. A non-player source returns 0 without any message.
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;

        // Only the data of the dimension the player stands in is searched, so a deal stored in
        // another dimension's data reports not found.
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        DealWorldData.DealEntry entry = worldData.getDeal(dealUuid);
        if (entry == null) {
            source.sendFailure(Component.translatable("trnightmare.command.deal.not_found")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // getCompound returns an empty compound when the key is missing, so the hasUUID checks
        // below simply fail for a deal without parties.
        CompoundTag data = entry.dealData();
        CompoundTag parties = data.getCompound("parties");

        // Sent with allowLogging false so the listing goes only to the caller. The § codes inside
        // the literals set colours per segment, while withStyle gives the base colour.
        source.sendSuccess(() -> Component.literal("\u00a76\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
            .withStyle(ChatFormatting.GOLD), false);
        // A UUID string begins with an 8-character hex group, so substring(0, 8) shows just that
        // group, e.g. "1a2b3c4d...".
        source.sendSuccess(() -> Component.literal("§6║ §lDeal: §f" + entry.dealUuid().toString().substring(0, 8) + "...")
            .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("\u00a76\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563")
            .withStyle(ChatFormatting.GOLD), false);
        // getStatusColor returns one formatting character appended after §, so status "broken"
        // renders as "§4broken".
        source.sendSuccess(() -> Component.literal(" §7Status: §" + getStatusColor(entry.status()) + entry.status())
            .withStyle(ChatFormatting.GRAY), false);

        // hasUUID checks for the four-int array that putUUID writes, so a key stored in another
        // form is treated as absent.
        if (parties.hasUUID("offerer")) {
            source.sendSuccess(() -> Component.literal(" §eOfferer: §f" + parties.getUUID("offerer").toString().substring(0, 8) + "...")
                .withStyle(ChatFormatting.YELLOW), false);
        }
        if (parties.hasUUID("receiver")) {
            source.sendSuccess(() -> Component.literal(" §eReceiver: §f" + parties.getUUID("receiver").toString().substring(0, 8) + "...")
                .withStyle(ChatFormatting.YELLOW), false);
        }

        // getString yields "" for a missing key, so deals without a title skip this line.
        String title = data.getString("title");
        if (!title.isEmpty()) {
            source.sendSuccess(() -> Component.literal(" §6Title: §f" + title).withStyle(ChatFormatting.GOLD), false);
        }

        // The opt-out line appears only when an opt_out compound exists. Inside it a missing flag
        // reads false and shows as N.
        CompoundTag optOut = data.getCompound("opt_out");
        if (!optOut.isEmpty()) {
            // Display only; endDeal asks DealManager.canOptOut for the real decision.
            boolean offererCanEnd = optOut.getBoolean("offerer_can_end");
            boolean receiverCanEnd = optOut.getBoolean("receiver_can_end");
            source.sendSuccess(() -> Component.literal(" §7Opt-out: O=" + (offererCanEnd ? "§aY" : "§cN") +
                    " R=" + (receiverCanEnd ? "§aY" : "§cN"))
                .withStyle(ChatFormatting.GRAY), false);
        }

        // createdAt is compared with epoch seconds, so the difference is elapsed seconds. E.g.
        // 90000 gives 1 day and 3600 left over, shown as "1d 1h ago".
        source.sendSuccess(() -> Component.literal(" §7Created: §f" + formatTimestamp(System.currentTimeMillis() / 1000L - entry.createdAt()))
            .withStyle(ChatFormatting.GRAY), false);
        // A non-positive expiresAt means no expiry line. Otherwise the remaining seconds are
        // formatted and " ago" is swapped for " left", e.g. 7200 gives "2h 0m left".
        if (entry.expiresAt() > 0) {
            source.sendSuccess(() -> Component.literal(" §7Expires: §f" + formatTimestamp(entry.expiresAt() - System.currentTimeMillis() / 1000L).replace(" ago", " left"))
                .withStyle(ChatFormatting.GRAY), false);
        }

        // Show deal components summary
        if (data.contains("offer_components")) {
            // Reading with type TAG_COMPOUND returns an empty list when the stored list holds
            // another element type, so nothing is printed under the heading.
            ListTag offerComponents = data.getList("offer_components", Tag.TAG_COMPOUND);
            source.sendSuccess(() -> Component.literal(" §a── Offer Components:")
                .withStyle(ChatFormatting.GREEN), false);
            for (int i = 0; i < offerComponents.size(); i++) {
                CompoundTag comp = offerComponents.getCompound(i);
                String type = comp.getString("type");
                String dir = comp.getString("direction");
                // Any direction other than the exact string from_target_to_maker, including a
                // missing one, is labelled Maker→Target.
                String who = "from_target_to_maker".equals(dir) ? "Target→Maker" : "Maker→Target";
                // Lambdas may only capture effectively final locals, so the loop index is copied
                // before being used in the message supplier.
                int finalI = i;
                source.sendSuccess(() -> Component.literal(" §7  [" + finalI + "] " + who + " — " + type)
                    .withStyle(ChatFormatting.GRAY), false);
            }
        }
        // Same rendering as the offer components, but under its own heading colour.
        if (data.contains("receive_components")) {
            ListTag receiveComponents = data.getList("receive_components", Tag.TAG_COMPOUND);
            source.sendSuccess(() -> Component.literal(" §b── Receive Components:")
                .withStyle(ChatFormatting.AQUA), false);
            for (int i = 0; i < receiveComponents.size(); i++) {
                CompoundTag comp = receiveComponents.getCompound(i);
                String type = comp.getString("type");
                String dir = comp.getString("direction");
                String who = "from_target_to_maker".equals(dir) ? "Target→Maker" : "Maker→Target";
                int finalI = i;
                source.sendSuccess(() -> Component.literal(" §7  [" + finalI + "] " + who + " — " + type)
                    .withStyle(ChatFormatting.GRAY), false);
            }
        }

        // Show conditions summary
        CompoundTag conditions = data.getCompound("conditions");
        // getCompound returns empty for a missing key, so deals without conditions skip both
        // clause lines.
        if (!conditions.isEmpty()) {
            // The chained getCompound calls read false when no_violence or its enabled flag is
            // missing.
            if (conditions.getCompound("no_violence").getBoolean("enabled")) {
                source.sendSuccess(() -> Component.literal(" §c⚠ No-Violence clause")
                    .withStyle(ChatFormatting.RED), false);
            }
            // The servitude line needs the key present and its compound to hold at least one
            // entry.
            if (conditions.contains("servitude_details") && !conditions.getCompound("servitude_details").isEmpty()) {
                source.sendSuccess(() -> Component.literal(" §c⚠ Servitude clause")
                    .withStyle(ChatFormatting.RED), false);
            }
        }

        // Closing line that frames the listing started by the first sendSuccess.
        source.sendSuccess(() -> Component.literal("\u00a76\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
            .withStyle(ChatFormatting.GOLD), false);
        // Returns 1 whenever the deal exists, however many optional lines were shown.
        return 1;
    }

    /**
     * Unlike showDeal this changes state. It needs an active deal and either opt-out rights from
     * DealManager.canOptOut or operator permission, then ends the deal through DealManager.
     */
    private static int endDeal(CommandSourceStack source, String uuidStr) {
        UUID dealUuid;
        try {
            dealUuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Invalid UUID format.").withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;

        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        DealWorldData.DealEntry entry = worldData.getDeal(dealUuid);
        if (entry == null) {
            source.sendFailure(Component.translatable("trnightmare.command.deal.not_found")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Only the exact status "active" passes, so pending, accepted or finished deals cannot be
        // ended here.
        if (!"active".equals(entry.status())) {
            source.sendFailure(Component.literal("This deal is not active.").withStyle(ChatFormatting.RED));
            return 0;
        }

        CompoundTag dealData = entry.dealData();

        // Check if the player can opt out of this deal
        if (!DealManager.canOptOut(dealData, player.getUUID())) {
            // Ops may end the deal regardless
            if (!source.hasPermission(2)) {
                // Reached only when canOptOut refuses and the source lacks level 2, so operators
                // can end any active deal.
                source.sendFailure(Component.translatable("trnightmare.command.deal.cannot_end")
                       .withStyle(ChatFormatting.RED));
                return 0;
            }
        }

        // End the deal
        DealManager.endDeal(player.serverLevel(), dealUuid);
        // allowLogging true also reports the ending to other operators and the server log.
        source.sendSuccess(() -> Component.translatable("trnightmare.command.deal.ended")
               .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Force a contract on someone whose soul you own.
     * The player must be holding a written contract book in their main hand.
     */
    private static int forceDealOnSoulOwned(CommandSourceStack source, ServerPlayer target) {
        // The pattern variable binds the executing entity; console and non-player sources return 0
        // without a message.
        if (!(source.getEntity() instanceof ServerPlayer player)) return 0;

        // Check: player has Pazuzu skill
        boolean hasPazuzu = SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.PAZUZU.get()).isPresent();
        // The skill presence checked here is looked up again after success to award a mastery
        // point.
        if (!hasPazuzu) {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.need_pazuzu")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Check: target's soul is owned by this player
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        // getSoulOwner gives null when no owner is recorded, and that fails the same way as an
        // owner that is another player.
        java.util.UUID soulOwner = worldData.getSoulOwner(target.getUUID());
        if (soulOwner == null || !soulOwner.equals(player.getUUID())) {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.not_owned",
                    target.getName()).withStyle(ChatFormatting.RED));
            return 0;
        }

        // Check: player holds a written contract book in main hand
        ItemStack mainHand = player.getMainHandItem();
        // Only a signed written book qualifies, because the deal data is read from its page
        // content.
        if (!mainHand.is(net.minecraft.world.item.Items.WRITTEN_BOOK)) {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.need_deal_book")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Read the written book's deal data
        net.minecraft.world.item.component.WrittenBookContent pages = mainHand.getOrDefault(
                net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT, null);
        // getOrDefault with null lets a book lacking the content component fail the same way as
        // one with no pages.
        if (pages == null || pages.pages().isEmpty()) {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.invalid_deal")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Concatenate the raw text of every non-blank page
        StringBuilder fullJson = new StringBuilder();
        // raw() is the unfiltered page text. Blank pages are skipped and the rest are joined with
        // no separator, so "{title:\"A\"," on one page and "onetime:1b}" on the next join into one
        // parseable compound.
        for (net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component> filteredText : pages.pages()) {
            String pageText = filteredText.raw().getString();
            if (pageText != null && !pageText.isBlank()) {
                fullJson.append(pageText);
            }
        }
        // Trimming makes a book of whitespace-only pages fail the emptiness check below.
        String combined = fullJson.toString().trim();
        if (combined.isEmpty()) {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.invalid_deal")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        CompoundTag dealData;
        try {
            // TagParser reads SNBT, so quoted JSON-style keys also parse. Any parse exception
            // becomes a failure message with result 0.
            dealData = net.minecraft.nbt.TagParser.parseTag(combined);
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c[Deal Error] Invalid deal data in book. Must be valid NBT/JSON.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Inject parties (the deal will be created between player and target)
        CompoundTag parties = new CompoundTag();
        // Whatever parties the book text contained are replaced: the command user is always the
        // offerer and the target always the receiver.
        parties.putUUID("offerer", player.getUUID());
        parties.putUUID("receiver", target.getUUID());
        dealData.put("parties", parties);

        // Create the deal
        boolean success = DealManager.createDeal(player.serverLevel(), dealData, player.getUUID(), target.getUUID());
        if (success) {
            source.sendSuccess(() -> Component.translatable("trnightmare.command.souldeal.forced",
                    target.getName()).withStyle(ChatFormatting.GOLD), true);
            // Offer components run before receive components, both with the executing player as
            // maker and the target as the other party.
            DealManager.executeOffer(player.serverLevel(), dealData, player, target);
            DealManager.executeReceive(player.serverLevel(), dealData, player, target);
            // Award a mastery point per use
            SkillAPI.getSkillsFrom(player)
                    .getSkill(UltimateSkills.PAZUZU.get())
                    .ifPresent(inst -> inst.addMasteryPoint(player));
            // Consume the book
            mainHand.shrink(1);
        } else {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.failed",
                    target.getName()).withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    /**
     * Claim the forfeited soul of the given target.
     */
    private static int claimForfeitSoul(CommandSourceStack source, ServerPlayer claimant,
                                         ServerPlayer target) {
        // 1. Verify the target is actually forfeit
        ServerLevel level = claimant.serverLevel();
        // The forfeit check comes first so that a target who is not forfeit gets a separate
        // message from a claim that DealManager refuses.
        DealWorldData worldData = DealWorldData.get(level);
        if (!worldData.isSoulForfeit(target.getUUID())) {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.not_forfeit",
                    target.getName()).withStyle(ChatFormatting.RED));
            return 0;
        }

        // 2. Attempt the claim through DealManager
        boolean success = DealManager.claimSoul(level, claimant.getUUID(), target.getUUID());
        if (success) {
            source.sendSuccess(() -> Component.translatable("trnightmare.command.souldeal.claimed",
                    target.getName()).withStyle(ChatFormatting.GOLD), true);
        } else {
            source.sendFailure(Component.translatable("trnightmare.command.souldeal.claim_failed",
                    target.getName()).withStyle(ChatFormatting.RED));
        }
        // Both outcomes have already sent their message, so only the result code remains.
        return success ? 1 : 0;
    }

    /**
     * Open another player's soul inventory GUI.
     * Requires authority (deal authority, or a soul item for the target in the inventory,
     * ender chest or a skill's spatial storage).
     */
    private static int openSoulInventory(CommandSourceStack source, ServerPlayer viewer,
                                           ServerPlayer target) {
        // Deal data comes from the viewer's level, so deal authority is judged in the viewer's
        // current dimension.
        DealWorldData worldData = DealWorldData.get(viewer.serverLevel());

        // Check authorization
        if (!hasSoulAuthority(viewer, target.getUUID(), worldData)) {
            source.sendFailure(Component.translatable("trnightmare.command.soulinventory.no_authority",
                    target.getName()).withStyle(ChatFormatting.RED));
            return 0;
        }

        // Register the open view
        worldData.registerInventoryView(viewer.getUUID(), target.getUUID());

        // Open the menu
        viewer.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (syncId, inv, player) -> new com.github.ixrotro.trnightmare.menu.SoulInventoryMenu(
                        syncId, inv, target),
                Component.translatable("trnightmare.container.soulinventory", target.getName())
        ));

        // allowLogging false keeps the opening private to the viewer.
        source.sendSuccess(() -> Component.translatable("trnightmare.command.soulinventory.success",
                target.getName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Pop all bonus souls from the player's pool and spawn them as items.
     * Each popped soul type/trait becomes an individual SoulItem.
     */
    private static int soulVomit(CommandSourceStack source, ServerPlayer player) {
        // Guarding with hasBonusSouls makes an empty pool report "none" with result 0 instead of
        // succeeding with zero counts.
        SoulData data = SoulCapabilityProvider.resolve(player);
        if (!data.hasBonusSouls()) {
            source.sendFailure(Component.translatable("trnightmare.command.soulvomit.none")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        int typesPopped = 0;
        int traitsPopped = 0;

        // Pop all bonus soul types
        SoulType poppedType;
        // Popping until null drains every bonus soul type. Each pop becomes its own stack carrying
        // only the type, with trait, name and UUID null.
        while ((poppedType = data.popBonusSoulType()) != null) {
            typesPopped++;
            ItemStack soulStack = SoulItem.createSoul(poppedType, null, null, null);
            // Inventory.add returns false when the stack cannot fully fit, and the leftover is
            // then dropped at the player's feet.
            if (!player.getInventory().add(soulStack)) {
                player.drop(soulStack, false);
            }
        }

        // Pop all bonus soul traits
        SoulTrait poppedTrait;
        // The same drain as for types, but each stack carries only the trait.
        while ((poppedTrait = data.popBonusSoulTrait()) != null) {
            traitsPopped++;
            ItemStack soulStack = SoulItem.createSoul(null, poppedTrait, null, null);
            if (!player.getInventory().add(soulStack)) {
                player.drop(soulStack, false);
            }
        }

        // Persist the updated state
        SoulCapabilityProvider.persist(player, data);

        // The counters change inside the loops, so effectively final copies are taken for the
        // message lambda. E.g. 2 types and 1 trait are reported as 2 and 1.
        int finalTypes = typesPopped;
        int finalTraits = traitsPopped;
        source.sendSuccess(() -> Component.translatable("trnightmare.command.soulvomit.success",
                finalTypes, finalTraits).withStyle(ChatFormatting.RED), true);

        // Play a burp sound
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.PLAYER_BURP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.5F);

        return 1;
    }

    /**
     * Confirm a deal via written contract book.
     * The book must have a "deal_uuid" NBT tag matching the given UUID.
     */
    private static int confirmDeal(CommandSourceStack source, String uuidStr) {
        // Parsing happens first so that a bad UUID is reported before anything about the held book
        // is checked.
        UUID dealUuid;
        try {
            dealUuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Invalid UUID format. " +
                    "Use: /trnightmare deal confirm <uuid>").withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;

        // Check if the player is holding a written book
        ItemStack held = player.getMainHandItem();
        // Writable, unsigned books are refused; only a written book carries the custom data read
        // below.
        if (held.isEmpty() || !held.is(net.minecraft.world.item.Items.WRITTEN_BOOK)) {
            source.sendFailure(Component.literal("You must be holding the written contract book for this deal.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Check if the book has a matching deal UUID tag
        CompoundTag bookTag = held.getOrDefault(DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // The book must carry a deal_uuid written with putUUID; any other form counts as missing.
        if (bookTag == null || !bookTag.hasUUID("deal_uuid")) {
            source.sendFailure(Component.literal("This book has no deal UUID. " +
                    "Create it from the Contract Book first.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        UUID bookUuid = bookTag.getUUID("deal_uuid");
        // The command argument must match the book, so a clickable command copied from another
        // book does nothing with this one.
        if (!bookUuid.equals(dealUuid)) {
            source.sendFailure(Component.literal("The deal UUID in the book doesn't match the command. " +
                    "Use the clickable command in the book.").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Look up the stored deal
        ServerLevel level = player.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        DealWorldData.DealEntry entry = worldData.getDeal(dealUuid);

        // The deal is found only in the holder's current dimension data.
        if (entry == null) {
            source.sendFailure(Component.literal("Deal not found in server config. " +
                    "It may have been deleted or expired.").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Accepted and active deals are refused. Any other status, including an unknown one, is
        // allowed to proceed.
        if ("accepted".equals(entry.status()) || "active".equals(entry.status())) {
            source.sendFailure(Component.literal("This deal has already been confirmed.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        CompoundTag dealData = entry.dealData();
        if (dealData == null) {
            source.sendFailure(Component.literal("Deal data is missing from the stored entry.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Work out the parties: a book written by someone else makes the holder the receiver;
        // a book without an offerer takes the stored deal's offerer, and only a deal with neither
        // pairs the holder with the nearest player.
        String title = dealData.getString("title");
        // The book's offerer_uuid wins over the stored parties.offerer. E.g. a book with no
        // offerer_uuid, a stored offerer A and holder B makes A the offerer, and A must be online.
        UUID offererUuid = bookTag.hasUUID("offerer_uuid")
                ? bookTag.getUUID("offerer_uuid") : dealData.getCompound("parties").hasUUID("offerer")
                ? dealData.getCompound("parties").getUUID("offerer") : null;

        ServerPlayer offerer;
        ServerPlayer receiver;
        // Three cases: another player's book makes the holder the receiver, the holder's own book
        // is refused, and no known offerer makes the holder the offerer.
        if (offererUuid != null && !offererUuid.equals(player.getUUID())) {
            // The book creator is someone else; the holder is the receiver.
            offerer = level.getServer().getPlayerList().getPlayer(offererUuid);
            receiver = player;
            if (offerer == null) {
                source.sendFailure(Component.literal("The deal maker who created this contract book is not online.")
                       .withStyle(ChatFormatting.RED));
                return 0;
            }
        } else if (offererUuid != null && offererUuid.equals(player.getUUID())) {
            source.sendFailure(Component.literal("You cannot accept your own contract book. " +
                    "Hand it to the target player and have them click [Accept].")
                   .withStyle(ChatFormatting.RED));
            return 0;
        } else {
            // No offerer recorded: the holder is the offerer, the nearest player within 32 blocks the receiver.
            ServerPlayer target = findNearestPlayer(player, 32);
            if (target == null) {
                source.sendFailure(Component.literal("No player found within 32 blocks to confirm this deal with.")
                       .withStyle(ChatFormatting.RED));
                return 0;
            }
            offerer = player;
            receiver = target;
        }

        // Validate the deal data
        List<String> errors = DealManager.validateDeal(dealData);
        if (!errors.isEmpty()) {
            for (String error : errors) {
                // Each validation error is sent as its own failure line so that every problem is
                // listed at once.
                source.sendFailure(Component.literal("§c[Deal Error] " + error));
            }
            return 0;
        }

        // Replace the stored parties and re-index them against the previous ones.
        CompoundTag oldParties = dealData.contains("parties", Tag.TAG_COMPOUND)
                ? dealData.getCompound("parties").copy() : null;
        CompoundTag parties = new CompoundTag();
        parties.putUUID("offerer", offerer.getUUID());
        parties.putUUID("receiver", receiver.getUUID());
        dealData.put("parties", parties);
        worldData.reindexDealParties(dealUuid, oldParties, parties);
        // With the status set to accepted, later confirm or acceptdealfor attempts on this deal
        // are refused by the status checks.
        worldData.updateDealStatus(dealUuid, "accepted", level);

        // Ensure both participants have the devil host
        DealManager.ensureDealParticipantsHaveDevilHost(level, dealUuid);

        source.sendSuccess(() -> Component.literal("§a[Deal] You accepted the deal from §f" +
                offerer.getName().getString() + "§a!")
               .withStyle(ChatFormatting.GREEN), true);

        // Notify the maker
        offerer.sendSystemMessage(Component.literal("§6[Deal] §f" + receiver.getName().getString() +
                " §ehas accepted your contract book deal. " +
                "Check /trnightmare deal " + dealUuid.toString().substring(0, 8) + "...")
                .withStyle(ChatFormatting.GOLD));

        // Components run only after the parties, index and status are updated, with the offerer as
        // maker and the receiver as target.
        DealManager.executeOffer(level, dealData, offerer, receiver);
        DealManager.executeReceive(level, dealData, offerer, receiver);

        // A missing onetime flag reads false. One-time deals are removed after their components
        // have run.
        boolean onetime = dealData.getBoolean("onetime");
        if (onetime) {
            worldData.removeDeal(dealUuid, level);
            source.sendSuccess(() -> Component.literal("§e[Deal] One-time deal consumed and removed from config.")
                   .withStyle(ChatFormatting.YELLOW), false);
        }

        // Consume the book
        held.shrink(1);

        return 1;
    }

    /**
     * Read the deal file named after the given title from the config deals directory.
     */
    private static CompoundTag findDealDataFromConfig(ServerLevel level, String title) {
        // Any exception, whether from I/O or SNBT parsing, turns into null, as does a missing
        // file.
        try {
            java.nio.file.Path configPath = level.getServer().getServerDirectory()
                    .resolve("config").resolve("nightmare").resolve("deals");
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore, so the title "Soul Pact!" maps to Soul_Pact_.json.
            String safeName = title.replaceAll("[^a-zA-Z0-9_\\-]", "_");
            java.nio.file.Path dealFile = configPath.resolve(safeName + ".json");
            if (!java.nio.file.Files.exists(dealFile)) return null;
            String content = java.nio.file.Files.readString(dealFile);
            return net.minecraft.nbt.TagParser.parseTag(content);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Admin: accept a deal on behalf of a target player.
     * Uses the contract book in the agent's main hand.
     * The target is set as the receiver party.
     */
    private static int acceptDealFor(CommandSourceStack source, ServerPlayer agent,
                                       ServerPlayer target) {
        // The agent is the executing player, and the book is read from the agent's main hand, not
        // the target's.
        ItemStack held = agent.getMainHandItem();
        if (held.isEmpty() || !held.is(net.minecraft.world.item.Items.WRITTEN_BOOK)) {
            source.sendFailure(Component.literal("You must be holding the written contract book.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        CompoundTag bookTag = held.getOrDefault(DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        if (bookTag == null || !bookTag.hasUUID("deal_uuid")) {
            source.sendFailure(Component.literal("This book has no deal UUID.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        UUID dealUuid = bookTag.getUUID("deal_uuid");

        // Offerer UUID must be in the book so we can find the deal maker
        if (!bookTag.hasUUID("offerer_uuid")) {
            source.sendFailure(Component.literal("This book has no offerer UUID. " +
                    "Only contract books created by a Deal Maker can be used with this command.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }
        UUID offererUuid = bookTag.getUUID("offerer_uuid");
        // getString yields "" for a missing key, so a book without deal_title is refused here.
        String dealTitle = bookTag.getString("deal_title");
        if (dealTitle.isEmpty()) {
            source.sendFailure(Component.literal("This book has no deal title.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerLevel level = agent.serverLevel();
        // The offerer must be online because they become a live party when the components run.
        ServerPlayer offerer = level.getServer().getPlayerList().getPlayer(offererUuid);
        if (offerer == null) {
            source.sendFailure(Component.literal("The deal maker who created this contract book is not online.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Can't accept a deal where offerer and target are the same
        if (offererUuid.equals(target.getUUID())) {
            source.sendFailure(Component.literal("Cannot accept a deal where the offerer and target are the same player.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        DealWorldData worldData = DealWorldData.get(level);
        DealWorldData.DealEntry entry = worldData.getDeal(dealUuid);
        if (entry == null) {
            source.sendFailure(Component.literal("Deal not found in server config. " +
                    "It may have been deleted or expired.").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Same status rule as confirmDeal: accepted and active deals are refused, and any other
        // status passes.
        if ("accepted".equals(entry.status()) || "active".equals(entry.status())) {
            source.sendFailure(Component.literal("This deal has already been confirmed.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        CompoundTag dealData = entry.dealData();
        if (dealData == null) {
            source.sendFailure(Component.literal("Deal data is missing from the stored entry.")
                   .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Validate the deal data
        List<String> errors = DealManager.validateDeal(dealData);
        if (!errors.isEmpty()) {
            for (String error : errors) {
                source.sendFailure(Component.literal("§c[Deal Error] " + error));
            }
            return 0;
        }

        // Permission check: anyone but a creative-mode op must permanently own the target.
        boolean isCreative = agent.gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE;
        boolean isOp = source.hasPermission(2);
        boolean isOfferer = offererUuid.equals(agent.getUUID());

        // Ownership check needed: any non-Creative-Op case must own the target
        boolean needsOwnership = !(isCreative && isOp);

        if (needsOwnership) {
            // Both branches call the same ownership check with the agent's UUID; isOfferer only
            // selects the wording of the failure message.
            if (isOfferer) {
                // Offerer-to-self: must own the target permanently
                boolean owned = dev.shadowako.nightmareutils.service.ownership.OwnershipExtensionService.isEffectiveOwner(agent.getUUID(), target);
                if (!owned) {
                    source.sendFailure(Component.literal("§cYou do not have permanent ownership over §f" +
                            target.getName().getString() + "§c. As the deal maker, you can only use this on someone you permanently own (named by you, generated below you, etc.).")
                           .withStyle(ChatFormatting.RED));
                    return 0;
                }
            } else {
                // Holder mode: must own the target to place them in a contract
                boolean owned = dev.shadowako.nightmareutils.service.ownership.OwnershipExtensionService.isEffectiveOwner(agent.getUUID(), target);
                if (!owned) {
                    source.sendFailure(Component.literal("§cYou do not have permanent ownership over §f" +
                            target.getName().getString() + "§c. In survival mode, you can only use this on someone you permanently own (named by you, generated below you, etc.).")
                           .withStyle(ChatFormatting.RED));
                    return 0;
                }
            }
        }

        // Inject parties, re-index, update status and devil host
        CompoundTag oldParties = dealData.contains("parties", Tag.TAG_COMPOUND)
                ? dealData.getCompound("parties").copy() : null;
        CompoundTag parties = new CompoundTag();
        parties.putUUID("offerer", offerer.getUUID());
        parties.putUUID("receiver", target.getUUID());
        dealData.put("parties", parties);
        worldData.reindexDealParties(dealUuid, oldParties, parties);
        worldData.updateDealStatus(dealUuid, "accepted", level);
        // Runs after the status update, on the deal's new parties.
        DealManager.ensureDealParticipantsHaveDevilHost(level, dealUuid);

        source.sendSuccess(() -> Component.literal("§a[Deal] Deal accepted on behalf of §f" +
                offerer.getName().getString() + "§a: §f" + target.getName().getString() +
                " §ais now in a deal!")
               .withStyle(ChatFormatting.GREEN), true);

        // Notify both parties
        target.sendSystemMessage(Component.literal("§6[Deal] §f" + agent.getName().getString() +
                " §ehas accepted a deal on behalf of §f" + offerer.getName().getString() +
                "§e. You are now in a deal with them.").withStyle(ChatFormatting.GOLD));
        offerer.sendSystemMessage(Component.literal("§6[Deal] §f" + agent.getName().getString() +
                " §ehas accepted a deal on your behalf with §f" + target.getName().getString() +
                "§e. Check /trnightmare deal " + dealUuid.toString().substring(0, 8) + "...")
                .withStyle(ChatFormatting.GOLD));

        // Execute offer and receive components
        DealManager.executeOffer(level, dealData, offerer, target);
        DealManager.executeReceive(level, dealData, offerer, target);

        // One-time deals are removed after execution, as in confirmDeal, before the book is
        // consumed.
        boolean onetime = dealData.getBoolean("onetime");
        if (onetime) {
            worldData.removeDeal(dealUuid, level);
            source.sendSuccess(() -> Component.literal("§e[Deal] One-time deal consumed and removed from config.")
                   .withStyle(ChatFormatting.YELLOW), false);
        }

        // Consume the book
        held.shrink(1);

        return 1;
    }

    /**
     * Admin: break ALL active deals for a target player.
     * Notifies both parties.
     */
    private static int forceDealBreak(CommandSourceStack source, ServerPlayer target) {
        // The target's level is used only to reach the server, whose levels are searched one by
        // one.
        ServerLevel level = target.serverLevel();
        com.github.ixrotro.trnightmare.world.DealWorldData.get(level);

        // Iterate all dimensions to find and break ALL active deals
        int totalBroken = 0;
        // Each dimension keeps its own DealWorldData, so every level's active deals for the target
        // are collected and broken.
        for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
            com.github.ixrotro.trnightmare.world.DealWorldData levelWorldData = com.github.ixrotro.trnightmare.world.DealWorldData.get(serverLevel);
            // An empty list for a level moves on to the next dimension at once.
            List<DealWorldData.DealEntry> activeDeals = levelWorldData.getActiveDealsForPlayer(target.getUUID());
            if (activeDeals.isEmpty()) continue;

            for (DealWorldData.DealEntry entry : activeDeals) {
                UUID dealUuid = entry.dealUuid();

                // Determine the other party for notification
                CompoundTag parties = entry.dealData().getCompound("parties");
                // Only deals with stored parties have an other party to notify; the deal is broken
                // either way.
                if (!parties.isEmpty()) {
                    UUID offererUuid = parties.getUUID("offerer");
                    UUID receiverUuid = parties.getUUID("receiver");
                    // If the target is the offerer the receiver is notified, otherwise the
                    // offerer. E.g. target R in a deal with O and R notifies O.
                    UUID otherUuid = target.getUUID().equals(offererUuid) ? receiverUuid : offererUuid;

                    // Offline counterparts get no message.
                    ServerPlayer otherPlayer = level.getServer().getPlayerList().getPlayer(otherUuid);
                    if (otherPlayer != null) {
                        otherPlayer.sendSystemMessage(Component.literal(
                                "§4[Deal] §cYour deal with §f" + target.getName().getString() +
                                " §chas been force-broken by an admin!")
                               .withStyle(ChatFormatting.DARK_RED));
                    }
                }

                // Break the deal
                DealManager.breakDeal(serverLevel, dealUuid, target.getUUID());
                totalBroken++;
            }
        }

        // Effectively final copy of the count for the message lambda; a target with no deals
        // reports 0.
        int broken = totalBroken;
        source.sendSuccess(() -> Component.literal("§a[Deal] Force-broke §f" + broken +
                " §adeal(s) for §f" + target.getName().getString())
               .withStyle(ChatFormatting.GREEN), true);

        // Notify target
        target.sendSystemMessage(Component.literal(
                "§4[Deal] §cAll your deals have been force-broken by an admin!")
               .withStyle(ChatFormatting.DARK_RED));

        return 1;
    }

    /**
     * Admin: take the soul of a player.
     * Revokes it from the target, gives the admin a soul item for it and records the admin as owner.
     */
    private static int stealSoul(CommandSourceStack source, ServerPlayer admin,
                                   ServerPlayer target) {
        ServerLevel level = admin.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        // get may return null, unlike the resolve call in soulVomit, so a player without soul data
        // fails here.
        ISoulData targetSoul = SoulCapabilityProvider.get(target);
        if (targetSoul == null) {
            source.sendFailure(Component.literal("§c[Soul] " + target.getName().getString() + " has no soul data.")
                               .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Type and trait are read before the revoke calls, so the item carries the values the
        // target had.
        SoulType soulType = targetSoul.getSoulType();
        SoulTrait soulTrait = targetSoul.getSoulTrait();

        // Read the target's name before revoking
        String targetName = target.getName().getString();

        // Revoke the target's elemental soul and soul trait
        SoulCapabilityProvider.elementalSoulRevoke(target);
        SoulCapabilityProvider.soulTraitRevoke(target);

        // Ultimate skills recorded in the target's soul data
        List<ResourceLocation> ultSkills = targetSoul.getUltimateSkills();

        // Give the soul item to the admin, dropping it if the inventory is full
        ItemStack soulStack = SoulItem.createSoul(soulType, soulTrait, targetName, target.getUUID(), ultSkills);
        if (!admin.getInventory().add(soulStack)) {
            admin.drop(soulStack, false);
        }

        // Record the admin as the soul's owner
        worldData.claimSoul(admin.getUUID(), target.getUUID());

        // allowLogging true reports the theft to other operators and the server log; the target is
        // told separately.
        source.sendSuccess(() -> Component.literal("§6[Soul] §cForce-stole §fthe soul of §b" + targetName +
                "§f!").withStyle(ChatFormatting.GOLD), true);
        target.sendSystemMessage(Component.literal(
                "§4[Soul] §cYour soul has been stolen by §f" + admin.getName().getString() +
                "§c!").withStyle(ChatFormatting.DARK_RED));
        return 1;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Authorization check for soulinventory
    // ═══════════════════════════════════════════════════════════════

    /**
     * Check if a player has authority to view the target's soul inventory.
     */
    public static boolean hasSoulAuthority(ServerPlayer viewer, UUID targetUuid,
                                            DealWorldData worldData) {
        // 1. Direct authority from a deal
        if (worldData.hasAuthorityOver(viewer.getUUID(), targetUuid)) return true;

        // 2. Soul item for this target in the inventory
        if (hasSoulItemFor(viewer, targetUuid)) return true;

        // 2b. Soul item for this target in the ender chest
        for (int i = 0; i < viewer.getEnderChestInventory().getContainerSize(); i++) {
            // The ender chest is scanned slot by slot after the main inventory, and the first
            // matching soul item grants authority.
            ItemStack stack = viewer.getEnderChestInventory().getItem(i);
            if (isSoulItemFor(stack, targetUuid)) return true;
        }

        // 3. Soul item for this target in any learned skill's spatial storage
        Collection<ManasSkillInstance> learnedSkills =
            SkillAPI.getSkillsFrom(viewer).getLearnedSkills();
        for (ManasSkillInstance instance : learnedSkills) {
            ManasSkill skill = instance.getSkill();
            if (skill instanceof ISpatialStorage storage) {
                // The storage container is fetched per skill instance with the viewer's registry
                // access.
                var container = storage.getSpatialStorage(instance, viewer.registryAccess());
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (isSoulItemFor(stack, targetUuid)) return true;
                }
            }
        }

        // Reached only when deal authority and all three item searches fail.
        return false;
    }

    private static boolean hasSoulItemFor(ServerPlayer viewer, UUID targetUuid) {
        // Scans every slot of the player's Inventory container, which covers the main slots, armor
        // and offhand.
        for (int i = 0; i < viewer.getInventory().getContainerSize(); i++) {
            ItemStack stack = viewer.getInventory().getItem(i);
            if (isSoulItemFor(stack, targetUuid)) return true;
        }
        return false;
    }

    private static boolean isSoulItemFor(ItemStack stack, UUID targetUuid) {
        // Empty stacks and items of other classes are rejected before any custom data is read.
        if (stack.isEmpty() || !(stack.getItem() instanceof SoulItem)) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // A soul item without the key matches no player.
        if (tag == null || !tag.hasUUID(TAG_OWNER_UUID)) return false;
        return tag.getUUID(TAG_OWNER_UUID).equals(targetUuid);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Utility helpers
    // ═══════════════════════════════════════════════════════════════

    /**
     * Find the nearest player within the given range of the source player.
     */
    private static ServerPlayer findNearestPlayer(ServerPlayer player, double range) {
        // Only players in the same level as the source are considered.
        ServerLevel level = player.serverLevel();
        ServerPlayer nearest = null;
        // Starting above the range lets any in-range player replace the initial value.
        double nearestDist = range + 1;
        for (ServerPlayer other : level.players()) {
            // Identity comparison skips the searching player, and dead players are skipped next.
            if (other == player) continue;
            if (!other.isAlive()) continue;
            // distanceTo is the straight-line distance in blocks. With range 32, players at 10 and
            // 31 give the one at 10, exactly 32 is accepted and 33 is not.
            double dist = player.distanceTo(other);
            // The strict less-than keeps the first player met when two are at the same distance.
            if (dist <= range && dist < nearestDist) {
                nearestDist = dist;
                nearest = other;
            }
        }
        return nearest;
    }

    private static String getStatusColor(String status) {
        // Maps a deal status to one formatting character. E.g. "completed" gives "2", while
        // "accepted" and any unknown status fall to "f".
        return switch (status) {
            case "active" -> "a";
            case "broken" -> "4";
            case "expired" -> "7";
            case "completed" -> "2";
            case "cancelled" -> "e";
            default -> "f";
        };
    }

    /**
     * Takes a duration in seconds, not a timestamp. E.g. 3725 has 0 days, so the hours branch
     * gives "1h 2m ago", and anything under 60 gives "0m ago".
     */
    private static String formatTimestamp(long unixSeconds) {
        long totalSeconds = unixSeconds;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        // Minutes are taken modulo 3600, so they stay in 0–59 whatever the day count; the day
        // branch shows only days and hours.
        long minutes = (totalSeconds % 3600) / 60;
        if (days > 0) {
            return days + "d " + hours + "h ago";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m ago";
        } else {
            return minutes + "m ago";
        }
    }

    /** Public entry points to the subcommand implementations. */
    public static int showDealStatic(CommandSourceStack source, String uuidStr) {
        // These wrappers delegate with no extra checks, so callers must supply the same inputs the
        // private implementations expect.
        return showDeal(source, uuidStr);
    }

    public static int endDealStatic(CommandSourceStack source, String uuidStr) {
        return endDeal(source, uuidStr);
    }

    public static int confirmDealStatic(CommandSourceStack source, String uuidStr) {
        return confirmDeal(source, uuidStr);
    }

    public static int forceDealOnSoulOwnedStatic(CommandSourceStack source, ServerPlayer target) {
        // The executing entity is still read from the source, so this must be called with a player
        // source to do anything.
        return forceDealOnSoulOwned(source, target);
    }

    public static int claimForfeitSoulStatic(CommandSourceStack source, ServerPlayer claimant,
                                             ServerPlayer target) {
        // The claimant is passed in directly here rather than taken from the source.
        return claimForfeitSoul(source, claimant, target);
    }

    public static int openSoulInventoryStatic(CommandSourceStack source, ServerPlayer viewer,
                                              ServerPlayer target) {
        // Calls the authority check and the menu opening with the given viewer, whatever the
        // source is.
        return openSoulInventory(source, viewer, target);
    }

    public static int soulVomitStatic(CommandSourceStack source, ServerPlayer player) {
        return soulVomit(source, player);
    }

    public static int acceptDealForStatic(CommandSourceStack source, ServerPlayer agent,
                                          ServerPlayer target) {
        // Operator and game-mode checks still read the supplied source and agent.
        return acceptDealFor(source, agent, target);
    }

    public static int forceDealBreakStatic(CommandSourceStack source, ServerPlayer target) {
        // Runs without a permission check, since the level 2 requirement is set only on the
        // command node.
        return forceDealBreak(source, target);
    }

    public static int stealSoulStatic(CommandSourceStack source, ServerPlayer admin,
                                      ServerPlayer target) {
        // The given admin receives the soul item and ownership whatever the source's permission
        // level.
        return stealSoul(source, admin, target);
    }
}
