package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Light's Blessing — extra skill tied to the Laguna state.
 *
 * While Laguna's passive is active:
 *  1. Keeps Analysis at distance 30 with level = current EP (1 to 99999). The attributes are
 *     added directly and removed again via AttributeHelper when the passive ends or on toggle-off.
 *  2. With Laguna in the slot, incoming Light damage is halved when own EP is at least 2,000,000.
 *  3. With Laguna in the slot, outgoing Light damage gains the Laguna blessing bonus.
 *  4. Learning it permanently also grants Magic: Light Transform.
 */
public class LightBlessingSkill extends LagunaSkill {

    /**
     * Set only when this skill added the Analysis attributes itself. releaseAnalysis removes
     * Analysis only while this flag is true.
     */
    private static final String TAG_OWNS_ANALYSIS = "blessing_owns_analysis";

    public LightBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/light.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 20.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        // Ticking continues after the Laguna toggle ends while the flag is still set, so onTick
        // can reach releaseAnalysis and clear what it added.
        return isLagunaToggleActive(instance, player)
                || instance.getOrCreateTag().getBoolean(TAG_OWNS_ANALYSIS);
    }

    /** Continuously sync Analysis(level=EP, distance=30) with current EP. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        if (!isLagunaPassiveActive(instance, player)) {
            releaseAnalysis(instance, player);
            return;
        }

        // EP is rounded, then clamped to 1..99999. For example, EP 0.4 gives 1, EP 1234.6 gives
        // 1235, and EP 250,000 gives 99999.
        int wantLevel = (int) Math.max(1L,
                Math.min(99999L, Math.round(TensuraEPCapability.getEP(player))));
        int wantDist = 30;

        // The attribute can be absent, so it is null-checked before hasModifier is called.
        boolean hasAnalysis = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL) != null
                && player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL).hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
        double curLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
        double curDist = player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);

        // The attributes are rewritten only on a mismatch, not on every tick. The current values
        // are truncated to int before they are compared.
        if (!hasAnalysis || (int) curLevel != wantLevel || (int) curDist != wantDist) {
            // The old Analysis is removed first so the new level and distance replace it rather
            // than sitting beside it.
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

    /**
     * Calling this again is harmless: once the flag is false, nothing more is removed.
     */
    private static void releaseAnalysis(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.getOrCreateTag().getBoolean(TAG_OWNS_ANALYSIS)) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
            instance.getOrCreateTag().putBoolean(TAG_OWNS_ANALYSIS, false);
        }
    }

    /** 50% Light damage reduction when EP is at least 2M. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> amount) {
        if (!isLagunaInSlot(instance, entity)) return true;
        if (TensuraDamageHelper.isLightDamage(source)) {
            double ep = TensuraEPCapability.getEP(entity);
            // The threshold is inclusive. At exactly 2,000,000 EP a 40-point Light hit becomes 20.
            if (ep >= 2_000_000.0) {
                amount.set(amount.get() * 0.5F);
            }
        }

        return true;
    }

    /** Adds the Laguna blessing bonus to outgoing Light damage. */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        if (!isLagunaInSlot(instance, owner)) return true;
        if (TensuraDamageHelper.isLightDamage(source)) {
            amount.set(amount.get() + getLagunaBlessingDamageBonus(owner));
        }
        return true;
    }

    /** Learning this skill permanently also grants Magic: Light Transform. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies of this skill do not grant Light Transform.
        if (instance.getMastery() >= 0.0D && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, ExtraSkills.MAGIC_LIGHT_TRANSFORM.get());
        }
    }
}
