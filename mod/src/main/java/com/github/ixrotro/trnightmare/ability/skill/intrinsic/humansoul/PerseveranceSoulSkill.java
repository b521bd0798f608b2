/*
 * Runs a soul skill with a passive law degradation bonus and a toggle that marks hit targets as
 * Restricted. The +1 modifier is added on learn, added again on each server tick if it is missing,
 * and removed on forget. onDamageEntity checks for Restricted before applying it, so the hit that
 * first applies Restricted is not multiplied, and only later hits on the marked target are. Tuning
 * comes from cfg(), which falls back to defaults while the config is unloaded.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Human Soul: Perseverance.
 *
 * <ul>
 *   <li><b>Law degradation</b> (passive) - a permanent law degradation modifier while learned.
 *   <li><b>Restricted</b> (toggle) - while toggled, every hit applies the Restricted effect;
 *       damage dealt to Restricted targets is multiplied.
 * </ul>
 */
public class PerseveranceSoulSkill extends HumanSoulSkill {

    /**
     * A fixed id lets the modifier be found for the missing check and removed again on forget.
     */
    private static final ResourceLocation LAW_DEGRADATION_MODIFIER = ResourceLocation.fromNamespaceAndPath(
        "trnightmare", "perseverance_law_degradation"
    );

    private static final NightmareIntrinsicSkillConfig.PerseveranceSoul FALLBACK =
        new NightmareIntrinsicSkillConfig.PerseveranceSoul();

    public static NightmareIntrinsicSkillConfig.PerseveranceSoul cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.PerseveranceSoul != null ? root.PerseveranceSoul : FALLBACK;
    }

    @Override
    public SoulTrait soul() {
        return SoulTrait.PERSEVERANCE;
    }

    @Override
    public int soulColor() {
        return 0xD535D9;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is always allowed, so onTick can restore the law degradation modifier whenever
        // it has been lost.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Applying on learn gives the bonus at once instead of waiting for the first tick.
        applyLawDegradation(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Attribute modifiers are only maintained on the server side.
        if (entity.level().isClientSide()) {
            return;
        }
        applyLawDegradation(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The attribute may be missing on some entities, which is why it is null-checked before
        // removal.
        AttributeInstance lawDegradation = entity.getAttribute(TensuraAttributes.LAW_DEGRADATION);
        if (lawDegradation != null) {
            lawDegradation.removeModifier(LAW_DEGRADATION_MODIFIER);
        }
    }

    /**
     * Adds the permanent law degradation modifier if it is missing. It is removed in
     * {@link #onForgetSkill}.
     */
    private static void applyLawDegradation(LivingEntity entity) {
        AttributeInstance lawDegradation = entity.getAttribute(TensuraAttributes.LAW_DEGRADATION);
        // The getModifier check stops the modifier from being re-added every tick; the ADD_VALUE
        // amount of 1.0 raises the attribute by exactly one.
        if (lawDegradation != null && lawDegradation.getModifier(LAW_DEGRADATION_MODIFIER) == null) {
            lawDegradation.addOrReplacePermanentModifier(new AttributeModifier(
                LAW_DEGRADATION_MODIFIER, 1.0D, AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    /**
     * Damage to a target that already has Restricted is multiplied by the configured factor; while
     * toggled, every hit the owner lands applies Restricted to the target.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Skip self-hits and hits that deal no damage.
        if (target == owner || amount.get() <= 0.0F) {
            return true;
        }
        NightmareIntrinsicSkillConfig.PerseveranceSoul cfg = cfg();
        // Because this check comes before the effect is applied, a target hit with 10 damage and a
        // multiplier of 1.5 takes 15 only if Restricted was already on it.
        if (target.hasEffect(NightmareMobEffects.RESTRICTED)) {
            amount.set(amount.get() * cfg.restrictedDamageMultiplier);
        }
        if (instance.isToggled()) {
            // Each hit while toggled re-applies Restricted for restrictedTicks at amplifier 0,
            // visible and with an icon, so repeated hits keep the target marked.
            TensuraMobEffect.addEffect(
                target,
                new MobEffectInstance(NightmareMobEffects.RESTRICTED, cfg.restrictedTicks, 0, false, true, true),
                owner, this
            );
        }
        // Self-hits and non-positive amounts also return true, with the damage left untouched.
        return true;
    }

}
