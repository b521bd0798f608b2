/*
 * While toggled on, this skill adds flat armor and armor toughness to its holder through two
 * attribute modifiers that share one id, and removes both when toggled off. The amounts come from
 * cfg(), choosing the mastered or normal value at the moment of toggling. While toggled, each tick
 * advances a counter kept in the instance tag and grants a mastery point whenever that counter is
 * a multiple of the configured interval.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Axolotl line intrinsic: Water Dragon Armor. While toggled on it adds flat armor and toughness
 * (more when mastered) and earns mastery at the configured interval.
 */
public class WaterDragonArmorSkill extends Skill {
    /**
     * Both modifiers use this one id: onToggleOn checks it to avoid stacking a second copy, and
     * onToggleOff removes by it.
     */
    public static final ResourceLocation ARMOR_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "water_dragon_armor");
    /**
     * This default is used when the registry returns no config or the config has no
     * WaterDragonArmor section.
     */
    private static final NightmareIntrinsicSkillConfig.WaterDragonArmor FALLBACK = new NightmareIntrinsicSkillConfig.WaterDragonArmor();

    private static NightmareIntrinsicSkillConfig.WaterDragonArmor cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.WaterDragonArmor != null ? root.WaterDragonArmor : FALLBACK;
    }

    public WaterDragonArmorSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/water_dragon_armor.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery is read only here. If the skill becomes mastered while it is on, the amounts
        // stay the same until it is toggled off and on again, because existing modifiers are never
        // replaced.
        boolean mastered = instance.isMastered(entity);
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        // If a modifier with this id is already present, toggling on again keeps the old amount.
        // Transient modifiers are not saved with the entity.
        if (armor != null && armor.getModifier(ARMOR_ID) == null)
            armor.addTransientModifier(new AttributeModifier(ARMOR_ID, mastered ? cfg().armorMastered : cfg().armorNormal, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null && toughness.getModifier(ARMOR_ID) == null)
            toughness.addTransientModifier(new AttributeModifier(ARMOR_ID, mastered ? cfg().toughnessMastered : cfg().toughnessNormal, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(ARMOR_ID);
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null) toughness.removeModifier(ARMOR_ID);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery is earned only while the skill is toggled on.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so the very first tick grants a point. With an interval of 20,
        // points come on counts 0, 20, 40 and so on.
        int time = tag.getInt("activatedTimes");
        int every = cfg().masteryTickInterval;
        // An interval of 0 or less turns mastery gain off and also avoids a modulo by zero.
        if (every > 0 && time % every == 0) addMasteryPoint(instance, entity);
        tag.putInt("activatedTimes", time + 1);
    }
}
