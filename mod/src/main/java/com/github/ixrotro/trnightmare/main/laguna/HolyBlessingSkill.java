/*
 * Defines a toggleable extra skill that strengthens holy damage dealt and softens holy damage
 * taken. Toggling on multiplies the holy boost attribute by 2.0 and applies a holy resistance
 * degradation, and toggling off undoes both, so the two handlers must stay paired. While the
 * Laguna toggle check passes, incoming holy damage is halved. Learning the skill also grants Holy
 * Magic Release.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class HolyBlessingSkill extends LagunaSkill {
  public HolyBlessingSkill() {
    super(SkillType.EXTRA);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/laguna/light.png");
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    // onToggleOff removes the same 2.0 multiplier, so both values must change together.
    AttributeHelper.multiplyElementalBoost(entity, NeoNightmareAttributes.HOLY_BOOST, 2.0);
    // Unlike the boost, this degradation is removed in onToggleOff by attribute alone, with no
    // amount passed.
    AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.HOLY_RESIST_DEGRADATION, 1.0);
  }

  @Override
  public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    AttributeHelper.removeElementalMultiplier(entity, NeoNightmareAttributes.HOLY_BOOST, 2.0);
    AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.HOLY_RESIST_DEGRADATION);
  }

  /**
   * Holy damage is halved while the toggle is active, so 10 becomes 5. Every path returns true.
   */
  public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
    // Both conditions must hold: non-holy damage, or holy damage while the toggle check fails,
    // passes through unchanged.
    if (isLagunaToggleActive(instance, entity) && TensuraDamageHelper.isHoly(source)) {
      amount.set(amount.get() * 0.5F);
    }

    return true;
  }

  public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
    // Learning this skill also grants Holy Magic Release, but not to a temporary instance.
    if (instance.getMastery()     >= 0.0 
    		&& !instance.isTemporarySkill()) {
        LegacySkillHelper.learnSkill(entity, (ManasSkill) IntrinsicSkills.HOLY_MAGIC_RELEASE.get());
    }
    
  }
}
