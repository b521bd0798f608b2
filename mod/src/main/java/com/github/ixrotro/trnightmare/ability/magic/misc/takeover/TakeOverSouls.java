package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent storage for captured souls.
 *
 * <p>Souls live in the entity's persistent data under {@code "trnightmare_take_over" → "<tier>" → [soul …]}.
 * The list keeps insertion order (the stored focus refers to entries in it). Each tier's list is
 * also mirrored in compact form into that tier's skill tag ({@code TakeOverSouls}).
 */
public final class TakeOverSouls {
    /** Key of the take-over compound in the entity's persistent data. */
    public static final String KEY = "trnightmare_take_over";

    /** Skill tag key of the mirrored soul list. */
    public static final String MIRROR = "TakeOverSouls";

    public static final String MIRROR_ACTIVE = "TakeOverActive";

    public static final String MIRROR_SPECIAL = "TakeOverSpecial";

    private static final String FOCUS_TIER = "focus_tier";
    private static final String FOCUS_ID = "focus_id";

    /** What {@link #absorb} did, so callers can message precisely. */
    public enum Outcome {NEW, REFRESHED, REPLACED, FULL}

    public record Result(Outcome outcome, @Nullable TakeOverSoul replaced) {
        @Nullable
        public TakeOverSoul replaced() {
            return replaced;
        }
    }

    /** The soul the bind acts on, with its tier and index in that tier's list. */
    public record Focus(TakeOverTier tier, TakeOverSoul soul, int index) {}

    private TakeOverSouls() {}

    /**
     * A missing compound comes back as a new empty tag that is not attached to the data, so every
     * change must go through saveRoot.
     */
    private static CompoundTag root(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA).getCompound(KEY);
    }

    private static void saveRoot(LivingEntity entity, CompoundTag root) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        data.put(KEY, root);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    // ---- storage ----

    public static List<TakeOverSoul> list(LivingEntity entity, TakeOverTier tier) {
        // Entries with an empty type are skipped. Indexes used by get, indexOf, Focus and
        // toggleLock count only the remaining entries.
        ListTag tags = root(entity).getList(tier.id(), Tag.TAG_COMPOUND);
        List<TakeOverSoul> out = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            TakeOverSoul soul = TakeOverSoul.load(tags.getCompound(i));
            if (!soul.type().isEmpty()) out.add(soul);
        }
        return out;
    }

    @Nullable
    public static TakeOverSoul get(LivingEntity entity, TakeOverTier tier, int index) {
        List<TakeOverSoul> souls = list(entity, tier);
        return index >= 0 && index < souls.size() ? souls.get(index) : null;
    }

    public static int indexOf(LivingEntity entity, TakeOverTier tier, String type) {
        List<TakeOverSoul> souls = list(entity, tier);
        for (int i = 0; i < souls.size(); i++) {
            if (souls.get(i).type().equals(type)) return i;
        }
        return -1;
    }

    /** Writes a list (order preserved) and mirrors it into the tier's skill tag. */
    public static void save(LivingEntity entity, TakeOverTier tier, List<TakeOverSoul> souls) {
        CompoundTag root = root(entity);
        ListTag tags = new ListTag();
        for (TakeOverSoul soul : souls) tags.add(soul.save());
        root.put(tier.id(), tags);
        saveRoot(entity, root);
        mirror(entity, tier);
    }

    // ---- capture ----

    /**
     * Offer a freshly captured soul. A soul of the same type already stored is refreshed instead.
     * Under capacity it is appended. When full, the oldest soul that is neither locked nor
     * currently worn is replaced; if there is none, the offering is refused ({@link Outcome#FULL}).
     */
    public static Result absorb(LivingEntity entity, TakeOverTier tier, TakeOverSoul soul) {
        // This is a mutable copy. Nothing is stored until save() is called on one of the paths
        // below.
        List<TakeOverSoul> souls = new ArrayList<>(list(entity, tier));

        for (int i = 0; i < souls.size(); i++) {
            if (souls.get(i).type().equals(soul.type())) {
                // A refreshed soul keeps its position, so the focus and lock index stay valid.
                souls.set(i, souls.get(i).refreshed(soul));
                save(entity, tier, souls);
                return new Result(Outcome.REFRESHED, null);
            }
        }
        // A capacity of zero or below in the config is treated as 1.
        int cap = Math.max(1, tier.config().capacity);
        if (souls.size() < cap) {
            // New souls go to the end, so the last entry is the newest. The fallback in focus()
            // relies on this.
            souls.add(soul);
            save(entity, tier, souls);
            return new Result(Outcome.NEW, null);
        }
        // FULL: victim = oldest unlocked and unworn
        int victim = -1;
        for (int i = 0; i < souls.size(); i++) {
            TakeOverSoul candidate = souls.get(i);
            // The oldest soul is the one with the lowest stamp. On equal stamps the strict
            // comparison keeps the earlier index.
            if (!candidate.locked() && !TakeOverForms.wearing(entity, tier, candidate.type())
                    && (victim < 0 || candidate.stamp() < souls.get(victim).stamp())) {
                victim = i;
            }
        }
        if (victim < 0) return new Result(Outcome.FULL, null);
        TakeOverSoul replaced = souls.remove(victim);
        souls.add(soul);
        // Trim a list larger than the capacity from the front.
        while (souls.size() > cap) souls.remove(0);
        save(entity, tier, souls);
        return new Result(Outcome.REPLACED, replaced);
    }

    // ---- locks ----

    /** Toggle a soul's lock; returns the new state. */
    public static boolean toggleLock(LivingEntity entity, TakeOverTier tier, int index) {
        List<TakeOverSoul> souls = new ArrayList<>(list(entity, tier));
        // An out-of-range index returns false and writes nothing.
        if (index < 0 || index >= souls.size()) return false;
        TakeOverSoul soul = souls.get(index);
        souls.set(index, soul.withLocked(!soul.locked()));
        save(entity, tier, souls);
        // This is the state before the toggle, inverted, so it equals the lock just stored.
        return !soul.locked();
    }

    // ---- focus ----

    public static void setFocus(LivingEntity entity, TakeOverTier tier, String type) {
        CompoundTag root = root(entity);
        // With no focus stored, getInt gives 0 (ANIMAL) and getString gives "". The type
        // comparison alone then decides whether to skip the write.
        if (root.getInt(FOCUS_TIER) == tier.ordinal() && type.equals(root.getString(FOCUS_ID))) return;
        root.putInt(FOCUS_TIER, tier.ordinal());
        root.putString(FOCUS_ID, type);
        saveRoot(entity, root);
    }

    /**
     * The soul the bind acts on: the worn form first, then the stored focus if that soul is still
     * stored and its tier known, otherwise the newest soul of the first known tier that has any.
     */
    @Nullable
    public static Focus focus(LivingEntity entity) {
        TakeOverForms.Form form = TakeOverForms.form(entity);
        if (form != null) {
            // The index is -1 when the worn soul is no longer in the tier's list.
            int index = indexOf(entity, form.tier(), form.soul().type());
            return new Focus(form.tier(), form.soul(), index);
        }
        CompoundTag root = root(entity);
        if (root.contains(FOCUS_ID)) {
            // The tier is stored as an ordinal. of() wraps any int, so a stale value still maps to
            // some tier.
            TakeOverTier tier = TakeOverTier.of(root.getInt(FOCUS_TIER));
            int index = indexOf(entity, tier, root.getString(FOCUS_ID));
            if (index >= 0 && tier.known(entity)) {
                return new Focus(tier, list(entity, tier).get(index), index);
            }
        }
        for (TakeOverTier tier : TakeOverTier.values()) {
            if (!tier.known(entity)) continue;
            List<TakeOverSoul> souls = list(entity, tier);
            // This falls back to the newest soul, taking tiers in declaration order.
            if (!souls.isEmpty()) return new Focus(tier, souls.get(souls.size() - 1), souls.size() - 1);
        }
        return null;
    }

    // ---- mirror: copy each tier's souls into its skill tag ----

    public static void mirror(LivingEntity entity, TakeOverTier tier) {
        // Nothing is mirrored for a tier whose skill the entity does not have.
        tier.instance(entity).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            ListTag list = new ListTag();
            for (TakeOverSoul soul : list(entity, tier)) {
                CompoundTag entry = new CompoundTag();
                entry.putString("n", soul.name());
                entry.putBoolean("l", soul.locked());
                entry.putDouble("e", soul.ep());
                // s is the highest-priority special trait bit, or 0.
                entry.putInt("s", new TakeOverTraits.Profile(soul.traits(), soul.family()).special());
                list.add(entry);
            }
            // Only mark dirty when the mirrored list changed.
            if (!list.equals(tag.getList(MIRROR, Tag.TAG_COMPOUND))) {
                tag.put(MIRROR, list);
                instance.markDirty();
            }
        });
    }

    /** Mirrors every tier the entity has. */
    public static void mirrorAll(LivingEntity entity) {
        for (TakeOverTier tier : TakeOverTier.values()) mirror(entity, tier);
    }
}
