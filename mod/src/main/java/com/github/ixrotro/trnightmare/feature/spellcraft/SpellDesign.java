package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.StringUtil;

import org.jetbrains.annotations.Nullable;

/**
 * A player-authored spell: identity, mechanics, look and progression, serialized to and from NBT.
 */
public final class SpellDesign {
    /** Maximum name length. */
    public static final int NAME_LENGTH = 32;
    /** Maximum spell-text length. */
    public static final int DESCRIPTION_LENGTH = 160;
    /** Maximum death-message length. */
    public static final int DEATH_LENGTH = 100;
    /** Number of bookmark slots. */
    public static final int BOOKMARKS = 6;

    /** The spell's chosen name. */
    public String name = "";
    /** Flavour text: what this spell is for. */
    public String description = "";
    /** The custom death message, or empty. */
    public String deathMessage = "";
    public SpellSchool school = SpellSchool.ASPECTUAL;
    public SpellElement element = SpellElement.FLAME;
    public SpellType type = SpellType.OFFENSIVE;
    public SpellForm form = SpellForm.PROJECTILE;
    public SpellAnchor anchor = SpellAnchor.NATURAL;
    public int level = 1;
    /** The chosen modifier ids, in add order. */
    public final List<String> modifiers = new ArrayList<>();
    /** Option values per modifier id. */
    public final Map<String, String> options = new LinkedHashMap<>();
    /** Tuning steps by tuning id; zero steps are not stored. */
    public final Map<String, Integer> tuning = new LinkedHashMap<>();
    public SpellVisual visual = SpellVisual.defaults(SpellElement.FLAME);
    /** The traced glyph, as {@link SpellGlyph} data. */
    public long[] glyph = SpellGlyph.empty();
    /** Saved bookmark slot, or {@code -1} when unsaved. */
    public int bookmark = -1;
    /** Whether the spell has been awakened. */
    public boolean awakened;
    /** Kill count recorded for awakening. */
    public int awakenKills;
    /** Whether the awakening reward has been granted. */
    public boolean rewarded;
    /** Mastery progress. */
    public double mastery;
    /** Whether the spell is mastered. */
    public boolean mastered;
    /** The skill id this spell is tied to, or empty. */
    public String skillId = "";
    /** Extra look data merged into {@link #lookTag()}. */
    public final CompoundTag lookExtras = new CompoundTag();

    /** The spellcraft shape technique, or null. */
    @Nullable
    public SpellTechnique technique;
    /** Signature carried over by {@link #copy()}; not saved. */
    @Nullable
    public String signature;
    /** Whether the design uses a spellcraft shape. */
    public boolean spellcraftShape;
    /** Style index of the shape. */
    public int shapeStyle;
    /** The equipped construct, an index into {@link #CONSTRUCTS} (0 for none). */
    public int construct;

    /** Construct ids. */
    public static final String[] CONSTRUCTS = {"none", "lance", "arrow", "blades", "hammer", "saucer"};

    /** Sets the shape technique and resets its style. */
    public void setShape(@Nullable SpellTechnique shape) {
        this.technique = shape;
        this.spellcraftShape = shape != null;
        // The style is reset because style indexes depend on the shape.
        this.shapeStyle = 0;
    }

    /** True if the modifier allows this type and form; a spell with a technique cannot take
     * the channeled or moonfall modifiers. */
    public boolean allowsModifier(SpellModifier modifier) {
        if (!modifier.allows(type, form)) return false;
        // The type and form check comes first; the technique only takes away channeled and
        // moonfall.
        return technique == null || (modifier != SpellModifiers.CHANNELED
                && modifier != SpellModifiers.MOONFALL);
    }

    /** The shape key for a spellcraft shape, else the form's key. */
    public String formKey() {
        // If the shape flag is set but the technique is null, the form's key is used.
        if (!spellcraftShape || technique == null) return form.key();
        return shapeKey(school, technique);
    }

    /** The shape's key, suffixed with the school id where the shape is native to that school. */
    public static String shapeKey(SpellSchool school, SpellTechnique shape) {
        return SpellSlayers.nativeShape(school, shape) ? shape.key() + "." + school.id() : shape.key();
    }

    /** The chosen modifiers, resolved (unknown ids drop out). */
    public List<SpellModifier> resolvedModifiers() {
        List<SpellModifier> out = new ArrayList<>();
        for (String id : modifiers) {
            SpellModifier modifier = SpellModifiers.get(id);
            if (modifier != null) out.add(modifier);
        }
        return out;
    }

    /** True if both spells compile to the same mechanics. */
    public boolean sameMechanics(SpellDesign other) {
        // Name, texts, visual, glyph, construct, shape style and progression are left out; the
        // modifier order counts, because List.equals compares by position.
        return school == other.school && element == other.element && type == other.type
                && form == other.form && anchor == other.anchor && level == other.level
                && modifiers.equals(other.modifiers) && options.equals(other.options)
                && tuning.equals(other.tuning)
                && technique == other.technique;
    }

    /** The stored step of a tuning, or 0 if absent or not applicable to the form. */
    public int tuning(SpellTuning tuning) {
        if (!tuning.appliesTo(form)) return 0;
        return this.tuning.getOrDefault(tuning.id(), 0);
    }

    /** Sets a tuning step, clamped between the tuning's floor and 3; zero is removed from the map. */
    public void setTuning(SpellTuning tuning, int steps) {
        // The range is floor to 3: with floor -2, 5 becomes 3 and -7 becomes -2.
        int clamped = Math.max(tuning.floor(), Math.min(3, steps));
        // Zero is never stored, so a tuning left at 0 and one never set compare equal in
        // sameMechanics.
        if (clamped == 0) this.tuning.remove(tuning.id());
        else this.tuning.put(tuning.id(), clamped);
    }

    /** Drops tunings that are unknown or no longer apply to the form. */
    public void pruneTuning() {
        // Removing a key from the keySet view also removes its entry from the map.
        tuning.keySet().removeIf(id -> {
            SpellTuning tuning = SpellTuning.byId(id);
            return tuning == null || !tuning.appliesTo(form);
        });
    }

    /** The option value of a chosen modifier, or null if the modifier is absent. */
    @Nullable
    public String option(String modifier) {
        // An option stored for a modifier that is not chosen returns null.
        return modifiers.contains(modifier) ? options.get(modifier) : null;
    }

    /** A copy through save and load, carrying over technique, signature and look extras. */
    public SpellDesign copy() {
        // Going through save and load applies the same clamping and filtering as a real load.
        SpellDesign out = load(save());
        // The technique is set again even if load dropped it because it did not match the form.
        out.technique = this.technique;
        // The signature and the look extras are not part of save(), so they are copied over by
        // hand.
        out.signature = this.signature;
        out.lookExtras.merge(this.lookExtras);
        return out;
    }

    /** Serializes the design together with its progression. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The name is always written; fields that hold their default are left out, and load reads
        // them back as that default.
        tag.putString("name", name);
        if (!description.isEmpty()) tag.putString("description", description);
        if (!deathMessage.isEmpty()) tag.putString("death", deathMessage);
        tag.putString("school", school.id());
        tag.putString("element", element.id());
        tag.putString("type", type.id());
        tag.putString("form", form.id());
        // The shape is only stored for spellcraft shapes.
        if (spellcraftShape && technique != null) {
            tag.putString("shape", technique.id());
            if (shapeStyle > 0) tag.putInt("shape_style", shapeStyle);
        }
        if (construct > 0) tag.putInt("construct", construct);
        if (anchor != SpellAnchor.NATURAL) tag.putString("anchor", anchor.id());
        tag.putInt("level", level);
        ListTag mods = new ListTag();
        for (String id : modifiers) mods.add(StringTag.valueOf(id));
        tag.put("modifiers", mods);
        if (!options.isEmpty()) {
            CompoundTag opts = new CompoundTag();
            options.forEach(opts::putString);
            tag.put("options", opts);
        }
        if (!tuning.isEmpty()) {
            CompoundTag tune = new CompoundTag();
            tuning.forEach(tune::putInt);
            tag.put("tuning", tune);
        }
        tag.put("visual", visual.save());
        SpellGlyph.save(tag, glyph);
        if (bookmark >= 0) tag.putInt("bookmark", bookmark);
        if (awakened) tag.putBoolean("awakened", true);
        if (awakenKills > 0) tag.putInt("awakenKills", awakenKills);
        if (rewarded) tag.putBoolean("rewarded", true);
        // Mastery and mastered are always written; saveForSkill removes them again.
        tag.putDouble("mastery", mastery);
        tag.putBoolean("mastered", mastered);
        if (!skillId.isEmpty()) tag.putString("skill", skillId);
        return tag;
    }

    /** The look data alone: visual, material, glyph, construct, shape style, awakening and the
     * extra look data. */
    public CompoundTag lookTag() {
        CompoundTag tag = visual.save();
        tag.putString("material", SpellSlayers.material(school, element));
        SpellGlyph.save(tag, glyph);
        if (construct > 0) tag.putInt("construct", construct);
        if (shapeStyle > 0) tag.putInt("shape_style", shapeStyle);
        if (awakened) tag.putBoolean("awakened", true);
        // Merged last, so extra keys override visual keys with the same name.
        if (!lookExtras.isEmpty()) tag.merge(lookExtras);
        return tag;
    }

    /** The shareable form of the spell: the skill form without bookmark, awakening and reward
     * state. */
    public CompoundTag shareable() {
        CompoundTag tag = saveForSkill();
        tag.remove("bookmark");
        tag.remove("awakened");
        tag.remove("awakenKills");
        tag.remove("rewarded");
        return tag;
    }

    /** The saved spell without mastery and skill id. */
    public CompoundTag saveForSkill() {
        CompoundTag tag = save();
        tag.remove("mastery");
        tag.remove("mastered");
        tag.remove("skill");
        return tag;
    }

    public static SpellDesign load(CompoundTag tag) {
        SpellDesign design = new SpellDesign();
        design.name = clean(tag.getString("name"), NAME_LENGTH);
        design.description = clean(tag.getString("description"), DESCRIPTION_LENGTH);
        design.deathMessage = clean(tag.getString("death"), DEATH_LENGTH);
        design.school = SpellSchool.byId(tag.getString("school"), SpellSchool.ASPECTUAL);
        // The default element is the school's first element, so the school must be read before the
        // element.
        design.element = SpellElement.byId(tag.getString("element"), design.school.elements().get(0));
        design.type = SpellType.byId(tag.getString("type"), SpellType.OFFENSIVE);
        design.form = SpellForm.byId(tag.getString("form"), SpellForm.PROJECTILE);
        design.anchor = SpellAnchor.byId(tag.getString("anchor"), SpellAnchor.NATURAL);
        // An anchor the form does not allow falls back to natural, so the form must be loaded
        // first.
        if (!design.anchor.allows(design.form)) design.anchor = SpellAnchor.NATURAL;
        // Only a spellcraft shape matching the form is restored.
        SpellTechnique shape = SpellTechnique.byId(tag.getString("shape"));
        // A shape whose base form differs from the loaded form is dropped, and the design keeps no
        // technique.
        if (shape != null && shape.spellcraft() && shape.baseForm() == design.form) {
            // setShape resets the style to 0, so the stored style has to be applied after this
            // call.
            design.setShape(shape);
            // The style is clamped to the shape's style range; a shape with no styles gives max(0,
            // -1) = 0, so the style stays 0.
            design.shapeStyle = Math.max(0, Math.min(Math.max(0, shape.styles().length - 1),
                    tag.getInt("shape_style")));
        }
        // A missing level reads as 0 and becomes 1; values above 5 become 5.
        design.level = Math.max(1, Math.min(5, tag.getInt("level")));
        // Clamped to a valid CONSTRUCTS index, 0 to 5; a missing value reads as 0, which means
        // none.
        design.construct = Math.max(0, Math.min(CONSTRUCTS.length - 1, tag.getInt("construct")));
        ListTag mods = tag.getList("modifiers", Tag.TAG_STRING);
        for (int i = 0; i < mods.size(); i++) {
            String id = mods.getString(i);
            // Unknown ids and repeats are skipped, and the first occurrence keeps its place in the
            // order.
            if (SpellModifiers.get(id) != null && !design.modifiers.contains(id)) {
                design.modifiers.add(id);
            }
        }
        CompoundTag opts = tag.getCompound("options");
        for (String id : opts.getAllKeys()) {
            // This runs after the modifiers are loaded, so options for dropped modifiers and
            // values that are not strings are discarded; each value is cut to 24 allowed
            // characters.
            if (design.modifiers.contains(id) && opts.contains(id, Tag.TAG_STRING)) {
                design.options.put(id, clean(opts.getString(id), 24));
            }
        }
        CompoundTag tune = tag.getCompound("tuning");
        // Only known tunings are read, so unknown ids drop out; setTuning clamps each value and
        // leaves out zero.
        for (SpellTuning tuning : SpellTuning.values()) {
            if (tune.contains(tuning.id(), Tag.TAG_INT) && tuning.appliesTo(design.form)) {
                design.setTuning(tuning, tune.getInt(tuning.id()));
            }
        }
        design.visual = SpellVisual.load(tag.getCompound("visual"), design.element);
        design.glyph = SpellGlyph.load(tag);
        // An absent key means unsaved (-1); other values are clamped to -1 through 5.
        design.bookmark = tag.contains("bookmark") ? Math.max(-1, Math.min(BOOKMARKS - 1, tag.getInt("bookmark"))) : -1;
        design.awakened = tag.getBoolean("awakened");
        // A negative stored count becomes 0.
        design.awakenKills = Math.max(0, tag.getInt("awakenKills"));
        design.rewarded = tag.getBoolean("rewarded");
        design.mastery = tag.getDouble("mastery");
        design.mastered = tag.getBoolean("mastered");
        design.skillId = tag.getString("skill");
        return design;
    }

    /** Keeps allowed characters, trimmed to the limit. */
    public static String clean(String text, int max) {
        StringBuilder out = new StringBuilder(Math.min(text.length(), max));
        // The limit counts kept characters, not source characters: dropped characters do not use
        // up the limit, and "abc" with max 2 gives "ab".
        for (int i = 0; i < text.length() && out.length() < max; i++) {
            char c = text.charAt(i);
            if (StringUtil.isAllowedChatCharacter(c)) out.append(c);
        }
        return out.toString();
    }
}
