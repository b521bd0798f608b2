/*
 * Builds the ordered list of extra modes stored in a skill's "vanity" tag: equipped creations,
 * then spells, then custom modes. entry maps a mode number past the base modes onto that list.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the selectable extra modes after the base modes: equipped creations, then spells, then custom modes.
 */
public final class VanityModes {

    private VanityModes() {
    }

    public enum Kind {CREATION, SPELL, CUSTOM}

    /**
     * One selectable mode and its stored tag.
     */
    public record Entry(Kind kind, CompoundTag tag) {
    }

    public static List<Entry> entries(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        // Without a vanity compound, an empty list is returned before any VanityData is read.
        if (tag == null || !tag.contains("vanity", Tag.TAG_COMPOUND)) {
            return List.of();
        }
        VanityData data = VanityData.of(instance);
        List<Entry> out = new ArrayList<>();
        for (CompoundTag c : data.equippedCreations(Integer.MAX_VALUE)) {
            out.add(new Entry(Kind.CREATION, c));
        }
        for (Tag s : data.spells()) {
            // The cast expects every spell entry to be a compound tag.
            out.add(new Entry(Kind.SPELL, (CompoundTag) s));
        }
        for (CompoundTag c : data.customModes(Integer.MAX_VALUE)) {
            out.add(new Entry(Kind.CUSTOM, c));
        }
        return out;
    }

    @Nullable
    public static Entry entry(ManasSkillInstance instance, int mode) {
        // Mode numbers start with the base modes; with 3 base modes, mode 5 maps to index 2, and
        // an index past the end of the list gives null.
        int index = mode - AbstractVanitySkill.baseModes(instance);
        if (index < 0) {
            return null;
        }
        List<Entry> list = entries(instance);
        return index < list.size() ? list.get(index) : null;
    }
}
