/*
 * Builds and shows a two-page book from an NBT tag: a four-page sheet about one dragon when an
 * entity id is given and the tag holds "Look", otherwise the full codex with a cover, contents,
 * type and form chapters, prose chapters and bestiary lists. Construction fills the raw page list.
 * init then calls flow, which splits prose-only pages into page-sized pieces, inserts blanks so
 * chapter openers land on the left and points contents links at the flowed pages. render draws the
 * current spread and records link hit boxes that mouseClicked reads afterwards. Preview dragons
 * are client-side entities cached per appearance, ticked by tick and dropped in removed.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.entity.ai.mind.Personality;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.feature.codex.MonsterCodex;
import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Monster Codex — a two-page book screen. Each page is a composition of text
 * blocks, bars, a 3D dragon preview and clickable links. {@link #flow()}
 * soft-wraps the prose-only pages into sequential pages that fit the page
 * frame, lays them out into spreads and remaps every link's target.
 */
public class MonsterCodexScreen extends Screen {

    // --- layout ---
    private static final int BOOK_W = 312, BOOK_H = 200;
    private static final int COVER = 0xFF3A2414, COVER_EDGE = 0xFF1C1009, COVER_TRIM = 0xFF8A5A2B;
    private static final int PAGE = 0xFFF3E7C9, PAGE_SHADE = 0xFFE4D3AE;
    private static final int INK = 0xFF3B2A1A, INK_DIM = 0xFF7A6448, TITLE = 0xFF5A1E14, ACCENT = 0xFF8A5A2B;
    private static final int LINK_HOVER = 0xFFB0421F, BAR_BACK = 0xFFCDBB97;

    /**
     * PAGE_TOP is where content starts below the book's top edge, and FOOTER is the strip kept
     * free at the bottom for page numbers and turn buttons; together with BOOK_H they give the 160
     * px content budget used in flow.
     */
    private static final int PREVIEW_H = 74, PAGE_TOP = 12, FOOTER = 28;

    /**
     * drawBar fills value/max of the track, clamped to 0..1, so a value above max shows a full bar
     * and a negative one shows an empty bar.
     */
    private record Bar(Component label, float value, float max, int color) {}
    /**
     * The target starts as a raw page and flow replaces it with the flowed page that is actually
     * shown.
     */
    private record Link(Component text, Page target) {}

    /**
     * A page with only a title and body prose counts as plain: flow replaces it with pieces that
     * carry pre-split lines. Any other page is shown as built, with its body wrapped at draw time.
     */
    private static final class Page {
        @Nullable Component title;       // centered section header
        @Nullable Component subtitle;    // cover only
        boolean cover;
        /** Reflowable prose; each component wraps independently. */
        final List<Component> body = new ArrayList<>();
        /**
         * Bars are drawn after the body and before the after lines, with an extra 2 px gap after
         * the last bar.
         */
        final List<Bar> bars = new ArrayList<>();
        /** Fixed lines that never reflow, drawn dimmed after the bars. */
        final List<Component> after = new ArrayList<>();
        /**
         * Links are drawn last, one every 13 px, and render also records them as clickable boxes.
         */
        final List<Link> links = new ArrayList<>();
        /** Preview look index, 0-12; -1 = no preview. */
        int look = -1;
        /**
         * form indexes FORMS and stage indexes STAGES; together with look they pick the preview's
         * appearance and its cache key.
         */
        int form, stage = 1;
        /** The preview copies the real dragon's appearance when it is loaded. */
        boolean live;
        /** Unseen type: a faint question mark replaces the preview. */
        boolean mystery;
        /** First page of its chapter — paginated to start on the left side. */
        boolean startLeft;
        /** Pre-split prose lines set by the flow pass; null marks a paragraph gap. */
        @Nullable List<FormattedCharSequence> lines;
    }

    /**
     * The order matters: buildGeneral puts indices 0-5 on the first personality page and 6 onward
     * on the second.
     */
    private static final String[] PERSONALITIES =
            {"steady", "brave", "timid", "curious", "lazy", "playful", "grumpy", "loyal", "greedy", "feral", "noble"};
    /**
     * Indexed by Page.form and by the tag's "Form" value after clamping to 0..3.
     */
    private static final String[] FORMS = {"western", "wyvern", "wyrm", "eastern"};
    /**
     * Indexed by the tag's "Stage" value after clamping, and used to build the wild_dragon stage
     * translation key.
     */
    private static final String[] STAGES = {"lesser", "adult", "arch", "lord"};

    /**
     * A negative id means no particular dragon. Otherwise preview uses it to find the loaded
     * entity whose look is copied.
     */
    private final int entityId;
    private final CompoundTag data;
    /**
     * Bitmask of seen dragon types: bit n is set when type n has been encountered.
     */
    private final int discovered;
    /**
     * True while the single-dragon sheet is shown; openFull clears it when switching to the full
     * codex.
     */
    private boolean specific;

    /**
     * Pages as the build methods create them, in reading order, before flow splits and pads them.
     */
    private final List<Page> raw = new ArrayList<>();
    /**
     * Pages as displayed, always an even count after flow, so the spread with index s shows pages
     * 2s and 2s+1.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * One-shot flag that only the next add consumes, marking that page as a chapter opener.
     */
    private boolean nextLeft;
    /**
     * Cached preview entities, keyed "live" for the real dragon's page or "look:form:stage" for
     * the others.
     */
    private final Map<String, WildDragonEntity> previews = new HashMap<>();
    /** Maps each chapter's first flowed piece back to the raw page it came from. */
    private final Map<Page, Page> origin = new HashMap<>();
    /**
     * Rebuilt on every render, so clicks only match links drawn in the latest frame.
     */
    private final List<LinkBox> linkBoxes = new ArrayList<>();
    /**
     * left and top are the book's top-left corner, computed in init from the screen size.
     */
    private int spread, left, top;
    /**
     * Sum of partialTick over rendered frames; it drives the preview sway in renderDragon.
     */
    private float time;
    @Nullable private PageButton next, prev;
    @Nullable private Button full;

    /**
     * The dragon sheet is used only when entityId >= 0 and the tag has "Look"; for example, id -1
     * always builds the general codex.
     */
    public MonsterCodexScreen(int entityId, CompoundTag data) {
        super(Component.translatable("item.trnightmare.monster_codex"));
        this.entityId = entityId;
        this.data = data;
        // A missing "Discovered" key reads as 0, so every type is then shown as unknown.
        this.discovered = data.getInt("Discovered");
        this.specific = entityId >= 0 && data.contains("Look");
        if (specific) buildDragon();
        else buildGeneral();
    }

    /** Opens the codex screen. */
    public static void open(int entityId, CompoundTag data) {
        // setScreen runs init, which performs the first flow over the pages built here.
        Minecraft.getInstance().setScreen(new MonsterCodexScreen(entityId, data));
    }

    // --- content ---

    private static MutableComponent tr(String key, Object... args) {
        // Prefixes every codex key; for example, tr("title") looks up "trnightmare.codex.title"
        // with args as format arguments.
        return Component.translatable("trnightmare.codex." + key, args);
    }

    private boolean known(int look) {
        // Tests bit look; for example, discovered = 5 (binary 101) makes looks 0 and 2 known and
        // look 1 unknown.
        return (discovered & (1 << look)) != 0;
    }

    /**
     * Every build step creates pages through here, so raw keeps reading order and the pending
     * nextLeft flag lands on exactly one page.
     */
    private Page add() {
        Page p = new Page();
        p.startLeft = nextLeft;
        nextLeft = false;
        raw.add(p);
        return p;
    }

    /** Starts a chapter's first page on the left; prose chapters continue right. */
    private Page leftPage() {
        // Sets the flag just before add so this page, and no other, opens on the left side.
        nextLeft = true;
        return add();
    }

    /**
     * Creates a prose-only page from key.title and key.body; for example, text("dragons.1") uses
     * "trnightmare.codex.dragons.1.title". flow splits such pages across as many pages as the text
     * needs.
     */
    private Page text(String key) {
        Page p = add();
        p.title = tr(key + ".title");
        p.body.add(tr(key + ".body"));
        return p;
    }

    private void buildGeneral() {
        // Clearing matters because openFull rebuilds the same instance after the dragon sheet was
        // built.
        raw.clear();
        // Only the 13 type bits are counted, matching the "of 13" shown on the cover.
        int count = Integer.bitCount(discovered & 0x1FFF);

        // cover
        Page cover = add();
        cover.cover = true;
        cover.title = tr("title");
        cover.subtitle = tr("subtitle");
        cover.body.add(tr("recorded", count, 13));
        cover.body.add(tr("cover_hint"));

        // contents — its links are added once every chapter exists
        Page contents = add();
        contents.title = tr("contents");
        // Makes the first dragons page open a new spread on the left.
        nextLeft = true;

        // chapter openings the contents links point to
        Page dragons = null, types = null, forms = null, stages = null, behaviour = null,
                personalities = null, combat = null, care = null;
        Page creatures = null, bosses = null, skills = null, milestones = null;

        // about the Wild Dragons
        dragons = text("dragons.1");
        text("dragons.2");

        // types — '???' for the unseen ones
        for (int look = 0; look < 13; look++) {
            String key = "type." + MonsterCodex.typeKey(look);
            boolean seen = known(look);
            Page l = leftPage();
            if (look == 0) types = l;
            l.title = seen ? tr(key + ".name") : tr("unknown");
            l.look = look;
            l.stage = 1;
            l.mystery = !seen;
            l.after.add(seen ? tr("encountered") : tr("not_encountered"));
            l.after.add(tr("habitat", tr(key + ".habitat")));

            // This right page is prose-only, so it may run to several pages; the next type's left
            // page then gets a blank inserted before it if needed.
            Page r = add();
            r.title = seen ? tr(key + ".name") : tr("unknown");
            if (seen) {
                r.body.add(tr(key + ".desc"));
                r.body.add(tr("breath", tr(key + ".breath")));
                r.body.add(tr("signature", tr(key + ".signature")));
            } else {
                r.body.add(tr("mystery"));
            }
        }

        // forms
        for (int form = 0; form < FORMS.length; form++) {
            // Form previews all use look 0 at stage 1, so only the body shape changes between
            // these spreads.
            Page l = leftPage();
            if (form == 0) forms = l;
            l.title = tr("form." + FORMS[form] + ".name");
            l.look = 0;
            l.form = form;
            l.stage = 1;
            l.after.add(tr("form." + FORMS[form] + ".stats"));
            Page r = add();
            r.title = tr("form." + FORMS[form] + ".name");
            r.body.add(tr("form." + FORMS[form] + ".desc"));
        }

        // life stages
        nextLeft = true;
        stages = text("stages.1");
        text("stages.2");

        // behaviour & mind
        nextLeft = true;
        behaviour = text("behaviour.1");
        text("behaviour.2");

        // personalities, split over two pages
        nextLeft = true;
        // For 11 personalities, half 0 shows the intro plus indices 0-5 and half 1 shows 6-10;
        // both pages carry the same title.
        for (int half = 0; half < 2; half++) {
            Page p = add();
            if (half == 0) personalities = p;
            p.title = tr("personalities.title");
            int from = half == 0 ? 0 : 6, to = half == 0 ? 6 : PERSONALITIES.length;
            if (half == 0) p.body.add(tr("personalities.intro"));
            for (int i = from; i < to; i++) {
                // Each personality becomes its own body component, a bold name, " - " and the
                // description, so each wraps separately with a paragraph gap between.
                p.body.add(Component.empty()
                        .append(tr("personality." + PERSONALITIES[i] + ".name").withStyle(s -> s.withBold(true)))
                        .append(" - ").append(tr("personality." + PERSONALITIES[i] + ".desc")));
            }
        }

        // combat & keeping
        nextLeft = true;
        combat = text("combat.1");
        text("combat.2");
        nextLeft = true;
        care = text("care.1");
        text("care.2");

        // the bestiary chapters, from the Bestiary tag
        CompoundTag b = data.getCompound("Bestiary");
        // Each bestiary method returns its single page so the contents can link to it.
        nextLeft = true; creatures = bestiaryCreatures(b);
        nextLeft = true; bosses = bestiaryBosses(b);
        nextLeft = true; skills = bestiarySkills(b);
        nextLeft = true; milestones = bestiaryMilestones(b);

        // link targets are remapped to their flowed pages by the flow pass
        contents.links.add(new Link(tr("chapter.dragons"), dragons));
        contents.links.add(new Link(tr("chapter.types"), types));
        contents.links.add(new Link(tr("chapter.forms"), forms));
        contents.links.add(new Link(tr("chapter.stages"), stages));
        contents.links.add(new Link(tr("chapter.behaviour"), behaviour));
        contents.links.add(new Link(tr("chapter.personalities"), personalities));
        contents.links.add(new Link(tr("chapter.combat"), combat));
        contents.links.add(new Link(tr("chapter.care"), care));
        contents.links.add(new Link(tr("chapter.creatures"), creatures));
        contents.links.add(new Link(tr("chapter.bosses"), bosses));
        contents.links.add(new Link(tr("chapter.skills"), skills));
        contents.links.add(new Link(tr("chapter.milestones"), milestones));
    }

    /** Joins the rows into one component, one row per line. */
    private static Component joined(List<Component> lines) {
        // Rows are joined with newlines into one component so they wrap as one paragraph with no
        // gaps between rows; for example, rows A and B become "A\nB".
        MutableComponent out = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) out.append("\n");
            out.append(lines.get(i));
        }
        return out;
    }

    private static int creatureTypes() {
        // Counts registered entity types outside MobCategory.MISC, excluding the player, as the
        // denominator for the creatures chapter.
        int total = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type.getCategory() != MobCategory.MISC && type != EntityType.PLAYER) total++;
        }
        return total;
    }

    @Nullable
    private static Component creatureName(String id) {
        // tryParse gives null on a malformed id, and an id missing from the registry also yields
        // null; callers skip those rows.
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return null;
        return BuiltInRegistries.ENTITY_TYPE.getOptional(key).map(EntityType::getDescription).orElse(null);
    }

    /** A chapter row with the name it sorts by. */
    private record Entry(String sort, Component line) {}

    private Page bestiaryCreatures(CompoundTag b) {
        // "Seen" maps entity id strings to kill counts; rows show the kill suffix only when the
        // count is above 0.
        CompoundTag seen = b.getCompound("Seen");
        List<Entry> rows = new ArrayList<>();
        for (String id : seen.getAllKeys()) {
            Component name = creatureName(id);
            if (name == null) continue; // not a registered entity type
            int kills = seen.getInt(id);
            rows.add(new Entry(name.getString(), Component.empty()
                    .append(name)
                    .append(kills > 0 ? tr("bestiary.kills", kills) : Component.empty())));
        }
        // Rows are sorted case-insensitively by the displayed name, not by id.
        rows.sort(Comparator.comparing(Entry::sort, String.CASE_INSENSITIVE_ORDER));
        Page p = add();
        p.title = tr("bestiary.creatures");
        // The numerator counts only ids that resolved to a registered entity type.
        p.body.add(tr("bestiary.recorded", rows.size(), creatureTypes()));
        p.body.add(rows.isEmpty() ? tr("bestiary.none") : joined(rows.stream().map(Entry::line).toList()));
        return p;
    }

    private Page bestiaryBosses(CompoundTag b) {
        CompoundTag seen = b.getCompound("Seen");
        List<Entry> rows = new ArrayList<>();
        // A boss counts as defeated when its id has a kill count above 0 in Seen, and as only met
        // otherwise.
        for (Tag tag : b.getList("Bosses", Tag.TAG_STRING)) {
            Component name = creatureName(tag.getAsString());
            if (name == null) continue;
            boolean defeated = seen.getInt(tag.getAsString()) > 0;
            rows.add(new Entry(name.getString(), Component.empty()
                    .append(name).append(" - ")
                    .append(defeated ? tr("bestiary.defeated") : tr("bestiary.met"))));
        }
        rows.sort(Comparator.comparing(Entry::sort, String.CASE_INSENSITIVE_ORDER));
        Page p = add();
        p.title = tr("bestiary.bosses");
        p.body.add(tr("bestiary.bosses_recorded", rows.size()));
        p.body.add(rows.isEmpty() ? tr("bestiary.none") : joined(rows.stream().map(Entry::line).toList()));
        return p;
    }

    private Page bestiarySkills(CompoundTag b) {
        List<Entry> rows = new ArrayList<>();
        // Skill ids are resolved through the skill registry, and entries that fail to parse or
        // resolve are dropped.
        for (Tag tag : b.getList("Skills", Tag.TAG_STRING)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getAsString());
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            Component name = skill.getName();
            rows.add(new Entry(name.getString(), name));
        }
        rows.sort(Comparator.comparing(Entry::sort, String.CASE_INSENSITIVE_ORDER));
        Page p = add();
        p.title = tr("bestiary.skills");
        p.body.add(tr("bestiary.skills_recorded", rows.size()));
        p.body.add(rows.isEmpty() ? tr("bestiary.none") : joined(rows.stream().map(Entry::line).toList()));
        return p;
    }

    /** The observed count a category's milestones measure themselves against. */
    private static int bestiaryCount(CompoundTag b, String category) {
        // mobs counts every Seen key, including unregistered ids; kills sums all counts; bosses is
        // the list size; boss_kills counts bosses with a kill. For example, Seen {a:2, b:0} gives
        // mobs 2 and kills 2.
        CompoundTag seen = b.getCompound("Seen");
        return switch (category) {
            case "mobs" -> seen.getAllKeys().size();
            case "kills" -> {
                int total = 0;
                for (String key : seen.getAllKeys()) total += seen.getInt(key);
                yield total;
            }
            case "bosses" -> b.getList("Bosses", Tag.TAG_STRING).size();
            case "boss_kills" -> {
                int total = 0;
                for (Tag tag : b.getList("Bosses", Tag.TAG_STRING)) {
                    if (seen.getInt(tag.getAsString()) > 0) total++;
                }
                yield total;
            }
            case "skills" -> b.getList("Skills", Tag.TAG_STRING).size();
            default -> 0; // unknown category
        };
    }

    private Page bestiaryMilestones(CompoundTag b) {
        List<Component> rows = new ArrayList<>();
        Set<String> claimed = new HashSet<>();
        // Claimed entries are matched as "category:threshold" strings, for example "kills:50".
        for (Tag tag : b.getList("Claimed", Tag.TAG_STRING)) claimed.add(tag.getAsString());
        for (Tag tag : b.getList("Milestones", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            String category = entry.getString("Category");
            int threshold = entry.getInt("Threshold");
            // The reward name comes from the item registry; a malformed or unknown id falls back
            // to the raw id text.
            ResourceLocation itemId = ResourceLocation.tryParse(entry.getString("Item"));
            Component item = itemId == null ? Component.literal(entry.getString("Item"))
                    : BuiltInRegistries.ITEM.getOptional(itemId).map(i -> i.getDescription())
                    .orElse(Component.literal(entry.getString("Item")));
            boolean done = claimed.contains(category + ":" + threshold);
            // Progress is capped at the threshold; for example, threshold 50 with 73 kills shows
            // 50/50.
            int progress = Math.min(threshold, bestiaryCount(b, category));
            MutableComponent line = tr("bestiary.milestone_line",
                    tr("bestiary.category." + category), progress, threshold, entry.getInt("Amount"), item);
            // Claimed milestones are tinted dark green; unclaimed ones keep the ink colour.
            rows.add(done ? line.withStyle(ChatFormatting.DARK_GREEN) : line);
        }
        Page p = add();
        p.title = tr("bestiary.milestones");
        p.body.add(tr("bestiary.milestones_intro"));
        p.body.add(rows.isEmpty() ? tr("bestiary.none") : joined(rows));
        return p;
    }

    /**
     * Builds four raw pages: identity with a live preview, mind, condition and growth. Only the
     * growth page can be prose-only, when no bar or note is added to it, so flow may split it.
     */
    private void buildDragon() {
        raw.clear();
        CompoundTag d = data;
        int look = d.getInt("Look");
        // Clamping keeps bad tag values inside STAGES; for example, 7 becomes 3 and -1 becomes 0.
        int stage = Mth.clamp(d.getInt("Stage"), 0, STAGES.length - 1);

        // page 1 — the dragon in person
        Page l = add();
        // The dragon's name is shown literally, not translated.
        l.title = Component.literal(d.getString("Name"));
        l.live = true;
        l.look = look;
        l.body.add(tr("dragon.type", tr("type." + MonsterCodex.typeKey(look) + ".name")));
        l.body.add(tr("dragon.form", tr("form." + FORMS[Mth.clamp(d.getInt("Form"), 0, FORMS.length - 1)] + ".name")));
        l.body.add(tr("dragon.stage",
                Component.translatable("entity.trnightmare.wild_dragon." + STAGES[stage])
                        .append(d.getBoolean("Baby") ? Component.literal(" ").append(tr("dragon.baby")) : Component.empty())));
        // Only value 2 reads as female; any other value shows male.
        l.body.add(tr("dragon.sex", tr(d.getInt("Sex") == 2 ? "dragon.female" : "dragon.male")));
        String owner = d.getString("Owner");
        l.body.add(owner.isEmpty() ? tr("dragon.wild") : tr("dragon.owner", owner));
        // MaxHealth is floored at 1 so the bar's value/max never divides by zero or a negative.
        l.bars.add(new Bar(tr("dragon.health"), d.getFloat("Health"),
                Math.max(1f, d.getFloat("MaxHealth")), 0xFFB03A2E));
        int rest = d.getInt("Rest");
        if (d.getBoolean("KeepSmall")) l.after.add(tr("dragon.keep_small"));
        if (d.getBoolean("Enraged")) l.after.add(tr("dragon.enraged").withStyle(s -> s.withColor(0xB0421F)));

        // page 2 — mind
        Page r = add();
        String personality = d.getString("Personality");
        r.title = tr("dragon.personality", tr("personality." + personality + ".name"));
        r.body.add(tr("personality." + personality + ".desc"));
        CompoundTag traits = d.getCompound("Traits");
        // Traits are stored as fractions; for example, 0.37 becomes 37 out of 100 on the bar. A
        // missing trait reads as 0.
        for (Personality.Trait trait : Personality.Trait.values()) {
            r.bars.add(new Bar(tr("trait." + trait.key()),
                    traits.getFloat(trait.key()) * 100f, 100f, ACCENT));
        }

        // page 3 — condition
        Page c = add();
        c.title = tr("dragon.condition");
        c.bars.add(new Bar(tr("dragon.hunger"), d.getFloat("Hunger"), 100f, 0xFF7A8A2E));
        c.bars.add(new Bar(tr("dragon.thirst"), d.getFloat("Thirst"), 100f, 0xFF2E6A9A));
        c.bars.add(new Bar(tr("dragon.sleep"), d.getFloat("Sleep"), 100f, 0xFF5A4A8A));
        c.after.add(tr("dragon.mood", tr("mood." + d.getString("Mood"))));
        // rest selects a key by number; for example, rest 2 looks up dragon.rest.2, and 0 or less
        // adds nothing.
        if (rest > 0) c.after.add(tr("dragon.rest." + rest));
        if (d.contains("HomeX")) c.after.add(tr("dragon.home",
                d.getInt("HomeX"), d.getInt("HomeY"), d.getInt("HomeZ")));

        // page 4 — growth
        Page g = add();
        g.title = tr("dragon.growth");
        g.body.add(tr("dragon.stage", Component.translatable("entity.trnightmare.wild_dragon." + STAGES[stage])));
        double ep = d.getDouble("EP");
        double next = d.getDouble("NextEP");
        // A negative NextEP means the last stage, exactly 0 shows the grow_named text, and only a
        // positive value shows the EP bar and numbers. For example, EP 1234.5 and NextEP 5000
        // print as "1,235" and "5,000" with the default locale's grouping.
        if (next < 0) {
            g.body.add(tr("dragon.max_stage"));
        } else if (next <= 0) {
            g.body.add(tr("dragon.grow_named"));
        } else {
            g.bars.add(new Bar(tr("dragon.ep_bar"), (float) ep, (float) next, 0xFFB08A2E));
            g.after.add(tr("dragon.ep", String.format("%,.0f", ep), String.format("%,.0f", next)));
        }
        if (d.getBoolean("KeepSmall")) g.after.add(tr("dragon.keep_small_note"));
    }

    // --- layout ---

    private int pageWidth() {
        // The same width is used to split lines in flow and to draw them, so the two stay in step.
        return 126;
    }

    /** Height a page title takes, including its rule and gap. */
    private int titleHeight(@Nullable Component title, int w) {
        // Titles are drawn at 1.2x, so they wrap at w/1.2 and each line takes (int)(10*1.2) = 12
        // px, plus 7 for the rule and gap, as in drawPage. For example, a two-line title takes 31
        // px.
        return title == null ? 0 : font.split(title, (int) (w / 1.2f)).size() * 12 + 7;
    }

    /**
     * Soft-wraps prose-only pages into sequential pages sized for the page
     * frame, lays them out into spreads, and rewires every link's target.
     */
    private void flow() {
        int w = pageWidth();
        // 160 is the content budget: BOOK_H 200 minus FOOTER 28 gives 172, less PAGE_TOP 12.
        int available = 160;
        List<Page> flowed = new ArrayList<>();
        Map<Page, Page> moved = new HashMap<>();

        for (Page p : raw) {
            // Only pages with nothing but a title and body prose are split; anything with a cover,
            // preview, bars, links or fixed lines passes through whole.
            boolean plain = !p.cover && p.look < 0 && p.bars.isEmpty()
                    && p.links.isEmpty() && p.after.isEmpty();
            if (!plain) {
                flowed.add(p);
                continue;
            }
            List<FormattedCharSequence> all = new ArrayList<>();
            for (int i = 0; i < p.body.size(); i++) {
                // A null marks the 4 px gap between body components; none goes before the first.
                if (i > 0) all.add(null);
                all.addAll(font.split(p.body.get(i), w));
            }
            Page current = new Page();
            current.title = p.title;
            current.startLeft = p.startLeft;
            current.lines = new ArrayList<>();
            // moved maps each raw page to its first piece and origin maps that piece back, which
            // lets link targets be resolved again after a later flow.
            moved.put(p, current);
            origin.put(current, p);
            int used = titleHeight(p.title, w);
            for (FormattedCharSequence line : all) {
                // Same heights drawPage uses: 9 px per text line and 4 px per paragraph gap.
                int h = line == null ? 4 : 9;
                // A new piece starts only when the current one already has lines, so a line too
                // tall for an empty page is still placed. For example, a 19 px title plus 15 lines
                // uses 154 px, and the next 9 px line would reach 163, so it opens a new piece.
                if (used + h > available && !current.lines.isEmpty()) {
                    flowed.add(current);
                    // Continuation pieces repeat the title but not startLeft, so they continue on
                    // whichever side comes next.
                    current = new Page();
                    current.title = p.title;
                    current.lines = new ArrayList<>();
                    used = titleHeight(p.title, w);
                    // A paragraph gap that falls at a page break is dropped so the new page does
                    // not start with blank space.
                    if (line == null) continue;
                }
                current.lines.add(line);
                used += h;
            }
            flowed.add(current);
        }

        // A chapter opens on the left. When its first page would land on the
        // right side, a blank page fills that side first.
        pages.clear();
        for (Page p : flowed) {
            // A blank page goes before a chapter opener whenever that opener would otherwise land
            // on an odd (right-side) index.
            if (p.startLeft && pages.size() % 2 == 1) pages.add(new Page());
            pages.add(p);
        }
        // Pad to whole spreads.
        if (pages.size() % 2 == 1) pages.add(new Page());
        for (Page p : pages) {
            for (int i = 0; i < p.links.size(); i++) {
                Link link = p.links.get(i);
                // A target that is a flowed piece from an earlier flow is first mapped back to its
                // raw page, then to this flow's first piece; pages that were not split map to
                // themselves.
                Page source = origin.getOrDefault(link.target(), link.target());
                Page target = moved.getOrDefault(source, source);
                p.links.set(i, new Link(link.text(), target));
            }
        }
        // The page count can shrink after a reflow, so the current spread is pulled back into
        // range.
        spread = Mth.clamp(spread, 0, maxSpread());
    }

    @Override
    protected void init() {
        // Centres the book; init also runs again on resize, which recomputes these values and
        // reflows.
        left = (width - BOOK_W) / 2;
        top = (height - BOOK_H) / 2;
        // Flow runs here and not in the constructor because it measures text with font.
        flow();
        // Both turn buttons sit 24 px above the book's bottom edge, one at each side.
        prev = addRenderableWidget(new PageButton(left + 18, top + BOOK_H - 24, false, b -> turn(-1), true));
        next = addRenderableWidget(new PageButton(left + BOOK_W - 41, top + BOOK_H - 24, true, b -> turn(1), true));
        if (specific) {
            // The full-codex button exists only on the single-dragon sheet, centred just below the
            // book.
            full = addRenderableWidget(Button.builder(tr("open_full"), b -> openFull())
                    .bounds(left + BOOK_W / 2 - 70, top + BOOK_H + 6, 140, 18).build());
        }
        updateButtons();
    }

    /**
     * Switches in place to the full codex: it rebuilds raw, goes back to the first spread, reflows
     * and removes the button.
     */
    private void openFull() {
        specific = false;
        buildGeneral();
        spread = 0;
        flow();
        if (full != null) {
            removeWidget(full);
            full = null;
        }
        updateButtons();
    }

    private int maxSpread() {
        // For example, 8 pages give spreads 0-3 so this returns 3; an empty list gives 0.
        return Math.max(0, (pages.size() - 1) / 2);
    }

    private void turn(int delta) {
        // Buttons and state are touched only when the clamped spread actually changes.
        int target = Mth.clamp(spread + delta, 0, maxSpread());
        if (target != spread) {
            spread = target;
            updateButtons();
        }
    }

    private void updateButtons() {
        if (prev != null) prev.visible = spread > 0;
        if (next != null) next.visible = spread < maxSpread();
    }

    @Override
    public void tick() {
        super.tick();
        // Advance the preview dragons' tick counters so their animations play.
        for (WildDragonEntity dragon : previews.values()) dragon.tickCount++;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the codex is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick); // vanilla shade/blur when enabled

        // mid is the gutter x; the book is drawn as nested fills from the outer cover inwards.
        int x0 = left, y0 = top, x1 = left + BOOK_W, y1 = top + BOOK_H, mid = left + BOOK_W / 2;
        // cover + pages
        g.fill(x0 - 7, y0 - 7, x1 + 7, y1 + 7, COVER_EDGE);
        g.fill(x0 - 5, y0 - 5, x1 + 5, y1 + 5, COVER);
        g.fill(x0 - 3, y0 - 3, x1 + 3, y0 - 2, COVER_TRIM);
        g.fill(x0 - 3, y1 + 2, x1 + 3, y1 + 3, COVER_TRIM);
        // page stacks at the edges
        g.fill(x0 + 2, y0 + 3, mid, y1 - 3, PAGE_SHADE);
        g.fill(mid, y0 + 3, x1 - 2, y1 - 3, PAGE_SHADE);
        // pages (slightly inset so page stacks show at the edges)
        g.fill(x0 + 4, y0 + 2, mid, y1 - 4, PAGE);
        g.fill(mid, y0 + 2, x1 - 4, y1 - 4, PAGE);
        // the gutter: a fading shadow on both sides plus the center line
        for (int i = 0; i < 10; i++) {
            // Alpha falls from 56 at i=0 to 11 at i=9 in steps of 5 on black, giving a shadow that
            // fades away from the gutter.
            int a = Math.max(0, 56 - i * 5) << 24;
            g.fill(mid - i - 1, y0 + 2, mid - i, y1 - 4, a);
            g.fill(mid + i, y0 + 2, mid + i + 1, y1 - 4, a);
        }
        g.fill(mid - 1, y0 + 2, mid + 1, y1 - 4, 0x60301A0C);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick); // background, then widgets
        // Drives the preview sway; it is summed per frame, not per tick.
        time += partialTick;
        // Cleared before drawing because drawPage adds the boxes for the links drawn in this
        // frame.
        linkBoxes.clear();

        // The left page of the spread is at index spread*2 and the right one at the next index.
        int index = spread * 2;
        int pageW = pageWidth();
        // Text x for the left and right columns, inset from the book edge and from the gutter.
        int[] xs = {left + 18, left + BOOK_W / 2 + 12};
        int clipBottom = top + BOOK_H - FOOTER + 2;
        for (int side = 0; side < 2; side++) {
            if (index + side >= pages.size()) continue;
            int x = xs[side];
            // The scissor cuts content that runs past the footer line, so an overlong page is
            // clipped instead of overlapping the page number.
            g.enableScissor(x - 4, top + 4, x + pageW + 4, clipBottom);
            drawPage(g, pages.get(index + side), x, top + PAGE_TOP, pageW, mouseX, mouseY, partialTick);
            g.disableScissor();
            Component number = Component.literal(String.valueOf(index + side + 1));
            // Centres the 1-based page number under its column.
            int nx = side == 0 ? x + pageW / 2 - font.width(number) / 2
                    : x + pageW / 2 - font.width(number) / 2;
            g.drawString(font, number, nx, top + BOOK_H - 18, INK_DIM, false);
        }
    }

    private void drawPage(GuiGraphics g, Page page, int x, int y, int w, int mouseX, int mouseY, float partialTick) {
        // The cover starts 30 px lower and draws its title at 2x, then the subtitle, a short rule
        // and the centred body lines.
        if (page.cover) {
            y += 30;
            y = drawCentered(g, page.title, x, y, w, 2f, TITLE) + 6;
            if (page.subtitle != null) y = drawWrapped(g, page.subtitle, x, y, w, INK_DIM, true) + 10;
            g.fill(x + w / 2 - 30, y, x + w / 2 + 30, y + 1, ACCENT);
            y += 10;
            for (Component line : page.body) y = drawWrapped(g, line, x, y, w, INK, true) + 6;
            return;
        }

        if (page.title != null) {
            y = drawCentered(g, page.title, x, y, w, 1.2f, TITLE);
            g.fill(x + 8, y + 1, x + w - 8, y + 2, ACCENT);
            y += 7;
        }
        // The preview box takes PREVIEW_H plus a 4 px gap before the text below it.
        if (page.look >= 0) {
            drawPreview(g, page, x, y, w, PREVIEW_H, partialTick);
            y += PREVIEW_H + 4;
        }
        // Only flowed pieces have lines; a null entry is the 4 px paragraph gap.
        if (page.lines != null) {
            for (FormattedCharSequence line : page.lines) {
                if (line == null) y += 4;
                else {
                    g.drawString(font, line, x, y, INK, false);
                    y += 9;
                }
            }
        }
        // Non-flowed pages wrap their body here at draw time; flowed pieces have an empty body, so
        // nothing is drawn twice.
        for (Component line : page.body) y = drawWrapped(g, line, x, y, w, INK, false) + 4;
        for (Bar bar : page.bars) y = drawBar(g, bar, x, y, w) + 2;
        if (!page.bars.isEmpty()) y += 2;
        for (Component line : page.after) y = drawWrapped(g, line, x, y, w, INK_DIM, false) + 2;
        for (Link link : page.links) {
            Component text = Component.literal("> ").append(link.text());
            int tw = font.width(text);
            // The hover test uses the text width measured from the column x.
            boolean hover = mouseX >= x && mouseX <= x + tw && mouseY >= y && mouseY < y + 10;
            g.drawString(font, text, x + 4, y, hover ? LINK_HOVER : INK, false);
            // Only links that start above the clip line get a hit box, so a link cut off by the
            // scissor cannot be clicked.
            if (y < top + BOOK_H - FOOTER + 2) {
                linkBoxes.add(new LinkBox(x, y, x + tw + 4, y + 10, link.target()));
            }
            y += 13;
        }
    }

    private int drawCentered(GuiGraphics g, @Nullable Component text, int x, int y, int w, float scale, int color) {
        if (text == null) return y;
        // Wrapping at w/scale makes each scaled line fit within w once drawn.
        List<FormattedCharSequence> lines = font.split(text, (int) (w / scale));
        PoseStack pose = g.pose();
        for (FormattedCharSequence line : lines) {
            pose.pushPose();
            float lw = font.width(line) * scale;
            pose.translate(x + (w - lw) / 2f, y, 0f);
            pose.scale(scale, scale, 1f);
            g.drawString(font, line, 0, 0, color, false);
            pose.popPose();
            // Line advance is 10 px scaled and truncated: 12 at 1.2x, 20 at 2x and 30 at 3x.
            y += (int) (10 * scale);
        }
        return y;
    }

    private int drawWrapped(GuiGraphics g, Component text, int x, int y, int w, int color, boolean centered) {
        for (FormattedCharSequence line : font.split(text, w)) {
            int lx = centered ? x + (w - font.width(line)) / 2 : x;
            g.drawString(font, line, lx, y, color, false);
            y += 9;
        }
        return y;
    }

    private int drawBar(GuiGraphics g, Bar bar, int x, int y, int w) {
        // The label takes a fixed 58 px and the bar fills the rest; for example, w = 126 gives a
        // 68 px bar with a 66 px inner track, so k = 0.5 fills 33 px.
        int labelW = 58;
        g.drawString(font, bar.label(), x, y, INK, false);
        int bx = x + labelW, bw = w - labelW;
        float k = Mth.clamp(bar.value() / bar.max(), 0f, 1f);
        g.fill(bx, y + 1, bx + bw, y + 7, INK_DIM);
        g.fill(bx + 1, y + 2, bx + bw - 1, y + 6, BAR_BACK);
        g.fill(bx + 1, y + 2, bx + 1 + (int) ((bw - 2) * k), y + 6, bar.color());
        return y + 9;
    }

    private void drawPreview(GuiGraphics g, Page page, int x, int y, int w, int h, float partialTick) {
        // A faint tinted box marks the preview area for every preview page, including mystery
        // ones.
        g.fill(x + 2, y, x + w - 2, y + h, 0x18301A0C);
        if (page.mystery) {
            // A large faint question mark, centred in the box, stands in for an unseen type.
            drawCentered(g, Component.literal("?"), x, y + h / 2 - 14, w, 3f, 0x50301A0C);
            return;
        }
        WildDragonEntity dragon = preview(page);
        // No preview is drawn when there is no level or the entity could not be created.
        if (dragon == null) return;
        g.enableScissor(x + 2, y, x + w - 2, y + h);
        // The model's base sits 8 px above the box bottom, and the fit box is 8 px narrower and 10
        // px shorter than the preview area.
        renderDragon(g, dragon, x + w / 2f, y + h - 8f, w - 8, h - 10, partialTick);
        g.disableScissor();
    }

    @Nullable
    private WildDragonEntity preview(Page page) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The live page has a single cache entry; others key on appearance, for example look 3,
        // form 1, stage 1 gives "3:1:1".
        String key = page.live ? "live" : page.look + ":" + page.form + ":" + page.stage;
        WildDragonEntity dragon = previews.get(key);
        if (dragon != null) return dragon;
        dragon = WildDragonRegistration.WILD_DRAGON.get().create(mc.level);
        if (dragon == null) return null;
        // The live page copies the real dragon when it is loaded on the client; otherwise, and on
        // every other page, the appearance comes from the page's look, form and stage.
        Entity real = page.live ? mc.level.getEntity(entityId) : null;
        if (real instanceof WildDragonEntity source) {
            dragon.copyAppearance(source);
        } else {
            dragon.setDisplay(page.look, page.form, page.stage);
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Gives the entity a position near the camera in the loaded level; where it appears on
        // screen comes from the pose stack in renderDragon.
        dragon.moveTo(cam.x, cam.y - 2, cam.z - 8, 0f, 0f);
        // Zeroing the body and head rotations and their previous values keeps the model facing one
        // way, so only the pose rotation turns it.
        dragon.yBodyRot = 0f;
        dragon.yBodyRotO = 0f;
        dragon.yHeadRot = 0f;
        dragon.yHeadRotO = 0f;
        dragon.setOnGround(true);
        previews.put(key, dragon);
        return dragon;
    }

    /**
     * Renders the dragon side-on with a slow sway, zoomed so its length and
     * height fit the preview box.
     */
    private void renderDragon(GuiGraphics g, WildDragonEntity dragon, float cx, float baseY, float boxW, float boxH, float partialTick) {
        // The fit is computed from the model size; for example, s = 1 and bodyLength 1 give length
        // 27.3 and height 6, and in a 118x64 box scale = min(112.1/27.3, 60.8/6), about 4.1.
        double s = dragon.renderScale();
        double length = 27.3 * s * dragon.bodyLength();
        double height = 6.0 * s;
        float scale = (float) Math.min(boxW * 0.95 / length, boxH * 0.95 / height);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, baseY, 150f);
        // Negative z scale and the rotation by pi about Z turn the model upright in GUI space,
        // where y grows downwards.
        pose.scale(scale, scale, -scale);
        float sway = 18f * Mth.sin(time * 0.015f); // the model turns to present its length
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI)
                .rotateX((float) Math.toRadians(-12))
                .rotateY((float) Math.toRadians(-90f + sway));
        pose.mulPose(rotation);
        pose.translate(0, 0, 4.25 * s * dragon.bodyLength()); // shift along the body to center the model

        // Inventory-style lighting is set before the draw, and 3D item lighting is set again
        // afterwards for the rest of the GUI.
        Lighting.setupForEntityInInventory();
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Shadows are turned off only for this draw and then turned back on for world rendering.
        dispatcher.setRenderShadow(false);
        dispatcher.render(dragon, 0, 0, 0, 0f, partialTick, pose, g.bufferSource(), 0xF000F0);
        // Flushing draws the buffered model now, while this pose, lighting and the preview scissor
        // are still in effect.
        g.flush();
        dispatcher.setRenderShadow(true);
        pose.popPose();
        Lighting.setupFor3DItems();
    }

    // --- interaction ---

    private record LinkBox(int x0, int y0, int x1, int y1, Page target) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Boxes come from the last render, so a click tests what is currently on screen.
        for (LinkBox box : linkBoxes) {
            if (mouseX >= box.x0() && mouseX <= box.x1() && mouseY >= box.y0() && mouseY < box.y1()) {
                // indexOf gives -1 for a target that is not shown, which falls back to spread 0;
                // otherwise page index/2 is the spread, for example page 9 gives spread 4.
                int at = pages.indexOf(box.target());
                spread = Mth.clamp(Math.max(0, at) / 2, 0, maxSpread());
                updateButtons();
                // A page-turn sound plays only for link jumps.
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // left arrow / page up and right arrow / page down turn pages
        if (keyCode == 263 || keyCode == 266) { turn(-1); return true; }
        if (keyCode == 262 || keyCode == 267) { turn(1); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up turns back and scrolling down turns forward.
        if (scrollY != 0) turn(scrollY > 0 ? -1 : 1);
        // Returns true even when no page turned, so every scroll is consumed.
        return true;
    }

    @Override
    public void removed() {
        super.removed();
        // Drops the cached preview entities when the screen closes, so a later opening creates
        // fresh ones.
        previews.clear();
    }
}
