/*
 * Defines the spell schools, each with an id, an optional node string, three float values named
 * cost, chant and power, and a fixed list of elements. slayer() and isNative() classify schools
 * and their elements. meetsRequirement() checks whether a caster may use an element, with one rule
 * per school. The three slayer schools pass that check to SpellSlayers.knows. byId() maps a stored
 * id string back to a constant and returns the caller's fallback when no id matches.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.NuclearMagic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public enum SpellSchool {
    /**
     * ASPECTUAL is the only constant with a null node and with all three values at 1.0; its
     * element list comes from SpellElement.spellcraft().
     */
    ASPECTUAL("aspectual", null, 1.0F, 1.0F, 1.0F, SpellElement.spellcraft()),
    SPIRITUAL(
            "spiritual",
            "school_spiritual",
            0.85F,
            1.2F,
            1.1F,
            SpellElement.FLAME,
            SpellElement.WATER,
            SpellElement.WIND,
            SpellElement.EARTH,
            SpellElement.SPACE,
            SpellElement.LIGHT,
            SpellElement.DARKNESS
    ),
    HOLY("holy", "school_holy", 1.2F, 1.1F, 1.15F, SpellElement.HOLY, SpellElement.LIGHT),
    NUCLEAR("nuclear", "school_nuclear", 1.6F, 1.5F, 1.5F, SpellElement.NUCLEAR, SpellElement.GRAVITY),
    TRUE_DRAGON(
            "true_dragon",
            "school_true_dragon",
            2.0F,
            0.8F,
            1.8F,
            SpellElement.LIGHTNING,
            SpellElement.FLAME,
            SpellElement.ICE,
            SpellElement.EARTH,
            SpellElement.STAR
    ),
    DRAGON_SLAYER(
            "dragon_slayer",
            "school_dragon_slayer",
            1.3F,
            0.8F,
            1.4F,
            SpellElement.FLAME,
            SpellElement.LIGHTNING,
            SpellElement.DARKNESS,
            SpellElement.LIGHT,
            SpellElement.WIND,
            SpellElement.EARTH,
            SpellElement.POISON,
            SpellElement.GRAVITY
    ),
    GOD_SLAYER(
            "god_slayer",
            "school_god_slayer",
            1.6F,
            1.0F,
            1.6F,
            SpellElement.BLACK_FLAME,
            SpellElement.BLACK_LIGHTNING,
            SpellElement.WIND,
            SpellElement.LIGHT,
            SpellElement.DARKNESS,
            SpellElement.GRAVITY,
            SpellElement.NUCLEAR
    ),
    DEVIL_SLAYER(
            "devil_slayer",
            "school_devil_slayer",
            1.4F,
            1.1F,
            1.5F,
            SpellElement.ICE,
            SpellElement.HOLY,
            SpellElement.EARTH,
            SpellElement.STAR
    );

    /**
     * knowsTrueDragonMagic matches this as a plain string prefix of a skill class's package name,
     * so subpackages match too, as would any package whose name merely begins with these
     * characters.
     */
    private static final String TRUE_DRAGON_MAGIC =
            "com.github.ixrotro.trnightmare.ability.magic.truedragon";

    private final String id;

    private final @Nullable String node;

    private final float cost;

    private final float chant;

    private final float power;

    private final List<SpellElement> elements;

    SpellSchool(String id, @Nullable String node, float cost, float chant, float power,
            SpellElement... elements) {
        this.id = id;
        this.node = node;
        this.cost = cost;
        this.chant = chant;
        this.power = power;
        // List.of gives an unmodifiable list that rejects null entries, so elements() can return
        // it directly without callers being able to change a school's elements.
        this.elements = List.of(elements);
    }

    public String id() {
        return id;
    }

    public @Nullable String node() {
        return node;
    }

    public float cost() {
        return cost;
    }

    public float chant() {
        return chant;
    }

    public float power() {
        return power;
    }

    public List<SpellElement> elements() {
        return elements;
    }

    public boolean slayer() {
        return this == DRAGON_SLAYER || this == GOD_SLAYER || this == DEVIL_SLAYER;
    }

    public boolean isNative(SpellElement element) {
        // ASPECTUAL and SPIRITUAL never report a native element even though they list elements:
        // HOLY.isNative(LIGHT) is true, while SPIRITUAL.isNative(LIGHT) is false.
        return this != ASPECTUAL && this != SPIRITUAL && elements.contains(element);
    }

    /** The translation key. */
    public String key() {
        return "trnightmare.spellcraft.school." + id;
    }

    /** The translation key of the school's requirement. */
    public String requirementKey() {
        return key() + ".requirement";
    }

    /**
     * Whether the caster meets the school's requirement for the element.
     */
    public boolean meetsRequirement(LivingEntity caster, SpellElement element) {
        // ASPECTUAL and HOLY reach the default branch and always pass. SPIRITUAL fails when the
        // element has no tensura counterpart or the caster has no spirit storage; otherwise the
        // caster's spirit level for that element must be at least LESSER.
        return switch (this) {
            case SPIRITUAL -> {
                ISpiritWielder spirit = TensuraStorages.getSpiritFrom(caster);
                yield element.tensura() != null
                        && spirit != null
                        && spirit.getSpiritLevelId(element.tensura())
                                >= SpiritualMagic.SpiritLevel.LESSER.getId();
            }
            case NUCLEAR -> NuclearMagic.hasNuclearMastery(caster);
            case TRUE_DRAGON -> knowsTrueDragonMagic(caster);
            // The slayer schools delegate to SpellSlayers.knows. For example, DRAGON_SLAYER with
            // EARTH passes if the caster knows the IRON or WOOD dragon element or holds its root
            // skill. An element with no slayer mapping for the school fails.
            case DRAGON_SLAYER, GOD_SLAYER, DEVIL_SLAYER ->
                    SpellSlayers.knows(caster, this, element);
            default -> true;
        };
    }

    /**
     * Whether the caster has learned any skill from the true dragon magic package.
     */
    private static boolean knowsTrueDragonMagic(LivingEntity caster) {
        // Returns on the first learned skill whose class package matches; a caster with no learned
        // skills gets false.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(caster).getLearnedSkills()) {
            if (learned.getSkill().getClass().getPackageName().startsWith(TRUE_DRAGON_MAGIC)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear, case-sensitive scan over values(); an unknown or null id returns fallback unchanged,
     * and fallback itself may be null.
     */
    public static SpellSchool byId(String id, SpellSchool fallback) {
        for (SpellSchool value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }

        return fallback;
    }
}
