package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodArmoryMagic;
import com.github.ixrotro.trnightmare.ability.magic.crystal.AbstractCrystalMagic;
import com.github.ixrotro.trnightmare.ability.magic.dark.AbstractDarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.AbstractWoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.AbstractGreatTombMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.paper.AbstractPaperMagic;
import com.github.ixrotro.trnightmare.ability.magic.nuclear.NuclearMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.AbstractShadowMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.AbstractShadowDragonMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The grimoire school a spell's magic tome shows on its cover. The school is <em>derived from the spell itself</em>
 * via {@link #of(ItemStack)} — there is no marker interface: holy / nuclear / dark / paper / crystal / wood /
 * great-tomb spells are singled out by their magic-class hierarchy (or, for some nuclear / dark spells, by skill id),
 * and blood spells by their source package. Each school maps to a tome-cover texture
 * ({@code item/magic_tome_<name>}).
 */
public enum TomeSchool {
    /**
     * The string, not the constant name, forms the cover path. Renaming it changes which texture
     * is looked up.
     */
    HOLY("holy"),
    NUCLEAR("nuclear"),
    DARK("dark"),
    BLOOD("blood"),
    PAPER("paper"),
    CRYSTAL("crystal"),
    WOOD("wood"),
    GREAT_TOMB("great_tomb");

    /** Spells (not in the {@link NuclearMagic} / {@link AbstractDarknessMagic} hierarchies)
     *  that still belong to those schools — matched by skill id. */
    private static final Set<ResourceLocation> NUCLEAR_SPELLS = Set.of(id("nuclear_cannon"));
    private static final Set<ResourceLocation> DARK_SPELLS = Set.of(id("forbidden"), id("nihilistic_banish"));

    private final String name;

    TomeSchool(String name) {
        this.name = name;
    }

    /** The school's name, as used in its {@code magic_tome_<name>} cover path. */
    public String getName() {
        return name;
    }

    /** This school's tome-cover texture ({@code item/magic_tome_<name>}). */
    public ResourceLocation modelId() {
        // For example, GREAT_TOMB gives trnightmare:item/magic_tome_great_tomb.
        return id("item/magic_tome_" + name);
    }

    /**
     * The school of the spell bound to {@code tome}, or {@code null} for a schoolless / unknown spell. Reads the tome's
     * skill id via {@code TensuraDataComponents.SKILL}, resolves it from the skill registry and classifies on the
     * resolved skill.
     */
    @Nullable
    public static TomeSchool of(ItemStack tome) {
        // A tome with no skill component has no school.
        ResourceLocation skillId = tome.get(TensuraDataComponents.SKILL.get());
        if (skillId == null) {
            return null; // no spell bound to this tome
        }
        // The registry lookup may yield null for an unknown id. The id-based nuclear and dark
        // lists still classify such a spell.
        return of(skillId, SkillAPI.getSkillRegistry().get(skillId));
    }

    /**
     * Checks run in order, and the first match wins. A HolyMagic spell in the blood package is
     * HOLY, and shadow and shadow-dragon spells count as DARK.
     */
    @Nullable
    public static TomeSchool of(ResourceLocation skillId, @Nullable ManasSkill skill) {
        if (skill instanceof HolyMagic) {
            return HOLY;
        }
        if (skill instanceof NuclearMagic || NUCLEAR_SPELLS.contains(skillId)) {
            return NUCLEAR;
        }
        if (DARK_SPELLS.contains(skillId) || skill instanceof AbstractDarknessMagic
                || skill instanceof AbstractShadowMagic || skill instanceof AbstractShadowDragonMagic) {
            return DARK;
        }
        // The package must match exactly, so spells in sub-packages of the blood package are not
        // BLOOD. The null check guards getClass().
        if (skill != null && skill.getClass().getPackageName().equals(BloodArmoryMagic.class.getPackageName())) {
            return BLOOD; // any spell sharing the blood magic package
        }
        if (skill instanceof AbstractPaperMagic) return PAPER;
        if (skill instanceof AbstractCrystalMagic) return CRYSTAL;
        if (skill instanceof AbstractGreatTombMagic) return GREAT_TOMB;
        if (skill instanceof AbstractWoodMagic) return WOOD;
        return null;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }
}
