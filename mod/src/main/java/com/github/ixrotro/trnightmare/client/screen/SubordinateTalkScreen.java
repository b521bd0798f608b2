/*
 * Client-side talk screen for one claimed subordinate or player, drawn entirely from the
 * CompoundTag snapshot the server sends. The static receive entry point either opens a fresh
 * screen or hands a later snapshot to the open screen for the same entity id. update replaces the
 * snapshot and, when it carries a reply, turns the seed and keys into a localised sentence on this
 * client. Each render call rebuilds the button and hover lists from the current snapshot, and
 * mouseClicked tests that last-drawn list before sending the chosen action back to the server.
 * tick closes the screen once the subject is missing, dead or out of range.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.life.Condition;
import com.github.ixrotro.trnightmare.feature.life.LifeData;
import com.github.ixrotro.trnightmare.feature.life.LifeState;
import com.github.ixrotro.trnightmare.feature.life.LifeTrait;
import com.github.ixrotro.trnightmare.feature.life.MoodBand;
import com.github.ixrotro.trnightmare.feature.life.Personality;
import com.github.ixrotro.trnightmare.feature.life.RelationStage;
import com.github.ixrotro.trnightmare.feature.life.RomanceStage;
import com.github.ixrotro.trnightmare.feature.life.TalkAction;
import com.github.ixrotro.trnightmare.network.play2client.SubordinateTalkSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.SubordinateTalkPacket;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
    Screen for talking to a claimed subordinate.

    Portrait on the left, actions on the right, profile in the middle, reply at the bottom,
    details inside each hover label. State changes only update the synced data and the
    visible last reply, so the screen does not reopen when a bar or status moves.
 */
public class SubordinateTalkScreen extends Screen {
    /**
     * Translation key prefixes that every lookup is built on: KEY for screen labels, REPLY for the
     * subordinate's sentence bank, and SOCIAL for the separate wording used when the snapshot
     * marks the partner as a player.
     */
    private static final String KEY = "trnightmare.sublife.screen.";
    private static final String REPLY = "trnightmare.sublife.reply.";
    private static final String SOCIAL = "trnightmare.social.";

    /**
     * Ten colors, all fully opaque ARGB, handed to the frame kit and read back through the
     * accessors (textMain, warningColor, accentColor and the rest) wherever the screen draws.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
        0xFF140C0A, 0xFFFFC27A, 0xFFFF8FB6, 0xFFB0624A, 0xFFFFF4EA,
        0xFFD2B8A8, 0xFF8E7468, 0xFFA5F0C9, 0xFFFF7A7A, 0xFFFFD47E
    );

    /**
     * Upper bound for collect: numbered variants past .24 are never checked, however many the
     * language file defines.
     */
    private static final int MAX_LINES = 24;
    /**
     * Distance in blocks; tick compares it squared (144) against distanceToSqr, so no square root
     * is taken.
     */
    private static final double CLOSE_RANGE = 12.0;

    /**
     * Decides which snapshot packets may patch this screen and which entity the client level is
     * asked for on each lookup.
     */
    private final int entityId;
    /**
     * Replaced as a whole by update; every getter and render step reads it fresh, so a new
     * snapshot changes all drawn values on the next frame.
     */
    private CompoundTag data;
    /**
     * Built in init, and again lazily in render if a frame arrives before init has run.
     */
    private NightmareFrameKit kit;

    // Rebuilt every frame while rendering; clicks and tooltips look them up.
    private record Button(int x, int y, int w, int h, TalkAction action, boolean enabled, String label, List<Component> tooltip) {}
    /**
     * Hover areas are checked in insertion order and the first one containing the mouse supplies
     * the tooltip, so earlier-drawn areas win where they overlap.
     */
    private record Hover(int x, int y, int w, int h, List<Component> lines) {}
    private final List<Button> buttons = new ArrayList<>();
    private final List<Hover> hovers = new ArrayList<>();

    /**
     * Stays null until the first snapshot with a reply arrives; while null, renderReply shows the
     * idle line instead.
     */
    @Nullable
    private String replyText;
    private int replyColor = PALETTE.textMain();
    /**
     * Kept in step with deltaColors: entry i of one list belongs with entry i of the other.
     */
    private final List<Component> deltas = new ArrayList<>();
    private final List<Integer> deltaColors = new ArrayList<>();
    private boolean crush;
    /**
     * Set by renderInfo before any pillRow call; pillRow uses it as the lowest y it may wrap down
     * to.
     */
    private int pillBottom = Integer.MAX_VALUE;
    /**
     * An empty string means no milestone pill is drawn.
     */
    private String milestone = "";
    private int ticks;

    /**
     * Starts with no reply; the idle text shows until a snapshot carrying a reply reaches update.
     */
    public SubordinateTalkScreen(int entityId, CompoundTag data) {
        super(Component.translatable(KEY + "title"));
        this.entityId = entityId;
        this.data = data;
    }

    // Opens a new screen, or patches the open screen for the same entity.
    public static void receive(SubordinateTalkSnapshotPacket packet) {
        // An open flag always replaces whatever screen is showing, so the reply line and deltas
        // start empty. A patch snapshot is dropped when another screen is open or when the open
        // talk screen belongs to a different entity.
        Minecraft minecraft = Minecraft.getInstance();
        if (packet.open()) {
            minecraft.setScreen(new SubordinateTalkScreen(packet.entityId(), packet.data()));
        } else if (minecraft.screen instanceof SubordinateTalkScreen screen && screen.entityId == packet.entityId()) {
            screen.update(packet.data());
        }
    }

    private void update(CompoundTag next) {
        // The snapshot is swapped first, so the reply resolution below already sees the new mood,
        // stage and personality.
        data = next;
        // Only snapshots carrying a reply change the reply line.
        if (!next.contains("Reply", Tag.TAG_COMPOUND)) return;
        // The reply text is resolved on this client from the sent seed, so it follows the
        // client language.
        CompoundTag reply = next.getCompound("Reply");
        // May be null for an unknown id; here it is only compared against DISMISS.
        TalkAction action = TalkAction.byId(reply.getInt("Action"));
        replyText = resolveReply(reply);
        // Failed outcomes draw the reply text in the warning color instead of the main text color.
        replyColor = reply.getBoolean("Success") ? PALETTE.textMain() : PALETTE.warningColor();
        crush = reply.getBoolean("Crush");
        milestone = reply.getString("Milestone");
        // Both lists are cleared together so stat changes from an earlier reply never carry over
        // to this one.
        deltas.clear();
        deltaColors.clear();
        // Each stat change is rounded and left out when it rounds to zero.
        delta(reply.getFloat("Affection"), "affection");
        delta(reply.getFloat("Respect"), "respect");
        delta(reply.getFloat("Mood"), "mood");
        // Dismissal shows the farewell in the action bar before closing.
        if (action == TalkAction.DISMISS && minecraft != null && minecraft.player != null) {
            // A player's reply is shown as is, while a subordinate's is prefixed with its name,
            // giving "Name: text".
            String line = player() ? replyText : name().getString() + ": " + replyText;
            minecraft.player.displayClientMessage(Component.literal(line).withStyle(ChatFormatting.GRAY), true);
            // The screen closes right after the farewell is posted, so the dismissal reply is
            // never drawn in the reply box.
            onClose();
        }
    }

    /**
     * Rounds the change, then adds a signed label and its color. Example: 2.6 rounds to 3 and
     * becomes "+3" in the positive color; -0.4 rounds to 0 and is skipped; -7.5 rounds to -7,
     * whose minus sign comes from the number itself.
     */
    private void delta(float value, String kind) {
        int rounded = Math.round(value);
        if (rounded == 0) return;
        String number = (rounded > 0 ? "+" : "") + rounded;
        deltas.add(Component.translatable(KEY + "delta." + kind, number));
        deltaColors.add(rounded > 0 ? PALETTE.positiveColor() : PALETTE.negativeColor());
    }

    /**
     * Assembles the reply line from a bank of translatable sentences.
     *
     * Every alternative is a translation key, and {@code I18n.exists} walks {@code .1},
     * {@code .2} and so on until the numbering runs out. The seed sent with the packet picks
     * the sentence.
     */
    private String resolveReply(CompoundTag reply) {
        // An unknown action yields an empty string, not null, so the idle line does not come back
        // for such a reply.
        TalkAction action = TalkAction.byId(reply.getInt("Action"));
        if (action == null) return "";
        String result = reply.getString("Result");
        // The same seed drives every random choice below, each through a different bit shift.
        long seed = reply.getLong("Seed");
        List<String> pool = new ArrayList<>();
        // Player replies use the social bank with the raw argument texts.
        if (player()) {
            // For players the arguments are used as raw text, never translated, and padded with
            // "?" to two entries.
            List<Object> args = new ArrayList<>();
            for (Tag raw : reply.getList("Args", Tag.TAG_COMPOUND)) {
                args.add(((CompoundTag)raw).getString("Text"));
            }
            while (args.size() < 2) args.add("?");
            // Without numbered variants the base key itself is used, if it exists.
            String base = SOCIAL + "you." + action.key() + "." + result;
            collect(base, pool);
            if (pool.isEmpty() && I18n.exists(base)) pool.add(base);
            // floorMod keeps the index non-negative even for a negative seed: seed -5 over three
            // keys picks index 1.
            return pool.isEmpty() ? "..." : I18n.get(pool.get(Math.floorMod(seed, pool.size())), args.toArray());
        }
        if (beast()) {
            // Gifts bucket by their result string; every other beast action buckets only by
            // success or failure. An empty bucket falls back to the beast success lines.
            String bucket = action == TalkAction.GIFT ? result : (reply.getBoolean("Success") ? "success" : "fail");
            collect(REPLY + "beast." + bucket, pool);
            if (pool.isEmpty()) collect(REPLY + "beast.success", pool);
        } else {
            // Variant sets are pooled together rather than chosen between: a close friend in a
            // mood of -60 draws from its personality, devoted and sour lines combined. The plain
            // base set is used only when none of those exist.
            String base = REPLY + action.key() + "." + result;
            collect(base + "." + personality().key(), pool);
            RelationStage stage = stage();
            if (stage.atLeast(RelationStage.CLOSE_FRIEND)) collect(base + ".devoted", pool);
            if (!stage.atLeast(RelationStage.ACQUAINTANCE)) collect(base + ".hostile", pool);
            // The threshold is inclusive, so a mood of exactly -50 already adds the sour lines.
            if (data.getFloat("Mood") <= -50f) collect(base + ".sour", pool);
            if (pool.isEmpty()) collect(base, pool);
        }
        // The local player's name is always the first format argument, so sentences refer to it as
        // %1$s.
        String player = minecraft != null && minecraft.player != null ? minecraft.player.getName().getString() : "";
        List<Object> args = new ArrayList<>();
        args.add(player);
        for (Tag raw : reply.getList("Args", Tag.TAG_COMPOUND)) {
            CompoundTag arg = (CompoundTag)raw;
            args.add(text(arg.getString("Text"), arg.getBoolean("Tr")));
        }
        while (args.size() < 3) args.add("?");
        Object[] format = args.toArray();
        // When no key exists at all, the reply falls back to "...".
        String line = pool.isEmpty() ? "..." : I18n.get(pool.get(Math.floorMod(seed, pool.size())), format);
        // Asking appends a line about the reported condition.
        int condition = reply.getInt("Condition");
        // A negative Condition value means none was reported; condition lines exist only for
        // non-beast ASK replies.
        if (action == TalkAction.ASK && !beast() && condition >= 0) {
            List<String> extra = new ArrayList<>();
            collect(REPLY + "ask.condition." + Condition.byId(condition).key(), extra);
            // Shifting the seed by 7 makes this pick differ from the main sentence pick. Example:
            // seed 1000 becomes 7, and over three condition lines that selects index 1.
            if (!extra.isEmpty()) line += " " + I18n.get(extra.get(Math.floorMod(seed >>> 7, extra.size())), player);
        }
        // A recalled memory appends its own line, with its object spelled out.
        if (reply.contains("Memory", Tag.TAG_COMPOUND) && !beast()) {
            CompoundTag memory = reply.getCompound("Memory");
            List<String> extra = new ArrayList<>();
            collect(REPLY + "memory." + memory.getString("Kind"), extra);
            if (!extra.isEmpty()) {
                // A shift of 11 gives the memory line its own pick, separate from the sentence and
                // condition picks.
                line += " " + I18n.get(extra.get(Math.floorMod(seed >>> 11, extra.size())),
                    player, text(memory.getString("Arg"), memory.getBoolean("Tr")));
            }
        }
        return line;
    }

    /**
     * An empty value becomes "?"; a set Tr flag means the value is a translation key rather than
     * display text.
     */
    private static String text(String value, boolean translate) {
        if (value.isEmpty()) return "?";
        return translate ? I18n.get(value) : value;
    }

    /** How far back a memory happened, worded for a human rather than left as raw ticks. */
    private static String ago(long ticks) {
        // Divides by 24000 ticks per in-game day, with negative ages counted as zero. Example:
        // 23999 ticks reads as today, 24000 as one day, and 50000 as two days.
        long days = Math.max(0, ticks) / 24000L;
        return days <= 0 ? I18n.get(KEY + "ago.today")
            : days == 1 ? I18n.get(KEY + "ago.day")
            : I18n.get(KEY + "ago.days", days);
    }

    /** A contiguous run that stops at the first missing number. */
    private static void collect(String prefix, List<String> out) {
        // Appends without clearing, so callers can pool several prefixes into one list. Example:
        // if .1, .2 and .4 exist but .3 does not, only .1 and .2 are added.
        for (int i = 1; i <= MAX_LINES; i++) {
            String key = prefix + "." + i;
            if (!I18n.exists(key)) return;
            out.add(key);
        }
    }

    private boolean beast() {
        // A player snapshot is never treated as a beast, whatever its Kind value says.
        return !player() && LifeData.Kind.byId(data.getInt("Kind")) == LifeData.Kind.BEAST;
    }

    // Taken from the snapshot payload, not from the entity.
    private boolean player() {
        return data.getBoolean("Player");
    }

    private Personality personality() {
        // An absent tag reads as 0, so a missing Personality maps to whatever id 0 is.
        return Personality.byId(data.getInt("Personality"));
    }

    private RelationStage stage() {
        return RelationStage.byId(data.getInt("Stage"));
    }

    /** The name sent in the snapshot, else the entity's display name, else a placeholder. */
    private Component name() {
        // Name holds a JSON chat component; a parse that returns null falls through to the
        // entity's own display name.
        String json = data.getString("Name");
        if (!json.isEmpty() && minecraft != null && minecraft.level != null) {
            MutableComponent parsed = Component.Serializer.fromJson(json, minecraft.level.registryAccess());
            if (parsed != null) return parsed;
        }
        LivingEntity living = entity();
        return living != null ? living.getDisplayName() : Component.translatable(KEY + "unknown");
    }

    @Nullable
    private LivingEntity entity() {
        // Looked up by id on every call, so this returns null once the entity unloads or when no
        // level is present.
        if (minecraft == null || minecraft.level == null) return null;
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    protected void init() {
        super.init();
        // Rebuilt on each init, so it always uses the screen's current font.
        kit = new NightmareFrameKit(font);
    }

    // Closes when the subject is gone, dead, or farther than CLOSE_RANGE blocks away.
    @Override
    public void tick() {
        super.tick();
        // Counts the ticks this screen has been open.
        ticks++;
        LivingEntity living = entity();
        // Checked every tick, so the screen also closes when the player walks away without
        // clicking anything.
        if (living == null || !living.isAlive()
        || minecraft == null || minecraft.player == null
        || minecraft.player.distanceToSqr(living) > CLOSE_RANGE * CLOSE_RANGE) onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /** Draws nothing; render dims the screen itself. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Guards against a frame drawn before init has created the kit.
        if (kit == null) kit = new NightmareFrameKit(font);
        // Hit areas from the previous frame are discarded, so clicks and tooltips only match what
        // this frame draws.
        buttons.clear();
        hovers.clear();
        // Full-screen translucent dim, standing in for the default background that
        // renderBackground no longer draws.
        graphics.fill(0, 0, width, height, 0x9A07040A);
        // The frame is at most 430 by 286, shrinking to leave 8px and 6px margins, then centred.
        // Example: a 400px-wide window gives w = 384 and x = 8.
        int w = Math.min(430, width - 16);
        int h = Math.min(286, height - 12);
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        kit.drawFrame(graphics, x, y, w, h, PALETTE);
        renderHeader(graphics, x, y, w);
        int bodyTop = y + 46;
        int bodyBottom = y + h - 10;
        // A quarter of the frame width, clamped to 84..108: w 430 gives 107, while w 300 gives 75,
        // raised to 84.
        int portraitW = Math.max(84, Math.min(108, w / 4));
        renderPortrait(graphics, x + 10, bodyTop, portraitW, bodyBottom - bodyTop, mouseX, mouseY);
        // Same rule clamped to 96..118. The action column is anchored to the right edge, 10px in.
        int actionsW = Math.max(96, Math.min(118, w / 4));
        int actionsX = x + w - 10 - actionsW;
        renderActions(graphics, actionsX, bodyTop, actionsW, bodyBottom - bodyTop, mouseX, mouseY);
        // The middle column takes whatever lies between, with 8px gaps. With w 430 and x 0: midX =
        // 125, actionsX = 313, so midW = 180.
        int midX = x + 10 + portraitW + 8;
        int midW = actionsX - 8 - midX;
        // About a third of the body height, clamped to 46..62. A 286px frame has a 230px body, a
        // third of which is 76, capped at 62.
        int replyH = Math.min(62, Math.max(46, (bodyBottom - bodyTop) / 3));
        // The profile panel fills the rest of the middle column above the reply box, with a 6px
        // gap between them.
        renderInfo(graphics, midX, bodyTop, midW, bodyBottom - bodyTop - replyH - 6, mouseX, mouseY);
        renderReply(graphics, midX, bodyBottom - replyH, midW, replyH);
        // At most one tooltip per frame: buttons first, then the hover list.
        for (Button button : buttons) {
            if (inside(mouseX, mouseY, button.x(), button.y(), button.w(), button.h()) && !button.tooltip().isEmpty()) {
                graphics.renderComponentTooltip(font, button.tooltip(), mouseX, mouseY);
                return;
            }
        }
        for (Hover hover : hovers) {
            if (inside(mouseX, mouseY, hover.x(), hover.y(), hover.w(), hover.h())) {
                graphics.renderComponentTooltip(font, hover.lines(), mouseX, mouseY);
                return;
            }
        }
    }

    private void renderHeader(GuiGraphics graphics, int x, int y, int w) {
        Component name = name();
        String species = I18n.get(data.getString("Species"));
        // The name gets at most half the frame width; the subtitle is right-aligned in the other
        // half.
        graphics.drawString(font, kit.truncateToWidth(name.getString(), w / 2), x + 12, y + 12, PALETTE.edgeColor(), false);
        String subtitle = player() ? I18n.get(SOCIAL + "screen.subtitle")
        : beast() ? I18n.get(KEY + "subtitle.beast", species)
        : I18n.get(KEY + "subtitle", species, I18n.get(personality().langKey()));
        kit.drawRightAlignedString(graphics, kit.truncateToWidth(subtitle, w / 2 - 20), x + w - 12, y + 12, PALETTE.textMuted());
        // The right edge for the next header pill; each headerPill call moves it left.
        int px = x + w - 12;
        // Beasts show no memory, rumour or request pills.
        if (!beast()) {
            if (!player()) {
                // Pills are laid out right to left, so the memory pill sits at the far right with
                // the rumour pill beside it.
                px = headerPill(graphics, px, y + 23, I18n.get(KEY + "memories", data.getList("Memories", Tag.TAG_COMPOUND).size()), 0xFFFFD47E, memoryLines());
                px = headerPill(graphics, px, y + 23, I18n.get(KEY + "rumours", data.getList("Gossip", Tag.TAG_COMPOUND).size()), 0xFFB8B0CF, rumourLines());
            }
            // The request pill appears for players too, whenever the snapshot carries a Request
            // compound.
            if (data.contains("Request", Tag.TAG_COMPOUND)) px = headerPill(graphics, px, y + 23, I18n.get(KEY + "request"), PALETTE.warningColor(), requestLines());
        }
        String hint = I18n.get(player() ? SOCIAL + "screen.hint" : KEY + "hint");
        // The hint stops short of the leftmost pill and keeps at least 10px of width.
        graphics.drawString(font, kit.truncateToWidth(hint, Math.max(10, px - x - 18)), x + 12, y + 25, PALETTE.textDim(), false);
    }

    /** One right-aligned header tag, with the detail on hover instead of squeezed into the pill. */
    private int headerPill(GuiGraphics graphics, int right, int y, String label, int color, List<Component> tip) {
        // The width follows pillWidth's formula: 0.75 of the label's font width plus 12px. A 40px
        // label gives 42. The returned edge leaves a 4px gap before the next pill.
        int pw = Math.round(font.width(label) * 0.75f) + 12;
        int left = right - pw;
        // Alpha 58 gives a translucent fill behind the full-color border.
        kit.drawStatusPill(graphics, left, y, pw, 12, label, withAlpha(color, 58), color, PALETTE.textMain());
        hovers.add(new Hover(left, y, pw, 12, tip));
        return left - 4;
    }

    private List<Component> memoryLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(KEY + "memories.title").withStyle(ChatFormatting.GOLD));
        // Newest first.
        List<Tag> entries = new ArrayList<>(data.getList("Memories", Tag.TAG_COMPOUND));
        // Sorting a copy by ascending Age leaves the snapshot list itself unchanged.
        entries.sort((a, b) -> Long.compare(((CompoundTag)a).getLong("Age"), ((CompoundTag)b).getLong("Age")));
        for (Tag raw : entries) {
            CompoundTag entry = (CompoundTag)raw;
            lines.add(Component.translatable(KEY + "memory." + entry.getString("Kind"),
                    text(entry.getString("Arg"), entry.getBoolean("Tr")))
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("  " + ago(entry.getLong("Age"))).withStyle(ChatFormatting.DARK_GRAY)));
        }
        // The "none" line appears only when there are no memories, so the tooltip never shows just
        // its title.
        if (entries.isEmpty()) lines.add(Component.translatable(KEY + "memories.none").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    // Twisted rumours are marked as such.
    private List<Component> rumourLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(KEY + "rumours.title").withStyle(ChatFormatting.GOLD));
        // Subject is used as sent, while Other is translated when OtherTr is set.
        for (Tag raw : data.getList("Gossip", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag)raw;
            MutableComponent line = Component.translatable(KEY + "rumour." + entry.getString("Kind"),
                entry.getString("Subject"), text(entry.getString("Other"), entry.getBoolean("OtherTr"))).withStyle(ChatFormatting.GRAY);
            if (entry.getBoolean("Twisted")) line.append(Component.translatable(KEY + "rumour.twisted").withStyle(ChatFormatting.DARK_PURPLE));
            lines.add(line);
        }
        // A size of 1 means only the title was added, so no rumours arrived.
        if (lines.size() == 1) lines.add(Component.translatable(KEY + "rumours.none").withStyle(ChatFormatting.DARK_GRAY));
        // The hint line always closes the tooltip, even when it shows no rumours.
        lines.add(Component.translatable(KEY + "rumours.hint").withStyle(ChatFormatting.DARK_AQUA));
        return lines;
    }

    private List<Component> requestLines() {
        // Only called when the snapshot contains a Request compound; renderHeader checks for it
        // first.
        CompoundTag request = data.getCompound("Request");
        String kind = request.getString("Kind");
        boolean accepted = request.getBoolean("Accepted");
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(KEY + "request.title").withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable(KEY + "request." + kind, text(request.getString("Name"), request.getBoolean("Tr"))).withStyle(ChatFormatting.YELLOW));
        lines.add(Component.translatable(KEY + "request." + kind + ".how").withStyle(ChatFormatting.GRAY));
        // Time left once accepted, otherwise time left to answer.
        lines.add(Component.translatable(KEY + (accepted ? "request.left" : "request.answer"),
                time((int)Math.min(Integer.MAX_VALUE, request.getLong("Remaining")))).withStyle(accepted ? ChatFormatting.DARK_AQUA : ChatFormatting.RED));
        return lines;
    }

    /** The portrait, the bond stage pill, and the romance or beast pill below it. */
    private void renderPortrait(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        kit.drawPanel(graphics, x, y, w, h, PALETTE);
        RelationStage stage = stage();
        // Leaves space below for two 13px pills, at pillY and pillY + 16.
        int pillY = y + h - 34;
        LivingEntity living = entity();
        if (living != null) {
            // Entity preview that follows the mouse, clipped to the area above the pills.
            int areaTop = y + 18;
            int areaBottom = pillY - 4;
            // Fits the larger of the model's height and 1.2 times its width into the preview area,
            // with the scale clamped to 6..52. Example: a 150px area with a 1.8-high, 0.6-wide
            // entity gives 140 / 1.8 ≈ 77, capped at 52. The 0.5 floor keeps tiny hitboxes from
            // blowing up the scale.
            float size = Math.max(living.getBbHeight(), living.getBbWidth() * 1.2f);
            int scale = (int)Mth.clamp((areaBottom - areaTop - 10) / Math.max(0.5f, size), 6f, 52f);
            // The scissor keeps tall or wide models from drawing over the title or the pills.
            graphics.enableScissor(x + 2, areaTop, x + w - 2, areaBottom);
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, x + 4, areaTop, x + w - 4, areaBottom, scale, 0.0625f,
                    mouseX, mouseY, living);
            graphics.disableScissor();
        }
        graphics.drawCenteredString(font, I18n.get(KEY + "bond"), x + w / 2, y + 7, PALETTE.textMain());
        String stageName = I18n.get(stage.langKey());
        // The pill is tinted and bordered with the stage's own color, and its hover gives the
        // stage name and description.
        kit.drawStatusPill(graphics, x + 6, pillY, w - 12, 13, stageName, withAlpha(stage.color(), 64), stage.color(), PALETTE.textMain());
        hovers.add(new Hover(x + 6, pillY, w - 12, 13, List.of(
            Component.translatable(stage.langKey()).withStyle(ChatFormatting.GOLD),
            Component.translatable(stage.langKey() + ".desc").withStyle(ChatFormatting.GRAY))));
        RomanceStage romance = RomanceStage.byId(data.getInt("Romance"));
        // The romance pill takes the second slot; the beast tag uses that slot only when there is
        // no romance stage.
        if (romance != RomanceStage.NONE) {
            kit.drawStatusPill(graphics, x + 6, pillY + 16, w - 12, 13, I18n.get(romance.langKey()), withAlpha(PALETTE.accentColor(), 64), PALETTE.accentColor(), PALETTE.textMain());
            hovers.add(new Hover(x + 6, pillY + 16, w - 12, 13, List.of(
                Component.translatable(romance.langKey()).withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable(romance.langKey() + ".desc").withStyle(ChatFormatting.GRAY))));
        } else if (beast()) {
            kit.drawStatusPill(graphics, x + 6, pillY + 16, w - 12, 13, I18n.get(KEY + "beast"), withAlpha(PALETTE.supportColor(), 64), PALETTE.supportColor(), PALETTE.textMuted());
        }
    }

    /**
     * The profile panel: personality, traits, bars, conditions, states and relations.
     * Every value has a label, a visual, and a hover tooltip that explains it.
     */
    private void renderInfo(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        kit.drawPanel(graphics, x, y, w, h, PALETTE);
        // Set before any pill row is drawn, so wrapped rows stop 3px above the panel's bottom
        // edge.
        pillBottom = y + h - 3;
        // The panel header returns the y just below it; the extra 2px separates the first row.
        int cy = kit.renderPanelHeader(graphics, x, y, w, I18n.get(KEY + "profile"), "", PALETTE) + 2;
        int left = x + 8;
        int right = x + w - 8;
        // Player profiles show only affection, respect and relations: no personality, mood,
        // conditions or states.
        if (player()) {
            cy = bar(graphics, left, cy + 2, right, I18n.get(KEY + "affection"), data.getFloat("Affection"),
                    PALETTE.accentColor(), List.of(Component.translatable(SOCIAL + "screen.affection.tip").withStyle(ChatFormatting.GRAY)));
            cy = bar(graphics, left, cy, right, I18n.get(KEY + "respect"), data.getFloat("Respect"),
                    0xFF78CFFF, List.of(Component.translatable(SOCIAL + "screen.respect.tip").withStyle(ChatFormatting.GRAY)));
            renderRelations(graphics, left, cy + 2, right, y + h);
            return;
        }
        if (!beast()) {
            Personality personality = personality();
            cy = pillRow(graphics, left, cy, right, List.of(I18n.get(personality.langKey())), List.of(personality.color()),
                List.of(List.of(Component.translatable(personality.langKey()).withStyle(ChatFormatting.GOLD),
                    Component.translatable(personality.langKey() + ".desc").withStyle(ChatFormatting.GRAY))), I18n.get(KEY + "personality"));
            List<String> names = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            List<List<Component>> tips = new ArrayList<>();
            // Unlike conditions, an empty trait list skips the whole row, label included.
            for (int id : data.getIntArray("Traits")) {
                LifeTrait trait = LifeTrait.byId(id);
                names.add(I18n.get(trait.langKey()));
                colors.add(trait.color());
                tips.add(List.of(Component.translatable(trait.langKey()).withStyle(ChatFormatting.AQUA),
                    Component.translatable(trait.langKey() + ".desc").withStyle(ChatFormatting.GRAY)));
            }
            if (!names.isEmpty()) {
                cy = pillRow(graphics, left, cy, right, names, colors, tips, I18n.get(KEY + "traits"));
            }
        }
        float mood = data.getFloat("Mood");
        // The band supplies both the mood bar color and the tooltip title; the tooltip also shows
        // mood and baseline rounded.
        MoodBand band = MoodBand.of(mood);
        cy = bar(graphics, left, cy + 2, right, I18n.get(KEY + "mood"), mood, band.color(), List.of(
            Component.translatable(band.langKey()).withStyle(ChatFormatting.YELLOW),
            Component.translatable(KEY + "mood.tip", Math.round(mood), Math.round(data.getFloat("Baseline"))).withStyle(ChatFormatting.GRAY)));
        cy = bar(graphics, left, cy, right, I18n.get(KEY + "affection"), data.getFloat("Affection"), PALETTE.accentColor(),
            List.of(Component.translatable(KEY + "affection.tip").withStyle(ChatFormatting.GRAY)));
        cy = bar(graphics, left, cy, right, I18n.get(KEY + "respect"), data.getFloat("Respect"), 0xFF78CFFF,
            List.of(Component.translatable(KEY + "respect.tip").withStyle(ChatFormatting.GRAY)));
        List<String> names = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<List<Component>> tips = new ArrayList<>();
        for (Tag raw : data.getList("Conditions", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag)raw;
            Condition condition = Condition.byId(entry.getInt("Type"));
            // Severity arrives as a fraction and is shown as a percentage: 0.35 becomes "35%".
            int severity = Math.round(entry.getFloat("Severity") * 100f);
            names.add(I18n.get(condition.langKey()));
            colors.add(condition.color());
            tips.add(List.of(Component.translatable(condition.langKey()).withStyle(condition.positive() ? ChatFormatting.GREEN : ChatFormatting.RED),
                Component.translatable(condition.langKey() + ".desc").withStyle(ChatFormatting.GRAY),
                Component.translatable(KEY + "condition.tip", severity + "%", time(entry.getInt("Remaining"))).withStyle(ChatFormatting.DARK_GRAY)));
        }
        if (names.isEmpty()) {
            // An empty section still shows its label, inline at the pill-row baseline.
            graphics.drawString(font, I18n.get(KEY + "conditions") + "  " + I18n.get(KEY + "conditions.none"),
                left, cy + 3, PALETTE.textDim(), false);
            // Advances by the same 15px that a single pill row would.
            cy += 15;
        } else {
            cy = pillRow(graphics, left, cy, right, names, colors, tips, I18n.get(KEY + "conditions"));
        }
        int[] states = data.getIntArray("States");
        // The states section is left out entirely, label included, when the array is empty.
        if (states.length > 0) {
            List<String> stateNames = new ArrayList<>();
            List<Integer> stateColors = new ArrayList<>();
            List<List<Component>> stateTips = new ArrayList<>();
            for (int id : states) {
                LifeState state = LifeState.byId(id);
                stateNames.add(I18n.get(state.langKey()));
                stateColors.add(state.color());
                stateTips.add(List.of(Component.translatable(state.langKey()).withStyle(state.positive() ? ChatFormatting.GREEN : ChatFormatting.RED),
                    Component.translatable(state.langKey() + ".desc").withStyle(ChatFormatting.GRAY)));
            }
            cy = pillRow(graphics, left, cy, right, stateNames, stateColors, stateTips, I18n.get(KEY + "states"));
        }
        // Relations get whatever height remains down to the panel bottom; renderRelations skips
        // itself when less than 12px is left.
        renderRelations(graphics, left, cy, right, y + h);
    }

    /**
     * Relation pills with a hover for each, plus a pending romance request if there is one.
     * Skipped for beasts and when there is no room left.
     */
    private void renderRelations(GuiGraphics graphics, int left, int cy, int right, int bottom) {
        // Needs 12px of room below cy, the height of one pill.
        if (beast() || cy + 12 > bottom) return;
        List<String> names = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<List<Component>> tips = new ArrayList<>();
        for (Tag raw : data.getList("Relations", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag)raw;
            String kind = entry.getString("Kind");
            String name = entry.getString("Name");
            int value = entry.getInt("Value");
            // The short label uses the name cut at " of ", while the tooltip title keeps the full
            // name.
            names.add(I18n.get(KEY + "relation." + kind + ".short", shortName(name)));
            colors.add(relationColor(kind));
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(name).withStyle(ChatFormatting.GOLD));
            // For a partner, Value is a RomanceStage id; for other kinds it is shown as a plain
            // number further down.
            if (kind.equals("partner")) {
                tip.add(Component.translatable(RomanceStage.byId(value).langKey()).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                tip.add(Component.translatable(KEY + "relation." + kind).withStyle(ChatFormatting.GRAY));
            }
            if (entry.getBoolean("BestFriend")) {
                tip.add(Component.translatable(KEY + "relation.best_friend").withStyle(ChatFormatting.GRAY));
            }
            // The affection line appears only for best friends, rivals, and entries flagged
            // BestFriend.
            if (kind.equals("best_friend") || kind.equals("rival") || entry.getBoolean("BestFriend")) {
                tip.add(Component.translatable(KEY + "relation.affection", kind.equals("crush") ? entry.getInt("Affection") : value).withStyle(ChatFormatting.DARK_GRAY));
            }
            tips.add(tip);
        }
        // A pending romance request becomes one more pill, in the warning color, at the end of the
        // row.
        if (data.contains("Pending")) {
            names.add(I18n.get(KEY + "relation.pending.short", shortName(data.getString("Pending"))));
            colors.add(PALETTE.warningColor());
            tips.add(List.of(Component.translatable(KEY + "relation.pending." + RomanceStage.byId(data.getInt("PendingKind")).key(),
                name(), data.getString("Pending")).withStyle(ChatFormatting.YELLOW)));
        }
        if (names.isEmpty()) {
            // Same inline-label treatment as conditions.
            graphics.drawString(font, I18n.get(KEY + "relations") + "  " + I18n.get(KEY + "relations.none"),
                left, cy + 3, PALETTE.textDim(), false);
            return;
        }
        // The next free y returned by pillRow is unused, since relations are the last section.
        pillRow(graphics, left, cy, right, names, colors, tips, I18n.get(KEY + "relations"));
    }

    private static String shortName(String name) {
        // Cuts at the first " of ". Example: "Rook of Eastwatch" gives "Rook". A name that starts
        // with " of " (cut = 0) stays whole.
        int cut = name.indexOf(" of ");
        return cut > 0 ? name.substring(0, cut) : name;
    }

    // One color per kind.
    private static int relationColor(String kind) {
        // Unknown kinds fall back to the default color.
        return switch (kind) {
            case "partner", "crush" -> 0xFFFF8FB6;
            case "best_friend" -> 0xFFA5F0C9;
            case "rival" -> 0xFFFF7A5C;
            case "parent", "child" -> 0xFFFFD47E;
            default -> 0xFFB8B0CF;
        };
    }

    /** Just the pill's width, for places that must size things before drawing. */
    private int pillWidth(String label) {
        // Must stay in step with headerPill's width formula, because pillRow sizes pills, and the
        // "+N" pill, with this.
        return Math.round(font.width(label) * 0.75f) + 12;
    }

    /** Wrapping pill row with hover detail. It returns the next free y so it can be stacked. */
    private int pillRow(GuiGraphics graphics, int left, int y, int right, List<String> labels, List<Integer> colors, List<List<Component>> tips, String title) {
        graphics.drawString(font, title, left, y + 3, PALETTE.textMuted(), false);
        // Pills start at least 56px from the left so that rows with short titles line up.
        int rowX = left + Math.max(56, font.width(title) + 6);
        int[] widths = new int[labels.size()];
        for (int i = 0; i < widths.length; i++) widths[i] = pillWidth(labels.get(i));
        // The rows that fit above pillBottom; overflow past the last one folds into "+N".
        int maxRows = Math.max(1, (pillBottom - y + 2) / 14);
        // The "+N" width is measured for the full label count, which has at least as many digits
        // as any real overflow count, so it reserves enough room. The result is how many pills get
        // drawn.
        int shown = PillFlow.fit(widths, rowX, right, maxRows, pillWidth("+" + labels.size()), 4);
        int px = rowX, py = y;
        for (int i = 0; i < shown; i++) {
            // Wraps only when the pill is not already at the row start; a pill wider than the row
            // is placed alone and its width clamped to the right edge.
            if (px + widths[i] > right && px > rowX) { px = rowX; py += 14; }
            int color = colors.get(i);
            kit.drawStatusPill(graphics, px, py, Math.min(widths[i], right - px), 12, labels.get(i), withAlpha(color, 58), color, PALETTE.textMain());
            hovers.add(new Hover(px, py, Math.min(widths[i], right - px), 12, tips.get(i)));
            px += widths[i] + 4;
        }
        if (shown < labels.size()) {
            String more = "+" + (labels.size() - shown);
            int moreWidth = pillWidth(more);
            if (px + moreWidth > right && px > rowX) { px = rowX; py += 14; }
            List<Component> rest = new ArrayList<>();
            // The "+N" tooltip joins the tooltips of every hidden pill, in order.
            for (int i = shown; i < labels.size(); i++) rest.addAll(tips.get(i));
            kit.drawStatusPill(graphics, px, py, moreWidth, 12, more, withAlpha(PALETTE.supportColor(), 58), PALETTE.supportColor(), PALETTE.textMain());
            hovers.add(new Hover(px, py, moreWidth, 12, rest));
        }
        // 15px below the last row used, so stacked sections leave a 1px gap below 14px rows.
        return py + 15;
    }

    /** Centered meter in -100..100. Returns the y below the row so calls can be stacked. */
    private int bar(GuiGraphics graphics, int left, int y, int right, String label, float value, int color, List<Component> tip) {
        graphics.drawString(font, label, left, y + 2, PALETTE.textMuted(), false);
        // A 56px label column comes first; the bar leaves 30px on the right for the number and is
        // never narrower than 20px.
        int bx = left + 56;
        int bw = Math.max(20, right - bx - 30);
        int bh = 8;
        int by = y + 2;
        graphics.fill(bx, by, bx + bw, by + bh, 0xA010141D);
        int mid = bx + bw / 2;
        // The fill runs from the centre, by half the bar width times the clamped value. Example:
        // bw 100 and value 40 fill 20px to the right in the given color; value -150 clamps to -1
        // and fills all 50px to the left in the negative color.
        int fill = Math.round(bw / 2f * Mth.clamp(value / 100f, -1f, 1f));
        if (fill > 0) graphics.fill(mid, by + 1, mid + fill, by + bh - 1, color);
        else if (fill < 0) graphics.fill(mid + fill, by + 1, mid, by + bh - 1, PALETTE.negativeColor());
        // Tick marks at the quarter points mark -50, 0 and +50.
        for (int step = 1; step < 4; step++) {
            int tx = bx + bw * step / 4;
            graphics.fill(tx, by, tx + 1, by + 2, 0x60FFFFFF);
        }
        graphics.fill(mid, by - 1, mid + 1, by + bh + 1, PALETTE.textMuted());
        graphics.fill(bx, by, bx + bw, by + 1, PALETTE.supportColor());
        graphics.fill(bx, by + bh - 1, bx + bw, by + bh, PALETTE.supportColor());
        String number = Integer.toString(Math.round(value));
        // The number is rounded and drawn in the negative color below zero, matching the fill.
        kit.drawRightAlignedString(graphics, number, right, y + 2, value >= 0f ? PALETTE.textMain() : PALETTE.negativeColor());
        // The hover covers the whole row, label and number included, not only the bar.
        hovers.add(new Hover(left, y, right - left, 12, tip));
        return y + 13;
    }

    /** The vertical action list: the basic actions, plus extra ones listed in the snapshot. */
    private void renderActions(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        kit.drawPanel(graphics, x, y, w, h, PALETTE);
        graphics.drawCenteredString(font, I18n.get(KEY + "actions"), x + w / 2, y + 7, PALETTE.textMain());
        List<TalkAction> actions = new ArrayList<>();
        for (TalkAction action : TalkAction.values()) {
            // Beasts keep only beast-allowed basic actions, and players never get ASK.
            if (action.basic() && (!beast() || action.beastAllowed()) && !(player() && action == TalkAction.ASK)) actions.add(action);
        }
        // Extra actions are added in the order of the Show array; unknown ids and duplicates are
        // skipped.
        for (int id : data.getIntArray("Show")) {
            TalkAction action = TalkAction.byId(id);
            if (action != null && !action.basic() && !actions.contains(action)) actions.add(action);
        }
        int top = y + 20;
        int gap = 2;
        // The space left after gaps is split evenly, clamped to 9..18px. Example: h 230 with 8
        // actions gives (230 - 26 - 14) / 8 = 23, capped at 18. Math.max(1, ...) avoids dividing
        // by zero when the list is empty.
        int bh = Mth.clamp((h - 26 - gap * (actions.size() - 1)) / Math.max(1, actions.size()), 9, 18);
        // Indexed by action ordinal; the length check below keeps a short array from being read
        // out of bounds.
        int[] odds = data.getIntArray("Odds");
        ItemStack held = minecraft != null && minecraft.player != null
        ? minecraft.player.getMainHandItem() : ItemStack.EMPTY;
        ItemStack off = minecraft != null && minecraft.player != null
        ? minecraft.player.getOffhandItem() : ItemStack.EMPTY;
        // Propose needs an engagement ring in either hand.
        boolean ring = held.is(TRNightmareItems.ENGAGEMENT_RING.get()) || off.is(TRNightmareItems.ENGAGEMENT_RING.get());
        for (int i = 0; i < actions.size(); i++) {
            TalkAction action = actions.get(i);
            int by = top + i * (bh + gap);
            boolean player = player();
            // Players see their own labels for TRAIN and DISMISS; beasts show HUG under the "pet"
            // label.
            String label = player
                ? I18n.get(action == TalkAction.TRAIN ? SOCIAL + "action.spar"
                    : action == TalkAction.DISMISS ? SOCIAL + "action.dismiss"
                    : KEY + "action." + action.key())
                : I18n.get(KEY + "action." + (beast() && action == TalkAction.HUG ? "pet" : action.key()));
            // Only these two conditions disable a button; the notes added below, such as the flirt
            // lock, are tooltip text only.
            boolean enabled = (action != TalkAction.GIFT || !held.isEmpty())
                && (action != TalkAction.PROPOSE || ring);
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(label).withStyle(ChatFormatting.GOLD));
            tip.add(Component.translatable((player ? SOCIAL : KEY) + "action." + action.key() + ".desc").withStyle(ChatFormatting.GRAY));
            // Odds are shown only for rolled actions toward non-players, as a word rather than the
            // percentage.
            if (!player && action.rolled() && action.ordinal() < odds.length) {
                tip.add(Component.translatable(KEY + "odds", Component.translatable(KEY + "odds." + oddsWord(odds[action.ordinal()])))
                    .withStyle(ChatFormatting.DARK_AQUA));
            }
            if (action == TalkAction.GIFT) tip.add(held.isEmpty()
                ? Component.translatable(KEY + "gift.empty").withStyle(ChatFormatting.RED)
                : Component.translatable(KEY + "gift.held", held.getHoverName()).withStyle(ChatFormatting.YELLOW));
            // Flirting gets a locked note when the snapshot does not allow it.
            if (!player && action == TalkAction.FLIRT && !data.getBoolean("Flirt")) {
                tip.add(Component.translatable(KEY + "flirt.locked").withStyle(ChatFormatting.RED));
            }
            if (action == TalkAction.PROPOSE && !ring) tip.add(Component.translatable(KEY + "propose.ring").withStyle(ChatFormatting.RED));
            if ((action == TalkAction.ACCEPT_REQUEST || action == TalkAction.DECLINE_REQUEST) && data.contains("Request", Tag.TAG_COMPOUND)) {
                CompoundTag request = data.getCompound("Request");
                tip.add(Component.translatable(KEY + "request." + request.getString("Kind"),
                    text(request.getString("Name"), request.getBoolean("Tr"))).withStyle(ChatFormatting.YELLOW));
            }
            if ((action == TalkAction.APPROVE || action == TalkAction.DENY) && data.contains("Pending")) {
                tip.add(Component.translatable(KEY + "relation.pending." + RomanceStage.byId(data.getInt("PendingKind")).key(),
                    name(), data.getString("Pending")).withStyle(ChatFormatting.YELLOW));
            }
            boolean hovered = inside(mouseX, mouseY, x + 6, by, w - 12, bh);
            kit.drawButton(graphics, x + 6, by, w - 12, bh, enabled, hovered, kit.truncateToWidth(label, w - 18), PALETTE);
            // mouseClicked tests these stored records, so a click is matched against the layout of
            // the most recent frame.
            buttons.add(new Button(x + 6, by, w - 12, bh, action, enabled, label, tip));
        }
    }

    private static String oddsWord(int percent) {
        // Example: 80 reads as good, 60 as fair, 40 as risky, and 10 as poor.
        if (percent >= 75) return "good";
        if (percent >= 50) return "fair";
        if (percent >= 30) return "risky";
        return "poor";
    }

    private void renderReply(GuiGraphics graphics, int x, int y, int w, int h) {
        kit.drawPanel(graphics, x, y, w, h, PALETTE);
        String speaker = kit.truncateToWidth(player() ? I18n.get(SOCIAL + "screen.speaker") : name().getString(), w - 20);
        graphics.drawString(font, speaker, x + 10, y + 7, PALETTE.edgeColor(), false);
        String text;
        if (player()) {
            // Before any reply, the idle line names the other player; later replies are shown as
            // they are.
            text = replyText == null ? I18n.get(SOCIAL + "screen.idle", name().getString()) : replyText;
        } else {
            // The idle line follows the current mood band; a subordinate's reply is wrapped in
            // quotes.
            text = replyText == null
                ? I18n.get(KEY + "idle." + MoodBand.of(data.getFloat("Mood")).key())
                : "\"" + replyText + "\"";
        }
        // The idle line is dimmed; an actual reply uses the success or failure color chosen in
        // update.
        int color = replyText == null ? PALETTE.textDim() : replyColor;
        int ty = y + 20;
        // As many wrapped lines as the box has room for.
        int maxLines = Math.max(1, (h - 34) / 10 + 1);
        List<String> lines = kit.wrapPlainText(text, w - 20);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            graphics.drawString(font, lines.get(i), x + 10, ty + i * 10, color, false);
        }
        int dx = x + 10;
        // The note pills share one row, 15px above the panel's bottom edge.
        int dy = y + h - 15;
        // The crush and milestone pills are always drawn; only the delta pills below check the
        // remaining width.
        if (crush) {
            String note = I18n.get(KEY + "crush");
            int pw = Math.round(font.width(note) * 0.75f) + 10;
            kit.drawStatusPill(graphics, dx, dy, pw, 11, note, withAlpha(PALETTE.accentColor(), 80), PALETTE.accentColor(), PALETTE.textMain());
            dx += pw + 4;
        }
        if (!milestone.isEmpty()) {
            String note = I18n.get(KEY + "milestone." + milestone);
            int pw = Math.round(font.width(note) * 0.75f) + 10;
            kit.drawStatusPill(graphics, dx, dy, pw, 11, note, withAlpha(PALETTE.warningColor(), 80), PALETTE.warningColor(), PALETTE.textMain());
            dx += pw + 4;
        }
        for (int i = 0; i < deltas.size(); i++) {
            String label = deltas.get(i).getString();
            int pw = Math.round(font.width(label) * 0.75f) + 10;
            // Stops at the first delta pill that does not fit, so later ones are not drawn even if
            // they are narrower.
            if (dx + pw > x + w - 6) break;
            int c = deltaColors.get(i);
            kit.drawStatusPill(graphics, dx, dy, pw, 11, label, withAlpha(c, 48), c, PALETTE.textMain());
            dx += pw + 4;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button triggers actions, and disabled buttons are passed over, so the
        // click falls through to the default handling.
        if (button == 0) {
            for (Button entry : buttons) {
                if (!entry.enabled() || !inside(mouseX, mouseY, entry.x(), entry.y(), entry.w(), entry.h())) continue;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                // The server decides the outcome; the screen only sends the chosen action.
                PacketDistributor.sendToServer(new SubordinateTalkPacket(entityId, entry.action().ordinal()));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // The range is half-open: the right and bottom edges are excluded, so touching areas never
        // both match.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and swaps in the low byte of alpha. Example: 0xFFFF8FB6 with alpha 58
        // gives 0x3AFF8FB6.
        return (alpha & 255) << 24 | color & 0x00FFFFFF;
    }

    private static String time(int ticks) {
        // m:ss, or h:mm:ss from an hour up.
        int seconds = Math.max(0, ticks) / 20;
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
