/*
 * Server-side logic for the nation hall blocks. A right-click first looks up the nation that owns
 * the block's chunk. It then does one of three things: builds a panel for the academy, guild hall
 * or embassy; stores or returns the book in a library shelf; or sends dojo rules as chat. A panel
 * is collected in a Panel, turned into a CompoundTag with Pos, Kind, Title, Lines and Buttons
 * entries, and sent as an OpenNationPanelPayload. Button presses come back through handle, which
 * checks the player and block again, runs the action, and usually rebuilds the panel so it shows
 * the new state.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.network.play2client.OpenNationPanelPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The nation's hall blocks: academy, guild hall, embassy, library shelf and dojo.
 * Blocks stay inert outside their nation's chunks, and one server-authored
 * panel serves the academy, the guild hall and the embassy.
 */
public final class NationHalls {
    /** Button actions, sent in each button's "Action" entry. */
    public static final int ACTION_REFRESH = 0;
    /**
     * Values 1 to 7 each match one case in handle. ACTION_REFRESH (0) has no case there, so it
     * falls to the default branch and only rebuilds the panel.
     */
    public static final int ACTION_ACADEMY_START = 1;
    public static final int ACTION_ACADEMY_JOIN = 2;
    public static final int ACTION_ACADEMY_LEAVE = 3;
    public static final int ACTION_ACADEMY_DISMISS = 4;
    public static final int ACTION_GUILD_CHOOSE = 5;
    public static final int ACTION_EMBASSY_TRAVEL = 6;
    public static final int ACTION_EMBASSY_BUY = 7;

    /**
     * handle compares the squared distance from the block centre with REACH * REACH = 64. A player
     * 7 blocks away along one axis (49) is accepted; one 9 blocks away (81) is ignored.
     */
    private static final double REACH = 8.0;
    /**
     * Caps the academy's teach buttons. With 45 teachable skills, subList keeps only the first 30.
     */
    private static final int MAX_SKILLS = 30;
    /**
     * Caps the embassy market at eight buy buttons per panel.
     */
    private static final int MAX_LISTINGS = 8;

    /**
     * Static helpers only; never instantiated.
     */
    private NationHalls() {
    }

    /**
     * Reads the nation config through NationWards on every call, so each panel uses the current
     * values.
     */
    private static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** Ordered description; the panel's one vocabulary for every hall kind. */
    private static final class Panel {
        /**
         * lines holds plain text rows. labels, actions and texts are parallel lists: index i in
         * all three describes one button.
         */
        final List<Component> lines = new ArrayList<>();
        final List<Component> labels = new ArrayList<>();
        final List<Integer> actions = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        /**
         * Starts empty; each hall builder sets its own title before the panel is sent.
         */
        Component title = Component.empty();

        void line(Component line) {
            lines.add(line);
        }

        /**
         * Appends to all three button lists together, which keeps them the same length for the
         * indexed loop in open.
         */
        void button(Component label, int action, String text) {
            labels.add(label);
            actions.add(action);
            texts.add(text);
        }
    }

    /**
     * The chunk key comes from ChunkPos.asLong(pos) and is looked up per dimension. Null means no
     * nation claims the chunk, which makes every hall there inert.
     */
    @Nullable
    private static Nation owner(ServerLevel level, BlockPos pos) {
        return NationService.data(level.getServer()).nationAt(level.dimension(),
                ChunkPos.asLong(pos));
    }

    /** Use dispatch for every hall kind. */
    public static void use(ServerPlayer player, ServerLevel level, BlockPos pos,
            NationConditionBlock.Kind kind) {
        // The inert notice is passed true, so it shows on the action bar rather than in chat.
        Nation nation = owner(level, pos);
        if (nation == null) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.nation.msg.hall_inert").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Only three kinds open a panel. The shelf and dojo answer directly, and any other kind
        // does nothing.
        switch (kind) {
            case ACADEMY, GUILD_HALL, EMBASSY -> open(player, level, pos, kind);
            case LIBRARY_SHELF -> shelfUse(player, level, pos, nation);
            case DOJO -> dojoInfo(player, nation);
            default -> {
            }
        }
    }

    /** Builds the common panel payload server-side; the client renders only. */
    private static void open(ServerPlayer player, ServerLevel level, BlockPos pos,
            NationConditionBlock.Kind kind) {
        // The owner is resolved again because handle also calls open after an action. If the chunk
        // is no longer claimed, no panel is sent.
        Nation nation = owner(level, pos);
        if (nation == null) {
            return;
        }
        Panel panel = new Panel();
        switch (kind) {
            case ACADEMY -> academy(player, level, pos, nation, panel);
            case GUILD_HALL -> guild(player, nation, panel);
            case EMBASSY -> embassy(player, level, pos, nation, panel);
            // Returning here sends no packet for kinds that have no panel builder.
            default -> {
                return;
            }
        }

        // Pos lets the client name the block in its button requests, and Kind tells it which hall
        // the panel belongs to.
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", pos.asLong());
        tag.putString("Kind", kind.key());
        // Components are sent as JSON strings built with the player's registry access, so the
        // client renders text it did not compose.
        tag.putString("Title", json(player, panel.title));
        ListTag lines = new ListTag();
        panel.lines.forEach(line -> lines.add(StringTag.valueOf(json(player, line))));
        tag.put("Lines", lines);
        ListTag buttons = new ListTag();
        // One index walks the three parallel button lists that Panel.button keeps aligned.
        for (int i = 0; i < panel.labels.size(); i++) {
            CompoundTag button = new CompoundTag();
            button.putString("Label", json(player, panel.labels.get(i)));
            button.putInt("Action", panel.actions.get(i));
            button.putString("Text", panel.texts.get(i));
            buttons.add(button);
        }
        tag.put("Buttons", buttons);
        // The empty array fills the method's extra-payload varargs, so only this one payload is
        // sent.
        PacketDistributor.sendToPlayer(player, new OpenNationPanelPayload(tag), new CustomPacketPayload[0]);
    }

    private static String json(ServerPlayer player, Component component) {
        return Component.Serializer.toJson(component, player.registryAccess());
    }

    /**
     * Turns a fraction into a signed whole percentage: 0.25 becomes "+25%", -0.05 becomes "-5%",
     * and 0 becomes "+0%".
     */
    private static Component percent(double value) {
        return Component.literal(String.format(Locale.ROOT, "%+d%%",
                Math.round(value * 100.0)));
    }

    // --- Academy ------------------------------------------------------------

    private static void academy(ServerPlayer player, ServerLevel level, BlockPos pos,
            Nation nation, Panel panel) {
        NightmareExtraSkillConfig.Nation cfg = config();
        MinecraftServer server = player.getServer();
        panel.title = Component.translatable("trnightmare.nation.panel.academy.title",
                nation.name());
        // Education is shown with one decimal, next to the academy bonus it yields and the number
        // of classes held.
        panel.line(Component.translatable("trnightmare.nation.panel.academy.education",
                String.format(Locale.ROOT, "%.1f", nation.education()),
                percent(NationAcademy.educationBonus(nation)),
                nation.classesHeld()));
        // Shelf count: skill-specific while a class runs, generic otherwise.
        NationAcademy.Session session = NationAcademy.session(GlobalPos.of(level.dimension(), pos));
        // The session is keyed by this block's dimension and position. Passing its skill, or null
        // with no class, selects skill-specific or generic shelf counting.
        NationAcademy.Shelves shelves = NationAcademy.shelves(level, pos, nation,
                session == null ? null : session.skill());
        // A negative required-shelf setting is shown as 0.
        panel.line(Component.translatable("trnightmare.nation.panel.academy.shelves",
                shelves.filled(), Math.max(0, cfg.academyRequiredShelves)));
        // The scholar speed line appears only when the bonus is above zero.
        double scholar = NationGuilds.scholarClassSpeed(server, nation);
        if (scholar > 0.0) {
            panel.line(Component.translatable("trnightmare.nation.panel.academy.scholar",
                    percent(scholar)));
        }
        boolean member = nation.member(player.getUUID()) != null;

        if (session != null) {
            // A class is running: the teacher and managers see a dismiss button,
            // everyone else a join/leave matching their current standing.
            ServerPlayer teacher = server.getPlayerList().getPlayer(session.teacher());
            // Remaining time is measured against overworld game time. (left + 19) / 20 rounds
            // ticks up to whole seconds: 21 ticks shows 2, 20 shows 1, 0 shows 0.
            long left = session.remainingTicks(server.overworld().getGameTime());
            panel.line(Component.translatable("trnightmare.nation.panel.academy.class",
                    SubordinateLearning.name(session.skill()),
                    teacher == null ? Component.literal("?") : teacher.getDisplayName())
                    .withStyle(ChatFormatting.DARK_BLUE));
            // The session speed is shown as a whole percentage, for example 1.5 as 150.
            panel.line(Component.translatable("trnightmare.nation.panel.academy.class_info",
                    session.studentCount(), (left + 19) / 20,
                    Math.round(session.speed() * 100.0)));
            boolean teaching = session.teacher().equals(player.getUUID());
            // The teacher gets no leave button. A student already attending gets leave. Anyone
            // else gets join if mayAttend allows it, or a not-welcome line otherwise.
            if (teaching || session.attending(player.getUUID())) {
                if (!teaching) {
                    panel.button(Component.translatable("trnightmare.nation.panel.academy.leave"),
                            ACTION_ACADEMY_LEAVE, "");
                }
            } else if (NationAcademy.mayAttend(server, nation, player)) {
                panel.button(Component.translatable("trnightmare.nation.panel.academy.join"),
                        ACTION_ACADEMY_JOIN, "");
            } else {
                panel.line(Component.translatable("trnightmare.nation.panel.academy.not_welcome")
                        .withStyle(ChatFormatting.DARK_RED));
            }
            // The teacher may always dismiss. Other players need to be members whose role can
            // manage, and membership is checked first so roleOf is asked only about members.
            if (teaching || (member && nation.roleOf(player.getUUID()).canManage())) {
                panel.button(Component.translatable("trnightmare.nation.panel.academy.dismiss"),
                        ACTION_ACADEMY_DISMISS, "");
            }
            // While a class runs, the panel stops here, so no teach buttons are offered.
            return;
        }

        panel.line(Component.translatable("trnightmare.nation.panel.academy.hint",
                cfg.academyClassSeconds, Math.round(cfg.academyTeacherMagicules)));
        // Outsiders see the hint but cannot start a class.
        if (!member) {
            panel.line(Component.translatable("trnightmare.nation.panel.academy.members_teach")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // The cooldown is in ticks and rounds up to seconds the same way as the class timer.
        long wait = NationAcademy.cooldown(player);
        if (wait > 0) {
            panel.line(Component.translatable("trnightmare.nation.panel.academy.cooldown",
                    (wait + 19) / 20).withStyle(ChatFormatting.DARK_RED));
            return;
        }
        List<ManasSkillInstance> skills = NationAcademy.teachable(player);
        if (skills.isEmpty()) {
            panel.line(Component.translatable("trnightmare.nation.panel.academy.nothing")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Each button carries the skill's registry name as its text, which handle passes to
        // NationAcademy.start.
        for (ManasSkillInstance instance : skills.subList(0, Math.min(MAX_SKILLS, skills.size()))) {
            panel.button(Component.translatable("trnightmare.nation.panel.academy.teach",
                    SubordinateLearning.name(instance.getSkill())),
                    ACTION_ACADEMY_START, String.valueOf(instance.getSkill().getRegistryName()));
        }
    }

    // --- Guild hall ---------------------------------------------------------

    private static void guild(ServerPlayer player, Nation nation, Panel panel) {
        MinecraftServer server = player.getServer();
        panel.title = Component.translatable("trnightmare.nation.panel.guild.title", nation.name());
        // member is null for outsiders. own can still be null for a member with no profession or
        // an unknown key.
        Nation.Member member = nation.member(player.getUUID());
        NationProfession own = member == null ? null
                : NationProfession.byKey(member.profession);
        if (member == null) {
            panel.line(Component.translatable("trnightmare.nation.panel.guild.outsider")
                    .withStyle(ChatFormatting.DARK_RED));
        } else {
            panel.line(Component.translatable("trnightmare.nation.panel.guild.yours",
                    own == null ? Component.translatable("trnightmare.nation.panel.guild.none")
                            : own.displayName()));
        }
        // Every viewer, outsiders included, sees each profession's online and total counts, its
        // factor to two decimals, and its description.
        for (NationProfession profession : NationProfession.values()) {
            float factor = NationGuilds.factor(server, nation, profession);
            panel.line(Component.translatable("trnightmare.nation.panel.guild.roster",
                    profession.displayName(), NationGuilds.online(server, nation, profession),
                    NationGuilds.total(nation, profession), String.format(Locale.ROOT, "%.2f", factor)));
            // The description is copied before styling, so the grey style applies to the copy and
            // not to the component the profession returns.
            panel.line(profession.description().copy().withStyle(ChatFormatting.DARK_GRAY));
        }
        if (member == null) {
            return;
        }
        // Members get a become button for each profession except the one they hold. Resigning
        // sends the same action with an empty key.
        for (NationProfession profession : NationProfession.values()) {
            if (profession == own) {
                continue;
            }
            panel.button(Component.translatable("trnightmare.nation.panel.guild.become",
                    profession.displayName()), ACTION_GUILD_CHOOSE, profession.key());
        }
        if (own != null) {
            panel.button(Component.translatable("trnightmare.nation.panel.guild.resign"),
                    ACTION_GUILD_CHOOSE, "");
        }
    }

    // --- Embassy ------------------------------------------------------------

    private static void embassy(ServerPlayer player, ServerLevel level, BlockPos pos,
            Nation host, Panel panel) {
        MinecraftServer server = player.getServer();
        NationEmbassies.Embassy embassy =
                NationEmbassies.at(server, GlobalPos.of(level.dimension(), pos));
        NationWorldData data = NationService.data(server);
        // An embassy block with no embassy record gets only an unclaimed title and line, and no
        // buttons.
        if (embassy == null) {
            panel.title = Component.translatable("trnightmare.nation.panel.embassy.unclaimed_title");
            panel.line(Component.translatable("trnightmare.nation.panel.embassy.unclaimed"));
            return;
        }
        Nation owner = data.byId(embassy.owner());
        // A missing owner nation shows "?" in the title.
        panel.title = Component.translatable("trnightmare.nation.panel.embassy.title",
                owner == null ? "?" : owner.name(), host.name());
        boolean active = NationEmbassies.active(server, embassy);
        panel.line(Component.translatable("trnightmare.nation.panel.embassy.relation",
                NationDiplomacy.relation(owner, host).displayName()));
        panel.line(Component.translatable(active ? "trnightmare.nation.panel.embassy.active"
                : "trnightmare.nation.panel.embassy.inactive")
                .withStyle(active ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED));
        NationEmbassies.Embassy counterpart = NationEmbassies.counterpart(server, embassy);
        if (counterpart == null) {
            panel.line(Component.translatable("trnightmare.nation.panel.embassy.no_counterpart",
                    host.name()).withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // The counterpart line gives that embassy's block coordinates and its dimension id.
            BlockPos at = counterpart.pos().pos();
            panel.line(Component.translatable("trnightmare.nation.panel.embassy.counterpart",
                    at.getX(), at.getY(), at.getZ(),
                    counterpart.pos().dimension().location().toString()));
        }
        Nation viewer = data.nationOf(player.getUUID());
        // party is true only when the viewer's nation is this embassy's owner or its host.
        boolean party = viewer != null && (viewer.id().equals(embassy.owner())
                || viewer.id().equals(embassy.host()));
        // A raid on either side is shown as a warning.
        boolean raid = NationEmbassies.raided(server, embassy.owner())
                || NationEmbassies.raided(server, embassy.host());
        if (raid) {
            panel.line(Component.translatable("trnightmare.nation.panel.embassy.raid")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        // Travel needs all three: the viewer is a party, the embassy is active, and a counterpart
        // exists.
        if (party && active && counterpart != null) {
            panel.button(Component.translatable("trnightmare.nation.panel.embassy.travel",
                    Math.max(0, config().embassyChannelSeconds)), ACTION_EMBASSY_TRAVEL, "");
        }
        if (party && active && owner != null) {
            // The market shows the other side's listings. An owner-nation viewer sees the host's
            // listings; a host-nation viewer sees the owner's. The comparison is by reference.
            Nation partner = viewer == owner ? host : owner;
            panel.line(Component.translatable("trnightmare.nation.panel.embassy.market",
                    partner.name()).withStyle(ChatFormatting.DARK_BLUE));
            if (partner.listings().isEmpty()) {
                panel.line(Component.translatable("trnightmare.nation.panel.embassy.market_empty")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // Post-increment means shown is 0 through 7 for the first eight listings, which all
            // get buttons; at the ninth, shown is 8 and the loop breaks.
            int shown = 0;
            for (Nation.Listing listing : partner.listings()) {
                if (shown++ >= MAX_LISTINGS) {
                    break;
                }
                // The price shown comes from NationMarket.price for the viewer's nation. The
                // button text is the listing id, which buy parses back into a UUID.
                panel.button(Component.translatable("trnightmare.nation.panel.embassy.buy",
                        listing.stack.getCount(), listing.stack.getHoverName(),
                        NationMarket.price(server, viewer, listing.price)),
                        ACTION_EMBASSY_BUY, listing.id.toString());
            }
        }
    }

    // --- Library shelf receptacle -------------------------------------------

    private static void shelfUse(ServerPlayer player, ServerLevel level, BlockPos pos,
            Nation nation) {
        // Without this block entity there is no book slot, so the use does nothing.
        if (!(level.getBlockEntity(pos) instanceof NationBlockEntity be)) {
            return;
        }
        if (be.book().isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.shelf_empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A plain use only reports which skill the stored book holds. Shift-use tries to take it
        // back.
        if (player.isShiftKeyDown()) {
            // Shift-use takes the book back; members only.
            if (nation.member(player.getUUID()) == null) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.msg.protected", nation.name())
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // The book is copied before the slot is cleared, and the copy is dropped at the player
            // when the inventory cannot take it.
            ItemStack book = be.book().copy();
            be.setBook(ItemStack.EMPTY);
            if (!player.getInventory().add(book)) {
                player.drop(book, false);
            }
            // A null player means the sound plays for everyone nearby, the user included.
            level.playSound(null, pos, SoundEvents.CHISELED_BOOKSHELF_PICKUP,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            return;
        }
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.shelf_holds",
                NationAcademy.skillName(be.book())).withStyle(ChatFormatting.AQUA), true);
    }

    /** Stores the held book; non-members are turned away. */
    public static void shelve(ServerPlayer player, ServerLevel level, BlockPos pos,
            InteractionHand hand) {
        // Checks run in order: the chunk is claimed, the player is a member, the block entity
        // exists, the slot is empty. Only then is the book moved.
        Nation nation = owner(level, pos);
        if (nation == null) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.nation.msg.hall_inert").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (nation.member(player.getUUID()) == null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.protected",
                    nation.name()).withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof NationBlockEntity be)) {
            return;
        }
        if (!be.book().isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.shelf_full",
                    NationAcademy.skillName(be.book())).withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        ItemStack held = player.getItemInHand(hand);
        // Exactly one item is stored. Players with instabuild (creative) keep the one in their
        // hand.
        ItemStack book = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        be.setBook(book);
        level.playSound(null, pos, SoundEvents.CHISELED_BOOKSHELF_INSERT,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.shelf_stored",
                NationAcademy.skillName(book)).withStyle(ChatFormatting.GREEN), true);
    }

    // --- Dojo explanation ---------------------------------------------------

    private static void dojoInfo(ServerPlayer player, Nation nation) {
        NightmareExtraSkillConfig.Nation cfg = config();
        // The dojo radius is rounded to a whole number, the spar multiplier has one decimal, and a
        // negative hourly award cap is shown as 0.
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.dojo_info",
                nation.name(), Math.round(cfg.dojoRadius))
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.dojo_rules",
                String.format(Locale.ROOT, "%.1f", cfg.sparPartnerMasteryMultiplier),
                Math.max(0, cfg.sparMasteryAwardsPerHour))
                .withStyle(ChatFormatting.GRAY));
        // && binds tighter than ||, so a player is welcome if they belong to this nation, or if
        // allies are allowed and their nation is allied with it.
        boolean welcome = NationService.nationOf(player) == nation
                || cfg.dojoAllowAllies && NationDiplomacy.allied(nation, NationService.nationOf(player));
        player.sendSystemMessage(Component.translatable(welcome
                ? "trnightmare.nation.msg.dojo_welcome" : "trnightmare.nation.msg.dojo_closed")
                .withStyle(welcome ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    // --- Button dispatch ----------------------------------------------------

    /** Fresh re-validation, then the button's action, then (usually) a refresh. */
    public static void handle(ServerPlayer player, int action, String text, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // The loaded check runs before any block is read. The distance is measured from the block
        // centre.
        if (!level.isLoaded(pos) || player.position().distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH * REACH) {
            return;
        }
        // The kind comes from the block now at pos, not from the client, so a button only works
        // where its hall still stands.
        if (!(level.getBlockState(pos).getBlock() instanceof NationConditionBlock block)) {
            return;
        }
        NationConditionBlock.Kind kind = block.kind();
        GlobalPos at = GlobalPos.of(level.dimension(), pos);
        // Stays true unless a successful travel clears it.
        boolean reopen = true;
        switch (action) {
            case ACTION_ACADEMY_START -> {
                // Start, join, travel and buy run only when the block is the matching hall. Leave
                // and dismiss are keyed by position alone.
                if (kind == NationConditionBlock.Kind.ACADEMY) {
                    NationAcademy.start(player, level, pos, text);
                }
            }
            case ACTION_ACADEMY_JOIN -> {
                if (kind == NationConditionBlock.Kind.ACADEMY) {
                    NationAcademy.join(player, level, pos);
                }
            }
            case ACTION_ACADEMY_LEAVE -> NationAcademy.leave(player, at);
            case ACTION_ACADEMY_DISMISS -> NationAcademy.dismiss(player, at);
            case ACTION_GUILD_CHOOSE -> {
                // Only at a guild hall of the player's own nation.
                if (kind == NationConditionBlock.Kind.GUILD_HALL
                        && owner(level, pos) == NationService.nationOf(player)) {
                    NationGuilds.choose(player, NationProfession.byKey(text));
                }
            }
            case ACTION_EMBASSY_TRAVEL -> {
                if (kind == NationConditionBlock.Kind.EMBASSY) {
                    // When travel returns true, the panel is not rebuilt.
                    reopen = !NationEmbassies.travel(player, at);
                }
            }
            case ACTION_EMBASSY_BUY -> {
                if (kind == NationConditionBlock.Kind.EMBASSY) {
                    buy(player, at, text);
                }
            }
            default -> {
            }
        }
        // Only interactive panel kinds are reopened. The shelf and dojo have no panel to refresh.
        if (reopen && kind.interactive()
                && kind != NationConditionBlock.Kind.LIBRARY_SHELF
                && kind != NationConditionBlock.Kind.DOJO) {
            open(player, level, pos, kind);
        }
    }

    private static void buy(ServerPlayer player, GlobalPos at, String text) {
        MinecraftServer server = player.getServer();
        NationEmbassies.Embassy embassy = NationEmbassies.at(server, at);
        Nation viewer = NationService.nationOf(player);
        // Repeats the embassy panel's checks: the embassy exists, is active, and the buyer's
        // nation is its owner or host.
        if (embassy == null || viewer == null || !NationEmbassies.active(server, embassy)
                || (!viewer.id().equals(embassy.owner()) && !viewer.id().equals(embassy.host()))) {
            return;
        }
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text, so a bad id buys
            // nothing.
            NationMarket.buy(player, UUID.fromString(text));
        } catch (IllegalArgumentException ignored) {
            // Corrupt button payload; nothing to buy.
        }
    }
}
