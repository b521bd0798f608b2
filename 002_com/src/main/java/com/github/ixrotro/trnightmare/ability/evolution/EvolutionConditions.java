package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LilithSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LivyatanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the static condition lists for each evolution and the lookup that maps a
 * skill id to its list.
 */
public final class EvolutionConditions {
    /**
     * These fields are never assigned in this class and start as null. Whatever they hold when a
     * lookup runs is returned as is, so a skill that is mapped below can still yield null if its
     * field has not been set yet. Callers get the field's own list object, not a copy.
     */
    public static List<EvolutionCondition> LUST_TO_ASMODEUS;
    public static List<EvolutionCondition> PRIDE_TO_LUCIFER;
    public static List<EvolutionCondition> WRATH_TO_SATANAEL;
    public static List<EvolutionCondition> GREED_TO_MAMMON;
    public static List<EvolutionCondition> ENVY_TO_LEVIATHAN;
    public static List<EvolutionCondition> CADENCE_TO_GABRIEL;
    public static List<EvolutionCondition> ANALYST_MANUFACTURER_TO_YAOYOROZU;
    /**
     * The lookup below returns this list for the CTHULHU id. It is reached whichever source skills
     * are named in the field.
     */
    public static List<EvolutionCondition> GABRIEL_LEVIATHAN_TO_CTHULHU;
    public static List<EvolutionCondition> GLUTTONY_TO_BEELZEBUTH;
    public static List<EvolutionCondition> GREAT_SAGE_TO_RAPHAEL;
    /**
     * Two lists share the GREAT_SAGE source, with separate targets. RAPHAEL_KNOWLEDGE maps to
     * GREAT_SAGE_TO_RAPHAEL and RAPHAEL_WISDOM maps to GREAT_SAGE_TO_WISE_RAPHAEL.
     */
    public static List<EvolutionCondition> GREAT_SAGE_TO_WISE_RAPHAEL;
    public static List<EvolutionCondition> INFINITY_PRISON_TO_URIEL;
    public static List<EvolutionCondition> INFINITY_TO_MERLIN;
    public static List<EvolutionCondition> GLORIOUS_TO_HANIEL;
    public static List<EvolutionCondition> HANIEL_TO_HAMIEL;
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
    /**
     * PHAETHON is both a target (DELIVERER_TO_PHAETHON) and the source for PROMETHEUS. Each list
     * is keyed only by its own target id.
     */
    public static List<EvolutionCondition> PHAETHON_TO_PROMETHEUS;
    public static List<EvolutionCondition> INVASION_TO_HERRITT;
    public static List<EvolutionCondition> CREATION_TO_GIDEON;
    public static List<EvolutionCondition> GIFT_TO_ASTRAEA;
    public static List<EvolutionCondition> ASTRAEA_TO_ZEHIRETE;
    public static List<EvolutionCondition> SAINT_TO_METATRON;
    public static List<EvolutionCondition> METATRON_TO_SURYA;
    public static List<EvolutionCondition> VILLAIN_TO_TANTALUS;
    public static List<EvolutionCondition> INVESTIGATOR_TO_FAUST;
    public static List<EvolutionCondition> FAUST_TO_NYARLA;
    /**
     * The names in this group describe requirements or acquire conditions rather than a
     * source-to-target evolution. They are still routed by target id in the lookup below.
     */
    public static List<EvolutionCondition> GRIMOIRE_REQUIREMENTS;
    public static List<EvolutionCondition> NECRONOMICON_REQUIREMENTS;
    public static List<EvolutionCondition> CREATOR_TO_ASTRAL_LIGHT;
    public static List<EvolutionCondition> ASTRAL_LIGHT_TO_AKASHIC_RECORDS;
    public static List<EvolutionCondition> HASTUR_ACQUIRE_CONDITIONS;
    public static List<EvolutionCondition> KING_IN_YELLOW_ACQUIRE_CONDITIONS;
    public static List<EvolutionCondition> DOMINATOR_TO_MICHAEL;
    public static List<EvolutionCondition> UNYIELDING_TO_SARIEL;
    public static List<EvolutionCondition> TIME_TRAVELER_TO_YOG_SOTHOTH;
    public static List<EvolutionCondition> ENDORSE_TO_RAGUEL;
    /**
     * Two lists share RAGUEL as their source: CTHUGHA uses RAGUEL_TO_CTHUGHA and AGNI uses
     * RAGUEL_TO_AGNI. Lookup is by target id, so both stay reachable.
     */
    public static List<EvolutionCondition> RAGUEL_TO_CTHUGHA;
    public static List<EvolutionCondition> RAGUEL_TO_AGNI;
    public static List<EvolutionCondition> SUNSHINE_TO_GALATINE;
    public static List<EvolutionCondition> COFFIN_TO_BALIN;
    /**
     * URIEL_TO_SHUB is returned for UltimateSkills.SHUB_NIGGURATH, not for a constant named SHUB.
     */
    public static List<EvolutionCondition> URIEL_TO_SHUB;
    public static List<EvolutionCondition> SHUB_TO_TENEBROSUM;
    public static List<EvolutionCondition> AZATHOTH_CONDITIONS;
    public static List<EvolutionCondition> BELIAL_CONDITIONS;
    public static List<EvolutionCondition> SANDALPHON_JUDGMENT_CONDITIONS;
    public static List<EvolutionCondition> SEEKER_TO_TEMPER;
    public static List<EvolutionCondition> TEMPER_TO_AZAZEL;
    public static List<EvolutionCondition> DESIGNER_TO_ASTARTE;
    public static List<EvolutionCondition> SLOTH_TO_BELPHEGOR;
    public static List<EvolutionCondition> ASTARTE_BELPHEGOR_TO_ASTAROTH;
    public static List<EvolutionCondition> BREAKER_TO_ABADDON;
    public static List<EvolutionCondition> LUCIFER_TO_NODENS;
    public static List<EvolutionCondition> DEADLY_POISON_TO_SAMAEL;
    public static List<EvolutionCondition> TEMPTER_TO_SEEKER;
    public static List<EvolutionCondition> SEVERER_TO_ABSOLUTE_SEVERANCE;
    public static List<EvolutionCondition> GODLY_CRAFTSMAN_TO_AMATSUMARA;
    public static List<EvolutionCondition> CHOSEN_ONE_TO_TRUE_HERO;
    public static List<EvolutionCondition> BABYLON_TO_GILGAMESH_LORD;
    /**
     * The three GILGAMESH lists form a chain of targets: LORD_OF_TREASURES, then KING_OF_URUK,
     * then GOD_OF_MYTH. Each stage is looked up by its own id.
     */
    public static List<EvolutionCondition> GILGAMESH_LORD_TO_KING;
    public static List<EvolutionCondition> GILGAMESH_TO_GOD;
    public static List<EvolutionCondition> IMITATOR_TO_ARTIST;
    public static List<EvolutionCondition> DEAL_MAKER_TO_PAZUZU;
    public static List<EvolutionCondition> TUNER_TO_MOOD_MAKER;
    public static List<EvolutionCondition> GOURMET_GUARDIAN_TO_BEELZEBUB;
    /**
     * The target field and the registry entry it maps to are both spelled YOG_SOTOHORT. Keep them
     * in step with UltimateSkills.YOG_SOTOHORT.
     */
    public static List<EvolutionCondition> YOG_SOTHOTH_TO_YOG_SOTOHORT;
    public static List<EvolutionCondition> HIVE_KING_CONDITIONS;

    // Utility class — not instantiable.
    private EvolutionConditions() {}

    // =======================================================================
    // Helpers — all IDs are namespaced under "trnightmare"
    // =======================================================================

    private static ResourceLocation evolutionConditionId(String path) {
        // Every id built by this helper uses the "trnightmare" namespace. A path like "foo"
        // becomes trnightmare:foo, which will not equal an id from another namespace with the same
        // path.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    // =======================================================================
    // Routing: which conditions belong to which skill
    // =======================================================================

    /**
     * Returns the list of {@link EvolutionCondition}s for the given skill: the ultimate
     * target's list if there is one, otherwise the prerequisite skill's list, or
     * {@code null} if neither applies.
     */
    @Nullable
    public static List<EvolutionCondition> evolutionConditionsForSkill(ResourceLocation skillId) {
        // Ultimate skills first
        List<EvolutionCondition> ultimateConditions = evolutionConditionsForUltimateTarget(skillId);
        // Ultimate targets are checked before prerequisites. If an id has both kinds of list, only
        // the ultimate-target list is ever returned.
        if (ultimateConditions != null) {
            return ultimateConditions;
        }
        
        // Then prerequisite skills
        List<EvolutionCondition> prereqConditions = evolutionConditionsForPrerequisiteSkill(skillId);
        // This lookup is reached only when the ultimate-target lookup returned null. That includes
        // an ultimate whose mapped field is still unassigned, so such an id falls through to the
        // prerequisite lookup.
        if (prereqConditions != null) {
            return prereqConditions;
        }
        
        // Null here means neither lookup produced a list. That can be an id neither lookup
        // recognises, or a matched list that is itself null. Callers cannot tell these cases
        // apart.
        return null; // Not a tracked skill
    }
    
    @Nullable
    public static List<EvolutionCondition> evolutionConditionsForUltimateSkill(ResourceLocation skillId) {
        // This simply delegates to the combined lookup. Despite its name, it also returns
        // prerequisite-skill lists and accepts ids that are not ultimate skills.
        return evolutionConditionsForSkill(skillId);
    }

    /**
     * Returns the evolution conditions for the given ultimate skill, or {@code null}
     * if the skill is not a recognised evolution target.
     */
    @Nullable
    public static List<EvolutionCondition> evolutionConditionsForUltimateTarget(ResourceLocation skillId) {
        // The id checks run top to bottom and the first match returns. A new mapping only takes
        // effect if no branch above already matches the same id, because the earlier branch would
        // win. Comparison is ResourceLocation equality, so namespace and path must both match. A
        // null skillId throws NullPointerException here, before any branch is tested.
        if (skillId.equals(UltimateSkills.BEELZEBUTH.getId())) {
            return GLUTTONY_TO_BEELZEBUTH;
        }
        if (skillId.equals(UltimateSkills.LUCIFER.getId())) {
            return PRIDE_TO_LUCIFER;
        }
        if (skillId.equals(UltimateSkills.ASMODEUS.getId())) {
            return LUST_TO_ASMODEUS;
        }
        if (skillId.equals(UltimateSkills.SATANAEL.getId())) {
            return WRATH_TO_SATANAEL;
        }
        if (skillId.equals(UltimateSkills.MAMMON.getId())) {
            return GREED_TO_MAMMON;
        }
        if (skillId.equals(UltimateSkills.LEVIATHAN.getId())) {
            return ENVY_TO_LEVIATHAN;
        }
        if (skillId.equals(UltimateSkills.GABRIEL.getId())) {
            return CADENCE_TO_GABRIEL;
        }
        if (skillId.equals(UltimateSkills.YAOYOROZU.getId())) {
            return ANALYST_MANUFACTURER_TO_YAOYOROZU;
        }
        if (skillId.equals(UltimateSkills.CTHULHU.getId())) {
            return GABRIEL_LEVIATHAN_TO_CTHULHU;
        }
        if (skillId.equals(UltimateSkills.RAPHAEL_KNOWLEDGE.getId())) {
            return GREAT_SAGE_TO_RAPHAEL;
        }
        if (skillId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            return GREAT_SAGE_TO_WISE_RAPHAEL;
        }
        if (skillId.equals(UltimateSkills.URIEL_LORD_OF_VOW.getId())) {
            return INFINITY_PRISON_TO_URIEL;
        }
        if (skillId.equals(UltimateSkills.MERLIN.getId())) {
            return INFINITY_TO_MERLIN;
        }
        if (skillId.equals(UltimateSkills.AMATERASU.getId())) {
            return COMMANDER_TO_AMATERASU;
        }
        if (skillId.equals(UltimateSkills.HANIEL.getId())) {
            return GLORIOUS_TO_HANIEL;
        }
        if (skillId.equals(UltimateSkills.SUSANOO.getId())) {
            return COOK_TO_SUSANOO;
        }
        if (skillId.equals(UltimateSkills.WORLD_MAP.getId())) {
            return TRAVELER_TO_WORLD_MAP;
        }
        if (skillId.equals(UltimateSkills.RAILGUN_LEVEL_5.getId())) {
            return ELECTROMASTER_TO_RAILGUN;
        }
        if (skillId.equals(UltimateSkills.ACCELERATOR_LEVEL_5.getId())) {
            return ACCELERATOR_TO_LEVEL_5;
        }
        if (skillId.equals(UltimateSkills.TREBES.getId())) {
            return SNATCH_TO_TREBES;
        }
        if (skillId.equals(UltimateSkills.VIDAR.getId())) {
            return REPRISAL_SEER_TO_VIDAR;
        }
        if (skillId.equals(UltimateSkills.FORTUNA.getId())) {
            return MATHEMATICIAN_TO_FORTUNA;
        }
        if (skillId.equals(UltimateSkills.CAMAEL.getId())) {
            return SEVERANCE_TO_CAMAEL;
        }
        if (skillId.equals(UltimateSkills.AZI_DAHAKA.getId())) {
            return SCAVENGER_TO_AZI_DAHAKA;
        }
        if (skillId.equals(UltimateSkills.HACHIMAN.getId())) {
            return MARTIAL_MASTER_TO_HACHIMAN;
        }
        if (skillId.equals(UltimateSkills.ORPHEUS.getId())) {
            return MUSICIAN_TO_ORPHEUS;
        }
        if (skillId.equals(UltimateSkills.CHIRON.getId())) {
            return ROYAL_BEAST_TO_CHIRON;
        }
        if (skillId.equals(UltimateSkills.SATURN.getId())) {
            return REFLECTOR_TO_SATURN;
        }
        if (skillId.equals(UltimateSkills.MELTDOWNER_LEVEL_5.getId())) {
            return MELTDOWNER_TO_LEVEL_5;
        }
        if (skillId.equals(UltimateSkills.MAAT.getId())) {
            return KARMA_TO_MAAT;
        }
        if (skillId.equals(UltimateSkills.PELIOS.getId())) {
            return CHROMAS_TO_PELIOS;
        }
        if (skillId.equals(UltimateSkills.CHASTIEFOL_TRUE_FORM.getId())) {
            return CHASTIEFOL_TO_TRUE_FORM;
        }
        if (skillId.equals(UltimateSkills.PHAETHON.getId())) {
            return DELIVERER_TO_PHAETHON;
        }
        if (skillId.equals(UltimateSkills.PROMETHEUS.getId())) {
            return PHAETHON_TO_PROMETHEUS;
        }
        if (skillId.equals(UltimateSkills.PERSEPHONE.getId())) {
            return CONCERTO_TO_PERSEPHONE;
        }
        if (skillId.equals(UltimateSkills.GIDEON.getId())) {
            return CREATION_TO_GIDEON;
        }
        if (skillId.equals(UltimateSkills.ASTRAEA.getId())) {
            return GIFT_TO_ASTRAEA;
        }
        if (skillId.equals(UltimateSkills.ZEHIRETE.getId())) {
            return ASTRAEA_TO_ZEHIRETE;
        }
        if (skillId.equals(UltimateSkills.ASTRAL_LIGHT.getId())) {
            return CREATOR_TO_ASTRAL_LIGHT;
        }
        if (skillId.equals(UltimateSkills.AKASHIC_RECORDS.getId())) {
            return ASTRAL_LIGHT_TO_AKASHIC_RECORDS;
        }
        if (skillId.equals(UltimateSkills.HASTUR.getId())) {
            return HASTUR_ACQUIRE_CONDITIONS;
        }
        if (skillId.equals(UltimateSkills.KING_IN_YELLOW.getId())) {
            return KING_IN_YELLOW_ACQUIRE_CONDITIONS;
        }
        if (skillId.equals(UltimateSkills.MICHAEL.getId())) {
            return DOMINATOR_TO_MICHAEL;
        }
        if (skillId.equals(UltimateSkills.SARIEL.getId())) {
            return UNYIELDING_TO_SARIEL;
        }
        if (skillId.equals(UltimateSkills.YOG_SOTHOTH.getId())) {
            return TIME_TRAVELER_TO_YOG_SOTHOTH;
        }
        if (skillId.equals(UltimateSkills.RAGUEL.getId())) {
            return ENDORSE_TO_RAGUEL;
        }
        if (skillId.equals(UltimateSkills.CTHUGHA.getId())) {
            return RAGUEL_TO_CTHUGHA;
        }
        if (skillId.equals(UltimateSkills.AGNI.getId())) {
            return RAGUEL_TO_AGNI;
        }
        if (skillId.equals(UltimateSkills.GALATINE.getId())) {
            return SUNSHINE_TO_GALATINE;
        }
        if (skillId.equals(UltimateSkills.BALIN.getId())) {
            return COFFIN_TO_BALIN;
        }
        if (skillId.equals(UltimateSkills.SHUB_NIGGURATH.getId())) {
            return URIEL_TO_SHUB;
        }
        if (skillId.equals(UltimateSkills.TENEBROSUM.getId())) {
            return SHUB_TO_TENEBROSUM;
        }
        if (skillId.equals(UltimateSkills.AMATERASU.getId())) {
            return COMMANDER_TO_AMATERASU;
        }
        if (skillId.equals(UltimateSkills.TSUKIYOMI.getId())) {
            return SHADOW_TO_TSUKIYOMI;
        }
        if (skillId.equals(UltimateSkills.AZATHOTH.getId())) {
            return AZATHOTH_CONDITIONS;
        }
        if (skillId.equals(UltimateSkills.SANDALPHON_JUDGMENT.getId())) {
            return SANDALPHON_JUDGMENT_CONDITIONS;
        }
        if (skillId.equals(UltimateSkills.BELIAL.getId())) {
            return BELIAL_CONDITIONS;
        }
        if (skillId.equals(UltimateSkills.AZAZEL.getId())) {
            return TEMPER_TO_AZAZEL;
        }
        if (skillId.equals(UltimateSkills.ABADDON.getId())) {
            return BREAKER_TO_ABADDON;
        }
        if (skillId.equals(UltimateSkills.NODENS.getId())) {
            return LUCIFER_TO_NODENS;
        }
        if (skillId.equals(UltimateSkills.SAMAEL.getId())) {
            return DEADLY_POISON_TO_SAMAEL;
        }
        if (skillId.equals(UltimateSkills.METATRON.getId())) {
            return SAINT_TO_METATRON;
        }
        if (skillId.equals(UltimateSkills.SURYA.getId())) {
            return METATRON_TO_SURYA;
        }
        if (skillId.equals(UltimateSkills.FAUST.getId())) {
            return INVESTIGATOR_TO_FAUST;
        }
        if (skillId.equals(UltimateSkills.NYARLATHOTEP.getId())) {
            return FAUST_TO_NYARLA;
        }
        if (skillId.equals(UltimateSkills.GRIMOIRE.getId())) {
            return GRIMOIRE_REQUIREMENTS;
        }
        if (skillId.equals(UltimateSkills.NECRONOMICON.getId())) {
            return NECRONOMICON_REQUIREMENTS;
        }
        if (skillId.equals(UltimateSkills.ASTARTE.getId())) {
            return DESIGNER_TO_ASTARTE;
        }
        if (skillId.equals(UltimateSkills.BELPHEGOR.getId())) {
            return SLOTH_TO_BELPHEGOR;
        }
        if (skillId.equals(UltimateSkills.ASTAROTH.getId())) {
            return ASTARTE_BELPHEGOR_TO_ASTAROTH;
        }
        if (skillId.equals(UltimateSkills.HAMIEL.getId())) {
            return HANIEL_TO_HAMIEL;
        }
        if (skillId.equals(UltimateSkills.AMATSUMARA.getId())) {
            return GODLY_CRAFTSMAN_TO_AMATSUMARA;
        }
        if (skillId.equals(UltimateSkills.TRUE_HERO.getId())) {
            return CHOSEN_ONE_TO_TRUE_HERO;
        }
        if (skillId.equals(UltimateSkills.GILGAMESH_LORD_OF_TREASURES.getId())) {
            return BABYLON_TO_GILGAMESH_LORD;
        }
        if (skillId.equals(UltimateSkills.GILGAMESH_KING_OF_URUK.getId())) {
            return GILGAMESH_LORD_TO_KING;
        }
        if (skillId.equals(UltimateSkills.GILGAMESH_GOD_OF_MYTH.getId())) {
            return GILGAMESH_TO_GOD;
        }
        if (skillId.equals(UltimateSkills.ARTIST.getId())) {
            return IMITATOR_TO_ARTIST;
        }
        if (skillId.equals(UltimateSkills.PAZUZU.getId())) {
            return DEAL_MAKER_TO_PAZUZU;
        }
        if (skillId.equals(UltimateSkills.MOOD_MAKER.getId())) {
            return TUNER_TO_MOOD_MAKER;
        }
        if (skillId.equals(UltimateSkills.BEELZEBUB.getId())) {
            return GOURMET_GUARDIAN_TO_BEELZEBUB;
        }
        if (skillId.equals(UltimateSkills.TANTALUS.getId())) {
            return VILLAIN_TO_TANTALUS;
        }
        if (skillId.equals(UltimateSkills.YOG_SOTOHORT.getId())) {
            return YOG_SOTHOTH_TO_YOG_SOTOHORT;
        }
        if (skillId.equals(UltimateSkills.HIVE_KING.getId())) {
            return HIVE_KING_CONDITIONS;
        }

        // Skills whose conditions are supplied by their own classes
        if (skillId.equals(UltimateSkills.ASRIEL_DREEMURR.getId())) {
            // From here on, lists come from the skill classes themselves rather than from the
            // static fields above. Each lookup calls the class again, so what is returned depends
            // on that method, not on anything stored here.
            return AsrielDreemurrSkill.evolutionConditions();
        }
        if (skillId.equals(UltimateSkills.LILITH.getId())) {
            return LilithSkill.lilithEvolutionConditions();
        }
        if (skillId.equals(UltimateSkills.SOLOMON.getId())) {
            return SolomonSkill.evolutionConditions();
        }
        if (skillId.equals(UltimateSkills.LIVYATAN.getId())) {
            return LivyatanSkill.livyatanEvolutionConditions();
        }
        if (skillId.equals(UltimateSkills.RAZIEL.getId())) {
            // This one uses a helper class and a method named obtainmentConditions. Callers still
            // receive it through the same List return as the evolution lists.
            return RazielHelper.obtainmentConditions();
        }

        // Null covers both an unknown id and any skill whose conditions are not mapped in this
        // chain.
        return null;
    }
}
