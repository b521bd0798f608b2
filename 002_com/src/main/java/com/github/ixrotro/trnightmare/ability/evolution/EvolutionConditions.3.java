package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LilithSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LivyatanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/**
 * Evolution condition lists for the skill evolution paths.
 */
public final class EvolutionConditions {
    /**
     * None of these lists is assigned in this class, so each one stays null until it is set from
     * outside. validateEvolutionConditionLists reports any that are still null.
     */
    public static List<EvolutionCondition> LUST_TO_ASMODEUS;
    public static List<EvolutionCondition> PRIDE_TO_LUCIFER;
    public static List<EvolutionCondition> WRATH_TO_SATANAEL;
    public static List<EvolutionCondition> GREED_TO_MAMMON;
    public static List<EvolutionCondition> ENVY_TO_LEVIATHAN;
    public static List<EvolutionCondition> CADENCE_TO_GABRIEL;
    public static List<EvolutionCondition> GLUTTONY_TO_BEELZEBUTH;

    public static List<EvolutionCondition> GREAT_SAGE_TO_RAPHAEL;
    public static List<EvolutionCondition> INFINITY_PRISON_TO_URIEL;
    public static List<EvolutionCondition> INFINITY_TO_MERLIN;
    public static List<EvolutionCondition> GLORIOUS_TO_HANIEL;
    public static List<EvolutionCondition> COMMANDER_TO_AMATERASU;
    public static List<EvolutionCondition> SHADOW_TO_TSUKIYOMI;

    public static List<EvolutionCondition> SENTIENT_TO_CARNATION;
    public static List<EvolutionCondition> COOK_TO_SUSANOO;

    public static List<EvolutionCondition> TRAVELER_TO_WORLD_MAP;
    public static List<EvolutionCondition> ELECTROMASTER_TO_RAILGUN;
    public static List<EvolutionCondition> ACCELERATOR_TO_LEVEL_5;
    public static List<EvolutionCondition> SNATCH_TO_TREBES;
    public static List<EvolutionCondition> REPRISAL_SEER_TO_VIDAR;
    public static List<EvolutionCondition> MATHEMATICIAN_TO_FORTUNA;
    public static List<EvolutionCondition> SEVERANCE_TO_CAMAEL;
    public static List<EvolutionCondition> SCAVENGER_TO_AZI_DAHAKA;
    public static List<EvolutionCondition> MARTIAL_MASTER_TO_HACHIMAN;
    public static List<EvolutionCondition> REFLECTOR_TO_SATURN;
    public static List<EvolutionCondition> MUSICIAN_TO_ORPHEUS;
    public static List<EvolutionCondition> ROYAL_BEAST_TO_CHIRON;
    public static List<EvolutionCondition> MELTDOWNER_TO_LEVEL_5;
    public static List<EvolutionCondition> KARMA_TO_MAAT;
    public static List<EvolutionCondition> CHROMAS_TO_PELIOS;
    public static List<EvolutionCondition> CHASTIEFOL_TO_TRUE_FORM;
    public static List<EvolutionCondition> CONCERTO_TO_PERSEPHONE;
    public static List<EvolutionCondition> DELIVERER_TO_PHAETHON;
    public static List<EvolutionCondition> PHAETHON_TO_PROMETHEUS;
    public static List<EvolutionCondition> CREATION_TO_GIDEON;
    public static List<EvolutionCondition> GIFT_TO_ASTRAEA;
    public static List<EvolutionCondition> SAINT_TO_METATRON;
    public static List<EvolutionCondition> VILLAIN_TO_TANTALUS;
    public static List<EvolutionCondition> INVESTIGATOR_TO_FAUST;
    public static List<EvolutionCondition> CREATOR_TO_ASTRAL_LIGHT;
    public static List<EvolutionCondition> DOMINATOR_TO_MICHAEL;
    public static List<EvolutionCondition> TIME_TRAVELER_TO_YOG_SOTHOTH;
    public static List<EvolutionCondition> ENDORSE_TO_RAGUEL;
    public static List<EvolutionCondition> SUNSHINE_TO_GALATINE;
    public static List<EvolutionCondition> COFFIN_TO_BALIN;

    public static List<EvolutionCondition> BELIAL_CONDITIONS;
    public static List<EvolutionCondition> SANDALPHON_JUDGMENT_CONDITIONS;
    public static List<EvolutionCondition> SEEKER_TO_TEMPER;
    public static List<EvolutionCondition> DESIGNER_TO_ASTARTE;
    public static List<EvolutionCondition> SLOTH_TO_BELPHEGOR;
    public static List<EvolutionCondition> BREAKER_TO_ABADDON;
    public static List<EvolutionCondition> DEADLY_POISON_TO_SAMAEL;
    public static List<EvolutionCondition> TEMPTER_TO_SEEKER;
    public static List<EvolutionCondition> SEVERER_TO_ABSOLUTE_SEVERANCE;
    public static List<EvolutionCondition> GODLY_CRAFTSMAN_TO_AMATSUMARA;
    public static List<EvolutionCondition> CHOSEN_ONE_TO_TRUE_HERO;
    public static List<EvolutionCondition> DEAL_MAKER_TO_PAZUZU;
    public static List<EvolutionCondition> TUNER_TO_MOOD_MAKER;
    public static List<EvolutionCondition> GOURMET_GUARDIAN_TO_BEELZEBUB;

    /**
     * Maps a skill id to the condition list for its evolution path. It returns null when no branch
     * matches. It can also return null when the matched field has not been assigned yet, so
     * callers cannot read a null result as "no path".
     */
    @Nullable
    private static List<EvolutionCondition> evolutionConditionsForPrerequisiteSkill(ResourceLocation skillId) {
        // The target id CARNATION returns the same list as its prerequisite SENTIENT_BEING below.
        // A lookup by either id gives SENTIENT_TO_CARNATION.
        if (skillId.equals(UniqueSkills.CARNATION.getId())) {
            return SENTIENT_TO_CARNATION;
        }
        if (skillId.equals(UniqueSkills.DEADLY_POISON.getId())) {
            return DEADLY_POISON_TO_SAMAEL;
        }
        if (skillId.equals(UniqueSkills.BREAKER.getId())) {
            return BREAKER_TO_ABADDON;
        }
        if (skillId.equals(UniqueSkills.DESIGNER.getId())) {
            return DESIGNER_TO_ASTARTE;
        }
        if (skillId.equals(UniqueSkills.FREEZING_FLAME.getId())) {
            return BELIAL_CONDITIONS;
        }
        if (skillId.equals(UniqueSkills.GLORIOUS.getId())) {
            return GLORIOUS_TO_HANIEL;
        }
        if (skillId.equals(UniqueSkills.ENDORSE.getId())) {
            return ENDORSE_TO_RAGUEL;
        }
        if (skillId.equals(UniqueSkills.INVESTIGATOR.getId())) {
            return INVESTIGATOR_TO_FAUST;
        }
        if (skillId.equals(UniqueSkills.SAINT.getId())) {
            return SAINT_TO_METATRON;
        }
        if (skillId.equals(UniqueSkills.GIFT.getId())) {
            return GIFT_TO_ASTRAEA;
        }
        if (skillId.equals(UniqueSkills.SENTIENT_BEING.getId())) {
            return SENTIENT_TO_CARNATION;
        }
        if (skillId.equals(UniqueSkills.INFINITY.getId())) {
            return INFINITY_TO_MERLIN;
        }
        if (skillId.equals(UniqueSkills.CADENCE.getId())) {
            return CADENCE_TO_GABRIEL;
        }
        if (skillId.equals(UniqueSkills.DOMINATOR.getId())) {
            return DOMINATOR_TO_MICHAEL;
        }
        // These three lists come from methods on the skill classes, not from fields here. The
        // reflection check in validateEvolutionConditionLists never sees them.
        if (skillId.equals(UniqueSkills.ELEGY.getId())) {
            return LilithSkill.lilithEvolutionConditions();
        }
        if (skillId.equals(UniqueSkills.LEMEGETON.getId())) {
            return SolomonSkill.evolutionConditions();
        }
        if (skillId.equals(UniqueSkills.DELUGE.getId())) {
            return LivyatanSkill.livyatanEvolutionConditions();
        }
        if (skillId.equals(UniqueSkills.TIME_TRAVELER.getId())) {
            return TIME_TRAVELER_TO_YOG_SOTHOTH;
        }
        if (skillId.equals(UniqueSkills.SUNSHINE.getId())) {
            return SUNSHINE_TO_GALATINE;
        }
        if (skillId.equals(UniqueSkills.COFFIN_OF_DARKNESS.getId())) {
            return COFFIN_TO_BALIN;
        }
        // From here on, ids from the Tensura registry are written with the full package name. The
        // imported UniqueSkills is this mod's own registry, and both classes have the same simple
        // name.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GLUTTONY.getId())) {
            return GLUTTONY_TO_BEELZEBUTH;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.PRIDE.getId())) {
            return PRIDE_TO_LUCIFER;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.LUST.getId())) {
            return LUST_TO_ASMODEUS;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.WRATH.getId())) {
            return WRATH_TO_SATANAEL;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GREED.getId())) {
            return GREED_TO_MAMMON;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.ENVY.getId())) {
            return ENVY_TO_LEVIATHAN;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.SLOTH.getId())) {
            return SLOTH_TO_BELPHEGOR;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.MURDERER.getId())) {
            return SANDALPHON_JUDGMENT_CONDITIONS;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GREAT_SAGE.getId())) {
            return GREAT_SAGE_TO_RAPHAEL;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.INFINITY_PRISON.getId())) {
            return INFINITY_PRISON_TO_URIEL;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.COOK.getId())) {
            return COOK_TO_SUSANOO;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.TRAVELER.getId())) {
            return TRAVELER_TO_WORLD_MAP;
        }
        if (skillId.equals(UniqueSkills.ELECTROMASTER.getId())) {
            return ELECTROMASTER_TO_RAILGUN;
        }
        if (skillId.equals(UniqueSkills.ACCELERATOR.getId())) {
            return ACCELERATOR_TO_LEVEL_5;
        }
        if (skillId.equals(UniqueSkills.SNATCH.getId())) {
            return SNATCH_TO_TREBES;
        }
        // REPRISAL and SEER are two prerequisites that share one list.
        if (skillId.equals(UniqueSkills.REPRISAL.getId()) || skillId.equals(
                io.github.manasmods.tensura.registry.skill.UniqueSkills.SEER.getId())) {
            return REPRISAL_SEER_TO_VIDAR;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.MATHEMATICIAN.getId())) {
            return MATHEMATICIAN_TO_FORTUNA;
        }
        if (skillId.equals(UniqueSkills.SCAVENGER.getId())) {
            return SCAVENGER_TO_AZI_DAHAKA;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.MARTIAL_MASTER.getId())) {
            return MARTIAL_MASTER_TO_HACHIMAN;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.MUSICIAN.getId())) {
            return MUSICIAN_TO_ORPHEUS;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.ROYAL_BEAST.getId())) {
            return ROYAL_BEAST_TO_CHIRON;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.REFLECTOR.getId())) {
            return REFLECTOR_TO_SATURN;
        }
        // SEVERER and ABSOLUTE_SEVERANCE form a chain. The result of the first path is the
        // prerequisite of the second, which leads to SEVERANCE_TO_CAMAEL.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.SEVERER.getId())) {
            return SEVERER_TO_ABSOLUTE_SEVERANCE;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.ABSOLUTE_SEVERANCE.getId())) {
            return SEVERANCE_TO_CAMAEL;
        }
        if (skillId.equals(UniqueSkills.MELTDOWNER.getId())) {
            return MELTDOWNER_TO_LEVEL_5;
        }
        if (skillId.equals(UniqueSkills.KARMA.getId())) {
            return KARMA_TO_MAAT;
        }
        if (skillId.equals(UniqueSkills.CHROMAS.getId())) {
            return CHROMAS_TO_PELIOS;
        }
        if (skillId.equals(UniqueSkills.CHASTIEFOL.getId())) {
            return CHASTIEFOL_TO_TRUE_FORM;
        }
        if (skillId.equals(UniqueSkills.DELIVERER.getId())) {
            return DELIVERER_TO_PHAETHON;
        }
        // This is the only key taken from UltimateSkills. PHAETHON is the result of
        // DELIVERER_TO_PHAETHON and the prerequisite of PHAETHON_TO_PROMETHEUS.
        if (skillId.equals(UltimateSkills.PHAETHON.getId())) {
            return PHAETHON_TO_PROMETHEUS;
        }
        if (skillId.equals(UniqueSkills.CONCERTO.getId())) {
            return CONCERTO_TO_PERSEPHONE;
        }
        if (skillId.equals(UniqueSkills.CREATION.getId())) {
            return CREATION_TO_GIDEON;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.COMMANDER.getId())) {
            return COMMANDER_TO_AMATERASU;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.SHADOW_STRIKER.getId())) {
            return SHADOW_TO_TSUKIYOMI;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.CREATOR.getId())) {
            return CREATOR_TO_ASTRAL_LIGHT;
        }
        // TEMPTER leads to SEEKER, and SEEKER has its own list, SEEKER_TO_TEMPER. Each id returns
        // only its own step.
        if (skillId.equals(UniqueSkills.TEMPTER.getId())) {
            return TEMPTER_TO_SEEKER;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.SEEKER.getId())) {
            return SEEKER_TO_TEMPER;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GODLY_CRAFTSMAN.getId())) {
            return GODLY_CRAFTSMAN_TO_AMATSUMARA;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.CHOSEN_ONE.getId())) {
            return CHOSEN_ONE_TO_TRUE_HERO;
        }
        if (skillId.equals(UniqueSkills.DEAL_MAKER.getId())) {
            return DEAL_MAKER_TO_PAZUZU;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.TUNER.getId())) {
            return TUNER_TO_MOOD_MAKER;
        }
        // GOURMET and GUARDIAN both return GOURMET_GUARDIAN_TO_BEELZEBUB.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GOURMET.getId())) {
            return GOURMET_GUARDIAN_TO_BEELZEBUB;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GUARDIAN.getId())) {
            return GOURMET_GUARDIAN_TO_BEELZEBUB;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.VILLAIN.getId())) {
            return VILLAIN_TO_TANTALUS;
        }
        return null;
    }

    /**
     * Logs {@code null} entries in {@code *_TO_* / *_CONDITIONS / *_REQUIREMENTS} static {@link List} fields.
     * Uses reflection so one diagnostic covers every evolution list declared in this class.
     */
    public static void validateEvolutionConditionLists() {
        // getDeclaredFields returns only this class's fields, private ones included. Their order
        // is not specified, so the order of the warnings is not fixed.
        Field[] declared = EvolutionConditions.class.getDeclaredFields();
        int nullCount = 0;
        for (Field field : declared) {
            // A field passes when its declared type is List or a subtype of List. A field declared
            // as Object or Collection is skipped even if it holds a list.
            if (!java.util.List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            // Names with any lower-case letter are skipped. Only constant-style names count as
            // evolution lists.
            if (!field.getName().equals(field.getName().toUpperCase(Locale.ROOT))) {
                continue;
            }
            // The suffix rules bring in BELIAL_CONDITIONS and SANDALPHON_JUDGMENT_CONDITIONS,
            // whose names have no _TO_. No field declared here currently ends with _REQUIREMENTS.
            if (!(field.getName().contains("_TO_")
                    || field.getName().endsWith("_CONDITIONS")
                    || field.getName().endsWith("_REQUIREMENTS"))) {
                continue;
            }
            try {
                // The fields shown are public. setAccessible lets the same loop read a matching
                // field that is not.
                field.setAccessible(true);
                // A null receiver works only because every matching field is static. The filters
                // above do not check the static modifier.
                if (field.get(null) == null) {
                    nullCount++;
                    TRNightmare.LOGGER.warn("TR evolution list not initialized: {}", field.getName());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        // The summary line is logged only when no list is null. Otherwise the per-field warnings
        // are the only output.
        if (nullCount == 0) {
            TRNightmare.LOGGER.info("TR evolution condition lists: all {} static lists initialized.", countEvolutionListFields(declared));
        }
    }

    /**
     * This must apply the same three filters as validateEvolutionConditionLists, or the reported
     * total will not match the fields that were checked. With the 59 list fields declared here,
     * all of which match, the message reads "all 59 static lists initialized".
     */
    private static int countEvolutionListFields(Field[] declared) {
        int n = 0;
        for (Field field : declared) {
            if (!java.util.List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            if (!field.getName().equals(field.getName().toUpperCase(Locale.ROOT))) {
                continue;
            }
            if (field.getName().contains("_TO_") || field.getName().endsWith("_CONDITIONS") || field.getName()
                    .endsWith("_REQUIREMENTS")) {
                n++;
            }
        }
        return n;
    }

}
