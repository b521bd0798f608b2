/*
 * A toggled battlewill skill that, while on, keeps an attack-damage bonus and an armor bonus on
 * the entity, both sized from its maximum aura. Turning it on applies the bonuses at once, and
 * each tick recomputes them, so changes in max aura or mastery show up while it runs. Turning it
 * off clears both bonuses. Both on and off set the cooldown for mode 0. Aura is charged only at
 * the learning stage.
 */
package com.github.ixrotro.trnightmare.main.battlewill;

import com.github.ixrotro.trnightmare.ability.battlewill.BattlewillHelper;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class AuraArmorSkill extends Battlewill {
    private static final NightmareBattlewillConfig.AuraArmor CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).AuraArmor;
    /**
     * The same two ids are used by refresh and onToggleOff, which ties the modifiers that are
     * cleared to the ones that were applied.
     */
    private static final ResourceLocation ATTACK_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "aura_armor_attack");
    private static final ResourceLocation ARMOR_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "aura_armor_armor");

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Once learning is over the skill costs nothing; only negative mastery charges
        // learningAuraCost.
        if (instance.getMastery() < 0)
            return CONFIG.learningAuraCost;
        else
            return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Ticking follows the toggle state, so refresh runs from onTick only while the skill is on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        refresh(instance, entity);
        instance.setCoolDown(CONFIG.cooldownSeconds, 0);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Both bonuses are switched off through the same ids that refresh uses, before the
        // cooldown is set.
        BattlewillHelper.applyModifier(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, false, 0.0);
        BattlewillHelper.applyModifier(entity, Attributes.ARMOR, ARMOR_ID, false, 0.0);
        instance.setCoolDown(CONFIG.cooldownSeconds, 0);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        refresh(instance, entity);
    }

    // Bonuses scale with max aura (capped), in whole steps; doubled once mastered
    private static void refresh(ManasSkillInstance instance, LivingEntity entity) {
        // For example, with maxAuraCounted 1000, auraStep 100 and max aura 1250, the counted aura
        // is 1000, which gives 10 steps. If mastered, with attackBonusPerStep 0.5, attack rises by
        // 10 × 0.5 × 2 = 10.
        double countedAura = Math.min(EnergyHelper.getMaxAura(entity), CONFIG.maxAuraCounted);
        int steps = (int) Math.floor(countedAura / CONFIG.auraStep);
        double masteredMultiplier = instance.isMastered(entity) ? 2.0 : 1.0;
        BattlewillHelper.applyModifier(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, true,
                steps * CONFIG.attackBonusPerStep * masteredMultiplier);
        BattlewillHelper.applyModifier(entity, Attributes.ARMOR, ARMOR_ID, true,
                steps * CONFIG.armorBonusPerStep * masteredMultiplier);
    }
}
