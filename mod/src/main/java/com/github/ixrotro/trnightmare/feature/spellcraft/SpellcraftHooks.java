package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Spellcraft indirection seam. Each lookup defaults to an inert one that returns null until
 * a replacement is registered.
 */
public final class SpellcraftHooks {
    /**
     * The defaults keep every getter callable before anything is registered, and the getters pass
     * the lookup's result straight through, so callers must handle null.
     */
    private static Function<ManasSkill, CompoundTag> localDesign = skill -> null;
    private static Function<CompoundTag, ResourceLocation> glyphIcon = tag -> null;
    private static Supplier<SpellcraftData> localData = () -> null;

    private SpellcraftHooks() {
    }

    /** Registers the player-local save-data lookup. */
    public static void setLocalData(Supplier<SpellcraftData> lookup) {
        // A later registration replaces the earlier one. Null is not checked here, so registering
        // null makes the getter throw a NullPointerException.
        localData = lookup;
    }

    @Nullable
    public static SpellcraftData localData() {
        return localData.get();
    }

    /** Registers the lookup that maps a glyph design tag to its icon. */
    public static void setGlyphIcon(Function<CompoundTag, ResourceLocation> lookup) {
        glyphIcon = lookup;
    }

    @Nullable
    public static ResourceLocation glyphIcon(CompoundTag design) {
        return glyphIcon.apply(design);
    }

    /** Registers the lookup that maps a skill to its local glyph design. */
    public static void setLocalDesign(Function<ManasSkill, CompoundTag> lookup) {
        localDesign = lookup;
    }

    @Nullable
    public static CompoundTag localDesign(ManasSkill skill) {
        return localDesign.apply(skill);
    }
}
