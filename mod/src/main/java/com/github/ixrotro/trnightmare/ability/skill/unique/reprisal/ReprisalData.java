/*
 * Reads and writes Reprisal's per-rival records and a few scalar values stored on a skill
 * instance. Rival entries live in one compound keyed by UUID string. rival, all and entries decode
 * them into new Rival or Entry objects, so changing a returned list never touches the stored NBT.
 * addMark, setKillSkill and archive edit the entry in place through rivalTag and then call
 * markDirty.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.reprisal;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Typed accessors over the NBT Reprisal keeps in skill-instance data. All
 * state is read off the instance on demand and written straight back with
 * {@code markDirty()}.
 *
 * Rival layout:
 * <pre>
 *   ReprisalRivals: { &lt;target uuid&gt;: { name, marks, last, skill,
 *                                            archive: [skill ids...] } }
 * </pre>
 */
public final class ReprisalData {

    public static final String TAG_RIVALS = "ReprisalRivals";
    public static final String TAG_CURSOR = "ReprisalCursor";
    public static final String TAG_UNIQUES = "ReprisalUniquesCopied";
    public static final String TAG_TEACHER_READY = "ReprisalTeacherReady";
    public static final String TAG_TENACITY_READY = "ReprisalTenacityReady";
    public static final String TAG_INVULNERABLE = "ReprisalInvulnerableUntil";
    public static final String TAG_ODDS_UNTIL = "ReprisalOddsUntil";
    public static final String TAG_ODDS_MARKS = "ReprisalOddsMarks";
    public static final String TAG_OPUS_UNTIL = "ReprisalOpusUntil";
    public static final String TAG_FOOTWORK = "ReprisalFootwork";

    private static final String NAME = "name";
    private static final String MARKS = "marks";
    private static final String LAST = "last";
    private static final String SKILL = "skill";
    private static final String ARCHIVE = "archive";

    private ReprisalData() {}

    /** One rival's full state. */
    public record Rival(UUID id, String name, int marks, long lastMark,
                        String killSkill, List<String> archive) {}

    /** One archived skill, flattened for display. */
    public record Entry(UUID rival, String rivalName, String skill) {}

    /**
     * Adds an empty rivals compound when the key is absent or holds another tag type, so read-only
     * callers may add it too; the compound returned is the stored one, so edits to it persist.
     */
    private static CompoundTag rivals(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_RIVALS, Tag.TAG_COMPOUND)) tag.put(TAG_RIVALS, new CompoundTag());
        return tag.getCompound(TAG_RIVALS);
    }

    /** Raw rival entry (created on demand) — caller must markDirty(). */
    public static CompoundTag rivalTag(ManasSkillInstance instance, UUID id) {
        // The entry is inserted before getCompound returns it, so edits to the returned tag change
        // stored data directly.
        CompoundTag all = rivals(instance);
        String key = id.toString();
        if (!all.contains(key, Tag.TAG_COMPOUND)) all.put(key, new CompoundTag());
        return all.getCompound(key);
    }

    @Nullable
    public static Rival rival(ManasSkillInstance instance, UUID id) {
        CompoundTag all = rivals(instance);
        String key = id.toString();
        // Unlike rivalTag, a lookup for an unknown id adds no entry and returns null.
        if (!all.contains(key, Tag.TAG_COMPOUND)) return null;
        return read(id, all.getCompound(key));
    }

    /**
     * Missing fields fall back to NBT defaults: an empty name and skill, zero marks and last time,
     * and an empty archive.
     */
    private static Rival read(UUID id, CompoundTag tag) {
        List<String> archive = new ArrayList<>();
        ListTag list = tag.getList(ARCHIVE, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) archive.add(list.getString(i));
        return new Rival(id, tag.getString(NAME), tag.getInt(MARKS),
                tag.getLong(LAST), tag.getString(SKILL), archive);
    }

    /** Every rival, most-marked first, then by name. */
    public static List<Rival> all(ManasSkillInstance instance) {
        List<Rival> out = new ArrayList<>();
        CompoundTag all = rivals(instance);
        // Keys that are not valid UUID strings are skipped instead of failing the whole list.
        for (String key : all.getAllKeys()) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            out.add(read(id, all.getCompound(key)));
        }
        // Sorts by marks descending, with ties broken by case-insensitive name; for example zed
        // with 7, bob with 5 and Alice with 5 come out as zed, Alice, bob.
        out.sort((a, b) -> b.marks != a.marks
                ? Integer.compare(b.marks, a.marks)
                : a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /**
     * An unknown rival counts as 0 marks.
     */
    public static int marks(ManasSkillInstance instance, UUID id) {
        Rival rival = rival(instance, id);
        return rival == null ? 0 : rival.marks;
    }

    public static int totalMarks(ManasSkillInstance instance) {
        int total = 0;
        CompoundTag all = rivals(instance);
        // Sums every key under the rivals compound; a value that is not a compound reads as an
        // empty tag and adds 0.
        for (String key : all.getAllKeys()) total += all.getCompound(key).getInt(MARKS);
        return total;
    }

    /** Add one mark; returns the new total and stamps the name/last-seen. */
    public static int addMark(ManasSkillInstance instance, UUID id, String name, long now) {
        // On a first mark MARKS reads 0, so the count becomes 1 and 1 is returned; an empty name
        // keeps whatever name was stored before.
        CompoundTag tag = rivalTag(instance, id);
        int marks = tag.getInt(MARKS) + 1;
        tag.putInt(MARKS, marks);
        tag.putLong(LAST, now);
        if (!name.isEmpty()) tag.putString(NAME, name);
        instance.markDirty();
        return marks;
    }

    /** Record the rival's kill skill. */
    public static void setKillSkill(ManasSkillInstance instance, UUID id, String skill) {
        // Overwrites any kill skill already recorded and creates the rival entry if needed.
        rivalTag(instance, id).putString(SKILL, skill);
        instance.markDirty();
    }

    /**
     * Append every skill id not already recorded for this rival. Returns the
     * number of newly archived skills.
     */
    public static int archive(ManasSkillInstance instance, UUID id, List<String> skills) {
        CompoundTag tag = rivalTag(instance, id);
        // getList returns a detached empty list when the key is missing, which is why the list is
        // put back afterwards.
        ListTag list = tag.getList(ARCHIVE, Tag.TAG_STRING);
        List<String> known = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) known.add(list.getString(i));
        int added = 0;
        for (String skill : skills) {
            // known grows as skills are added, so repeats inside the input are archived once:
            // stored [a] with input [a, b, b] adds b and returns 1.
            if (!known.contains(skill)) {
                known.add(skill);
                list.add(StringTag.valueOf(skill));
                added++;
            }
        }
        tag.put(ARCHIVE, list);
        // When nothing is added, no dirty mark is set, even if rivalTag has just created an empty
        // entry.
        if (added > 0) instance.markDirty();
        return added;
    }

    /** Every archived skill across every rival, flattened. */
    public static List<Entry> entries(ManasSkillInstance instance) {
        List<Entry> out = new ArrayList<>();
        // Follows the order from all(), then each rival's archive order.
        for (Rival rival : all(instance)) {
            for (String skill : rival.archive) out.add(new Entry(rival.id, rival.name, skill));
        }
        return out;
    }

    /**
     * Generic access for the TAG_ keys above; a missing key reads as 0, and each put method marks
     * the instance dirty.
     */
    public static long getLong(ManasSkillInstance instance, String key) {
        return instance.getOrCreateTag().getLong(key);
    }

    public static void putLong(ManasSkillInstance instance, String key, long value) {
        instance.getOrCreateTag().putLong(key, value);
        instance.markDirty();
    }

    public static int getInt(ManasSkillInstance instance, String key) {
        return instance.getOrCreateTag().getInt(key);
    }

    public static void putInt(ManasSkillInstance instance, String key, int value) {
        instance.getOrCreateTag().putInt(key, value);
        instance.markDirty();
    }
}
