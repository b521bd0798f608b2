package com.github.ixrotro.trnightmare.feature.amatsumara.forge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The amatsumara "Black Forge" engravings on a piece of gear. Each engraving combines a TRIGGER + EFFECT,
 * optionally tuned by one MODIFIER. Stored as a list in the item's CUSTOM_DATA via {@code copyTag()}.
 */
public final class ForgeEngravings {

    public static final String KEY = "TRNForgeEngravings";

    private ForgeEngravings() {
    }

    /** One engraved module combo. A missing modifier is the empty string. {@code uid} keys this combo's OWN cooldown, so two copies of the same effect on different items/pieces never share a timer. */
    public record Engraving(long uid, String trigger, String effect, String modifier) {
        public boolean hasModifier() {
            return !this.modifier.isEmpty();
        }
    }

    /** All engravings on a stack, in engrave order. Empty if none / a blank stack. */
    public static List<Engraving> read(ItemStack stack) {
        List<Engraving> out = new ArrayList<>();
        if (stack == null || stack.isEmpty()) {
            return out;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return out;
        }
        CompoundTag tag = data.copyTag();
        // Tag type 9 is a list. A missing key, or one holding another tag type, reads as no
        // engravings.
        if (!tag.contains(KEY, 9 /* ListTag */)) {
            return out;
        }
        // getList returns an empty list unless the elements are compounds (type 10), so the cast
        // below only ever sees CompoundTags.
        for (Tag entry : tag.getList(KEY, 10 /* CompoundTag */)) {
            CompoundTag c = (CompoundTag) entry;
            // Missing fields read back as 0 or the empty string, so a partial entry still loads,
            // with uid 0 and no modifier.
            out.add(new Engraving(c.getLong("Uid"), c.getString("Trigger"), c.getString("Effect"), c.getString("Modifier")));
        }
        return out;
    }

    private static void write(ItemStack stack, List<Engraving> engravings) {
        CustomData existing = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Edits a copy and stores a new CustomData, so the component already on the stack is never
        // modified in place.
        CompoundTag tag = existing.copyTag();
        if (engravings.isEmpty()) {
            tag.remove(KEY);
        } else {
            ListTag list = new ListTag();
            for (Engraving e : engravings) {
                CompoundTag c = new CompoundTag();
                c.putLong("Uid", e.uid());
                c.putString("Trigger", e.trigger());
                c.putString("Effect", e.effect());
                c.putString("Modifier", e.modifier());
                list.add(c);
            }
            tag.put(KEY, list);
        }
        // Drops the whole component once nothing is left, so a cleared item doesn't keep an empty
        // custom-data tag.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /** Appends a new engraving if the stack has a slot free (at least one slot is always allowed). */
    public static boolean add(ItemStack stack, String trigger, String effect, String modifier, int capacity) {
        List<Engraving> list = read(stack);
        // A capacity of 0 or less still allows one engraving. With capacity 3, a stack already
        // holding 3 is refused.
        if (list.size() >= Math.max(1, capacity)) {
            return false;
        }
        // A random 64-bit uid keys this engraving's cooldown in ForgeEvents. It is not checked
        // against uids already on the item.
        long uid = java.util.concurrent.ThreadLocalRandom.current().nextLong();
        // Null becomes "" because hasModifier calls isEmpty on the stored value.
        list.add(new Engraving(uid, trigger, effect, modifier == null ? "" : modifier));
        write(stack, list);
        return true;
    }

    /** Removes the most recently engraved slot. Returns true if there was one. */
    public static boolean removeLast(ItemStack stack) {
        List<Engraving> list = read(stack);
        if (list.isEmpty()) {
            return false;
        }
        list.remove(list.size() - 1);
        write(stack, list);
        return true;
    }

    /** Clears every engraving. Returns true if there were any. */
    public static boolean clear(ItemStack stack) {
        if (read(stack).isEmpty()) {
            return false;
        }
        write(stack, List.of());
        return true;
    }
}
