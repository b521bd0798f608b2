/*
 * An intrinsic skill whose toggle state is mirrored into a no_skill_plunder boolean in the
 * instance tag. The flag is set to true when the skill is toggled on and false when it is toggled
 * off. The skill can only be learned while the Plunder gamerule is on and the new EP exceeds a
 * configured threshold. Learning cost, EP threshold and magicule cost all come from the config,
 * with a default-constructed section as fallback.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LockSkill extends Skill {
    private static final NightmareIntrinsicSkillConfig.LockSkill FALLBACK = new NightmareIntrinsicSkillConfig.LockSkill();

    /**
     * Read on every call, falling back to the shared default section when the config or its
     * LockSkill entry is missing.
     */
    private static NightmareIntrinsicSkillConfig.LockSkill cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.LockSkill != null) ? root.LockSkill : FALLBACK;
    }

    public LockSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/lock.png");
    }

    public double learningCost() {
        return cfg().epAcquirement;
    }

    public boolean meetEPRequirement(Player player, double newEP) {
        // Requires the Plunder gamerule to be active and EP above the configured threshold.
        return player.level().getGameRules().getBoolean(TRNightmareGamerules.PLUNDER)
                && newEP > cfg().meetEpThreshold;
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // A flat cost that does not depend on the entity or the instance.
        return cfg().magiculeCost;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any entity may toggle this skill, with no race check.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean("no_skill_plunder", true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // The key is written as false rather than removed, so once the skill has been toggled the
        // tag always holds the flag.
        instance.getOrCreateTag().putBoolean("no_skill_plunder", false);
    }
}
