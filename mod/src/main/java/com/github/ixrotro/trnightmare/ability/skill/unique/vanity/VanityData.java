package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

/**
 * Typed view over the vanity root tag of a skill instance and its sections
 * (sources, creations, equipment, custom modes, templates, spells, queue).
 */
public final class VanityData {

    public static final String ROOT = "vanity";
    public static final double FULL = 100.0;

    private final CompoundTag root;

    private VanityData(CompoundTag root) {
        this.root = root;
    }

    /** Wraps (creating if absent) the vanity root tag. */
    public static VanityData of(ManasSkillInstance instance) {
        // The vanity tag is put first so that getCompound returns the stored compound; writes
        // through the wrapper then land in the instance tag.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(ROOT, Tag.TAG_COMPOUND)) {
            tag.put(ROOT, new CompoundTag());
        }
        return new VanityData(tag.getCompound(ROOT));
    }

    /** Wraps a root the caller already holds. */
    public static VanityData wrap(CompoundTag root) {
        return new VanityData(root);
    }

    public CompoundTag root() {
        return root;
    }

    // ---- Sources ----------------------------------------------------------------------

    /**
     * One memorised source style. Data is stored per category; unlocking reads
     * that category's value, not the total.
     */
    public static final class Source {
        /**
         * Live tag inside the sources compound; setters write straight into the stored data.
         */
        public final CompoundTag tag;

        Source(CompoundTag tag) {
            this.tag = tag;
        }

        /** Stable identity: one source per skill/mode. */
        public String key() {
            return tag.getString("key");
        }

        public String skillId() {
            return tag.getString("skill");
        }

        public int mode() {
            return tag.getInt("mode");
        }

        public boolean ultimate() {
            return tag.getBoolean("ult");
        }

        public boolean magic() {
            return tag.getBoolean("magic");
        }

        public VanityComponents.Set5 set() {
            return VanityComponents.Set5.load(tag.getCompound("c"));
        }

        public void setSet(VanityComponents.Set5 set) {
            tag.put("c", set.save());
        }

        public double data(VanityComponents.Category category) {
            return tag.getCompound("d").getDouble(category.id());
        }

        public void setData(VanityComponents.Category category, double value) {
            // When "d" is absent, getCompound returns a new unattached tag, so it is put back
            // below for the value to persist.
            CompoundTag d = tag.getCompound("d");
            d.putDouble(category.id(), value);
            tag.put("d", d);
        }

        public boolean unlocked(VanityComponents.Category category) {
            // Unlocking is per category at 100 or more; overflow in another category does not
            // help.
            return data(category) >= FULL;
        }

        public boolean complete() {
            for (VanityComponents.Category c : VanityComponents.Category.values()) {
                if (!unlocked(c)) {
                    return false;
                }
            }
            return true;
        }

        /** 0..1 — how far toward completion this source is. Also used for pruning. */
        public double progress() {
            // Each category is capped at FULL before summing. With five categories holding 100,
            // 50, 0, 0, 0, progress is 150 / 500 = 0.3.
            double sum = 0;
            for (VanityComponents.Category c : VanityComponents.Category.values()) {
                sum += Math.min(FULL, data(c));
            }
            return sum / (FULL * VanityComponents.Category.values().length);
        }

        /** Display name stored on the source. */
        public MutableComponent name() {
            return readName(tag);
        }
    }

    /**
     * Stores a display name. A translatable name without arguments keeps its
     * key, so it stays translated; anything else is stored as plain text.
     */
    public static void writeName(CompoundTag tag, Component name) {
        // Only the key is stored, so a translatable with arguments would lose them; that case
        // falls back to the resolved text.
        if (name.getContents() instanceof TranslatableContents tc && tc.getArgs().length == 0) {
            tag.putString("nameKey", tc.getKey());
            // The other field is removed because readName prefers nameKey; a stale key would
            // otherwise hide new plain text.
            tag.remove("nameText");
        } else {
            tag.putString("nameText", name.getString());
            tag.remove("nameKey");
        }
    }

    public static MutableComponent readName(CompoundTag tag) {
        if (tag.contains("nameKey")) {
            return Component.translatable(tag.getString("nameKey"));
        }
        return Component.literal(tag.getString("nameText"));
    }

    public static String sourceKey(String skillId, int mode) {
        // For skill id "a:b" and mode 2 the key is "a:b#2"; one skill can hold one source per
        // mode.
        return skillId + "#" + mode;
    }

    public CompoundTag sourcesTag() {
        if (!root.contains("sources", Tag.TAG_COMPOUND)) {
            root.put("sources", new CompoundTag());
        }
        return root.getCompound("sources");
    }

    public List<Source> sources() {
        List<Source> out = new ArrayList<>();
        CompoundTag all = sourcesTag();
        for (String key : all.getAllKeys()) {
            out.add(new Source(all.getCompound(key)));
        }
        // Sorted by key so callers such as trimming, matching and forging see the same order on
        // every call.
        out.sort(java.util.Comparator.comparing(Source::key));
        return out;
    }

    @Nullable
    public Source source(String key) {
        CompoundTag all = sourcesTag();
        return all.contains(key, Tag.TAG_COMPOUND) ? new Source(all.getCompound(key)) : null;
    }

    public Source createSource(String skillId, int mode, Component name, boolean ultimate, boolean magic,
            VanityComponents.Set5 set) {
        CompoundTag all = sourcesTag();
        String key = sourceKey(skillId, mode);
        CompoundTag tag = new CompoundTag();
        tag.putString("key", key);
        tag.putString("skill", skillId);
        tag.putInt("mode", mode);
        writeName(tag, name);
        tag.putBoolean("ult", ultimate);
        tag.putBoolean("magic", magic);
        tag.put("c", set.save());
        tag.put("d", new CompoundTag());
        // An existing source with the same key is replaced, resetting its collected data to empty.
        all.put(key, tag);
        trimSources(key);
        // Re-read from the store rather than returning the local tag, after trimming has run.
        return new Source(all.getCompound(key));
    }

    /**
     * Drops the least-progressed incomplete source until the store fits the
     * configured ceiling (never below 8). Completed sources and the source
     * {@code keep} are never dropped, so the ceiling may be exceeded when no
     * other incomplete source is left.
     */
    private void trimSources(String keep) {
        CompoundTag all = sourcesTag();
        // The configured limit cannot push the store below 8 entries.
        int max = Math.max(8, VanityConfig.get().maxSources);
        while (all.size() > max) {
            String worst = null;
            double worstProgress = Double.MAX_VALUE;
            for (String key : all.getAllKeys()) {
                Source s = new Source(all.getCompound(key));
                double p = s.progress();
                // Strict less-than means ties go to the first key met in iteration order.
                if (!key.equals(keep) && !s.complete() && p < worstProgress) {
                    worstProgress = p;
                    worst = key;
                }
            }
            // Only completed sources and keep remain above the limit; stop instead of looping
            // forever.
            if (worst == null) {
                break;
            }
            all.remove(worst);
        }
    }

    /** Whether this particular add just CROSSED the 100 line for that category. */
    public boolean addData(Source source, VanityComponents.Category category, double amount) {
        // Zero and negative amounts change nothing, so data is never lowered here.
        if (amount <= 0) {
            return false;
        }
        double before = source.data(category);
        double after = before + amount;
        if (after > FULL) {
            addSurplus(after - Math.max(FULL, before));
            after = FULL;
        }
        source.setData(category, after);
        return before < FULL && after >= FULL;
    }

    // ---- Surplus ---------------------------------------------------------------------

    public double surplus() {
        return root.getDouble("surplus");
    }

    public void addSurplus(double amount) {
        // Clamped to 0..surplusCap; anything added past the cap is lost, and negative amounts can
        // lower the pool.
        root.putDouble("surplus", Math.max(0,
                Math.min(VanityConfig.get().surplusCap, surplus() + amount)));
    }

    public boolean spendSurplus(double amount) {
        // A small tolerance absorbs floating-point drift, so 4.9999999 can pay 5; the result is
        // clamped at 0.
        if (surplus() + 1e-06 < amount) {
            return false;
        }
        root.putDouble("surplus", Math.max(0, surplus() - amount));
        return true;
    }

    // ---- Progress summary -------------------------------------------------------------

    /** Number of distinct category/value pairs unlocked across all sources. */
    public int unlockedComponents() {
        // Keyed by category id and value, so two sources unlocking the same value count once.
        Set<String> seen = new HashSet<>();
        for (Source s : sources()) {
            VanityComponents.Set5 set = s.set();
            for (VanityComponents.Category c : VanityComponents.Category.values()) {
                if (s.unlocked(c)) {
                    seen.add(c.id() + ":" + set.get(c));
                }
            }
        }
        return seen.size();
    }

    public int completeSources() {
        int n = 0;
        for (Source s : sources()) {
            if (s.complete()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The values available for {@code category}, taken from sources that have
     * it unlocked. Power offers every value up to the highest unlocked one.
     *
     * <p>Ultimate sources only count when {@code allowUltimate} is true, except
     * {@code includeSource}, which is never hidden for being ultimate.
     */
    public Set<String> available(VanityComponents.Category category, boolean allowUltimate, @Nullable String includeSource) {
        // Insertion order follows source key order, giving a stable listing.
        Set<String> out = new LinkedHashSet<>();
        int maxPower = 0;
        for (Source s : sources()) {
            // includeSource only bypasses the ultimate filter; it still needs the category
            // unlocked.
            if (s.ultimate() && !allowUltimate && !s.key().equals(includeSource)) {
                continue;
            }
            if (!s.unlocked(category)) {
                continue;
            }
            String value = s.set().get(category);
            if (category == VanityComponents.Category.POWER) {
                maxPower = Math.max(maxPower, VanityComponents.parseInt(value, 1));
                // Power values are not added one by one; only the highest is kept and expanded
                // below, e.g. an unlocked 3 offers "1", "2", "3".
                continue;
            }
            out.add(value);
        }
        if (category == VanityComponents.Category.POWER) {
            for (int i = 1; i <= maxPower; i++) {
                out.add(String.valueOf(i));
            }
        }
        // A learned signature unlocks its FORM option everywhere you build.
        if (category == VanityComponents.Category.FORM) {
            // Signature forms are added whether or not any source unlocked them; ids with no
            // registered signature are skipped.
            for (String id : signatures()) {
                VanitySignatures.Adapter signature = VanitySignatures.get(id);
                if (signature != null) {
                    out.add(signature.form());
                }
            }
        }
        return out;
    }

    // ---- Visual signatures --------------------------------------------------------------

    /** Learned visual signatures. */
    public List<String> signatures() {
        List<String> out = new ArrayList<>();
        ListTag list = root.getList("signatures", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getString(i));
        }
        return out;
    }

    /** False when the record already has it. */
    public boolean learnSignature(String id) {
        // getList returns a new unattached list when absent, hence the put after adding.
        ListTag list = root.getList("signatures", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(id)) {
                return false;
            }
        }
        list.add(StringTag.valueOf(id));
        root.put("signatures", list);
        return true;
    }

    // ---- Passives -----------------------------------------------------------------------

    /** Maps each learned passive id to an entry holding its [ult] flag. */
    public CompoundTag passivesTag() {
        if (!root.contains("passives", Tag.TAG_COMPOUND)) {
            root.put("passives", new CompoundTag());
        }
        return root.getCompound("passives");
    }

    public List<String> passives() {
        List<String> out = new ArrayList<>(passivesTag().getAllKeys());
        out.sort(java.util.Comparator.naturalOrder());
        return out;
    }

    /**
     * Learns a passive. Learning a non-ultimate copy of a passive known only as
     * ultimate clears its ultimate flag. Returns whether anything changed.
     */
    public boolean learnPassive(String id, boolean ultimate) {
        CompoundTag all = passivesTag();
        // A known passive can only move from ultimate to non-ultimate; learning an ultimate copy
        // of a non-ultimate passive changes nothing.
        if (all.contains(id, Tag.TAG_COMPOUND)) {
            CompoundTag entry = all.getCompound(id);
            if (!ultimate && entry.getBoolean("ult")) {
                entry.putBoolean("ult", false);
                return true;
            }
            return false;
        }
        CompoundTag entry = new CompoundTag();
        entry.putBoolean("ult", ultimate);
        all.put(id, entry);
        return true;
    }

    public boolean passiveUsable(String id, boolean vainglory) {
        CompoundTag all = passivesTag();
        // Ultimate passives need vainglory; non-ultimate ones are always usable once learned.
        return all.contains(id, Tag.TAG_COMPOUND)
                && (vainglory || !all.getCompound(id).getBoolean("ult"));
    }

    public boolean passiveUltimate(String id) {
        // An unknown id reads an empty entry and reports false.
        return passivesTag().getCompound(id).getBoolean("ult");
    }

    public String equippedPassive() {
        return root.getString("passive");
    }

    public void setEquippedPassive(String id) {
        // An empty id unequips by removing the key instead of storing "".
        if (id.isEmpty()) {
            root.remove("passive");
        } else {
            root.putString("passive", id);
        }
    }

    // ---- Build rule ---------------------------------------------------------------------

    /**
     * Whether every component of {@code set} is currently available and its
     * power value does not exceed {@code powerCap}.
     */
    public boolean buildable(VanityComponents.Set5 set, boolean allowUltimate, @Nullable String includeSource, int powerCap) {
        for (VanityComponents.Category c : VanityComponents.Category.values()) {
            // Each category rebuilds its available set from every source.
            if (!available(c, allowUltimate, includeSource).contains(set.get(c))) {
                return false;
            }
        }
        // Power must also fit the cap even when every value is unlocked.
        return set.powerValue() <= powerCap;
    }

    /** The source whose five-point set equals {@code set}, or {@code null}. */
    @Nullable
    public Source matchingSource(VanityComponents.Set5 set) {
        for (Source s : sources()) {
            if (s.set().equals(set)) {
                return s;
            }
        }
        return null;
    }

    // ---- Creations, templates, spells, modes, queue ---------------------------------

    /** A list of compounds stored under {@code key}, created if absent. */
    public ListTag list(String key) {
        // Created when absent so the returned list is the stored one and additions persist.
        if (!root.contains(key, Tag.TAG_LIST)) {
            root.put(key, new ListTag());
        }
        return root.getList(key, Tag.TAG_COMPOUND);
    }

    public static CompoundTag creation(String name, VanityComponents.Set5 set, boolean modified, String origin) {
        CompoundTag tag = new CompoundTag();
        // The id is the first 8 characters of a random UUID; lookups by id return the first entry
        // that matches.
        tag.putString("id", UUID.randomUUID().toString().substring(0, 8));
        tag.putString("name", name);
        tag.put("c", set.save());
        // mod and origin are written only when set, so default creations carry no extra keys.
        if (modified) {
            tag.putBoolean("mod", true);
        }
        if (!origin.isEmpty()) {
            tag.putString("origin", origin);
        }
        return tag;
    }

    /** As above, also storing a non-default design. */
    public static CompoundTag creation(String name, VanityComponents.Set5 set, VanityDesign design,
                                       boolean modified, String origin) {
        CompoundTag tag = creation(name, set, modified, origin);
        putDesign(tag, design);
        return tag;
    }

    /** A default design leaves NO trace, like {@code mod} and {@code origin}. */
    public static void putDesign(CompoundTag tag, @Nullable VanityDesign design) {
        // Null and default designs both clear "d", overwriting any earlier design.
        if (design == null || design.isDefault()) {
            tag.remove("d");
        } else {
            tag.put("d", design.save());
        }
    }

    public ListTag creations() {
        return list("creations");
    }

    @Nullable
    public CompoundTag creation(String id) {
        for (Tag t : creations()) {
            CompoundTag c = (CompoundTag) t;
            if (c.getString("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Equipment: an ordered list of creation ids. */
    public List<String> equipped() {
        List<String> out = new ArrayList<>();
        ListTag list = root.getList("equipped", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getString(i));
        }
        return out;
    }

    public void setEquipped(List<String> ids) {
        ListTag list = new ListTag();
        for (String id : ids) {
            list.add(StringTag.valueOf(id));
        }
        root.put("equipped", list);
    }

    /** Resolves equipment to live entries, dropping any id that no longer exists. */
    public List<CompoundTag> equippedCreations(int slots) {
        List<CompoundTag> out = new ArrayList<>();
        for (String id : equipped()) {
            // The slot limit counts only resolved entries; ids with no creation do not use a slot.
            if (out.size() >= slots) {
                break;
            }
            CompoundTag c = creation(id);
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    public ListTag templates() {
        return list("templates");
    }

    public ListTag spells() {
        return list("spells");
    }

    public ListTag queue() {
        return list("queue");
    }

    public CompoundTag custom() {
        // An absent custom skill reads as an empty compound, which the forge treats as no custom
        // skill. That empty tag is unattached, so changes go through setCustom.
        return root.getCompound("custom");
    }

    public void setCustom(@Nullable CompoundTag custom) {
        if (custom == null) {
            root.remove("custom");
        } else {
            root.put("custom", custom);
        }
    }

    /** Modes of the custom skill, at most {@code max}. */
    public List<CompoundTag> customModes(int max) {
        List<CompoundTag> out = new ArrayList<>();
        ListTag modes = custom().getList("modes", Tag.TAG_COMPOUND);
        // Modes beyond max are ignored on read but stay stored.
        for (int i = 0; i < modes.size() && out.size() < max; i++) {
            out.add(modes.getCompound(i));
        }
        return out;
    }

    /** Game time until which mining is on cooldown. */
    public long miningCooldownUntil() {
        // Reads 0 when never set.
        return root.getLong("miningCd");
    }

    public void setMiningCooldownUntil(long time) {
        root.putLong("miningCd", time);
    }

    /** Boolean flags stored directly on the root. */
    public boolean flag(String key) {
        return root.getBoolean(key);
    }

    public void setFlag(String key, boolean value) {
        root.putBoolean(key, value);
    }
}
