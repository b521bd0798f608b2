package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Grants the ego-management skill to a player whose ego has awakened. Only server players are handled, and the
 * skill is not granted again when already learned.
 */
public final class EgoAwakeningHelper {

    private EgoAwakeningHelper() {
    }

    /**
     * @param entity the awakened entity; only a {@link ServerPlayer} is handled.
     */
    public static void grantEgoApiSkill(LivingEntity entity) {
        // Every other entity type is ignored.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        ManasSkill egoApi = ExtraSkills.EGO_MANAGEMENT.get();
        // Learns the skill only when no instance exists yet, so awakening again neither duplicates
        // nor replaces it.
        if (SkillAPI.getSkillsFrom(player).getSkill(egoApi).isEmpty()) {
            SkillHelper.learnSkill(player, egoApi.createDefaultInstance());
        }
    }
}
