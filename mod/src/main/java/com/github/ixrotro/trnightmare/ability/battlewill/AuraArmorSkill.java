/*
 * Toggle battlewill that turns the user's max aura into flat attack-damage and armor bonuses. On
 * toggle-on and on every tick, refresh recomputes both bonuses and writes them as permanent
 * modifiers under two fixed ids. Toggle-off removes those same ids. Both toggle edges start the
 * same cooldown. Aura is charged only while mastery is still negative.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * TOGGLE aura self-buff: attack damage and armor scale with the user's max aura,
 * read from {@link NightmareBattlewillConfig.AuraArmor}.
 */
public class AuraArmorSkill extends Battlewill {
    /**
     * Fetched once, when the class loads, and kept in a static field for every instance.
     */
    private static final NightmareBattlewillConfig.AuraArmor CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).AuraArmor;

    /**
     * Fixed ids let refresh replace the same two modifiers on each call instead of stacking new
     * ones, and let onToggleOff remove exactly these.
     */
    private static final ResourceLocation ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath(TRNightmare.MODID, "aura_armor_attack");
    private static final ResourceLocation ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath(TRNightmare.MODID, "aura_armor_armor");

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs learningAuraCost only while mastery is below zero; from zero mastery on, the
        // toggle is free.
        return instance.getMastery() < 0 ? CONFIG.learningAuraCost : 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Reports tickable only while toggled, so onTick's refresh applies only while the buff is on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        refresh(instance, entity);
        instance.setCoolDown(CONFIG.cooldownSeconds, 0);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Passing add=false removes the modifier by id whatever the amount, undoing what refresh
        // applied.
        BattlewillHelper.applyModifier(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, false, 0);
        BattlewillHelper.applyModifier(entity, Attributes.ARMOR, ARMOR_ID, false, 0);
        instance.setCoolDown(CONFIG.cooldownSeconds, 0);
    }

    /**
     * Recomputes every tick, so changes to max aura or to mastered state show up without
     * re-toggling.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        refresh(instance, entity);
    }

    private static void refresh(ManasSkillInstance instance, LivingEntity entity) {
        // Max aura is capped at maxAuraCounted before counting whole steps, e.g. with auraStep
        // 1000, an aura of 3500 gives 3 steps. A zero result removes the modifiers.
        double countedAura = Math.min(EnergyHelper.getMaxAura(entity), CONFIG.maxAuraCounted);
        int steps = (int) Math.floor(countedAura / CONFIG.auraStep);
        // Mastery doubles the per-step bonus, so 3 steps with attackBonusPerStep 0.5 gives 1.5
        // unmastered and 3.0 mastered.
        double masteredMul = instance.isMastered(entity) ? 2.0 : 1.0;
        BattlewillHelper.applyModifier(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, true,
                steps * CONFIG.attackBonusPerStep * masteredMul);
        BattlewillHelper.applyModifier(entity, Attributes.ARMOR, ARMOR_ID, true,
                steps * CONFIG.armorBonusPerStep * masteredMul);
    }
}
