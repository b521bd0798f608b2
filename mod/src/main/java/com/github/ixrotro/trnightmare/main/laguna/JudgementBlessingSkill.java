/*
 * Grants Tensura analysis attributes scaled by the player's EP while the blessing is slotted, and
 * learning it also teaches Analytical Appraisal. Ticking runs on server players when the Laguna
 * toggle check passes or when the ANALYSIS modifier is already on the analysis level attribute.
 * Each tick either strips the analysis attributes when the blessing is not slotted, or re-applies
 * them when they drift from the EP-derived level and a fixed distance of 30. Toggling off strips
 * them as well.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.jetbrains.annotations.NotNull;

public class JudgementBlessingSkill extends LagunaSkill {
  public JudgementBlessingSkill() {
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
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    if (!(entity instanceof ServerPlayer player)) {
      return false;
    } else {
      AttributeInstance attr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
      boolean hasManualGrant = attr != null && attr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
      // The modifier check keeps ticking going even when the toggle check fails, so onTick can
      // still remove analysis attributes while the blessing is unslotted.
      return isLagunaToggleActive(instance, player) || hasManualGrant;
    }
  }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    if (!(entity instanceof ServerPlayer player)) {
      return;
    }

    if (!isLagunaPassiveActive(instance, player)) {
      AttributeHelper.removeAnalysisAttributes(player, true, true, false);
      return;
    }

    // EP is rounded and clamped to the range 1 to 99,999 before becoming the analysis level. For
    // example, 250,000.6 EP rounds to 250,001 and clamps to 99,999, while 0 EP becomes 1.
    int ep = (int) Math.max(1L, Math.min(99_999L, Math.round(TensuraEPCapability.getEP(player))));
    int distance = 30;

    AttributeInstance attr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
    boolean hasManualGrant = attr != null && attr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
    double currentLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
    double currentDistance = player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);

    // Attributes are re-applied only when the modifier is missing or the truncated level or
    // distance differs, so steady ticks do no work. The old values are removed before the new ones
    // are added.
    if (!hasManualGrant || (int) currentLevel != ep || (int) currentDistance != distance) {
      AttributeHelper.removeAnalysisAttributes(player, true, true, false);
      AttributeHelper.addAnalysisAttributes(player, ep, distance);
    }
  }

  @Override
  public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof ServerPlayer player) {
      AttributeHelper.removeAnalysisAttributes(player, true, true, false);
    }
  }

  public void onLearnSkill(
      @NotNull ManasSkillInstance instance,
      @NotNull LivingEntity entity,
      @NotNull SkillEvents.UnlockSkillEvent event) {
    // Temporary instances, or those with negative mastery, never grant Analytical Appraisal.
    if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
      LegacySkillHelper.learnSkill(entity, (ManasSkill) ExtraSkills.ANALYTICAL_APPRAISAL.get());
    }

  }
}
