/*
 * While the skill is active in a slot, keeps a server player's analysis level at their EP, clamped
 * to 1..99999, and the analysis distance at 30. It records in the instance tag that it placed
 * these modifiers. That flag keeps ticking alive after deactivation, so releaseAnalysis can remove
 * the modifiers, and does so only if this skill set them. Toggling off releases them immediately.
 * Learning a permanent instance also grants Analytical Appraisal.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class JudgementBlessingSkill extends LagunaSkill {
    /**
     * Set once this skill applies analysis attributes, and cleared when it removes them.
     */
    private static final String TAG_OWNS_ANALYSIS = "blessing_owns_analysis";

    public JudgementBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/light.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }
        // Ticking continues while the flag is set, even when inactive, so onTick can run
        // releaseAnalysis.
        return isLagunaToggleActive(instance, player) || instance.getOrCreateTag().getBoolean(TAG_OWNS_ANALYSIS);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!isLagunaPassiveActive(instance, player)) {
            releaseAnalysis(instance, player);
            return;
        }
        // The EP is rounded and then clamped. An EP of 250000.6 rounds to 250001 and is capped at
        // 99999, and an EP of 0.3 rounds to 0 and is raised to 1.
        int wantLevel = (int) Math.max(1, Math.min(99999, Math.round(TensuraEPCapability.getEP(player))));
        int wantDist = 30;
        AttributeInstance levelAttr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        boolean hasAnalysis = levelAttr != null && levelAttr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
        double curLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
        double curDist = player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);
        // Attributes are rewritten only when the modifier is missing or the truncated values
        // drift, so a steady state makes no changes each tick.
        if (!hasAnalysis || (int) curLevel != wantLevel || (int) curDist != wantDist) {
            // Existing analysis attributes are removed before adding new ones, so the new values
            // replace the old rather than stacking.
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
            AttributeHelper.addAnalysisAttributes(player, wantLevel, wantDist);
            instance.getOrCreateTag().putBoolean(TAG_OWNS_ANALYSIS, true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            releaseAnalysis(instance, player);
        }
    }

    private static void releaseAnalysis(ManasSkillInstance instance, ServerPlayer player) {
        // Acts only when the flag is set, so nothing is removed on behalf of a skill that never
        // applied it.
        if (instance.getOrCreateTag().getBoolean(TAG_OWNS_ANALYSIS)) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
            instance.getOrCreateTag().putBoolean(TAG_OWNS_ANALYSIS, false);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, ExtraSkills.ANALYTICAL_APPRAISAL.get());
        }
    }
}
