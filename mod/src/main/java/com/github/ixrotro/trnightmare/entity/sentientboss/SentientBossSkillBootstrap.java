/*
 * Prepares a boss's learned skills on the server. It can grant skills from a spawn profile first,
 * then unlocks or maxes the mastery of the skills it keeps. It marks each kept skill with a
 * NoMagiculeCost tag and switches on every learned skill that can be toggled. A skill still being
 * learned (negative mastery) is kept only if the profile names its id or a profile token appears
 * in its id path, so the profile-less entries leave such skills untouched.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import dev.shadowako.nightmareutils.api.otherworlder.MobSkillSpawnListApi;
import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SentientBossSkillBootstrap {
    private SentientBossSkillBootstrap() {
    }

    public static void grantAndToggleAll(LivingEntity entity) {
        // With no profile, granted and tokens are empty, so skills with negative mastery are
        // skipped and only skills already learned are tagged and toggled.
        SentientBossSkillBootstrap.prepareSkills(entity, false, Set.of(), List.of());
    }

    public static void grantAndToggleAll(LivingEntity entity, OtherworlderProfile profile) {
        if (entity == null || entity.level().isClientSide() || profile == null) {
            return;
        }
        // Granting comes first so the newly added skills are already in storage when prepareSkills
        // walks it.
        MobSkillSpawnListApi.grantFromProfile(entity, profile);
        SentientBossSkillBootstrap.prepareSkills(entity, false, SentientBossSkillBootstrap.granted(profile), SentientBossSkillBootstrap.tokens(profile));
    }

    public static void grantMasterAndToggleAll(LivingEntity entity) {
        SentientBossSkillBootstrap.prepareSkills(entity, true, Set.of(), List.of());
    }

    public static void grantMasterAndToggleAll(LivingEntity entity, OtherworlderProfile profile) {
        if (entity == null || entity.level().isClientSide() || profile == null) {
            return;
        }
        MobSkillSpawnListApi.grantFromProfile(entity, profile);
        SentientBossSkillBootstrap.prepareSkills(entity, true, SentientBossSkillBootstrap.granted(profile), SentientBossSkillBootstrap.tokens(profile));
    }

    private static Set<ResourceLocation> granted(OtherworlderProfile profile) {
        Set<ResourceLocation> out = new HashSet<ResourceLocation>();
        if (profile.skillIds == null) {
            return out;
        }
        for (String id : profile.skillIds) {
            // Ids are trimmed, and null or unparsable entries are dropped instead of failing.
            ResourceLocation location = id == null ? null : ResourceLocation.tryParse(id.trim());
            if (location == null) continue;
            out.add(location);
        }
        return out;
    }

    private static List<String> tokens(OtherworlderProfile profile) {
        if (profile.skillNameTokens == null) {
            return List.of();
        }
        // Tokens are lowercased with the root locale, but the paths they are matched against are
        // used as they are.
        return profile.skillNameTokens.stream().filter(token -> token != null && !token.isBlank()).map(token -> token.toLowerCase(Locale.ROOT)).toList();
    }

    /**
     * An exact id match wins; otherwise any token found as a substring of the id path counts, so a
     * token gravity would match the path gravity_manipulation.
     */
    private static boolean intended(ManasSkillInstance instance, Set<ResourceLocation> granted, List<String> tokens) {
        ResourceLocation id = instance.getSkillId();
        if (id == null) {
            return false;
        }
        if (granted.contains(id)) {
            return true;
        }
        String path = id.getPath();
        for (String token : tokens) {
            if (!path.contains(token)) continue;
            return true;
        }
        return false;
    }

    private static void prepareSkills(LivingEntity entity, boolean maxMastery, Set<ResourceLocation> granted, List<String> tokens) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance inst : storage.getLearnedSkills()) {
            // Negative mastery marks a skill that is still being learned.
            boolean learning = inst.getMastery() < 0.0;
            if (learning && !SentientBossSkillBootstrap.intended(inst, granted, tokens)) continue;
            // Master mode raises every kept skill to full mastery; otherwise only kept learning
            // skills are set to 0, and skills already past learning keep their mastery.
            if (maxMastery) {
                inst.setMastery(inst.getMaxMastery());
            } else if (learning) {
                inst.setMastery(0.0);
            }
            inst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        }
        storage.markDirty();
        SentientBossSkillBootstrap.toggleAllLearnedSkillsOn(entity);
    }

    /**
     * Skips learning skills, skills that cannot be toggled or used, and skills already on. Each
     * switched skill gets setToggled and then onToggleOn, and storage is marked dirty only if at
     * least one changed.
     */
    private static void toggleAllLearnedSkillsOn(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        int toggled = 0;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (instance.getMastery() < 0.0) continue;
            ManasSkill skill = instance.getSkill();
            if (!skill.canBeToggled(instance, entity) || !skill.canInteractSkill(instance, entity) || instance.isToggled()) continue;
            instance.setToggled(true);
            instance.onToggleOn(entity);
            ++toggled;
        }
        if (toggled > 0) {
            storage.markDirty();
        }
    }
}
