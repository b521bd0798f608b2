package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerTraits;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerTraits;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The rules of the slayer schools in one place: which origin opens which element, who counts as
 * a school's prey, and what a slayer's spells are cast from.
 */
public final class SpellSlayers {

    private SpellSlayers() {}

    /** The dragon elements that answer a spell element. */
    private static List<DragonElement> dragons(SpellElement element) {
        // Elements with no dragon counterpart give an empty list, so knows and inMode are false
        // for them under DRAGON_SLAYER.
        return switch (element) {
            case FLAME -> List.of(DragonElement.FIRE);
            case LIGHTNING -> List.of(DragonElement.LIGHTNING);
            case DARKNESS -> List.of(DragonElement.SHADOW);
            case LIGHT -> List.of(DragonElement.WHITE);
            case WIND -> List.of(DragonElement.SKY);
            // EARTH answers to two dragons, and knowing either one is enough.
            case EARTH -> List.of(DragonElement.IRON, DragonElement.WOOD);
            case POISON -> List.of(DragonElement.POISON);
            case GRAVITY -> List.of(DragonElement.GRAVITY);
            default -> List.of();
        };
    }

    /** The slayer elements that answer a magic element on a school, if it is its. */
    private static List<ArcaneSlayerElement> arcane(SpellSchool school, SpellElement element) {
        // Only GOD_SLAYER and DEVIL_SLAYER are mapped here. DRAGON_SLAYER goes through dragons(),
        // and other schools get an empty list.
        return switch (school) {
            case GOD_SLAYER -> switch (element) {
                case DARKNESS -> List.of(ArcaneSlayerElement.DARK_GOD);
                case LIGHT -> List.of(ArcaneSlayerElement.LIGHT_GOD);
                case WIND -> List.of(ArcaneSlayerElement.SKY_GOD);
                case GRAVITY -> List.of(ArcaneSlayerElement.GRAVITY_GOD);
                case BLACK_FLAME -> List.of(ArcaneSlayerElement.FIRE_GOD);
                case BLACK_LIGHTNING -> List.of(ArcaneSlayerElement.LIGHTNING_GOD);
                case NUCLEAR -> List.of(ArcaneSlayerElement.NUCLEAR_GOD);
                default -> List.of();
            };
            case DEVIL_SLAYER -> switch (element) {
                case EARTH -> List.of(
                        ArcaneSlayerElement.CRYSTAL_DEVIL,
                        ArcaneSlayerElement.SAND_DEVIL,
                        ArcaneSlayerElement.GOLD_DEVIL
                );

                case ICE -> List.of(ArcaneSlayerElement.ICE_DEVIL);
                case HOLY -> List.of(ArcaneSlayerElement.HOLY_DEVIL);
                case SPACE -> List.of(ArcaneSlayerElement.SPACE_DEVIL);
                case STAR -> List.of(ArcaneSlayerElement.STAR_DEVIL);
                default -> List.of();
            };

            default -> List.of();
        };
    }

    /**
     * The material a spell is cast from: devil slayer earth is crystal, anything else its
     * element.
     */
    public static String material(SpellSchool school, SpellElement element) {
        // This version does not depend on the caster, so devil-slayer earth is always crystal
        // here.
        return school == SpellSchool.DEVIL_SLAYER && element == SpellElement.EARTH
                ? "crystal" : element.id();
    }

    /** The material a spell is cast from, chosen by the slayer elements the caster knows. */
    public static String material(LivingEntity caster, SpellSchool school,
            SpellElement element) {
        // Sand is checked before gold, so a caster who knows both gets sand. A caster who knows
        // neither gets crystal.
        if (element == SpellElement.EARTH && school == SpellSchool.DEVIL_SLAYER) {
            if (ArcaneSlayerOrigin.knows(caster, ArcaneSlayerElement.SAND_DEVIL)) return "sand";
            if (ArcaneSlayerOrigin.knows(caster, ArcaneSlayerElement.GOLD_DEVIL)) return "gold";
        }

        // Wood applies only when wood is known and iron is not. Iron, or neither, leaves the plain
        // "earth".
        if (element == SpellElement.EARTH && school == SpellSchool.DRAGON_SLAYER
                && !DragonSlayerOrigin.knows(caster, DragonElement.IRON)
                && DragonSlayerOrigin.knows(caster, DragonElement.WOOD)) {
            return "wood";
        }

        return material(school, element);
    }

    /**
     * Whether the entity currently holds the skill.
     */
    private static boolean holds(LivingEntity host, @Nullable ManasSkill skill) {
        // A null skill counts as not held.
        return skill != null && SkillAPI.getSkillsFrom(host).getSkill(skill).isPresent();
    }

    /** Whether the caster knows a slayer element that answers the spell element. */
    public static boolean knows(LivingEntity caster, SpellSchool school, SpellElement element) {
        if (school == SpellSchool.DRAGON_SLAYER) {
            for (DragonElement dragon : dragons(element)) {
                // A dragon element counts if the origin grants it or if the caster holds its root
                // skill.
                if (DragonSlayerOrigin.knows(caster, dragon)
                        || holds(caster, dragon.rootSkill())) {
                    return true;
                }
            }
            return false;
        }

        for (ArcaneSlayerElement slayer : arcane(school, element)) {
            if (ArcaneSlayerOrigin.knows(caster, slayer)) return true;
        }
        return false;
    }

    /** Whether a slayer mode answering the element is active. */
    public static boolean inMode(LivingEntity caster, SpellSchool school, SpellElement element) {
        if (school == SpellSchool.DRAGON_SLAYER) {
            for (DragonElement dragon : dragons(element)) {
                // The mode skill is looked up by the name "<dragon id>_dragon_force" in the
                // trnightmare namespace. A name that is not registered is skipped.
                ManasSkill force = SkillAPI.getSkillRegistry().get(
                        ResourceLocation.fromNamespaceAndPath("trnightmare",
                                dragon.id() + "_dragon_force"));
                if (force != null && SkillUtils.isSkillToggled(caster, force)) return true;
            }
            return false;
        }

        for (ArcaneSlayerElement slayer : arcane(school, element)) {
            if (SlayerArts.moded(caster, slayer)) return true;
        }
        return false;
    }

    /**
     * Whether the target is the school's prey: dragons for dragon slayers, divine creatures for
     * god slayers, demonic ones for devil slayers.
     */
    public static boolean prey(SpellSchool school, LivingEntity target) {
        return switch (school) {
            case DRAGON_SLAYER -> DragonSlayerTraits.isDragon(target);
            case GOD_SLAYER -> ArcaneSlayerTraits.isDivine(target);
            case DEVIL_SLAYER -> ArcaneSlayerTraits.isDemonic(target);
            default -> false;
        };
    }

    /**
     * The cone is the native shape of every slayer school.
     */
    public static boolean nativeShape(SpellSchool school, SpellTechnique shape) {
        // Non-slayer schools have no native shape, and slayer schools have only the cone.
        return school.slayer() && shape == SpellTechnique.CONE;
    }
}
