/*
 * Builds and serves the requirement lists that gate each skill evolution. build() reads the
 * ultimate and unique skill config sections and registry entries, fills one public static list per
 * evolution, then runs a reflective check that logs any list still null. The lookups map a skill
 * id to a list through chains of id comparisons, trying the evolved skill's id first and then the
 * id of a skill that leads to an evolution. A separate lookup returns the predecessor skills
 * themselves rather than conditions. Five lists come from skill or helper classes instead of these
 * fields, and every lookup reads the fields at call time, so results depend on build() having run.
 */
package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AgniHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthughaHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LilithSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LivyatanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.AcceleratorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.MeltdownerSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAspectualMagics;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareStatistics;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.battlewill.ProjectileArts;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.world.TensuraBiomes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Holds the static condition lists for each evolution and the lookup that maps a
 * skill id to its list.
 */
public final class EvolutionConditions {
    /**
     * These fields stay null until build() assigns them (validateEvolutionConditionLists reports any
     * still null). Whatever they hold when a
     * lookup runs is returned as is, so a skill that is mapped below can still yield null if its
     * field has not been set yet. Callers get the field's own list object, not a copy.
     */
    public static List<EvolutionCondition> LUST_TO_ASMODEUS;
    /**
     * Returned for both the LUCIFER id and tensura's PRIDE id, so the unique skill and the
     * ultimate it becomes report one shared list object.
     */
    public static List<EvolutionCondition> PRIDE_TO_LUCIFER;
    public static List<EvolutionCondition> WRATH_TO_SATANAEL;
    public static List<EvolutionCondition> GREED_TO_MAMMON;
    public static List<EvolutionCondition> ENVY_TO_LEVIATHAN;
    public static List<EvolutionCondition> CADENCE_TO_GABRIEL;
    /**
     * Reached only through the YAOYOROZU id, because neither ANALYST nor MANUFACTURER is a key in
     * the prerequisite lookup. Its length depends on whether MANUFACTURER resolved to a skill when
     * build() ran: four conditions without it, five with it.
     */
    public static List<EvolutionCondition> ANALYST_MANUFACTURER_TO_YAOYOROZU;
    /**
     * Returned only for the CTHULHU id; the GABRIEL and LEVIATHAN ids each return their own lists,
     * CADENCE_TO_GABRIEL and ENVY_TO_LEVIATHAN, even though CTHULHU requires both of them
     * mastered.
     */
    public static List<EvolutionCondition> GABRIEL_LEVIATHAN_TO_CTHULHU;
    public static List<EvolutionCondition> GLUTTONY_TO_BEELZEBUTH;
    /**
     * The GREAT_SAGE id maps here in the prerequisite lookup, not to the wisdom list, so a
     * GREAT_SAGE holder is only shown the knowledge path.
     */
    public static List<EvolutionCondition> GREAT_SAGE_TO_RAPHAEL;
    /**
     * Reached only through the RAPHAEL_WISDOM id; no prerequisite id, including DEGENERATE, maps
     * here.
     */
    public static List<EvolutionCondition> GREAT_SAGE_TO_WISE_RAPHAEL;
    /**
     * Returned for URIEL_LORD_OF_VOW and for tensura's INFINITY_PRISON. No branch in either lookup
     * maps URIEL_LORD_OF_OATH to any list.
     */
    public static List<EvolutionCondition> INFINITY_PRISON_TO_URIEL;
    /**
     * Keyed in the prerequisite lookup by trnightmare's INFINITY skill, which is a different entry
     * from tensura's INFINITY_PRISON that maps to the Uriel list.
     */
    public static List<EvolutionCondition> INFINITY_TO_MERLIN;
    /**
     * Returned for HANIEL and for trnightmare's GLORIOUS. The step after HANIEL uses
     * HANIEL_TO_HAMIEL, which only the HAMIEL id reaches.
     */
    public static List<EvolutionCondition> GLORIOUS_TO_HANIEL;
    public static List<EvolutionCondition> HANIEL_TO_HAMIEL;
    public static List<EvolutionCondition> COMMANDER_TO_AMATERASU;
    /**
     * Returned for TSUKIYOMI and for tensura's SHADOW_STRIKER.
     */
    public static List<EvolutionCondition> SHADOW_TO_TSUKIYOMI;
    /**
     * Absent from the ultimate lookup: CARNATION sits in trnightmare's unique registry, so both
     * its id and SENTIENT_BEING's id are matched in the prerequisite lookup and return this list.
     */
    public static List<EvolutionCondition> SENTIENT_TO_CARNATION;
    public static List<EvolutionCondition> COOK_TO_SUSANOO;
    public static List<EvolutionCondition> TRAVELER_TO_WORLD_MAP;
    public static List<EvolutionCondition> ELECTROMASTER_TO_RAILGUN;
    public static List<EvolutionCondition> ACCELERATOR_TO_LEVEL_5;
    public static List<EvolutionCondition> SNATCH_TO_TREBES;
    /**
     * Shared by three ids: VIDAR itself, trnightmare's REPRISAL and tensura's SEER.
     */
    public static List<EvolutionCondition> REPRISAL_SEER_TO_VIDAR;
    public static List<EvolutionCondition> MATHEMATICIAN_TO_FORTUNA;
    /**
     * Returned for CAMAEL and for ABSOLUTE_SEVERANCE. SEVERER maps to
     * SEVERER_TO_ABSOLUTE_SEVERANCE instead, so the two severance skills report different lists.
     */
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
     * Reached through the PROMETHEUS id. The PHAETHON id is also a key in the prerequisite lookup
     * for this list, but the ultimate lookup is tried first and answers PHAETHON with
     * DELIVERER_TO_PHAETHON whenever that field is set.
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
     * Returned only for the GRIMOIRE id; ultimatePredecessor has no GRIMOIRE row and returns null
     * for it.
     */
    public static List<EvolutionCondition> GRIMOIRE_REQUIREMENTS;
    /**
     * Returned for NECRONOMICON. Its predecessor HOLY_DEMONIC_INVERSION is not a key in the
     * prerequisite lookup, so that skill's own id yields null rather than this list.
     */
    public static List<EvolutionCondition> NECRONOMICON_REQUIREMENTS;
    public static List<EvolutionCondition> CREATOR_TO_ASTRAL_LIGHT;
    public static List<EvolutionCondition> ASTRAL_LIGHT_TO_AKASHIC_RECORDS;
    /**
     * HASTUR and, in the next field, KING_IN_YELLOW have acquire lists only: ultimatePredecessor
     * has no row for either, so a tree walk treats them as having no known predecessors.
     */
    public static List<EvolutionCondition> HASTUR_ACQUIRE_CONDITIONS;
    public static List<EvolutionCondition> KING_IN_YELLOW_ACQUIRE_CONDITIONS;
    public static List<EvolutionCondition> DOMINATOR_TO_MICHAEL;
    public static List<EvolutionCondition> UNYIELDING_TO_SARIEL;
    public static List<EvolutionCondition> TIME_TRAVELER_TO_YOG_SOTHOTH;
    public static List<EvolutionCondition> ENDORSE_TO_RAGUEL;
    /**
     * This list and RAGUEL_TO_AGNI are reached only through the CTHUGHA and AGNI ids, because the
     * RAGUEL id returns ENDORSE_TO_RAGUEL, the list for reaching RAGUEL itself.
     */
    public static List<EvolutionCondition> RAGUEL_TO_CTHUGHA;
    public static List<EvolutionCondition> RAGUEL_TO_AGNI;
    public static List<EvolutionCondition> SUNSHINE_TO_GALATINE;
    public static List<EvolutionCondition> COFFIN_TO_BALIN;
    /**
     * Holds a single condition whose checks live in its own condition class rather than being
     * spelled out as separate entries.
     */
    public static List<EvolutionCondition> URIEL_TO_SHUB;
    public static List<EvolutionCondition> SHUB_TO_TENEBROSUM;
    /**
     * Returned only for the AZATHOTH id; its predecessors RAPHAEL_WISDOM and BEELZEBUTH each
     * return their own lists.
     */
    public static List<EvolutionCondition> AZATHOTH_CONDITIONS;
    public static List<EvolutionCondition> BELIAL_CONDITIONS;
    /**
     * Returned for SANDALPHON_JUDGMENT and for tensura's MURDERER.
     */
    public static List<EvolutionCondition> SANDALPHON_JUDGMENT_CONDITIONS;
    /**
     * Returned for tensura's SEEKER id and absent from the ultimate lookup. TEMPER_TO_AZAZEL, two
     * fields below here, is the list the AZAZEL id returns.
     */
    public static List<EvolutionCondition> SEEKER_TO_TEMPER;
    public static List<EvolutionCondition> TEMPER_TO_AZAZEL;
    public static List<EvolutionCondition> DESIGNER_TO_ASTARTE;
    public static List<EvolutionCondition> SLOTH_TO_BELPHEGOR;
    /**
     * Reached only by the ASTAROTH id; the ASTARTE and BELPHEGOR ids return DESIGNER_TO_ASTARTE
     * and SLOTH_TO_BELPHEGOR.
     */
    public static List<EvolutionCondition> ASTARTE_BELPHEGOR_TO_ASTAROTH;
    public static List<EvolutionCondition> BREAKER_TO_ABADDON;
    /**
     * Reached only by the NODENS id, since the LUCIFER id returns PRIDE_TO_LUCIFER.
     */
    public static List<EvolutionCondition> LUCIFER_TO_NODENS;
    /**
     * Returned for SAMAEL and for trnightmare's DEADLY_POISON.
     */
    public static List<EvolutionCondition> DEADLY_POISON_TO_SAMAEL;
    /**
     * Returned for trnightmare's TEMPTER id and not reachable from the ultimate lookup.
     */
    public static List<EvolutionCondition> TEMPTER_TO_SEEKER;
    /**
     * Returned for tensura's SEVERER id only; no ultimate id maps here.
     */
    public static List<EvolutionCondition> SEVERER_TO_ABSOLUTE_SEVERANCE;
    public static List<EvolutionCondition> GODLY_CRAFTSMAN_TO_AMATSUMARA;
    public static List<EvolutionCondition> CHOSEN_ONE_TO_TRUE_HERO;
    /**
     * The three Gilgamesh lists form a chain keyed by the three Gilgamesh ultimate ids. BABYLON is
     * not a key in the prerequisite lookup, so the BABYLON id yields null.
     */
    public static List<EvolutionCondition> BABYLON_TO_GILGAMESH_LORD;
    public static List<EvolutionCondition> GILGAMESH_LORD_TO_KING;
    public static List<EvolutionCondition> GILGAMESH_TO_GOD;
    public static List<EvolutionCondition> IMITATOR_TO_ARTIST;
    public static List<EvolutionCondition> DEAL_MAKER_TO_PAZUZU;
    public static List<EvolutionCondition> TUNER_TO_MOOD_MAKER;
    /**
     * Returned for BEELZEBUB, GOURMET and GUARDIAN alike.
     */
    public static List<EvolutionCondition> GOURMET_GUARDIAN_TO_BEELZEBUB;
    public static List<EvolutionCondition> YOG_SOTHOTH_TO_YOG_SOTOHORT;
    /**
     * Returned only for HIVE_KING; its predecessors WITCHES_GREED and SURVIVOR are not keys in the
     * prerequisite lookup.
     */
    public static List<EvolutionCondition> HIVE_KING_CONDITIONS;

    // Utility class — not instantiable.
    private EvolutionConditions() {}

    // =======================================================================
    // Helpers — all IDs are namespaced under "trnightmare"
    // =======================================================================

    private static ResourceLocation evolutionConditionId(String path) {
        // Prefixes every condition id with the trnightmare namespace, so the path
        // asmodeus_mastered_previous becomes trnightmare:asmodeus_mastered_previous.
        // ResourceLocation accepts only lowercase letters, digits and a few symbols in a path, so
        // a new id with uppercase letters or spaces makes this call throw while build() runs, and
        // the lists after it are never assigned.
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
        // A null here means the id is not handled by the ultimate lookup, or its field is still
        // unassigned; either way control falls through to the prerequisite lookup. For an id
        // present in both maps, such as PHAETHON, the ultimate answer wins whenever its field is
        // set.
        if (ultimateConditions != null) {
            return ultimateConditions;
        }
        
        // Then prerequisite skills
        List<EvolutionCondition> prereqConditions = evolutionConditionsForPrerequisiteSkill(skillId);
        // The prerequisite lookup lets an unevolved skill report the requirements of what it
        // becomes: the GLUTTONY id yields GLUTTONY_TO_BEELZEBUTH, the same list object the
        // BEELZEBUTH id returns.
        if (prereqConditions != null) {
            return prereqConditions;
        }
        
        // Also reached for most ids before build() has run, since every field is null then; the
        // exceptions are ids whose lists come from skill or helper classes, which answer with
        // whatever those classes return.
        return null; // Not a tracked skill
    }
    
    /**
     * Delegates unchanged to evolutionConditionsForSkill, so despite its name it also returns
     * lists for unique prerequisite ids such as GLUTTONY, not only for ultimate ids.
     */
    @Nullable
    public static List<EvolutionCondition> evolutionConditionsForUltimateSkill(ResourceLocation skillId) {
        return evolutionConditionsForSkill(skillId);
    }

    /**
     * Returns the evolution conditions for the given ultimate skill, or {@code null}
     * if the skill is not a recognised evolution target.
     */
    @Nullable
    public static List<EvolutionCondition> evolutionConditionsForUltimateTarget(ResourceLocation skillId) {
        // Each check compares the id with a registered ultimate's id and returns on the first
        // match. Adding an evolution means adding a field, assigning it in build(), adding a
        // branch here, and adding branches in the prerequisite lookup and ultimatePredecessor if
        // those should answer for it.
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
        // CTHULHU's list needs two ultimates mastered, GABRIEL and LEVIATHAN, and both of those
        // ids have their own branches above, so neither of them reports this list.
        if (skillId.equals(UltimateSkills.CTHULHU.getId())) {
            return GABRIEL_LEVIATHAN_TO_CTHULHU;
        }
        if (skillId.equals(UltimateSkills.RAPHAEL_KNOWLEDGE.getId())) {
            return GREAT_SAGE_TO_RAPHAEL;
        }
        if (skillId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            return GREAT_SAGE_TO_WISE_RAPHAEL;
        }
        // Only URIEL_LORD_OF_VOW is routed to the Infinity Prison list; URIEL_LORD_OF_OATH appears
        // in this class only as a SHUB_NIGGURATH predecessor.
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
        // The three Level 5 targets, RAILGUN, ACCELERATOR and MELTDOWNER, return lists that
        // build() assembles step by step, so their lengths depend on each section's
        // requireAwakening flag.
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
        // ASTRAL_LIGHT is a target here and also the mastered base for AKASHIC_RECORDS in the next
        // branch; that next list additionally reads a boolean tag stored on the ASTRAL_LIGHT skill
        // instance.
        if (skillId.equals(UltimateSkills.ASTRAL_LIGHT.getId())) {
            return CREATOR_TO_ASTRAL_LIGHT;
        }
        if (skillId.equals(UltimateSkills.AKASHIC_RECORDS.getId())) {
            return ASTRAL_LIGHT_TO_AKASHIC_RECORDS;
        }
        // HASTUR and KING_IN_YELLOW return acquire lists rather than evolution lists: neither
        // needs a base skill in its list, and ultimatePredecessor returns null for both.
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
        // The RAGUEL id returns how RAGUEL itself is reached; the two lists that start from RAGUEL
        // are reachable only through the CTHUGHA and AGNI branches below.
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
        // SHUB_NIGGURATH's list is one condition; TENEBROSUM's list, in the next branch, requires
        // SHUB_NIGGURATH learned plus three unique skills mastered.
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
        // NODENS evolves from LUCIFER, but the LUCIFER id is answered above with PRIDE_TO_LUCIFER,
        // so LUCIFER_TO_NODENS is returned only for the NODENS id.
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
        // GRIMOIRE and NECRONOMICON return requirement lists. Only NECRONOMICON has a row in
        // ultimatePredecessor, HOLY_DEMONIC_INVERSION, and that extra skill's id is not routed in
        // the prerequisite lookup.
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
        // GILGAMESH_KING_OF_URUK returns the list that needs GILGAMESH_LORD_OF_TREASURES mastered;
        // the god form in the next branch needs both the lord and the king.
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
        // YOG_SOTOHORT's list reads three boolean tags from the YOG_SOTHOTH skill instance, so its
        // progress depends on state kept on that ultimate.
        if (skillId.equals(UltimateSkills.YOG_SOTOHORT.getId())) {
            return YOG_SOTHOTH_TO_YOG_SOTOHORT;
        }
        if (skillId.equals(UltimateSkills.HIVE_KING.getId())) {
            return HIVE_KING_CONDITIONS;
        }

        // Skills whose conditions are supplied by their own classes
        if (skillId.equals(UltimateSkills.ASRIEL_DREEMURR.getId())) {
            // These lists are not fields of this class: build() never assigns them and
            // validateEvolutionConditionLists does not see them. Each call returns whatever the
            // skill or helper class produces at that moment.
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
            // RAZIEL uses the helper's obtainment list, and ultimatePredecessor returns an empty
            // list for it rather than null, marking RAZIEL as a known target with no predecessor
            // skill.
            return RazielHelper.obtainmentConditions();
        }

        // Ids with no branch above fall out here, including every unique skill id;
        // evolutionConditionsForSkill then tries the prerequisite lookup.
        return null;
    }

    /**
     * Maps a skill's id to the predecessor skills it evolves from, or null if the id is not known.
     * Some predecessors are themselves ultimate skills, so a full requirement tree comes from calling
     * this again on each result. The longest chain here is TENEBROSUM → SHUB_NIGGURATH →
     * URIEL_LORD_OF_VOW → INFINITY_PRISON. No entry forms a cycle, which a recursive walk depends on.
     */
    @Nullable
    public static List<ManasSkill> ultimatePredecessor(ResourceLocation skillId) {
        // Each row returns a new unmodifiable list of predecessors in the order written. A tree
        // walk can rely on that order, but an add or remove on the result throws
        // UnsupportedOperationException.
        if(skillId.equals(UltimateSkills.BEELZEBUTH.getId())) return List.of(UniqueSkills.GLUTTONY.get());
        if(skillId.equals(UltimateSkills.LUCIFER.getId())) return List.of(UniqueSkills.PRIDE.get());
        if(skillId.equals(UltimateSkills.ASMODEUS.getId())) return List.of(UniqueSkills.LUST.get());
        if(skillId.equals(UltimateSkills.SATANAEL.getId())) return List.of(UniqueSkills.WRATH.get());
        if(skillId.equals(UltimateSkills.MAMMON.getId())) return List.of(UniqueSkills.GREED.get());
        if(skillId.equals(UltimateSkills.LEVIATHAN.getId())) return List.of(UniqueSkills.ENVY.get());
        // Two registries share the simple name UniqueSkills: the imported one is tensura's, while
        // trnightmare's own is written fully qualified, as for CADENCE here. A new row must use
        // whichever registry actually declares the skill, or it will not compile.
        if(skillId.equals(UltimateSkills.GABRIEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.get());
        if(skillId.equals(UltimateSkills.YAOYOROZU.getId())) {
            // MANUFACTURER's value is checked for null because List.of throws NullPointerException
            // on a null element. When it is null this row shrinks to ANALYST alone, matching
            // build(), which also leaves out the manufacturer condition in that case; every other
            // row here needs its get() calls to be non-null.
            ManasSkill manufac = com.github.ixrotro.trnightmare.registry.UniqueSkills.MANUFACTURER.get();
            return manufac == null ? List.of(UniqueSkills.ANALYST.get())
                    : List.of(UniqueSkills.ANALYST.get(), manufac);
        }
        // A predecessor can be an ultimate with its own row: GABRIEL leads back to CADENCE and
        // LEVIATHAN to ENVY, so a recursive walk from CTHULHU goes three levels deep.
        if(skillId.equals(UltimateSkills.CTHULHU.getId())) return List.of(UltimateSkills.GABRIEL.get(), UltimateSkills.LEVIATHAN.get());
        if(skillId.equals(UltimateSkills.RAPHAEL_KNOWLEDGE.getId())) return List.of(UniqueSkills.GREAT_SAGE.get());
        // RAPHAEL_WISDOM needs GREAT_SAGE and DEGENERATE, matching the wisdom list, which requires
        // both mastered.
        if(skillId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) return List.of(UniqueSkills.GREAT_SAGE.get(), UniqueSkills.DEGENERATE.get());
        if(skillId.equals(UltimateSkills.URIEL_LORD_OF_VOW.getId())) return List.of(UniqueSkills.INFINITY_PRISON.get());
        if(skillId.equals(UltimateSkills.MERLIN.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.INFINITY.get());
        if(skillId.equals(UltimateSkills.AMATERASU.getId())) return List.of(UniqueSkills.COMMANDER.get());
        if(skillId.equals(UltimateSkills.HANIEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.GLORIOUS.get());
        if(skillId.equals(UltimateSkills.SUSANOO.getId())) return List.of(UniqueSkills.COOK.get());
        if(skillId.equals(UltimateSkills.ASTRAEA.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.GIFT.get());
        // ZEHIRETE leads to ASTRAEA, which has its own row leading to trnightmare's GIFT.
        if(skillId.equals(UltimateSkills.ZEHIRETE.getId())) return List.of(UltimateSkills.ASTRAEA.get());
        if(skillId.equals(UltimateSkills.AKASHIC_RECORDS.getId())) return List.of(UltimateSkills.ASTRAL_LIGHT.get());
        if(skillId.equals(UltimateSkills.ASTRAL_LIGHT.getId())) return List.of(UniqueSkills.CREATOR.get());
        if(skillId.equals(UltimateSkills.MICHAEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DOMINATOR.get());
        if(skillId.equals(UltimateSkills.SARIEL.getId())) return List.of(UniqueSkills.UNYIELDING.get());
        // YOG_SOTHOTH has four predecessors from both registries. Its condition list, built in
        // build(), requires USURPER, INFINITY_PRISON and ABSOLUTE_SEVERANCE mastered and an
        // activation count on the TIME_TRAVELER instance.
        if(skillId.equals(UltimateSkills.YOG_SOTHOTH.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.TIME_TRAVELER.get(), UniqueSkills.USURPER.get(), UniqueSkills.INFINITY_PRISON.get(), UniqueSkills.ABSOLUTE_SEVERANCE.get());
        if(skillId.equals(UltimateSkills.RAGUEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ENDORSE.get());
        if(skillId.equals(UltimateSkills.CTHUGHA.getId())) return List.of(UltimateSkills.RAGUEL.get());
        if(skillId.equals(UltimateSkills.AGNI.getId())) return List.of(UltimateSkills.RAGUEL.get());
        if(skillId.equals(UltimateSkills.GALATINE.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SUNSHINE.get());
        if(skillId.equals(UltimateSkills.BALIN.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.COFFIN_OF_DARKNESS.get());
        // URIEL_LORD_OF_OATH has no row in this method, so a recursive walk receives null for it
        // and must treat null as a leaf; the vow form continues to INFINITY_PRISON.
        if(skillId.equals(UltimateSkills.SHUB_NIGGURATH.getId())) return List.of(UltimateSkills.URIEL_LORD_OF_VOW.get(), UltimateSkills.URIEL_LORD_OF_OATH.get());
        // TENEBROSUM mixes three unique skills, SPEARHEAD and STARVED from tensura's registry and
        // SENTIENT_BEING from trnightmare's, with one ultimate, SHUB_NIGGURATH, that has its own
        // row.
        if(skillId.equals(UltimateSkills.TENEBROSUM.getId())) return List.of(UniqueSkills.SPEARHEAD.get(), UniqueSkills.STARVED.get(), com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.get(), UltimateSkills.SHUB_NIGGURATH.get());
        if(skillId.equals(UltimateSkills.TSUKIYOMI.getId())) return List.of(UniqueSkills.SHADOW_STRIKER.get());
        // AZATHOTH's two predecessors are both ultimates with rows of their own, leading back to
        // GREAT_SAGE and DEGENERATE, and to GLUTTONY.
        if(skillId.equals(UltimateSkills.AZATHOTH.getId())) return List.of(UltimateSkills.RAPHAEL_WISDOM.get(), UltimateSkills.BEELZEBUTH.get());
        if(skillId.equals(UltimateSkills.SANDALPHON_JUDGMENT.getId())) return List.of(UniqueSkills.MURDERER.get());
        if(skillId.equals(UltimateSkills.BELIAL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get());
        // AZAZEL takes SEEKER from tensura's registry and TEMPTER from trnightmare's; both must be
        // mastered in TEMPER_TO_AZAZEL.
        if(skillId.equals(UltimateSkills.AZAZEL.getId())) return List.of(UniqueSkills.SEEKER.get(), com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get());
        if(skillId.equals(UltimateSkills.ABADDON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.BREAKER.get());
        if(skillId.equals(UltimateSkills.NODENS.getId())) return List.of(UltimateSkills.LUCIFER.get());
        if(skillId.equals(UltimateSkills.SAMAEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get());
        if(skillId.equals(UltimateSkills.METATRON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SAINT.get());
        if(skillId.equals(UltimateSkills.SURYA.getId())) return List.of(UltimateSkills.METATRON.get());
        if(skillId.equals(UltimateSkills.FAUST.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.INVESTIGATOR.get());
        if(skillId.equals(UltimateSkills.NYARLATHOTEP.getId())) return List.of(UltimateSkills.FAUST.get());
        // NECRONOMICON's predecessor is an extra skill from trnightmare's ExtraSkills, not a
        // unique skill.
        if(skillId.equals(UltimateSkills.NECRONOMICON.getId())) return List.of(ExtraSkills.HOLY_DEMONIC_INVERSION.get());
        if(skillId.equals(UltimateSkills.ASTARTE.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DESIGNER.get());
        if(skillId.equals(UltimateSkills.BELPHEGOR.getId())) return List.of(UniqueSkills.SLOTH.get());
        if(skillId.equals(UltimateSkills.ASTAROTH.getId())) return List.of(UltimateSkills.ASTARTE.get(), UltimateSkills.BELPHEGOR.get());
        if(skillId.equals(UltimateSkills.HAMIEL.getId())) return List.of(UltimateSkills.HANIEL.get());
        // CARNATION is matched by a unique-skill id from trnightmare's registry, so this method
        // also answers for a target that is not an ultimate.
        if(skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CARNATION.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.get());
        if(skillId.equals(UltimateSkills.AMATSUMARA.getId())) return List.of(UniqueSkills.GODLY_CRAFTSMAN.get());
        if(skillId.equals(UltimateSkills.TRUE_HERO.getId())) return List.of(UniqueSkills.CHOSEN_ONE.get());
        if(skillId.equals(UltimateSkills.GILGAMESH_LORD_OF_TREASURES.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.BABYLON.get());
        if(skillId.equals(UltimateSkills.GILGAMESH_KING_OF_URUK.getId())) return List.of(UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get());
        // Both predecessors lead back to the unique skill BABYLON, since GILGAMESH_KING_OF_URUK
        // itself evolves from GILGAMESH_LORD_OF_TREASURES.
        if(skillId.equals(UltimateSkills.GILGAMESH_GOD_OF_MYTH.getId())) return List.of(UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get(), UltimateSkills.GILGAMESH_KING_OF_URUK.get());
        if(skillId.equals(UltimateSkills.ARTIST.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.IMITATOR.get());
        if(skillId.equals(UltimateSkills.PAZUZU.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEAL_MAKER.get());
        if(skillId.equals(UltimateSkills.MOOD_MAKER.getId())) return List.of(UniqueSkills.TUNER.get());
        if(skillId.equals(UltimateSkills.BEELZEBUB.getId())) return List.of(UniqueSkills.GOURMET.get(), UniqueSkills.GUARDIAN.get());
        if(skillId.equals(UltimateSkills.TANTALUS.getId())) return List.of(UniqueSkills.VILLAIN.get());
        if(skillId.equals(UltimateSkills.YOG_SOTOHORT.getId())) return List.of(UltimateSkills.YOG_SOTHOTH.get());
        // HIVE_KING needs WITCHES_GREED from trnightmare's registry and SURVIVOR from tensura's.
        if(skillId.equals(UltimateSkills.HIVE_KING.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.WITCHES_GREED.get(), UniqueSkills.SURVIVOR.get());
        if(skillId.equals(UltimateSkills.ASRIEL_DREEMURR.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.PLANT.get());
        if(skillId.equals(UltimateSkills.LILITH.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ELEGY.get());
        if(skillId.equals(UltimateSkills.SOLOMON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.LEMEGETON.get());
        if(skillId.equals(UltimateSkills.LIVYATAN.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DELUGE.get());
        // Empty, not null: RAZIEL is a known target with no predecessor skill, while null at the
        // end means the id is unknown. A caller testing for null and one testing isEmpty() treat
        // RAZIEL differently.
        if(skillId.equals(UltimateSkills.RAZIEL.getId())) return List.of();
        if(skillId.equals(UltimateSkills.RAILGUN_LEVEL_5.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ELECTROMASTER.get());
        if(skillId.equals(UltimateSkills.ACCELERATOR_LEVEL_5.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ACCELERATOR.get());
        if(skillId.equals(UltimateSkills.TREBES.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SNATCH.get());
        // VIDAR's two predecessors come from different registries, REPRISAL from trnightmare's and
        // SEER from tensura's.
        if(skillId.equals(UltimateSkills.VIDAR.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.REPRISAL.get(), UniqueSkills.SEER.get());
        if(skillId.equals(UltimateSkills.FORTUNA.getId())) return List.of(UniqueSkills.MATHEMATICIAN.get());
        if(skillId.equals(UltimateSkills.AZI_DAHAKA.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SCAVENGER.get());
        if(skillId.equals(UltimateSkills.HACHIMAN.getId())) return List.of(UniqueSkills.MARTIAL_MASTER.get());
        if(skillId.equals(UltimateSkills.ORPHEUS.getId())) return List.of(UniqueSkills.MUSICIAN.get());
        if(skillId.equals(UltimateSkills.CHIRON.getId())) return List.of(UniqueSkills.ROYAL_BEAST.get());
        if(skillId.equals(UltimateSkills.SATURN.getId())) return List.of(UniqueSkills.REFLECTOR.get());
        // CAMAEL needs two unique skills; neither SEVERER nor ABSOLUTE_SEVERANCE has a row of its
        // own in this method.
        if(skillId.equals(UltimateSkills.CAMAEL.getId())) return List.of(UniqueSkills.SEVERER.get(), UniqueSkills.ABSOLUTE_SEVERANCE.get());
        if(skillId.equals(UltimateSkills.MELTDOWNER_LEVEL_5.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.MELTDOWNER.get());
        if(skillId.equals(UltimateSkills.MAAT.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.KARMA.get());
        if(skillId.equals(UltimateSkills.PELIOS.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CHROMAS.get());
        if(skillId.equals(UltimateSkills.CHASTIEFOL_TRUE_FORM.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CHASTIEFOL.get());
        if(skillId.equals(UltimateSkills.WORLD_MAP.getId())) return List.of(UniqueSkills.TRAVELER.get());
        if(skillId.equals(UltimateSkills.PHAETHON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DELIVERER.get());
        // PROMETHEUS leads to PHAETHON, which has its own row leading to trnightmare's DELIVERER.
        if(skillId.equals(UltimateSkills.PROMETHEUS.getId())) return List.of(UltimateSkills.PHAETHON.get());
        if(skillId.equals(UltimateSkills.PERSEPHONE.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CONCERTO.get());
        if(skillId.equals(UltimateSkills.GIDEON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CREATION.get());
        // Unknown ids end here, including HASTUR, KING_IN_YELLOW and GRIMOIRE, which have
        // condition lists but no predecessor row.
        return null;
    }

    /**
     * Keys are skills that come before an evolution, mostly unique ones; each returns the list of
     * the evolution that skill leads to. Only evolutionConditionsForSkill calls this, after the
     * ultimate lookup misses, so an id in both maps gets the ultimate answer.
     */
    @Nullable
    private static List<EvolutionCondition> evolutionConditionsForPrerequisiteSkill(ResourceLocation skillId) {
        // CARNATION's own id and, further down, SENTIENT_BEING's id both map to
        // SENTIENT_TO_CARNATION, so holder and target report the same list object.
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CARNATION.getId())) {
            return SENTIENT_TO_CARNATION;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.getId())) {
            // From here on each unique skill returns the same field as the ultimate it evolves
            // into, such as DEADLY_POISON and SAMAEL, so both ids report one shared list.
            return DEADLY_POISON_TO_SAMAEL;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.BREAKER.getId())) {
            return BREAKER_TO_ABADDON;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.DESIGNER.getId())) {
            return DESIGNER_TO_ASTARTE;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.getId())) {
            return BELIAL_CONDITIONS;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.GLORIOUS.getId())) {
            return GLORIOUS_TO_HANIEL;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.ENDORSE.getId())) {
            return ENDORSE_TO_RAGUEL;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.INVESTIGATOR.getId())) {
            return INVESTIGATOR_TO_FAUST;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.SAINT.getId())) {
            return SAINT_TO_METATRON;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.GIFT.getId())) {
            return GIFT_TO_ASTRAEA;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.getId())) {
            return SENTIENT_TO_CARNATION;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.INFINITY.getId())) {
            return INFINITY_TO_MERLIN;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.getId())) {
            return CADENCE_TO_GABRIEL;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.DOMINATOR.getId())) {
            return DOMINATOR_TO_MICHAEL;
        }
        // ELEGY, LEMEGETON and DELUGE call the same skill-class methods as the LILITH, SOLOMON and
        // LIVYATAN branches of the ultimate lookup, so each pair draws its list from one source.
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.ELEGY.getId())) {
            return LilithSkill.lilithEvolutionConditions();
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.LEMEGETON.getId())) {
            return SolomonSkill.evolutionConditions();
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.DELUGE.getId())) {
            return LivyatanSkill.livyatanEvolutionConditions();
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.TIME_TRAVELER.getId())) {
            return TIME_TRAVELER_TO_YOG_SOTHOTH;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.SUNSHINE.getId())) {
            return SUNSHINE_TO_GALATINE;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.COFFIN_OF_DARKNESS.getId())) {
            return COFFIN_TO_BALIN;
        }
        // From here the checks name tensura's UniqueSkills in full; it is the same class as the
        // imported UniqueSkills, only spelled out.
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
        // GREAT_SAGE reports only the knowledge list; the wisdom list is reached solely through
        // the RAPHAEL_WISDOM id.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GREAT_SAGE.getId())) {
            return GREAT_SAGE_TO_RAPHAEL;
        }
        // INFINITY_PRISON reports the Uriel list, although YOG_SOTHOTH's list also requires it
        // mastered; an id maps to one list only.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.INFINITY_PRISON.getId())) {
            return INFINITY_PRISON_TO_URIEL;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.COOK.getId())) {
            return COOK_TO_SUSANOO;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.TRAVELER.getId())) {
            return TRAVELER_TO_WORLD_MAP;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.ELECTROMASTER.getId())) {
            return ELECTROMASTER_TO_RAILGUN;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.ACCELERATOR.getId())) {
            return ACCELERATOR_TO_LEVEL_5;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.SNATCH.getId())) {
            return SNATCH_TO_TREBES;
        }
        // Either predecessor of VIDAR returns its list, so a player holding only SEER sees what
        // VIDAR needs, including the REPRISAL requirement.
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.REPRISAL.getId()) || skillId.equals(
                io.github.manasmods.tensura.registry.skill.UniqueSkills.SEER.getId())) {
            return REPRISAL_SEER_TO_VIDAR;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.MATHEMATICIAN.getId())) {
            return MATHEMATICIAN_TO_FORTUNA;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.SCAVENGER.getId())) {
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
        // SEVERER and ABSOLUTE_SEVERANCE form a chain: SEVERER reports the list for reaching
        // ABSOLUTE_SEVERANCE, and ABSOLUTE_SEVERANCE reports the CAMAEL list.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.SEVERER.getId())) {
            return SEVERER_TO_ABSOLUTE_SEVERANCE;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.ABSOLUTE_SEVERANCE.getId())) {
            return SEVERANCE_TO_CAMAEL;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.MELTDOWNER.getId())) {
            return MELTDOWNER_TO_LEVEL_5;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.KARMA.getId())) {
            return KARMA_TO_MAAT;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CHROMAS.getId())) {
            return CHROMAS_TO_PELIOS;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CHASTIEFOL.getId())) {
            return CHASTIEFOL_TO_TRUE_FORM;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.DELIVERER.getId())) {
            return DELIVERER_TO_PHAETHON;
        }
        // PHAETHON is an ultimate id. Through evolutionConditionsForSkill this branch runs only
        // when the ultimate lookup returned null for PHAETHON, that is while DELIVERER_TO_PHAETHON
        // is unassigned.
        if (skillId.equals(UltimateSkills.PHAETHON.getId())) {
            return PHAETHON_TO_PROMETHEUS;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CONCERTO.getId())) {
            return CONCERTO_TO_PERSEPHONE;
        }
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CREATION.getId())) {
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
        // TEMPTER reports TEMPTER_TO_SEEKER and SEEKER reports SEEKER_TO_TEMPER; AZAZEL, which
        // needs both mastered, is reached only through its own id in the ultimate lookup.
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.getId())) {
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
        if (skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEAL_MAKER.getId())) {
            return DEAL_MAKER_TO_PAZUZU;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.TUNER.getId())) {
            return TUNER_TO_MOOD_MAKER;
        }
        // GOURMET and GUARDIAN share the Beelzebub list because BEELZEBUB requires both mastered.
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GOURMET.getId())) {
            return GOURMET_GUARDIAN_TO_BEELZEBUB;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.GUARDIAN.getId())) {
            return GOURMET_GUARDIAN_TO_BEELZEBUB;
        }
        if (skillId.equals(io.github.manasmods.tensura.registry.skill.UniqueSkills.VILLAIN.getId())) {
            return VILLAIN_TO_TANTALUS;
        }
        // Returning null here makes evolutionConditionsForSkill return null as well.
        return null;
    }

    /**
     * Logs {@code null} entries in {@code *_TO_* / *_CONDITIONS / *_REQUIREMENTS} static {@link List} fields.
     * Uses reflection so one diagnostic covers every evolution list declared in this class.
     */
    public static void validateEvolutionConditionLists() {
        // getDeclaredFields lists every field declared in this class, public or private, but no
        // inherited ones; the three filters below narrow that set to the evolution lists.
        Field[] declared = EvolutionConditions.class.getDeclaredFields();
        int nullCount = 0;
        for (Field field : declared) {
            // Skips fields whose declared type is not List or a subtype, so a constant of another
            // type with a matching name is ignored.
            if (!java.util.List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            // Keeps only names with no lowercase letters. Comparing against the Locale.ROOT
            // uppercase form keeps the test independent of the default locale, whose case rules
            // can map letters differently.
            if (!field.getName().equals(field.getName().toUpperCase(Locale.ROOT))) {
                continue;
            }
            // A list counts only if its name contains _TO_ or ends with _CONDITIONS or
            // _REQUIREMENTS; a new list named any other way is skipped both here and in
            // countEvolutionListFields.
            if (!(field.getName().contains("_TO_")
                    || field.getName().endsWith("_CONDITIONS")
                    || field.getName().endsWith("_REQUIREMENTS"))) {
                continue;
            }
            try {
                // setAccessible lets the reflective read succeed even if a matching field were
                // private; for the public fields declared here it makes no difference.
                field.setAccessible(true);
                // get(null) reads a static field. A null value means build() has not assigned it
                // yet, or validation ran before that assignment.
                if (field.get(null) == null) {
                    nullCount++;
                    TRNightmare.LOGGER.warn("TR evolution list not initialized: {}", field.getName());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        // The summary line is written only when no list is null; with any null, the per-field
        // warnings are the only output.
        if (nullCount == 0) {
            // The total comes from a second pass over the same Field array with the same filters.
            // For the 87 lists declared above it reports 87.
            TRNightmare.LOGGER.info("TR evolution condition lists: all {} static lists initialized.", countEvolutionListFields(declared));
        }
    }

    /**
     * Repeats the type, uppercase and name filters of validateEvolutionConditionLists without
     * reading any values; the two must stay identical or the logged total will not match the
     * fields actually checked.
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

    /**
     * Fills every evolution list from the current config. Config numbers and registry entries are
     * read once and passed into new condition objects, so later config edits take effect only
     * after another call; a repeat call replaces each field with a new list while callers keep any
     * list they already hold. Fields are assigned one after another and validation runs last, so
     * another thread reading during the call can see some fields set and others null.
     */
    public static void build() {
        // One config lookup serves the whole method; each section below is read through this
        // object.
        NightmareUltSkillConfig cfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);

        // Asmodeus
        NightmareUltSkillConfig.Asmodeus asmo = cfg.Asmodeus;
        // Needs tensura's LUST mastered; subordinate and breeding counts come straight from the
        // Asmodeus section without scaling.
        LUST_TO_ASMODEUS = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("asmodeus_mastered_previous"), UniqueSkills.LUST.get()),
            new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("asmo_subordinates"), asmo.AsmodeusSubordinates),
            new EvolutionCondition.AnimalBreedCountCondition(evolutionConditionId("asmo_breed"), asmo.AsmodeusAnimalsBreed)
        );

        // Lucifer
        NightmareUltSkillConfig.Lucifer luci = cfg.Lucifer;
        // Unlike most lists, the base skill PRIDE only has to be learned, not mastered.
        // LuciferHPPercentage is passed unchanged, while Satanael, Amaterasu and Tsukiyomi divide
        // their health values by 100 first, so those config fields are scaled differently from
        // this one.
        PRIDE_TO_LUCIFER = List.of(
            new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("lucifer_learned_previous"), UniqueSkills.PRIDE.get()),
            new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("lucifer_master"), luci.LuciferMastered),
            new EvolutionCondition.HPPercentCondition(evolutionConditionId("lucifer_hp_below"), luci.LuciferHPPercentage)
        );

        // Satanael
        NightmareUltSkillConfig.Satanael sata = cfg.Satanael;
        // satanaelHP is divided by 100.0, so a config value of 25 reaches HPPercentCondition as
        // 0.25. The .0 literal keeps the division floating point even if the config field is an
        // integer; integer division would turn 25 into 0.
        WRATH_TO_SATANAEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("satanael_mastered_previous"), UniqueSkills.WRATH.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("sata_rampage_level"), sata.SatanaelHeroCount),
                        new EvolutionCondition.HPPercentCondition(evolutionConditionId("sata_hp_below"), sata.satanaelHP / 100.0),
                        new EvolutionCondition.MobKillsCountCondition( evolutionConditionId("sata_mob_kills"), sata.satanaelMobKills)
        );

        // Mammon
        NightmareUltSkillConfig.Mammon mam = cfg.Mammon;
        // The gold-block condition is built with the count mammonGoldBlocks and false as its last
        // argument, the same flag every InventoryItemCondition in this method passes.
        GREED_TO_MAMMON = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("mammon_mastered_previous"), UniqueSkills.GREED.get()),
            new EvolutionCondition.VillagerTradeCountCondition(evolutionConditionId("mammon_trades"), mam.mammonVillagerTrades),
            new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("mammon_raid_wins"), mam.mammonRaidVictories),
            new EvolutionCondition.InventoryItemCondition(evolutionConditionId("mammon_gold_blocks"),
                            Items.GOLD_BLOCK, mam.mammonGoldBlocks, false),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("mammon_master_greed"), UniqueSkills.GREED.get())
        );

        // Beelzebuth
        NightmareUltSkillConfig.Beelzebuth beel = cfg.Beelzebuth;
        // Needs both GLUTTONY and MERCILESS mastered plus kill and cake-slice counts.
        // beelzebuthHPThreshold is passed unscaled, unlike the divided-by-100 values used for
        // Satanael.
        GLUTTONY_TO_BEELZEBUTH = List.of(
            new EvolutionCondition.MobKillsCountCondition(
                            evolutionConditionId("beel_stat_mob_kills"),
                            beel.beelzebuthMobKills
            ),
            new EvolutionCondition.EatCakeSliceCountCondition(
                            evolutionConditionId("beel_stat_cake_slices"),
                            beel.beelzebuthCakeSlices
            ),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("beel_master_gluttony"), UniqueSkills.GLUTTONY.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("beel_master_merciless"), UniqueSkills.MERCILESS.get()),
            new EvolutionCondition.HPPercentCondition(evolutionConditionId("beel_hp_below_50"), beel.beelzebuthHPThreshold)
        );

        // Tantalus
        NightmareUltSkillConfig.Tantalus tan = cfg.Tantalus;
        // Only the EP value comes from config; the 2500 human kills are fixed in code. Each of the
        // three NBT conditions is built with a threshold of 1, so whatever code sets those keys
        // must store an int there.
        VILLAIN_TO_TANTALUS = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("tantalus_master_villain"), UniqueSkills.VILLAIN.get()),
            new EvolutionCondition.CurrentEpCondition(evolutionConditionId("tantalus_current_ep"), tan.epAcquirement),
            new EvolutionCondition.HumanKillCountCondition(evolutionConditionId("tantalus_malice"), 2500),
            new EvolutionCondition.NbtIntCountCondition(
                            evolutionConditionId("tantalus_no_remorse"),
                            "trnightmare_tantalus_no_remorse",
                            1
            ),
            new EvolutionCondition.NbtIntCountCondition(
                            evolutionConditionId("tantalus_no_love"),
                            "trnightmare_tantalus_no_love",
                            1
            ),
            new EvolutionCondition.NbtIntCountCondition(
                            evolutionConditionId("tantalus_no_shame"),
                            "trnightmare_tantalus_no_shame",
                            1
            )
        );

        // Leviathan
        NightmareUltSkillConfig.Leviathan lev = cfg.Leviathan;
        // The shortest config-driven list: ENVY mastered and a hero-of-the-village count.
        ENVY_TO_LEVIATHAN = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("lev_mastered_previous"), UniqueSkills.ENVY.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("lev_insanity_level"), lev.leviathanHeroCount)
        );

        // Gabriel
        NightmareUltSkillConfig.Gabriel gab = cfg.Gabriel;
        // The third condition reads an NBT int under trnightmare_cadence_time_freeze_uses with
        // timeFreezeUses as its threshold; code that counts those uses must write to exactly this
        // key.
        CADENCE_TO_GABRIEL = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("gabriel_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.get()),
            new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("gabriel_raid_wins"), gab.gabrielHeroCount),
            new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("gabriel_white_freeze"), "trnightmare_cadence_time_freeze_uses", gab.timeFreezeUses)
        );

        // MANUFACTURER's value is read once and checked before use; List.copyOf below rejects null
        // elements. When it is null the finished list has four conditions instead of five.
        ManasSkill yaoyorozuManufacturer = com.github.ixrotro.trnightmare.registry.UniqueSkills.MANUFACTURER.get();
        List<EvolutionCondition> yaoyorozuConditions = new ArrayList<>();
        yaoyorozuConditions.add(new EvolutionCondition.LearnedManasSkillCondition(
            evolutionConditionId("yaoyorozu_learned_analyst"),
            UniqueSkills.ANALYST.get()
        ));
        if (yaoyorozuManufacturer != null) {
            yaoyorozuConditions.add(new EvolutionCondition.LearnedManasSkillCondition(
                evolutionConditionId("yaoyorozu_learned_manufacturer"),
                yaoyorozuManufacturer
            ));
        }
        // The Yaoyorozu thresholds are fixed in code: 100 mastered skills, 40 mastered magic and 3
        // counts of the trnightmare:raid_win statistic; none come from config.
        yaoyorozuConditions.add(new EvolutionCondition.MasteredSkillCountCondition(
            evolutionConditionId("yaoyorozu_mastered_skills"),
            100
        ));
        yaoyorozuConditions.add(new EvolutionCondition.MasteredMagicCondition(
            evolutionConditionId("yaoyorozu_mastered_magic"),
            40
        ));
        yaoyorozuConditions.add(new EvolutionCondition.StatCustomCountCondition(
            evolutionConditionId("yaoyorozu_raid_wins"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "raid_win"),
            3
        ));
        // List.copyOf gives an unmodifiable snapshot of the builder list, so nothing done to the
        // local ArrayList afterwards can reach the field.
        ANALYST_MANUFACTURER_TO_YAOYOROZU = List.copyOf(yaoyorozuConditions);

        // Cthulhu
        NightmareUltSkillConfig.Cthulhu cth = cfg.Cthulhu;
        // Needs the ultimates GABRIEL and LEVIATHAN mastered. The insanity condition receives the
        // effect as a holder from TensuraMobEffects.getReference and a minimum amplifier from
        // config.
        GABRIEL_LEVIATHAN_TO_CTHULHU = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("cth_master_gabriel"), UltimateSkills.GABRIEL.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("cth_master_leviathan"), UltimateSkills.LEVIATHAN.get()),
            new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("cth_mob_kills"), cth.mobKillsRequired),
            new EvolutionCondition.MobEffectMinAmplifierCondition(evolutionConditionId("cth_insanity"), TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), cth.insanityMinAmplifier)
        );

        // Raphael (Knowledge)
        NightmareUltSkillConfig.Raphael raphk = cfg.Raphael;
        // raphk and raphw below read the same cfg.Raphael section, so the knowledge and wisdom
        // lists share their mastery, raid and subordinate thresholds; the wisdom list adds
        // DEGENERATE on top.
        GREAT_SAGE_TO_RAPHAEL = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("raphael_mastered_previous"), UniqueSkills.GREAT_SAGE.get()),
            new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("raphael_master_know"), raphk.raphaelSkillMastered),
            new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("raphael_raid_know"), raphk.raphaelRaidCount),
            new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("raphael_subordinate_know"), raphk.raphaelSubordinateCount)
        );

        // Raphael (Wisdom)
        NightmareUltSkillConfig.Raphael raphw = cfg.Raphael;
        GREAT_SAGE_TO_WISE_RAPHAEL = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("raphael_mastered_previous"), UniqueSkills.GREAT_SAGE.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("raphael_mastered_previous2"), UniqueSkills.DEGENERATE.get()),
            new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("raphael_master_wise"), raphw.raphaelSkillMastered),
            new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("raphael_raid_wise"), raphw.raphaelRaidCount),
            new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("raphael_subordinate_wise"), raphw.raphaelSubordinateCount),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("raphael_master_degenerate"), UniqueSkills.DEGENERATE.get())
        );

        // Uriel
        NightmareUltSkillConfig.UrielVow uriel = cfg.UrielVow;
        // INFINITY_PRISON mastered plus raid and named-subordinate counts from the UrielVow
        // section.
        INFINITY_PRISON_TO_URIEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("uriel_mastered_previous"), UniqueSkills.INFINITY_PRISON.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("uriel_raid_count"), uriel.urielRaidCount),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("uriel_sub_count"), uriel.urielSubCount)
        );

        // Merlin
        NightmareUltSkillConfig.Merlin merlin = cfg.Merlin;
        // The last condition counts entries in a list stored on the INFINITY skill instance under
        // the key CopiedSpells; that key must match whatever INFINITY writes.
        INFINITY_TO_MERLIN = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("merlin_master_infinity"), com.github.ixrotro.trnightmare.registry.UniqueSkills.INFINITY.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("merlin_have_sage"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SAGE.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("merlin_have_forbidden_knowledge"), ExtraSkills.FORBIDDEN_KNOWLEDGE.get()),
                        new EvolutionCondition.MasteredMagicCondition(evolutionConditionId("merlin_mastered_spells"), merlin.masteredSpellsRequired),
                        new EvolutionCondition.SkillInstanceListCountCondition(evolutionConditionId("merlin_copied_infinity_spells"), com.github.ixrotro.trnightmare.registry.UniqueSkills.INFINITY.get(), "CopiedSpells", merlin.infinityCopiedSpellsRequired)
        );

        // Susanoo
        NightmareUltSkillConfig.Susanoo susan = cfg.Susanoo;
        // Both Susanoo config values are narrowed to int by cast before reaching their conditions;
        // any fractional part is dropped.
        COOK_TO_SUSANOO = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("susanoo_mastered_previous"), UniqueSkills.COOK.get()),
            new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("susan_mob_kills"), (int) susan.SusanooMobKills),
            new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("susan_skill_count"), (int) susan.SusanooSkillsMastered)
        );

        // World Map
        NightmareUltSkillConfig.WorldMap worldMap = cfg.WorldMap;
        // Both conditions read custom statistics from NightmareStatistics, one for overworld
        // travel and one for nether travel, each against its own config threshold.
        TRAVELER_TO_WORLD_MAP = List.of(
            new EvolutionCondition.StatCustomCountCondition(
                            evolutionConditionId("world_map_overworld_travel"),
                            NightmareStatistics.OVERWORLD_BLOCKS_TRAVELLED.get(),
                            worldMap.overworldBlocksRequired
            ),
            new EvolutionCondition.StatCustomCountCondition(
                            evolutionConditionId("world_map_nether_travel"),
                            NightmareStatistics.NETHER_BLOCKS_TRAVELLED.get(),
                            worldMap.netherBlocksRequired
            )
        );

        // Railgun (Level 5)
        NightmareUltSkillConfig.RailgunLevel5 railgun = cfg.RailgunLevel5;
        // Built in an ArrayList because the awakening condition is optional: five conditions with
        // requireAwakening off, six with it on.
        List<EvolutionCondition> railgunConditions = new ArrayList<>();
        railgunConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
            evolutionConditionId("railgun_master_electromaster"),
            com.github.ixrotro.trnightmare.registry.UniqueSkills.ELECTROMASTER.get()
        ));
        // Requires the level_5 node in the tree named by ElectromasterSkill.TREE; the Accelerator
        // and Meltdowner lists use their own TREE constants with the same node name.
        railgunConditions.add(new EvolutionCondition.RacialNodeCondition(evolutionConditionId("railgun_level_5_node"), ElectromasterSkill.TREE, "level_5"));
        railgunConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("railgun_shots"), "trnightmare_railgun_shots", railgun.railgunShots));
        railgunConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("railgun_big_kills"), "trnightmare_railgun_big_kills", railgun.bigKills));
        railgunConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("railgun_ep"), railgun.minEp));
        // Appended last, so when present the awakening condition is always the final entry of this
        // list.
        if (railgun.requireAwakening) {
            railgunConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("railgun_awakened")));
        }
        ELECTROMASTER_TO_RAILGUN = List.copyOf(railgunConditions);

        // Accelerator Level 5
        NightmareUltSkillConfig.AcceleratorLevel5 accelerator = cfg.AcceleratorLevel5;
        // Six conditions, seven with awakening; the limit_survived counter uses a fixed threshold
        // of 1 rather than a config value.
        List<EvolutionCondition> acceleratorConditions = new ArrayList<>();
        acceleratorConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
            evolutionConditionId("accelerator_master_accelerator"),
            com.github.ixrotro.trnightmare.registry.UniqueSkills.ACCELERATOR.get()
        ));
        acceleratorConditions.add(new EvolutionCondition.RacialNodeCondition(evolutionConditionId("accelerator_level_5_node"), AcceleratorSkill.TREE, "level_5"));
        acceleratorConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("accelerator_reflects"), "trnightmare_accelerator_reflects", accelerator.reflects));
        acceleratorConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("accelerator_reflect_kills"), "trnightmare_accelerator_reflect_kills", accelerator.reflectKills));
        acceleratorConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("accelerator_limit_survived"), "trnightmare_accelerator_limit_survived", 1));
        acceleratorConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("accelerator_ep"), accelerator.minEp));
        if (accelerator.requireAwakening) {
            acceleratorConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("accelerator_awakened")));
        }
        ACCELERATOR_TO_LEVEL_5 = List.copyOf(acceleratorConditions);

        // Trebes
        NightmareUltSkillConfig.Trebes trebes = cfg.Trebes;
        // SNATCH mastered, four NBT counters with config thresholds and a minimum EP: six
        // conditions, seven with awakening.
        List<EvolutionCondition> trebesConditions = new ArrayList<>();
        trebesConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
            evolutionConditionId("trebes_master_snatch"),
            com.github.ixrotro.trnightmare.registry.UniqueSkills.SNATCH.get()
        ));
        trebesConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("trebes_organs_robbed"), "trnightmare_snatch_organs_robbed", trebes.organsRobbed));
        trebesConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("trebes_items_stolen"), "trnightmare_snatch_items_stolen", trebes.itemsStolen));
        trebesConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("trebes_physical_drained"), "trnightmare_snatch_physical_drained", trebes.physicalDrained));
        trebesConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("trebes_low_health_survived"), "trnightmare_snatch_low_health_survived", trebes.lowHealthSurvivals));
        trebesConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("trebes_ep"), trebes.minEp));
        if (trebes.requireAwakening) {
            trebesConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("trebes_awakened")));
        }
        SNATCH_TO_TREBES = List.copyOf(trebesConditions);

        // Vidar
        NightmareUltSkillConfig.Vidar vidar = cfg.Vidar;
        // Both predecessors only need to be learned, not mastered, plus a minimum EP.
        REPRISAL_SEER_TO_VIDAR = List.of(
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("vidar_reprisal"), com.github.ixrotro.trnightmare.registry.UniqueSkills.REPRISAL.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("vidar_seer"), UniqueSkills.SEER.get()),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("vidar_ep"), vidar.minEp)
        );

        // Camael
        SEVERANCE_TO_CAMAEL = List.of(
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("camael_severer"), UniqueSkills.SEVERER.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("camael_absolute_severance"), UniqueSkills.ABSOLUTE_SEVERANCE.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("camael_law_manipulation"), io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("camael_spatial_motion"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_MOTION.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("camael_steel_strength"), io.github.manasmods.tensura.registry.skill.ExtraSkills.STEEL_STRENGTH.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("camael_haki"), io.github.manasmods.tensura.registry.skill.ExtraSkills.HAKI.get())
        );

        // Azi Dahaka
        NightmareUltSkillConfig.AziDahaka azi = cfg.AziDahaka;
        // Two NBT counters, item EP and boss kills, with thresholds from the AziDahaka section.
        SCAVENGER_TO_AZI_DAHAKA = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("azi_master_scavenger"), com.github.ixrotro.trnightmare.registry.UniqueSkills.SCAVENGER.get()),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("azi_item_ep"), "trnightmare_azi_item_ep", azi.itemEpRequired),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("azi_boss_kills"), "trnightmare_azi_boss_kills", azi.bossKillsRequired)
        );

        // Hachiman
        NightmareUltSkillConfig.Hachiman hachiman = cfg.Hachiman;
        // MARTIAL_MASTER must always be learned; with requireMartialMasterMastered on, a mastered
        // condition for the same skill is added, giving four conditions instead of three.
        List<EvolutionCondition> hachimanConditions = new ArrayList<>();
        hachimanConditions.add(new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("hachiman_martial_master"), UniqueSkills.MARTIAL_MASTER.get()));
        if (hachiman.requireMartialMasterMastered) {
            hachimanConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("hachiman_master_martial_master"),
                            UniqueSkills.MARTIAL_MASTER.get()
            ));
        }
        hachimanConditions.add(new EvolutionCondition.MasteredBattlewillCondition(evolutionConditionId("hachiman_battlewills"), hachiman.battlewillsMastered));
        hachimanConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("hachiman_ep"), hachiman.minEp));
        MARTIAL_MASTER_TO_HACHIMAN = List.copyOf(hachimanConditions);

        // Orpheus
        NightmareUltSkillConfig.Orpheus orpheus = cfg.Orpheus;
        // The requiem counter is a ProgressCounterCondition, which takes a translation key,
        // trnightmare.evolution.condition.requiem_kills, besides its NBT key. Warden kills use
        // EntityKillStatCondition with EntityType.WARDEN.
        MUSICIAN_TO_ORPHEUS = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("orpheus_master_musician"), UniqueSkills.MUSICIAN.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("orpheus_master_sound_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SOUND_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("orpheus_master_sense_soundwave"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SENSE_SOUNDWAVE.get()),
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("orpheus_mastered_skills"), orpheus.masteredSkillsRequired),
                        new EvolutionCondition.ProgressCounterCondition(evolutionConditionId("orpheus_requiem_kills"), "trnightmare_orpheus_requiem_kills", "trnightmare.evolution.condition.requiem_kills", orpheus.requiemKillsRequired),
                        new EvolutionCondition.EntityKillStatCondition(evolutionConditionId("orpheus_warden_kills"), EntityType.WARDEN, orpheus.wardenKillsRequired)
        );

        // Chiron
        NightmareUltSkillConfig.Chiron chiron = cfg.Chiron;
        // Twelve conditions: six skills or battlewill arts mastered, a beast-subordinate count,
        // four kill counters each with its own NBT and translation key, and a minimum base aura.
        ROYAL_BEAST_TO_CHIRON = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chiron_master_royal_beast"), UniqueSkills.ROYAL_BEAST.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chiron_master_aura_slash"), MeleeArts.AURA_SLASH.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chiron_master_elephant_stampede"), ProjectileArts.ELEPHANT_STAMPEDE.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chiron_master_magic_bullet"), ProjectileArts.MAGIC_BULLET.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chiron_master_battlewill"), UtilityArts.BATTLEWILL.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chiron_master_roaring_lion_punch"), MeleeArts.ROARING_LION_PUNCH.get()),
                        new EvolutionCondition.ChironBeastCondition(evolutionConditionId("chiron_beasts"), chiron.beastSubordinatesRequired),
                        new EvolutionCondition.ProgressCounterCondition(evolutionConditionId("chiron_orc_kills"), "trnightmare_chiron_orc_kills", "trnightmare.evolution.condition.orc_kills", chiron.orcKillsRequired),
                        new EvolutionCondition.ProgressCounterCondition(evolutionConditionId("chiron_direwolf_kills"), "trnightmare_chiron_direwolf_kills", "trnightmare.evolution.condition.direwolf_kills", chiron.direwolfKillsRequired),
                        new EvolutionCondition.ProgressCounterCondition(evolutionConditionId("chiron_dragon_kills"), "trnightmare_chiron_dragon_kills", "trnightmare.evolution.condition.dragon_kills", chiron.dragonKillsRequired),
                        new EvolutionCondition.ProgressCounterCondition(evolutionConditionId("chiron_lizardman_kills"), "trnightmare_chiron_lizardman_kills", "trnightmare.evolution.condition.lizardman_kills", chiron.lizardmanKillsRequired),
                        new EvolutionCondition.MinBaseAuraCondition(evolutionConditionId("chiron_aura"), chiron.auraAcquirement)
        );

        // Saturn
        NightmareUltSkillConfig.Saturn saturn = cfg.Saturn;
        // Each LearnedAnyManasSkillCondition takes a two-skill list, a resistance and its
        // nullification form; MinHeightCondition uses saturn.evolutionHeight.
        REFLECTOR_TO_SATURN = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("saturn_master_reflector"), UniqueSkills.REFLECTOR.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("saturn_master_law_manipulation"), io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get()),
                        new EvolutionCondition.LearnedAnyManasSkillCondition(
                                        evolutionConditionId("saturn_holy_resistance"),
                                        List.of(
                                                        ResistanceSkills.HOLY_ATTACK_RESISTANCE.get(),
                                                        ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get()
                                        )
                        ),
                        new EvolutionCondition.LearnedAnyManasSkillCondition(
                                        evolutionConditionId("saturn_magic_resistance"),
                                        List.of(
                                                        ResistanceSkills.MAGIC_RESISTANCE.get(),
                                                        ResistanceSkills.MAGIC_NULLIFICATION.get()
                                        )
                        ),
                        new EvolutionCondition.MinHeightCondition(evolutionConditionId("saturn_height"), saturn.evolutionHeight)
        );

        // Fortuna
        NightmareUltSkillConfig.Fortuna fortuna = cfg.Fortuna;
        // Three skills mastered, a dodge counter, a true-hero awakening check and a minimum EP.
        MATHEMATICIAN_TO_FORTUNA = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("fortuna_master_mathematician"), UniqueSkills.MATHEMATICIAN.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("fortuna_master_spatial_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("fortuna_master_sacred_haki"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SACRED_HAKI.get()),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("fortuna_dodges"), "trnightmare_fortuna_dodges", fortuna.dodgesRequired),
                        new EvolutionCondition.TrueHeroAwakenedCondition(evolutionConditionId("fortuna_true_hero")),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("fortuna_ep"), fortuna.minEp)
        );

        // Meltdowner (Level 5)
        NightmareUltSkillConfig.MeltdownerLevel5 meltdowner = cfg.MeltdownerLevel5;
        // Six conditions, seven with awakening; the overheat_survived counter uses a fixed
        // threshold of 1.
        List<EvolutionCondition> meltdownerConditions = new ArrayList<>();
        meltdownerConditions.add(new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("meltdowner_master_meltdowner"), com.github.ixrotro.trnightmare.registry.UniqueSkills.MELTDOWNER.get()));
        meltdownerConditions.add(new EvolutionCondition.RacialNodeCondition(evolutionConditionId("meltdowner_level_5_node"), MeltdownerSkill.TREE, "level_5"));
        meltdownerConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("meltdowner_beam_kills"), "trnightmare_meltdowner_beam_kills", meltdowner.beamKills));
        meltdownerConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("meltdowner_wall_kills"), "trnightmare_meltdowner_wall_kills", meltdowner.wallKills));
        meltdownerConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("meltdowner_overheat_survived"), "trnightmare_meltdowner_overheat_survived", 1));
        meltdownerConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("meltdowner_ep"), meltdowner.minEp));
        if (meltdowner.requireAwakening) {
            meltdownerConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("meltdowner_awakened")));
        }
        MELTDOWNER_TO_LEVEL_5 = List.copyOf(meltdownerConditions);

        // Maat
        NightmareUltSkillConfig.Maat maat = cfg.Maat;
        // The racial tree here is named by a literal id, trnightmare:karma, with node megalovania,
        // and there is no awakening option.
        KARMA_TO_MAAT = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("maat_master_karma"), com.github.ixrotro.trnightmare.registry.UniqueSkills.KARMA.get()),
                        new EvolutionCondition.RacialNodeCondition(evolutionConditionId("maat_karma_capstone"), ResourceLocation.fromNamespaceAndPath("trnightmare", "karma"), "megalovania"),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("maat_bad_time_kills"), "trnightmare_karma_bad_time_kills", maat.badTimeKills),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("maat_slam_takedowns"), "trnightmare_karma_slam_takedowns", maat.slamTakedowns),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("maat_bad_time_survived"), "trnightmare_karma_bad_time_survived", 1),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("maat_ep"), maat.minEp)
        );

        // Pelios
        NightmareUltSkillConfig.Pelios pelios = cfg.Pelios;
        List<EvolutionCondition> peliosConditions = new ArrayList<>();
        peliosConditions.add(new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("pelios_master_chromas"), com.github.ixrotro.trnightmare.registry.UniqueSkills.CHROMAS.get()));
        peliosConditions.add(new EvolutionCondition.RacialNodeCondition(evolutionConditionId("pelios_polychromatism_node"), ResourceLocation.fromNamespaceAndPath("trnightmare", "chromas"), "polychromatism"));
        // The seven colour names only form the condition ids; the NBT key for colour i is
        // LevelFiveProgress.CHROMAS_COLOUR_USES[i]. Both arrays must list colours in the same
        // order, and that array needs at least seven entries or the loop throws
        // ArrayIndexOutOfBoundsException.
        String[] peliosColours = {"red", "orange", "yellow", "green", "cyan", "blue", "purple"};
        for (int i = 0; i < peliosColours.length; i++) {
            peliosConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("pelios_uses_" + peliosColours[i]),
                                            LevelFiveProgress.CHROMAS_COLOUR_USES[i], pelios.colourUses));
        }
        peliosConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("pelios_polychromatism_kills"), "trnightmare_chromas_poly_kills", pelios.polychromatismKills));
        peliosConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("pelios_ep"), pelios.minEp));
        // Eleven conditions in total: mastery, the polychromatism node, seven colour counters,
        // polychromatism kills and minimum EP.
        CHROMAS_TO_PELIOS = List.copyOf(peliosConditions);

        // Chastiefol True Form
        NightmareUltSkillConfig.ChastiefolTrueForm trueForm = cfg.ChastiefolTrueForm;
        List<EvolutionCondition> trueFormConditions = new ArrayList<>();
        trueFormConditions.add(new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("chastiefol_true_form_master_chastiefol"), com.github.ixrotro.trnightmare.registry.UniqueSkills.CHASTIEFOL.get()));
        // A race condition is added only when allowedRaces is set and non-empty; a null or empty
        // config list leaves it out.
        if (trueForm.allowedRaces != null && !trueForm.allowedRaces.isEmpty()) {
            trueFormConditions.add(new EvolutionCondition.RaceInCondition(evolutionConditionId("chastiefol_true_form_race"), trueForm.allowedRaces));
        }
        trueFormConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("chastiefol_true_form_kills"), "trnightmare_chastiefol_kills", trueForm.chastiefolKills));
        // Index i does triple duty: chastiefolForms[i], ChastiefolForm.byMode(i) and
        // LevelFiveProgress.CHASTIEFOL_FORM_USES[i] must describe the same form, so reordering any
        // one of the three misaligns ids, forms and counters.
        String[] chastiefolForms = {"pillow", "chastiefol", "guardian", "fossilization", "sunflower", "increase", "luminosity", "pollen_garden"};
        for (int i = 0; i < chastiefolForms.length; i++) {
            trueFormConditions.add(new ChastiefolFormUseCondition(
                                            evolutionConditionId("chastiefol_true_form_uses_" + chastiefolForms[i]),
                                            ChastiefolForm.byMode(i),
                                            LevelFiveProgress.CHASTIEFOL_FORM_USES[i],
                                            trueForm.formUses));
        }
        trueFormConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("chastiefol_true_form_ep"), trueForm.minEp));
        if (trueForm.requireAwakening) {
            trueFormConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("chastiefol_true_form_awakened")));
        }
        // Between eleven and thirteen conditions: mastery, the optional race check, kills, eight
        // form counters, minimum EP and the optional awakening check.
        CHASTIEFOL_TO_TRUE_FORM = List.copyOf(trueFormConditions);

        // Phaethon
        NightmareUltSkillConfig.Phaethon phaethon = cfg.Phaethon;
        // Reads NBT key trnightmare_coreflames_taken, the same key PHAETHON_TO_PROMETHEUS reads
        // with its own threshold.
        DELIVERER_TO_PHAETHON = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("phaethon_master_deliverer"), com.github.ixrotro.trnightmare.registry.UniqueSkills.DELIVERER.get()),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("phaethon_coreflames"), "trnightmare_coreflames_taken", phaethon.coreflames)
        );

        // Prometheus
        NightmareUltSkillConfig.Prometheus prometheus = cfg.Prometheus;
        // Shares the coreflame counter with the Phaethon list, so coreflames counted toward
        // PHAETHON still count here. The boss-ending counter uses
        // trnightmare_khaslana_boss_endings.
        PHAETHON_TO_PROMETHEUS = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("prometheus_master_phaethon"), UltimateSkills.PHAETHON.get()),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("prometheus_coreflames"), "trnightmare_coreflames_taken", prometheus.coreflames),
                        new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("prometheus_boss_ending"), "trnightmare_khaslana_boss_endings", prometheus.bossEndings)
        );

        // Persephone
        NightmareUltSkillConfig.Persephone persephone = cfg.Persephone;
        // CONCERTO mastered, three NBT counters and minimum EP: five conditions, six with
        // awakening.
        List<EvolutionCondition> persephoneConditions = new ArrayList<>();
        persephoneConditions.add(new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("persephone_master_concerto"), com.github.ixrotro.trnightmare.registry.UniqueSkills.CONCERTO.get()));
        persephoneConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("persephone_encore_earned"), "trnightmare_concerto_encore_earned", persephone.encoreEarned));
        persephoneConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("persephone_concerts_finished"), "trnightmare_concerto_concerts_finished", persephone.concertsFinished));
        persephoneConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("persephone_sweet_dream_hits"), "trnightmare_concerto_sweet_dream_hits", persephone.sweetDreamHits));
        persephoneConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("persephone_ep"), persephone.minEp));
        if (persephone.requireAwakening) {
            persephoneConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("persephone_awakened")));
        }
        CONCERTO_TO_PERSEPHONE = List.copyOf(persephoneConditions);

        // Gideon
        NightmareUltSkillConfig.Gideon gideon = cfg.Gideon;
        // CREATION mastered, three NBT counters and minimum EP: five conditions, six with
        // awakening.
        List<EvolutionCondition> gideonConditions = new ArrayList<>();
        gideonConditions.add(new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("gideon_master_creation"), com.github.ixrotro.trnightmare.registry.UniqueSkills.CREATION.get()));
        gideonConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("gideon_hammer_hits"), "trnightmare_creation_hammer_hits", gideon.hammerHits));
        gideonConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("gideon_swallowed"), "trnightmare_creation_swallowed", gideon.swallowed));
        gideonConditions.add(new EvolutionCondition.NbtIntCountCondition(evolutionConditionId("gideon_rock_hits"), "trnightmare_creation_rock_hits", gideon.rockHits));
        gideonConditions.add(new EvolutionCondition.MinEpCondition(evolutionConditionId("gideon_ep"), gideon.minEp));
        if (gideon.requireAwakening) {
            gideonConditions.add(new EvolutionCondition.AwakenedCondition(evolutionConditionId("gideon_awakened")));
        }
        CREATION_TO_GIDEON = List.copyOf(gideonConditions);

        // Amatsumara
        NightmareUltSkillConfig.Amatsumara amatsumara = cfg.Amatsumara;
        // Besides two masteries, needs a count of unique engraved items and a magicule cap, both
        // from the Amatsumara section.
        GODLY_CRAFTSMAN_TO_AMATSUMARA = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("amatsumara_master_godly_craftsman"), UniqueSkills.GODLY_CRAFTSMAN.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("amatsumara_master_law_manipulation"), io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get()),
                        new EvolutionCondition.GodlyCraftsmanUniqueEngraveCondition(evolutionConditionId("amatsumara_unique_engraved_items"), amatsumara.uniqueEngravedItemRequirement),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("amatsumara_mp_cap"), amatsumara.mpAcquirement)
        );

        // True Hero
        NightmareUltSkillConfig.TrueHero trueHero = cfg.TrueHero;
        // Mixes a true-hero awakening check with two dedicated condition classes, courage and true
        // love, plus minimum EP and a magicule cap.
        CHOSEN_ONE_TO_TRUE_HERO = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("true_hero_master_chosen_one"), UniqueSkills.CHOSEN_ONE.get()),
                        new EvolutionCondition.TrueHeroAwakenedCondition(evolutionConditionId("true_hero_awakened")),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("true_hero_ep"), trueHero.evolutionMinEp),
                        new EvolutionCondition.TrueHeroCourageEvolutionCondition(evolutionConditionId("true_hero_courage")),
                        new EvolutionCondition.TrueHeroTrueLoveEvolutionCondition(evolutionConditionId("true_hero_true_love")),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("true_hero_mp_cap"), trueHero.mpAcquirement)
        );

        // Gilgamesh Lord of Treasures
        NightmareUltSkillConfig.GilgameshLord gilgameshLord = cfg.GilgameshLord;
        // EP 2,000,000 and six greater spirits are fixed in code; only the magicule cap comes from
        // config.
        BABYLON_TO_GILGAMESH_LORD = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("gilgamesh_lord_master_babylon"), com.github.ixrotro.trnightmare.registry.UniqueSkills.BABYLON.get()),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("gilgamesh_lord_ep"), 2_000_000.0),
                        new EvolutionCondition.GreaterSpiritCountCondition(evolutionConditionId("gilgamesh_lord_greater_spirits"), 6),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("gilgamesh_lord_mp_cap"), gilgameshLord.mpAcquirement)
        );

        // Gilgamesh King of Uruk
        NightmareUltSkillConfig.GilgameshKing gilgameshKing = cfg.GilgameshKing;
        // EP 12,000,000 and LIGHT spirit level 4 are fixed. Four orichalcum blocks and five single
        // equipment items are looked up in the item registry by tensura ids when build() runs.
        GILGAMESH_LORD_TO_KING = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("gilgamesh_king_master_lord"), UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get()),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("gilgamesh_king_ep"), 12_000_000.0),
                        new EvolutionCondition.SpiritLevelCondition(evolutionConditionId("gilgamesh_king_light_spirit"), Element.LIGHT, 4),
                        new EvolutionCondition.InventoryItemCondition(evolutionConditionId("gilgamesh_king_orichalcum"),
                            BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "orichalcum_block")), 4, false
                        ),
                        new EvolutionCondition.InventoryItemCondition(evolutionConditionId("gilgamesh_king_hihiirokane_helmet"),
                            BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "hihiirokane_helmet")), 1, false
                        ),
                        new EvolutionCondition.InventoryItemCondition(evolutionConditionId("gilgamesh_king_hihiirokane_chestplate"),
                            BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "hihiirokane_chestplate")), 1, false
                        ),
                        new EvolutionCondition.InventoryItemCondition(evolutionConditionId("gilgamesh_king_hihiirokane_leggings"),
                            BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "hihiirokane_leggings")), 1, false
                        ),
                        new EvolutionCondition.InventoryItemCondition(evolutionConditionId("gilgamesh_king_hihiirokane_boots"),
                            BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "hihiirokane_boots")), 1, false
                        ),
                        new EvolutionCondition.InventoryItemCondition(evolutionConditionId("gilgamesh_king_tempest_scale_shield"),
                            BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "tempest_scale_shield")), 1, false
                        ),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("gilgamesh_king_mp_cap"), gilgameshKing.mpAcquirement)
        );

        // Gilgamesh God of Uruk
        NightmareUltSkillConfig.GilgameshGod gilgameshGod = cfg.GilgameshGod;
        // The lord requirement uses MasteredCurrentOrHistoricalSkillCondition while the king
        // requirement uses the plain mastered check; ultimatePredecessor lists both as
        // predecessors.
        GILGAMESH_TO_GOD = List.of(
                        new EvolutionCondition.MasteredCurrentOrHistoricalSkillCondition(
                            evolutionConditionId("gilgamesh_god_master_lord"),
                            UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("gilgamesh_god_master_king"),
                            UltimateSkills.GILGAMESH_KING_OF_URUK.get()
                        ),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("gilgamesh_god_mp_cap"), gilgameshGod.mpAcquirement)
        );

        // Astraea (from Gift)
        NightmareUltSkillConfig.Astraea astra = cfg.Astraea;
        // GIFT mastered plus four counts from the Astraea section: mob kills, mastered skills,
        // hero of the village and named subordinates.
        GIFT_TO_ASTRAEA = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("astraea_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.GIFT.get()),
                        new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("astra_mob_kills"), astra.astraMobs),
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("astra_skill_count"), astra.astraSkills),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("astra_hero"), astra.astraHeroCount),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("astra_subs"), astra.astraSubs)
        );

        // Zehirete (from Astraea)
        ASTRAEA_TO_ZEHIRETE = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("zehirete_master_astraea"), UltimateSkills.ASTRAEA.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("zehirete_master_sacred_haki"), io.github.manasmods.tensura.registry.skill.ExtraSkills.HERO_HAKI.get()),
                        new EvolutionCondition.LearnedManasSkillCondition(
                                        evolutionConditionId("zehirete_have_hero_banner_blessing"),
                                        ExtraSkills.HERO_BANNER_BLESSING.get()
                        ),
                        new EvolutionCondition.CurrentEpCondition(evolutionConditionId("zehirete_current_ep"), 30_000_000.0),
                        new EvolutionCondition.StatCustomCountCondition(
                                        evolutionConditionId("zehirete_dragon_slaying"),
                                        NightmareStatistics.ZEHIRETE_DRAGON_SLAYS.get(),
                                        1
                        ),
                        new EvolutionCondition.StatCustomCountCondition(
                                        evolutionConditionId("zehirete_demon_felling"),
                                        NightmareStatistics.ZEHIRETE_DEMON_FELLS.get(),
                                        1
                        ),
                        new EvolutionCondition.StatCustomCountCondition(
                                        evolutionConditionId("zehirete_phoenix_endurance"),
                                        NightmareStatistics.ZEHIRETE_PHOENIX_ENDURES.get(),
                                        10
                        )
        );

        // Astral Light
        NightmareUltSkillConfig.AstralLight astral = cfg.AstralLight;
        // AstralLightPrecursorCondition receives antiSkillCreatesFloor from config; the magicule
        // cap threshold comes from the same section.
        CREATOR_TO_ASTRAL_LIGHT = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("astral_master_creator"), UniqueSkills.CREATOR.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("astral_master_law"), io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get()),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("astral_mp_cap"), astral.evolutionMinMagiculeCap),
                        new EvolutionCondition.AstralLightPrecursorCondition(evolutionConditionId("astral_precursor"), astral.antiSkillCreatesFloor)
        );

        // Akashic Records
        NightmareUltSkillConfig.AkashicRecords akashic = cfg.AkashicRecords;
        // The last condition reads the boolean tag Byakko on the ASTRAL_LIGHT skill instance, so
        // progress here depends on state kept by that skill.
        ASTRAL_LIGHT_TO_AKASHIC_RECORDS = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("akashic_master_astral"), UltimateSkills.ASTRAL_LIGHT.get()),
                        new EvolutionCondition.AkashicMemoryItemCondition(evolutionConditionId("akashic_memory_item")),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("akashic_mp_cap"), akashic.mpAcquireRequirement),
                        new EvolutionCondition.CurrentEpCondition(evolutionConditionId("akashic_current_ep"), akashic.epAcquireRequirement),
                        new EvolutionCondition.SkillInstanceBooleanTagCondition(
                            evolutionConditionId("akashic_hidden"),
                            UltimateSkills.ASTRAL_LIGHT.get(),
                            "Byakko"
                        )
        );

        // Hastur
        NightmareUltSkillConfig.Hastur hast = cfg.Hastur;
        // Eleven conditions and no base skill: two counts from config and nine specific skills
        // mastered.
        HASTUR_ACQUIRE_CONDITIONS = List.of(
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("hastur_master_skills"), hast.hasturSkills),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("hastur_subordinate_count"), hast.hasturSubs),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_thought_accel"), io.github.manasmods.tensura.registry.skill.ExtraSkills.THOUGHT_ACCELERATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_universal_perception"), io.github.manasmods.tensura.registry.skill.ExtraSkills.UNIVERSAL_PERCEPTION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_demon_lord_haki"), io.github.manasmods.tensura.registry.skill.ExtraSkills.DEMON_LORD_HAKI.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_weather_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.WEATHER_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_sound_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SOUND_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_wind_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.WIND_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_spatial_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_voice_cannon"), CommonSkills.VOICE_CANNON.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hastur_master_multilayer_barrier"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get())
        );

        // King in Yellow
        NightmareUltSkillConfig.KingInYellow kingInYellow = cfg.KingInYellow;
        // NoOtherUltimateCondition is given KING_IN_YELLOW itself, as GRIMOIRE_REQUIREMENTS gives
        // GRIMOIRE. Subordinates use SubordinateCountCondition here, not the named variant most
        // other lists use.
        KING_IN_YELLOW_ACQUIRE_CONDITIONS = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("king_in_yellow_master_demon_marionette"), AspectualMagics.DEMON_MARIONETTE.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("king_in_yellow_master_spatial_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("king_in_yellow_master_body_double"), io.github.manasmods.tensura.registry.skill.ExtraSkills.BODY_DOUBLE.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("king_in_yellow_master_multilayer_barrier"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("king_in_yellow_master_thought_acceleration"), io.github.manasmods.tensura.registry.skill.ExtraSkills.THOUGHT_ACCELERATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("king_in_yellow_master_law_manipulation"), io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get()),
                        new EvolutionCondition.SubordinateCountCondition(evolutionConditionId("king_in_yellow_subordinates"), kingInYellow.requiredSubordinates),
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("king_in_yellow_mastered_skills"), kingInYellow.requiredMasteredSkills),
                        new EvolutionCondition.NoOtherUltimateCondition(evolutionConditionId("king_in_yellow_no_other_ultimate"), UltimateSkills.KING_IN_YELLOW.get())
        );

        // Michael
        NightmareUltSkillConfig.Michael michael = cfg.Michael;
        // DOMINATOR mastered plus raid and mob-kill counts from the Michael section.
        DOMINATOR_TO_MICHAEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("michael_master_dominator"), com.github.ixrotro.trnightmare.registry.UniqueSkills.DOMINATOR.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("michael_raid_wins"), michael.evolutionRaidWins),
                        new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("michael_majin_kills"), michael.evolutionMobKills)
        );

        // Sariel
        NightmareUltSkillConfig.Sariel sariel = cfg.Sariel;
        // UNYIELDING mastered plus raid, named-subordinate and mob-kill counts from the Sariel
        // section.
        UNYIELDING_TO_SARIEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("sariel_master_unyielding"), UniqueSkills.UNYIELDING.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("sariel_raid_wins"), sariel.evolutionRaidWins),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("sariel_subordinates"), sariel.evolutionNamedSubordinates),
                        new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("sariel_daemon_kills"), sariel.evolutionMobKills)
        );

        // Sandalphon
        NightmareUltSkillConfig.Sandalphon sandalphon = cfg.Sandalphon;
        // Base-skill mastery is the last entry here rather than the first.
        SANDALPHON_JUDGMENT_CONDITIONS = List.of(
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("sandalphon_raid_wins"), sandalphon.raidWinsRequired),
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("sandalphon_mastered_skills"), sandalphon.masteredSkillsRequired),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("sandalphon_master_murderer"), UniqueSkills.MURDERER.get())
        );

        // Time Traveler -> Yog Sothoth
        NightmareUltSkillConfig.YogSothoth yog = cfg.YogSothoth;
        // Built in an ArrayList and copied, though every entry is unconditional. Only the
        // activation threshold comes from config.
        List<EvolutionCondition> yogSothothConditions = new ArrayList<>();
        yogSothothConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
            evolutionConditionId("yog_master_usurper"),
            UniqueSkills.USURPER.get()
        ));
        yogSothothConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
            evolutionConditionId("yog_master_infinity_prison"),
            UniqueSkills.INFINITY_PRISON.get()
        ));
        yogSothothConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
            evolutionConditionId("yog_master_absolute_severance"),
            UniqueSkills.ABSOLUTE_SEVERANCE.get()
        ));
        // Reads the int tag TimeTravelerActivationCount on the TIME_TRAVELER instance against
        // timeTravelerActivationMin unchanged, unlike the Faust and Nyarlathotep thresholds, which
        // subtract 1.
        yogSothothConditions.add(new EvolutionCondition.SkillInstanceIntTagGreaterThanCondition(
            evolutionConditionId("yog_time_traveler_activations"),
                        com.github.ixrotro.trnightmare.registry.UniqueSkills.TIME_TRAVELER.get(),
            "TimeTravelerActivationCount",
            yog.timeTravelerActivationMin
        ));
        TIME_TRAVELER_TO_YOG_SOTHOTH = List.copyOf(yogSothothConditions);

        // Endorse -> Raguel
        NightmareUltSkillConfig.Raguel raguel = cfg.Raguel;
        // The cured-zombie-villager statistic comes from
        // EndorseRaguelHelper.curedZombieVillagerStat(), read once here.
        ENDORSE_TO_RAGUEL = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("raguel_master_endorse"), com.github.ixrotro.trnightmare.registry.UniqueSkills.ENDORSE.get()),
            new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("raguel_raid_wins"), raguel.evolutionRaidWins),
            new EvolutionCondition.StatCustomCountCondition(
                evolutionConditionId("raguel_cured_zombie_villager"),
                EndorseRaguelHelper.curedZombieVillagerStat(),
                raguel.evolutionCuredZombieVillagers
            )
        );

        // Raguel -> Cthugha
        NightmareUltSkillConfig.Cthugha cthugha = cfg.Cthugha;
        // RAGUEL must be mastered, with a magicule cap and a count of the CthughaHelper defeat
        // statistic.
        RAGUEL_TO_CTHUGHA = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(
                evolutionConditionId("cthugha_master_raguel"),
                UltimateSkills.RAGUEL.get()
            ),
            new EvolutionCondition.MaxMagiculeCapCondition(
                evolutionConditionId("cthugha_mp_cap"),
                cthugha.evolutionMinMagiculeCap
            ),
            new EvolutionCondition.StatCustomCountCondition(
                evolutionConditionId("cthugha_masayuuki_defeat"),
                CthughaHelper.STAT_MASAYUUKI_DEFEATS,
                cthugha.evolutionMasayuukiDefeats
            )
        );

        // Raguel -> Agni
        NightmareUltSkillConfig.Agni agni = cfg.Agni;
        // RAGUEL only has to be learned here, where CTHUGHA's list needs it mastered;
        // InNetherDimensionCondition takes no threshold.
        RAGUEL_TO_AGNI = List.of(
                        new EvolutionCondition.LearnedManasSkillCondition(
                                        evolutionConditionId("agni_have_raguel"),
                                        UltimateSkills.RAGUEL.get()
                        ),
            new EvolutionCondition.MasteredManasSkillCondition(
                evolutionConditionId("agni_master_flame_domination"),
                io.github.manasmods.tensura.registry.skill.ExtraSkills.FLAME_DOMINATION.get()
            ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("agni_master_flame_manipulation"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.FLAME_MANIPULATION.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("agni_master_heat_wave"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.HEAT_WAVE.get()
                        ),
            new EvolutionCondition.InNetherDimensionCondition(
                evolutionConditionId("agni_in_nether")
            ),
            new EvolutionCondition.StatCustomCountCondition(
                evolutionConditionId("agni_blaze_powder_eaten"),
                AgniHelper.STAT_BLAZE_POWDER_EATEN,
                agni.evolutionBlazePowderEaten
            )
        );

        RAGUEL_TO_AGNI = List.of(
                        new EvolutionCondition.LearnedManasSkillCondition(
                                        evolutionConditionId("agni_have_raguel"),
                                        UltimateSkills.RAGUEL.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("agni_master_flame_domination"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.FLAME_DOMINATION.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("agni_master_flame_manipulation"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.FLAME_MANIPULATION.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("agni_master_heat_wave"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.HEAT_WAVE.get()
                        ),
                        new EvolutionCondition.InNetherDimensionCondition(
                                        evolutionConditionId("agni_in_nether")
                        ),
                        new EvolutionCondition.StatCustomCountCondition(
                                        evolutionConditionId("agni_blaze_powder_eaten"),
                                        AgniHelper.STAT_BLAZE_POWDER_EATEN,
                                        agni.evolutionBlazePowderEaten
                        )
        );

        // Sunshine -> Galatine
        NightmareUltSkillConfig.Galatine galatine = cfg.Galatine;
        // Defeating one true demon lord, counted by the GalatineHelper statistic, is fixed in code
        // at 1.
        SUNSHINE_TO_GALATINE = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("galatine_master_sunshine"), com.github.ixrotro.trnightmare.registry.UniqueSkills.SUNSHINE.get()),
            new EvolutionCondition.TrueHeroAwakenedCondition(evolutionConditionId("galatine_true_hero")),
            new EvolutionCondition.DivineRaceCondition(evolutionConditionId("galatine_divine_race")),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("galatine_min_ep"), galatine.evolutionMinEp),
                        new EvolutionCondition.StatCustomCountCondition(
                                        evolutionConditionId("galatine_fell_true_demon_lord"),
                                        GalatineHelper.STAT_TRUE_DEMON_LORDS_SLAIN,
                                        1
                        )
        );

        // Coffin of Darkness -> Balin (must have Hihiirokane Short Sword and enough souls)
        NightmareUltSkillConfig.Balin balin = cfg.Balin;
        // The short sword is looked up from TensuraToolItems with a count of 1; the soul threshold
        // comes from the Balin section.
        COFFIN_TO_BALIN = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("balin_master_coffin_of_darkness"), com.github.ixrotro.trnightmare.registry.UniqueSkills.COFFIN_OF_DARKNESS.get()),
            new EvolutionCondition.InventoryItemCondition(evolutionConditionId("balin_hihiirokane_short_sword"), TensuraToolItems.HIHIIROKANE_SHORT_SWORD.get(), 1, false),
            new EvolutionCondition.SoulPointsCondition(evolutionConditionId("balin_souls"), balin.evolutionSouls)
        );

        // Uriel -> Shub-Niggurath (Method 1)
        URIEL_TO_SHUB = List.of(
                        new EvolutionCondition.ShubMethod1EvolutionCondition(
                                        evolutionConditionId("shub_method1_uriel")
                        )
        );

        // Shub-Niggurath -> Tenebrosum
        SHUB_TO_TENEBROSUM = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("tenebrosum_master_spearhead"), UniqueSkills.SPEARHEAD.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("tenebrosum_master_starved"), UniqueSkills.STARVED.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("tenebrosum_master_sentient_being"), com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.get()),
                        new EvolutionCondition.TrueDemonLordAwakenedCondition(evolutionConditionId("tenebrosum_demon_lord")),
                        new EvolutionCondition.EatItemCountCondition(evolutionConditionId("tenebrosum_soul_essence"), 20, Item.getId(NightmareMobDrops.SOUL_ESSENCE.get())),
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("tenebrosum_learned_shub"), UltimateSkills.SHUB_NIGGURATH.get()),
                        new EvolutionCondition.SkillTypeCountCondition(evolutionConditionId("tenebrosum_unique_count"), Skill.SkillType.UNIQUE, 5),
                        new EvolutionCondition.CurrentEpCondition(evolutionConditionId("tenebrosum_current_ep"), 35_000_000.0)
        );

        // Built in an ArrayList and copied, though every entry is unconditional.
        NightmareUltSkillConfig.Azathoth az = cfg.Azathoth;
        List<EvolutionCondition> azatoConditions = new ArrayList<>();
        azatoConditions.add(new EvolutionCondition.NamedSubordinateCountCondition(
                        evolutionConditionId("azathoth_named_subordinates"), az.namedSubordinates)
        );
        azatoConditions.add(new EvolutionCondition.MasteredSkillCountCondition(
                        evolutionConditionId("azathoth_mastered_skills"), az.masteredSkills)
        );
        azatoConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
                        evolutionConditionId("azathoth_master_raphael_wisdom"), UltimateSkills.RAPHAEL_WISDOM.get())
        );
        azatoConditions.add(new EvolutionCondition.MasteredManasSkillCondition(
                        evolutionConditionId("azathoth_master_beelzebuth"), UltimateSkills.BEELZEBUTH.get())
        );
        AZATHOTH_CONDITIONS = List.copyOf(azatoConditions);

        NightmareUltSkillConfig.Haniel haniel = cfg.Haniel;
        // The armor condition reads Attributes.ARMOR against hanielArmor from config.
        GLORIOUS_TO_HANIEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("haniel_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.GLORIOUS.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("haniel_raid_count"), haniel.hanielRaids),
                        new EvolutionCondition.AttributeValueCondition(evolutionConditionId("haniel_armor"), Attributes.ARMOR, haniel.hanielArmor)
        );

        NightmareUltSkillConfig.Hamiel hamiel = cfg.Hamiel;
        // BiomeRequirementCondition takes the id of TensuraBiomes.ANCIENT_FOREST.
        HANIEL_TO_HAMIEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hamiel_mastered_previous"), UltimateSkills.HANIEL.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("hamiel_raid_count"), hamiel.hamielRaids),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hamiel_master_inversion"), NightmareAspectualMagics.DAY_NIGHT_INVERSION.get()),
                        new EvolutionCondition.BiomeRequirementCondition(evolutionConditionId("hamiel_biome_requirement"), TensuraBiomes.ANCIENT_FOREST.location())
        );

        NightmareUltSkillConfig.Amaterasu amate = cfg.Amaterasu;
        // amaterasuHealth is divided by 100D, so a config value of 30 reaches HPPercentCondition
        // as 0.3.
        COMMANDER_TO_AMATERASU = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("amaterasu_mastered_previous"), UniqueSkills.COMMANDER.get()),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("amaterasu_subordinate_count"), amate.amaterasuSubordinates),
                        new EvolutionCondition.HPPercentCondition(evolutionConditionId("amaterasu_health"), amate.amaterasuHealth / 100D),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("amaterasu_master_flame_dom"), io.github.manasmods.tensura.registry.skill.ExtraSkills.FLAME_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("amaterasu_master_space_dom"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get())
        );

        NightmareUltSkillConfig.Tsukiyomi tsuki = cfg.Tsukiyomi;
        // tsukiHealth is likewise divided by 100D, so 50 becomes 0.5.
        SHADOW_TO_TSUKIYOMI = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("tsukiyomi_mastered_previous"), UniqueSkills.SHADOW_STRIKER.get()),
                        new EvolutionCondition.HPPercentCondition(evolutionConditionId("tsukiyomi_health"), tsuki.tsukiHealth / 100D),
                        new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("tsukiyomi_mob_kills"), tsuki.tsukiMobs)
        );

        // Carnation is configured in the unique-skill config, so that section is fetched
        // separately. The dragon essence condition takes the item's numeric id from Item.getId,
        // the same form the Tenebrosum soul essence condition uses.
        NightmareUniqueSkillConfig.Carnation carn = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Carnation;
        SENTIENT_TO_CARNATION = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("carnation_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("carnation_master_gluttony"), UniqueSkills.GLUTTONY.get()),
                        new EvolutionCondition.EatItemCountCondition(evolutionConditionId("carnation_dragon_essence"), carn.essenceRequirementDragon, Item.getId(TensuraMobDropItems.DRAGON_ESSENCE.get()))
        );

        // Metatron (from Saint)
        NightmareUltSkillConfig.Metatron meta = cfg.Metatron;
        // MasteredHolySpellCondition receives metaSpells from config as its count.
        SAINT_TO_METATRON = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("metatron_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.SAINT.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("metatron_raids"), meta.metaRaids),
                        new EvolutionCondition.MasteredHolySpellCondition(evolutionConditionId("metatron_mastered_spells"), meta.metaSpells)
        );

        // Surya (from Metatron)
        NightmareUltSkillConfig.Surya surya = cfg.Surya;
        // Also counts uses of the NightmareStatistics.SPIRIT_USES statistic against
        // suryaSpiritrons.
        METATRON_TO_SURYA = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("surya_mastered_previous"), UltimateSkills.METATRON.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("surya_raids"), surya.suryaRaids),
                        new EvolutionCondition.MasteredHolySpellCondition(evolutionConditionId("surya_mastered_spells"), surya.suryaSpells),
                        new EvolutionCondition.StatCustomCountCondition(
                        evolutionConditionId("surya_spiritron_used"), NightmareStatistics.SPIRIT_USES.get(), surya.suryaSpiritrons
                        )
        );

        // Investigator -> Faust
        NightmareUltSkillConfig.Faust faust = cfg.Faust;
        // The threshold passed is one less than faustFulls, floored at 0: a config value of 5
        // gives 4, while 0 or 1 both give 0.
        INVESTIGATOR_TO_FAUST = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("faust_master_investigator"), com.github.ixrotro.trnightmare.registry.UniqueSkills.INVESTIGATOR.get()),
                        new EvolutionCondition.SkillInstanceIntTagGreaterThanCondition(
                            evolutionConditionId("faust_investigate_entities"),
                            com.github.ixrotro.trnightmare.registry.UniqueSkills.INVESTIGATOR.get(),
                            "fullyInvestigated", Math.max(0, faust.faustFulls-1)
                        )
        );

        // Faust -> Nyarlathotep
        NightmareUltSkillConfig.Nyarlathotep nyarla = cfg.Nyarlathotep;
        // The last condition uses the same minus-one, floor-at-0 adjustment on nyarlaFulls,
        // reading the fullyInvestigated tag from the FAUST instance rather than INVESTIGATOR.
        FAUST_TO_NYARLA = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_faust"), UltimateSkills.FAUST.get()),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("nyarla_ep_condition"), nyarla.nyarlaExistence),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_spatial"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_lightning"), io.github.manasmods.tensura.registry.skill.ExtraSkills.LIGHTNING_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_wind"), io.github.manasmods.tensura.registry.skill.ExtraSkills.WIND_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_water"), io.github.manasmods.tensura.registry.skill.ExtraSkills.WATER_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_multilayer"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("nyarla_master_double"), io.github.manasmods.tensura.registry.skill.ExtraSkills.BODY_DOUBLE.get()),
                        new EvolutionCondition.SkillInstanceIntTagGreaterThanCondition(
                                        evolutionConditionId("nyarla_investigate_entities"),
                                        UltimateSkills.FAUST.get(),
                                        "fullyInvestigated", Math.max(0, nyarla.nyarlaFulls-1))
        );

        // Necronomicon
        NightmareUltSkillConfig.Necronomicon necro = cfg.Necronomicon;
        // The two tag thresholds, Legions and Alignments on the HOLY_DEMONIC_INVERSION instance,
        // are passed without the minus-one adjustment used for Faust.
        NECRONOMICON_REQUIREMENTS = List.of(
            new EvolutionCondition.HumanKillsCountCondition(
                            evolutionConditionId("necro_human_kills"),
                            necro.necroKills
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("necro_holy_demonic_mastery"),
                            ExtraSkills.HOLY_DEMONIC_INVERSION.get()
            ),
            new EvolutionCondition.MasteredMagicCondition(
                            evolutionConditionId("necro_spells"),
                            necro.necroMagics
            ),
            new EvolutionCondition.SkillInstanceIntTagGreaterThanCondition(
                            evolutionConditionId("necro_legion_uses"),
                            ExtraSkills.HOLY_DEMONIC_INVERSION.get(),
                            "Legions",
                            necro.necroLegionChanges
            ),
            new EvolutionCondition.SkillInstanceIntTagGreaterThanCondition(
                            evolutionConditionId("necro_align_uses"),
                            ExtraSkills.HOLY_DEMONIC_INVERSION.get(),
                            "Alignments",
                            necro.necroAlignChanges
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("necro_accel_mastery"),
                            io.github.manasmods.tensura.registry.skill.ExtraSkills.THOUGHT_ACCELERATION.get()
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("necro_perception_mastery"),
                            io.github.manasmods.tensura.registry.skill.ExtraSkills.UNIVERSAL_PERCEPTION.get()
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("necro_demon_haki_mastery"),
                            io.github.manasmods.tensura.registry.skill.ExtraSkills.DEMON_LORD_HAKI.get()
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("necro_appraisal_mastery"),
                            io.github.manasmods.tensura.registry.skill.ExtraSkills.ANALYTICAL_APPRAISAL.get()
            )
        );

        // Every threshold here is fixed in code: 5000 kills, 25 daemon essences, 30 magics and 5
        // battlewills; no config section is read.
        BREAKER_TO_ABADDON = List.of(
            new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("abaddon_mob_kills"), 5000),
            new EvolutionCondition.InventoryItemCondition(evolutionConditionId("abaddon_daemon_essence"), TensuraMobDropItems.DAEMON_ESSENCE.get(), 25, false),
            new EvolutionCondition.MasteredMagicCondition(evolutionConditionId("abaddon_mastered_magics"), 30),
            new EvolutionCondition.MasteredBattlewillCondition(evolutionConditionId("abaddon_mastered_battlewills"), 5),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("abaddon_master_spatial_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("abaddon_master_multilayer_barrier"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("abaddon_master_breaker"), com.github.ixrotro.trnightmare.registry.UniqueSkills.BREAKER.get())
        );

        // LUCIFER only has to be learned; LuciferUltimateAnalyzedSubmodesCondition takes
        // analyzedUltimateSubmodesRequired from config.
        NightmareUltSkillConfig.Nodens nodens = cfg.Nodens;
        LUCIFER_TO_NODENS = List.of(
                        new EvolutionCondition.LearnedManasSkillCondition(evolutionConditionId("nodens_have_lucifer"), UltimateSkills.LUCIFER.get()),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("nodens_ep_standard"), nodens.minEpStandard),
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("nodens_mastered_skills"), nodens.masteredSkillsRequired),
                        new EvolutionCondition.LuciferUltimateAnalyzedSubmodesCondition(evolutionConditionId("nodens_ultimate_submodes"), nodens.analyzedUltimateSubmodesRequired),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("nodens_mp_cap"), nodens.baseMpAcquirement)
        );

        NightmareUltSkillConfig.Samael samael = cfg.Samael;
        // The lethal-dose statistic comes from DeadlyPoisonHelper; the other counts come from the
        // Samael section.
        DEADLY_POISON_TO_SAMAEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("samael_master_deadly_poison"), com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("samael_master_spatial_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("samael_master_multilayer_barrier"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("samael_master_spatial_motion"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_MOTION.get()),
                        new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("samael_mob_kills"), samael.mobKillsRequired),
                        new EvolutionCondition.StatCustomCountCondition(
                            evolutionConditionId("samael_lethal_dose_full"),
                            DeadlyPoisonHelper.STAT_LETHAL_DOSE_FULL,
                            samael.lethalDoseFullRequired
                        ),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("samael_mp_cap"), samael.mpAcquirement)
        );

        NightmareUltSkillConfig.Belial bel = cfg.Belial;
        // MasteredTaggedSkillCountCondition counts skills under TensuraSkillTags.FLAME_SKILLS
        // against flameSkillsMastered.
        BELIAL_CONDITIONS = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("belial_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get()),
            new EvolutionCondition.MasteredTaggedSkillCountCondition(evolutionConditionId("belial_master_flame_skills"), TensuraSkillTags.FLAME_SKILLS, bel.flameSkillsMastered),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("belial_master_spatial_domination"), io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("belial_master_multilayer_barrier"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get()),
            new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("belial_mob_kills"), bel.mobKillsRequired),
            new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("belial_named_subordinates"), bel.subordinatesRequired)
        );

        // The unique-skill config is fetched again here for the Tempter and AbsoluteSeverance
        // sections.
        NightmareUniqueSkillConfig uniqueCfg = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);

        // Read here, but first used by TEMPER_TO_AZAZEL after the unique-skill lists below.
        NightmareUltSkillConfig.Azazel azazel = cfg.Azazel;

        NightmareUniqueSkillConfig.Tempter tempter = uniqueCfg.Tempter;
        // Both thresholds in the Tempter and Seeker lists come from the Tempter section of the
        // unique-skill config.
        SEEKER_TO_TEMPER = List.of(
                        new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("tempter_mastered_skills"), tempter.seekerMasteredSkills),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("tempter_mastered_previous"), UniqueSkills.SEEKER.get())
        );

        NightmareUniqueSkillConfig.AbsoluteSeverance severance = uniqueCfg.AbsoluteSeverance;
        // SEVERER mastered, minimum EP and named subordinates, all from the AbsoluteSeverance
        // section.
        SEVERER_TO_ABSOLUTE_SEVERANCE = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("absolute_severance_master_severer"), UniqueSkills.SEVERER.get()),
                        new EvolutionCondition.MinEpCondition(evolutionConditionId("absolute_severance_ep"), severance.epRequired),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("absolute_severance_subordinates"), severance.subordinatesRequired)
        );

        // TEMPTER mastered and a magic count from tempterMasteredSpells.
        TEMPTER_TO_SEEKER = List.of(
                        new EvolutionCondition.MasteredMagicCondition(evolutionConditionId("seeker_mastered_spells"), tempter.tempterMasteredSpells),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("seeker_mastered_previous"), com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get())
        );

        // MasteredAspectualMagicCountCondition takes masteredMagics from the Azazel section, next
        // to raid, subordinate and magicule thresholds.
        TEMPER_TO_AZAZEL = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("azazel_master_seeker"), UniqueSkills.SEEKER.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("azazel_master_tempter"), com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("azazel_master_multilayer_barrier"), io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get()),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("azazel_named_subordinates"), azazel.namedSubordinates),
                        new EvolutionCondition.MasteredAspectualMagicCountCondition(evolutionConditionId("azazel_mastered_magics"), azazel.masteredMagics),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("azazel_raid_wins"), azazel.raidWins),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("azazel_mp_cap"), azazel.mpAcquirement)
        );

        NightmareUltSkillConfig.Astarte astarte = cfg.Astarte;
        // DESIGNER mastered plus mastered-skill and mob-kill counts from the Astarte section.
        DESIGNER_TO_ASTARTE = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("astarte_master_designer"), com.github.ixrotro.trnightmare.registry.UniqueSkills.DESIGNER.get()),
            new EvolutionCondition.MasteredSkillCountCondition(evolutionConditionId("astarte_mastered_skills"), astarte.masteredSkillsRequired),
            new EvolutionCondition.MobKillsCountCondition(evolutionConditionId("astarte_mob_kills"), astarte.mobKillsRequired)
        );

        NightmareUltSkillConfig.Belphegor belphegor = cfg.Belphegor;
        // The stored-magicule condition reads the double tag storedMagicule on the SLOTH instance.
        // The bed time is converted at 60 seconds times 20 ticks: 5 minutes gives 6000, and a
        // negative config value is floored to 0.
        SLOTH_TO_BELPHEGOR = List.of(
            new EvolutionCondition.SkillTagDoubleMinCondition(
                            evolutionConditionId("belphegor_stored_mp"),
                            UniqueSkills.SLOTH.get(),
                            "storedMagicule",
                            belphegor.evolutionSlothStoredMp
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("belphegor_master_sloth"),
                            UniqueSkills.SLOTH.get()
            ),
            // minutes converted to ticks
            new EvolutionCondition.BedStillCondition(
                            evolutionConditionId("belphegor_bed_still"),
                            Math.max(0, belphegor.evolutionBedStillMinutes) * 60 * 20
            ),
            new EvolutionCondition.MobKillsCountCondition(
                            evolutionConditionId("belphegor_mob_kills"),
                            belphegor.evolutionMobKills
            )
        );

        NightmareUltSkillConfig.Astaroth astaroth = cfg.Astaroth;
        // Reads two int tags on the ASTARTE instance, recycle_uses and skill_evolution_uses, and
        // the double tag tempMP on the BELPHEGOR instance.
        ASTARTE_BELPHEGOR_TO_ASTAROTH = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("astaroth_master_astarte"), UltimateSkills.ASTARTE.get()),
            new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("astaroth_master_belphegor"), UltimateSkills.BELPHEGOR.get()),
            new EvolutionCondition.SkillInstanceIntTagCountCondition(
                            evolutionConditionId("astaroth_recycle_uses"),
                            UltimateSkills.ASTARTE.get(),
                            "recycle_uses",
                            astaroth.recycleUsesRequired),
            new EvolutionCondition.SkillInstanceIntTagCountCondition(
                            evolutionConditionId("astaroth_heavenly_design_uses"),
                            UltimateSkills.ASTARTE.get(),
                            "skill_evolution_uses",
                            astaroth.heavenlyDesignUsesRequired),
            new EvolutionCondition.SkillInstanceDoubleTagCondition(
                            evolutionConditionId("astaroth_belphegor_temp_mp"),
                            UltimateSkills.BELPHEGOR.get(),
                            "tempMP",
                            astaroth.belphegorStoredMpRequired
            ),
                        new EvolutionCondition.MinEpCondition(
                                        evolutionConditionId("astaroth_ep"),
                                        astaroth.epRequirement)
        );

        NightmareUltSkillConfig.Grimoire grim = cfg.Grimoire;
        // Same four mastered skills as the Necronomicon list, plus CHANT_ANNULMENT learned and a
        // no-other-ultimate check for GRIMOIRE.
        GRIMOIRE_REQUIREMENTS = List.of(
                        new EvolutionCondition.HumanKillsCountCondition(
                                        evolutionConditionId("grim_human_kills"),
                                        grim.grimoireKills),
                        new EvolutionCondition.MasteredAspectualMagicCountCondition(
                                        evolutionConditionId("grim_spells"),
                                        grim.grimoireMagics
                        ),
                        new EvolutionCondition.LearnedManasSkillCondition(
                                        evolutionConditionId("grim_chant_annulment"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.CHANT_ANNULMENT.get()
                        ),
                        new EvolutionCondition.NoOtherUltimateCondition(
                                        evolutionConditionId("grim_no_other_ultimate"),
                                        UltimateSkills.GRIMOIRE.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("grim_accel_mastery"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.THOUGHT_ACCELERATION.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("grim_perception_mastery"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.UNIVERSAL_PERCEPTION.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("grim_demon_haki_mastery"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.DEMON_LORD_HAKI.get()
                        ),
                        new EvolutionCondition.MasteredManasSkillCondition(
                                        evolutionConditionId("grim_appraisal_mastery"),
                                        io.github.manasmods.tensura.registry.skill.ExtraSkills.ANALYTICAL_APPRAISAL.get()
                        )
        );

        // Imitator -> Artist
        NightmareUltSkillConfig.Artist artistCfg = cfg.Artist;
        // ImitatorCatalogCountCondition takes evolutionCatalogRequired from the Artist section.
        IMITATOR_TO_ARTIST = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("artist_master_imitator"), com.github.ixrotro.trnightmare.registry.UniqueSkills.IMITATOR.get()),
            new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("artist_mp_cap"), artistCfg.mpAcquirement),
            new EvolutionCondition.ImitatorCatalogCountCondition(evolutionConditionId("artist_imitator_catalog"), artistCfg.evolutionCatalogRequired)
        );

        // Deal Maker -> Pazuzu
        NightmareUltSkillConfig.Pazuzu pazuzuCfg = cfg.Pazuzu;
        // Only two conditions: DEAL_MAKER mastered and a magicule cap.
        DEAL_MAKER_TO_PAZUZU = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("pazuzu_master_deal_maker"),
                            com.github.ixrotro.trnightmare.registry.UniqueSkills.DEAL_MAKER.get()
            ),
            new EvolutionCondition.MaxMagiculeCapCondition(
                            evolutionConditionId("pazuzu_mp_cap"),
                            pazuzuCfg.mpAcquirement
            )
        );

        // Tuner -> Mood Maker
        NightmareUltSkillConfig.MoodMaker moodMakerCfg = cfg.MoodMaker;
        // The destinyChangeUses tag on the TUNER instance is compared against its config value
        // without adjustment.
        TUNER_TO_MOOD_MAKER = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("mood_maker_master_tuner"), UniqueSkills.TUNER.get()),
                        new EvolutionCondition.SkillInstanceIntTagGreaterThanCondition(
                                        evolutionConditionId("mood_maker_destiny_change_uses"),
                                        UniqueSkills.TUNER.get(),
                                        "destinyChangeUses",
                                        moodMakerCfg.destinyChangeUsesRequired),
                        new EvolutionCondition.MaxMagiculeCapCondition(evolutionConditionId("mood_maker_mp_cap"), moodMakerCfg.mpAcquirement)
        );

        // Gourmet Guardian -> Beelzebub
        NightmareUltSkillConfig.Beelzebub beelzebubCfg = cfg.Beelzebub;
        // Subordinates use SubordinateCountCondition rather than the named variant.
        GOURMET_GUARDIAN_TO_BEELZEBUB = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("beelzebub_master_gourmet"),
                            UniqueSkills.GOURMET.get()
            ),
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("beelzebub_master_guardian"),
                            UniqueSkills.GUARDIAN.get()
            ),
            new EvolutionCondition.SubordinateCountCondition(
                            evolutionConditionId("beelzebub_subordinates"),
                            beelzebubCfg.subordinateCountRequired
            ),
            new EvolutionCondition.MaxMagiculeCapCondition(
                            evolutionConditionId("beelzebub_mp_cap"),
                            beelzebubCfg.mpAcquirement
            )
        );

        // Yog Sothoth -> Yog Sotohort
        NightmareUltSkillConfig.YogSotohort yogSotohortCfg = cfg.YogSotohort;
        // Three NbtBooleanCondition entries read hasCourage, hasHope and hasJustice from the
        // YOG_SOTHOTH instance.
        YOG_SOTHOTH_TO_YOG_SOTOHORT = List.of(
            new EvolutionCondition.MasteredManasSkillCondition(
                            evolutionConditionId("yog_sotohort_master_yog_sothoth"),
                            UltimateSkills.YOG_SOTHOTH.get()
            ),
            new EvolutionCondition.NbtBooleanCondition(
                            evolutionConditionId("yog_sotohort_has_courage"),
                            UltimateSkills.YOG_SOTHOTH.get(),
                            "hasCourage"
            ),
            new EvolutionCondition.NbtBooleanCondition(
                            evolutionConditionId("yog_sotohort_has_hope"),
                            UltimateSkills.YOG_SOTHOTH.get(),
                            "hasHope"
            ),
            new EvolutionCondition.NbtBooleanCondition(
                            evolutionConditionId("yog_sotohort_has_justice"),
                            UltimateSkills.YOG_SOTHOTH.get(),
                            "hasJustice"
            ),
            new EvolutionCondition.MaxMagiculeCapCondition(
                            evolutionConditionId("yog_sotohort_mp_cap"),
                            yogSotohortCfg.mpAcquirement
            ),
            new EvolutionCondition.MinEpCondition(
                            evolutionConditionId("yog_sotohort_ep"),
                            yogSotohortCfg.epRequirement
            )
        );

        // HiveKing
        NightmareUltSkillConfig.HiveKing hiveKingCfg = cfg.HiveKing;
        // WITCHES_GREED from trnightmare's registry and SURVIVOR from tensura's must both be
        // mastered.
        HIVE_KING_CONDITIONS = List.of(
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hive_king_master_witch_greed"), com.github.ixrotro.trnightmare.registry.UniqueSkills.WITCHES_GREED.get()),
                        new EvolutionCondition.MasteredManasSkillCondition(evolutionConditionId("hive_king_master_survivor"), UniqueSkills.SURVIVOR.get()),
                        new EvolutionCondition.HeroOfTheVillageCountCondition(evolutionConditionId("hive_king_raids_won"), hiveKingCfg.hiveKingRaids),
                        new EvolutionCondition.NamedSubordinateCountCondition(evolutionConditionId("hive_king_named_subs"), hiveKingCfg.hiveKingNamed)
        );

        // Runs after every assignment above, so any null it reports comes from a field no line
        // here assigns; if an earlier step throws, validation never runs.
        validateEvolutionConditionLists();
    }}
