/*
 * Readies a living entity's learned skills on the server: each skill gets its mastery set or
 * clamped, is tagged to cost no magicules, and is then toggled on if allowed. The profile
 * overloads first grant that profile's skills through MobSkillSpawnListApi, so the later pass
 * includes them. Client-side calls and null entities do nothing.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import dev.shadowako.nightmareutils.api.otherworlder.MobSkillSpawnListApi;
import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.world.entity.LivingEntity;

/**
 * Prepares learned boss skills (mastery, no magicule cost) and toggles them all on.
 */
public final class SentientBossSkillBootstrap {
    private SentientBossSkillBootstrap() {
    }

    public static void grantAndToggleAll(LivingEntity entity) {
        SentientBossSkillBootstrap.prepareSkills(entity, false);
    }

    public static void grantAndToggleAll(LivingEntity entity, OtherworlderProfile profile) {
        // A null profile returns before anything is granted or prepared, unlike the one-argument
        // overload.
        if (entity == null || entity.level().isClientSide() || profile == null) {
            return;
        }
        MobSkillSpawnListApi.grantFromProfile(entity, profile);
        grantAndToggleAll(entity);
    }

    public static void grantMasterAndToggleAll(LivingEntity entity) {
        SentientBossSkillBootstrap.prepareSkills(entity, true);
    }

    public static void grantMasterAndToggleAll(LivingEntity entity, OtherworlderProfile profile) {
        if (entity == null || entity.level().isClientSide() || profile == null) {
            return;
        }
        MobSkillSpawnListApi.grantFromProfile(entity, profile);
        grantMasterAndToggleAll(entity);
    }

    private static void prepareSkills(LivingEntity entity, boolean maxMastery) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance inst : storage.getLearnedSkills()) {
            // With maxMastery, every skill gets full mastery; otherwise only a negative mastery is
            // raised to 0, and positive values stay as they are.
            if (maxMastery) {
                inst.setMastery(inst.getMaxMastery());
            } else if (inst.getMastery() < 0.0D) {
                inst.setMastery(0.0D);
            }
            inst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        }
        // Marked dirty once, after the loop, so the storage records the mastery and tag changes.
        storage.markDirty();
        toggleAllLearnedSkillsOn(entity);
    }

    private static void toggleAllLearnedSkillsOn(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        int toggled = 0;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            ManasSkill skill = instance.getSkill();
            // Skills this entity cannot toggle or interact with are left off.
            if (!skill.canBeToggled(instance, entity) || !skill.canInteractSkill(instance, entity)) {
                continue;
            }
            // Skills that are already on are skipped so that onToggleOn does not fire twice.
            if (instance.isToggled()) {
                continue;
            }
            instance.setToggled(true);
            instance.onToggleOn(entity);
            ++toggled;
        }
        // The storage is marked dirty only when at least one skill was switched on.
        if (toggled > 0) {
            storage.markDirty();
        }
    }
}
