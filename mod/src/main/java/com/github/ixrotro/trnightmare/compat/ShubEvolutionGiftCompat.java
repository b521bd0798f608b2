/*
 * Maps each giftable ultimate skill id to the skill ids that a target must have mastered before it
 * can receive that ultimate. The map is built once, when the class loads.
 * evolutionPrerequisitesToConsume looks up the rule for an id and returns its full list only when
 * every prerequisite is registered and mastered by the target; otherwise it returns null.
 * consumePrerequisites takes such a list and makes the target forget each registered skill in it.
 * The two methods share no state beyond the static map.
 */
package com.github.ixrotro.trnightmare.compat;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Prerequisite-gating + consumption helpers for gifting ultimate skills. The matcher is
 * {@link #evolutionPrerequisitesToConsume}; the effect is {@link #consumePrerequisites}.
 */
public final class ShubEvolutionGiftCompat {

    /** The skills that must all be mastered before an ultimate can be gifted. */
    private record PrereqRule(List<ResourceLocation> prerequisites) {
    }

    /**
     * Map.ofEntries builds an immutable map and throws if a key repeats, so each ultimate id may
     * appear in only one entry.
     */
    private static final Map<ResourceLocation, PrereqRule> ULTIMATE_PREREQUISITES = buildPrerequisiteMap();

    private ShubEvolutionGiftCompat() {
    }

    private static Map<ResourceLocation, PrereqRule> buildPrerequisiteMap() {
        // Some rules need more than one skill: BEELZEBUTH needs both GLUTTONY and MERCILESS. Rules
        // can also chain, so CTHUGHA needs RAGUEL, which in turn needs ENDORSE; the target must
        // get RAGUEL first.
        return Map.ofEntries(
                Map.entry(UltimateSkills.LUCIFER.getId(), ids(UniqueSkills.PRIDE.getId())),
                Map.entry(UltimateSkills.ASMODEUS.getId(), ids(UniqueSkills.LUST.getId())),
                Map.entry(UltimateSkills.SATANAEL.getId(), ids(UniqueSkills.WRATH.getId())),
                Map.entry(UltimateSkills.MAMMON.getId(), ids(UniqueSkills.GREED.getId())),
                Map.entry(UltimateSkills.LEVIATHAN.getId(), ids(UniqueSkills.ENVY.getId())),
                Map.entry(UltimateSkills.GABRIEL.getId(), ids(com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.getId())),
                Map.entry(UltimateSkills.BEELZEBUTH.getId(), ids(UniqueSkills.GLUTTONY.getId(), UniqueSkills.MERCILESS.getId())),
                Map.entry(UltimateSkills.RAPHAEL_KNOWLEDGE.getId(), ids(UniqueSkills.GREAT_SAGE.getId())),
                Map.entry(UltimateSkills.RAPHAEL_WISDOM.getId(), ids(UniqueSkills.GREAT_SAGE.getId(), UniqueSkills.DEGENERATE.getId())),
                Map.entry(UltimateSkills.URIEL_LORD_OF_OATH.getId(), ids(UniqueSkills.INFINITY_PRISON.getId())),
                Map.entry(UltimateSkills.URIEL_LORD_OF_VOW.getId(), ids(UniqueSkills.INFINITY_PRISON.getId())),
                Map.entry(UltimateSkills.AMATERASU.getId(), ids(UniqueSkills.COMMANDER.getId())),
                Map.entry(UltimateSkills.ASTRAL_LIGHT.getId(), ids(UniqueSkills.CREATOR.getId())),
                // Ultimates gated on this mod's own unique skills.
                Map.entry(UltimateSkills.YOG_SOTHOTH.getId(),
                        ids(com.github.ixrotro.trnightmare.registry.UniqueSkills.TIME_TRAVELER.getId())),
                Map.entry(UltimateSkills.RAGUEL.getId(),
                        ids(com.github.ixrotro.trnightmare.registry.UniqueSkills.ENDORSE.getId())),
                // Ultimates gated on other ultimates.
                Map.entry(UltimateSkills.CTHUGHA.getId(), ids(UltimateSkills.RAGUEL.getId())),
                Map.entry(UltimateSkills.CTHULHU.getId(),
                        ids(UltimateSkills.GABRIEL.getId(), UltimateSkills.LEVIATHAN.getId())));
    }

    private static PrereqRule ids(ResourceLocation... skillIds) {
        // List.of makes an immutable list and rejects null ids, so a null id fails when the map is
        // built.
        return new PrereqRule(List.of(skillIds));
    }

    /**
     * The prerequisite skill-ids to consume, or {@code null} if the gifted id has no prerequisite
     * rule OR any of its prerequisites is unregistered or not mastered by {@code target}.
     */
    @Nullable
    public static List<ResourceLocation> evolutionPrerequisitesToConsume(LivingEntity target, ResourceLocation giftedUltimateId) {
        PrereqRule matched = ULTIMATE_PREREQUISITES.get(giftedUltimateId);
        if (matched == null) {
            return null;
        }
        // All-or-nothing: the first prerequisite that is unregistered or not mastered returns
        // null. For example, RAPHAEL_WISDOM with GREAT_SAGE mastered but DEGENERATE not mastered
        // yields null.
        for (ResourceLocation prereqId : matched.prerequisites()) {
            ManasSkill prereq = SkillAPI.getSkillRegistry().get(prereqId);
            if (prereq == null || !SkillUtils.isSkillMastered(target, prereq)) {
                return null;
            }
        }
        // Returns the rule's own immutable list, in declaration order.
        return matched.prerequisites();
    }

    /** Forget every registered skill in {@code prerequisiteIds} from {@code target}. */
    public static void consumePrerequisites(LivingEntity target, List<ResourceLocation> prerequisiteIds) {
        for (ResourceLocation id : prerequisiteIds) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Ids missing from the registry are skipped without error. Mastery is not rechecked
            // here, so every registered id in the list is forgotten.
            if (skill != null) {
                SkillAPI.getSkillsFrom(target).forgetSkill(skill);
            }
        }
    }
}
