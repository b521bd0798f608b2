/*
 * Grants extra skills to a server player when a skill is unlocked, choosing them by the parent
 * skill's class name. onSkillUnlocked filters out ineligible unlocks and sends each parent to a
 * per-name rule: the Tensura unique handler, an exact-class check, or a switch for this mod's
 * skills. Each rule calls give, grantAspect or a special helper, and each of these resolves ids
 * through resolveSkill against the live skill registry. The give overloads build the new instance
 * and learn it with the parent's remove time. The only shared state is the concurrent set of ids
 * already reported as missing.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.extra.SpacetimeDominationSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rules of the form "learning skill X also grants Y".
 *
 * <p>Bonus skills are only granted when not already held, and share the
 * parent instance's remove time.
 */
public final class BonusSkillGrantRules {

    /**
     * Returns with no grants unless the entity is a ServerPlayer and the parent and its skill are
     * both non-null.
     */
    public static void onSkillUnlocked(ManasSkillInstance parent, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || parent == null || parent.getSkill() == null)
            return;

        // A mastery below zero stops all grants, while a mastery of exactly zero still grants.
        if (parent.getMastery() < 0) return;
        // Temporary parent instances never grant bonus skills.
        if (parent.isTemporarySkill()) return;

        // Skills are matched by class name, so skills from other mods need
        // no compile-time reference.
        String className = parent.getSkill().getClass().getName();
        String simpleName = parent.getSkill().getClass().getSimpleName();

        // Tensura unique skills return after their own handler, so they never reach the switch
        // below even if their simple name matches a case there.
        if (className.startsWith("io.github.manasmods.tensura.ability.skill.unique.")) {
            handleTensuraUnique(player, parent, simpleName);
            return;
        }

        if (className.equals("io.github.Memoires.mysticism.ability.skill.unique.MalleableSkill")) {
            give(player, parent, "tensura:flame_attack_resistance", true);
            return;
        }

        // The switch matches only by simple name, so a class with one of these names in any
        // subpackage of this prefix triggers the same grants.
        if (!className.startsWith("com.github.ixrotro.trnightmare.ability.")) return;

        switch (simpleName) {
            // The barrier is granted with the no-cost tag; spacetime manipulation keeps its normal
            // magicule cost.
            case "AbaddonSkill", "CthughaSkill", "SamaelSkill", "NyarlathotepSkill" -> {
                give(player, parent, "trnightmare:multidimensional_barrier", true);
                give(player, parent, "trnightmare:spacetime_manipulation", false);
            }

            case "ElegySkill" -> {
                give(player, parent, "tensura:multilayer_barrier", true);
                give(player, parent, "tensura:spatial_manipulation", true);
                give(player, parent, "tensura:spatial_motion", true);
            }

            case "FaustSkill", "RaphaelSkill", "RaphaelWisdomSkill", "WiseManasSkill" ->
                grantAspect(player, parent, "all");

            case "FreezingFlameSkill" -> grantAspect(player, parent, "fire");

            case "DelugeSkill" -> grantAspect(player, parent, "water");

            case "AzazelSkill" -> {
                grantAspect(player, parent, "all");
                give(player, parent, "trnightmare:multidimensional_barrier", true);
                give(player, parent, "trnightmare:spacetime_manipulation", false);
            }

            case "BelialSkill" -> {
                grantAspect(player, parent, "all");
                give(player, parent, "trnightmare:spacetime_manipulation", false);
                // The mastery argument -1D is applied through setMastery, so this grant starts at
                // a mastery of -1 instead of the default instance's value.
                give(player, parent, "trnightmare:nuclear_resistance", false, -1D);
                // The domination requirements are checked only once, at the moment Belial is
                // unlocked; failing them here skips that grant.
                if (SpacetimeDominationSkill.meetsDominationLearnRequirements(player))
                    give(player, parent, "trnightmare:spacetime_domination", false);
            }

            case "LuciferSkill" -> give(player, parent, "trnightmare:godspeed_regeneration", true);

            case "BelphegorSkill" -> give(player, parent, "tensura:spiritual_attack_nullification", false);

            case "ShubNiggurathSkill" -> give(player, parent, "trnightmare:skill_storage", false);

            case "FortunaSkill" -> {
                give(player, parent, "trnightmare:multidimensional_barrier", true);
                give(player, parent, "trnightmare:spacetime_manipulation", false);
                give(player, parent, "tensura:universal_perception", false);
            }

            case "SusanooSkill", "AzathothSkill" -> give(player, parent, "trnightmare:multidimensional_barrier", true);

            // Both class names lead to the same single grant.
            case "YogSothothSkill", "YogSotohortSkill" -> give(player, parent, "trnightmare:spacetime_manipulation", false);

            case "NodensSkill" -> {
                // Each short id gets the prefix added, for example "skill_storage" becomes
                // "trnightmare:skill_storage", and all five grants are free.
                for (String id : new String[]{"godspeed_regeneration", "ultimate_arroganz", "skill_storage", "spacetime_manipulation", "multidimensional_barrier"})
                    give(player, parent, "trnightmare:" + id, true);
            }

            case "AstarothSkill" -> {
                give(player, parent, "trnightmare:hand_of_creation", false);
                give(player, parent, "trnightmare:hand_of_destruction", false);
            }

            case "LemegetonSkill" -> give(player, parent, "trnightmare:concentrator", true);

            case "AccelerationSkill" -> {
                give(player, parent, "tensura:heat_nullification", false);
                give(player, parent, "tensura:flame_attack_nullification", false);
            }

            case "ArjunaASkill" -> give(player, parent, "tensura:sage", true);

            // Any other class from this mod grants nothing.
            default -> {
            }
    }
    }

    private static void handleTensuraUnique(ServerPlayer player, ManasSkillInstance parent, String simpleName) {
        switch (simpleName) {
            case "MartialMasterSkill" -> give(player, parent, "tensura:heavenly_eye", true);
            case "SeekerSkill" -> give(player, parent, "tensura:law_manipulation", true);
            case "OppressorSkill" -> grantOppressorGravity(player, parent);
            case "StarvedSkill" -> grantStarvedGluttony(player, parent);
            default -> {}
        }
    }

    /**
     * Unlike give, this path uses createLearningInstance and adds no no-cost tag. It returns
     * silently when the id resolves to null or to a skill that is not a TensuraSkill.
     */
    private static void grantOppressorGravity(ServerPlayer player, ManasSkillInstance parent) {
        ManasSkill gravity = resolveSkill("tensura:gravity_manipulation");
        if (!(gravity instanceof TensuraSkill tensuraSkill)) return;
        // The held-skill check is repeated here because this path does not go through give.
        if (SkillAPI.getSkillsFrom(player).getSkill(gravity).isPresent()) return;
        ManasSkillInstance grant = tensuraSkill.createLearningInstance(player);
        SkillHelper.learnSkill(player, grant, parent.getRemoveTime());
    }

    /** Predator must already be mastered; Gluttony starts at its own
     *  acquirement mastery. */
    private static void grantStarvedGluttony(ServerPlayer player, ManasSkillInstance parent) {
        ManasSkill predator = resolveSkill("tensura:predator");
        // Nothing is granted if predator is unregistered or the player has not mastered it.
        if (predator == null || !SkillUtils.isSkillMastered(player, predator)) return;

        ManasSkill gluttony = resolveSkill("tensura:gluttony");
        if (!(gluttony instanceof TensuraSkill tensuraSkill)) return;
        // The int acquirement mastery is widened to double and passed as the starting mastery. No
        // no-cost tag is added.
        give(player, parent, gluttony, false, (double) tensuraSkill.getAcquirementMastery(player));
    }

    /**
     * Grants every registered aspectual magic of the given group ("fire",
     * "water", or anything else for all), skipping magic excluded from bulk
     * grants. The registry is read on every call.
     */
    private static void grantAspect(ServerPlayer player, ManasSkillInstance parent, String group) {
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            // Non-aspectual skills and magic flagged by RestrictedMagic are skipped before any
            // group test.
            if (!(skill instanceof AspectualMagic) || RestrictedMagic.excludedFromBulkGrants(skill)) continue;

            String className = skill.getClass().getName();
            // "fire" matches only the Tensura fire package by prefix. "water" matches by
            // substring, so a class such as x.ability.magic.aspectual.ice.Foo from any mod counts.
            // Any other group string matches everything.
            boolean match = switch (group) {
                case "fire" -> className.startsWith("io.github.manasmods.tensura.ability.magic.aspectual.fire.");
                case "water" ->
                        className.contains(".ability.magic.aspectual.mirage.")
                                || className.contains(".ability.magic.aspectual.water.")
                                || className.contains(".ability.magic.aspectual.ice.");
                default -> true;
            };

            if (!match) continue;
            // Every aspect grant is free and keeps the default instance's mastery.
            give(player, parent, skill, true, null);
        }
    }

    private static void give(ServerPlayer player, ManasSkillInstance parent, String id, boolean free) {
        give(player, parent, id, free, null);
    }

    /**
     * An id that does not resolve is skipped; resolveSkill has already logged it if it is the
     * first miss.
     */
    private static void give(ServerPlayer player, ManasSkillInstance parent, String id, boolean free, Double mastery) {
        ManasSkill skill = resolveSkill(id);
        if (skill == null) return;
        give(player, parent, skill, free, mastery);
    }

    private static void give(ServerPlayer player, ManasSkillInstance parent, ManasSkill skill, boolean free, Double mastery) {
        // A skill the player already holds is left untouched, so repeated unlocks never reset its
        // mastery or add the tag.
        if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) return;
        ManasSkillInstance grant = skill.createDefaultInstance();
        // A null mastery leaves the value from createDefaultInstance.
        if (mastery != null) grant.setMastery(mastery);
        if (free) {
            grant.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            // Flags the instance as changed after its tag is edited.
            grant.markDirty();
        }
        // The grant shares the parent skill instance's remove time.
        SkillHelper.learnSkill(player, grant, parent.getRemoveTime());
    }

    /**
     * add returns true only for the first insert of an id, which limits the warning to once per
     * id. The set is never cleared and is safe for concurrent callers.
     */
    private static final java.util.Set<String> MISSING_BONUS_SKILLS = ConcurrentHashMap.newKeySet();

    private static ManasSkill resolveSkill(String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        // Bonus grants can reference optional skills that are absent in some
        // dependency combinations. The live registry is always resolved; a
        // missing id is only logged once.
        if (skill == null && MISSING_BONUS_SKILLS.add(id)) {
            TRNightmare.LOGGER.warn("[BonusSkillGrantRules] Missing bonus skill registration: {}", id);
        }
        return skill;
    }

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private BonusSkillGrantRules() {}
}
