/*
 * Enumerates the soul kinds a player can hold, each with a fixed weight for random rolls, and maps
 * every kind to its translation keys, its Element, its NightmareElemental and its related
 * resistance, nullification, manipulation and transform skills. rollSoulType draws a kind by
 * weight, while the mapping methods are independent lookups over the constant and share no state.
 * EMPTY and TIME never come out of a roll, and EMPTY yields null or empty from toElement and from
 * every skill lookup.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

public enum SoulType {
    EMPTY(0),
    DARKNESS(10),
    EARTH(15),
    FLAME(15),
    LIGHT(10),
    SPACE(10),
    WATER(15),
    WIND(15),
    BATTLE(4),
    FANTASY(4),
    TIME(0);

    /**
     * Relative chance in rollSoulType; only types with a positive weight other than EMPTY and TIME
     * take part, so the weights in play sum to 98.
     */
    private final int rollWeight;

    SoulType(int rollWeight) {
        this.rollWeight = rollWeight;
    }

    public int getRollWeight() {
        return this.rollWeight;
    }

    public String getTranslationKey() {
        // Locale.ROOT keeps the lowercasing independent of the user's locale, e.g. FLAME gives
        // trnightmare.soul.type.flame.
        return "trnightmare.soul.type." + name().toLowerCase(Locale.ROOT);
    }

    public String getRarityTranslationKey() {
        return switch (this) {
            case EMPTY -> "trnightmare.soul.rarity.common";
            case DARKNESS, LIGHT, SPACE -> "trnightmare.soul.rarity.uncommon";
            case EARTH, FLAME, WATER, WIND -> "trnightmare.soul.rarity.common";
            case BATTLE, FANTASY -> "trnightmare.soul.rarity.rare";
            case TIME -> "trnightmare.soul.rarity.mythic";
        };
    }

    public Optional<Element> toElement() {
        return switch (this) {
            case EMPTY, TIME, BATTLE, FANTASY -> Optional.empty();
            case DARKNESS -> Optional.of(Element.DARKNESS);
            case EARTH -> Optional.of(Element.EARTH);
            case FLAME -> Optional.of(Element.FLAME);
            case LIGHT -> Optional.of(Element.LIGHT);
            case SPACE -> Optional.of(Element.SPACE);
            case WATER -> Optional.of(Element.WATER);
            case WIND -> Optional.of(Element.WIND);
        };
    }

    /**
     * Maps by constant name, so NightmareElemental must declare a constant for every SoulType
     * except EMPTY or valueOf throws IllegalArgumentException; EMPTY becomes NEUTRAL instead.
     */
    public NightmareElemental toNightmareElemental() {
        if (this == EMPTY) {
            return NightmareElemental.NEUTRAL;
        }
        return NightmareElemental.valueOf(name());
    }

    @Nullable
    public static SoulType fromNightmareElemental(@Nullable NightmareElemental element) {
        // EVIL and HOLY are refused up front, and any other name with no SoulType constant, such
        // as NEUTRAL, lands in the catch and also yields null, so EMPTY to NEUTRAL and back gives
        // null, not EMPTY.
        if (element == null || element == NightmareElemental.EVIL || element == NightmareElemental.HOLY) {
            return null;
        }
        try {
            return valueOf(element.name());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Nullable
    public ManasSkill getResistanceSkill() {
        return switch (this) {
            case EMPTY -> null;
            case DARKNESS -> ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get();
            case EARTH -> ResistanceSkills.EARTH_ATTACK_RESISTANCE.get();
            case FLAME -> ResistanceSkills.FLAME_ATTACK_RESISTANCE.get();
            case LIGHT -> ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get();
            case SPACE -> ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get();
            case WATER -> ResistanceSkills.WATER_ATTACK_RESISTANCE.get();
            case WIND -> ResistanceSkills.WIND_ATTACK_RESISTANCE.get();
            case BATTLE -> ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get();
            case FANTASY -> ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get();
            case TIME -> ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get();
        };
    }

    @Nullable
    public ManasSkill getNullificationSkill() {
        return switch (this) {
            case EMPTY -> null;
            case DARKNESS -> ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get();
            case EARTH -> ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get();
            case FLAME -> ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get();
            case LIGHT -> ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get();
            case SPACE -> ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get();
            case WATER -> ResistanceSkills.WATER_ATTACK_NULLIFICATION.get();
            case WIND -> ResistanceSkills.WIND_ATTACK_NULLIFICATION.get();
            case BATTLE -> ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get();
            case FANTASY, TIME -> ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get();
        };
    }

    @Nullable
    public ManasSkill getManipulationOrTransformSkill() {
        // Goes through toElement, so EMPTY, TIME, BATTLE and FANTASY give null; Optional.map also
        // turns a null from manipulationSkillFor into null here.
        return toElement().map(NightmareElemental::manipulationSkillFor).orElse(null);
    }

    @Nullable
    public ManasSkill getMagicTransformSkill() {
        return switch (this) {
            case EMPTY, TIME, BATTLE, FANTASY -> null;
            case DARKNESS -> ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get();
            case EARTH -> ExtraSkills.MAGIC_EARTH_TRANSFORM.get();
            case FLAME -> ExtraSkills.MAGIC_FLAME_TRANSFORM.get();
            case LIGHT -> ExtraSkills.MAGIC_LIGHT_TRANSFORM.get();
            case SPACE -> ExtraSkills.MAGIC_SPACE_TRANSFORM.get();
            case WATER -> ExtraSkills.MAGIC_WATER_TRANSFORM.get();
            case WIND -> ExtraSkills.MAGIC_WIND_TRANSFORM.get();
        };
    }

    public static SoulType rollSoulType(RandomSource random) {
        // LinkedHashMap keeps declaration order, so each type owns a fixed slice of the cumulative
        // range.
        Map<SoulType, Integer> weights = new LinkedHashMap<>();
        for (SoulType type : values()) {
            if (type == TIME || type == EMPTY || type.rollWeight <= 0) {
                continue;
            }
            weights.put(type, type.rollWeight);
        }

        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        // With the current weights total is 98; a roll of 27 passes DARKNESS (cumulative 10) and
        // EARTH (25) and stops at FLAME (40), and rolls 94 to 97 land on FANTASY.
        int roll = random.nextInt(total);
        int current = 0;
        for (Map.Entry<SoulType, Integer> entry : weights.entrySet()) {
            current += entry.getValue();
            if (roll < current) {
                return entry.getKey();
            }
        }

        return FLAME;
    }
}
