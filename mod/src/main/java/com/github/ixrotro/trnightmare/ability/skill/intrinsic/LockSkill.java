/*
 * Marks the holder's skill instance with a "no_skill_plunder" flag while the skill is toggled on
 * and clears it when toggled off. It drains magicule while active, though the drain comes from the
 * magicule cost hook. Each tick checks the energy state and force-toggles the skill off once the
 * holder runs out. Learning depends on configurable EP thresholds.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LockSkill extends Skill {
    public LockSkill() { super(SkillType.INTRINSIC); }

    private static final NightmareIntrinsicSkillConfig.LockSkill FALLBACK =
            new NightmareIntrinsicSkillConfig.LockSkill();

    /**
     * Falls back to a default config section when the registered config or its LockSkill section
     * is missing.
     */
    private static NightmareIntrinsicSkillConfig.LockSkill cfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.LockSkill != null) return root.LockSkill;
        return FALLBACK;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/intrinsic/lock.png");
    }

    /** EP cost to learn. */
    public double learningCost() { return cfg().epAcquirement; }

    /** Requires EP threshold to learn. */
    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // Strict comparison: EP exactly equal to the threshold does not qualify.
        return newEP > cfg().meetEpThreshold;
    }

    /** Magicule cost of the skill. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Toggle off when out of magicule
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
            // Tells the holder in red chat why the skill stopped.
            entity.sendSystemMessage(
                    Component.translatable("tensura.skill.lack_magicule.toggled_off",
                            instance.getChatDisplayName(true)
                    ).withStyle(ChatFormatting.RED)
            );
            // Clears the toggle state first, then runs the instance's toggle-off hook, then marks
            // the instance dirty so the change is saved and synced.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The flag stays in the instance tag after toggling off as an explicit false rather than
        // being removed.
        instance.getOrCreateTag().putBoolean("no_skill_plunder", true);
        instance.markDirty();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean("no_skill_plunder", false);
        instance.markDirty();
    }
}
