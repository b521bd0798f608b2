package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Envy's companion, bound to Leviathan. While the bonus is active it halves damage taken from
 * attackers afflicted with {@link com.github.ixrotro.trnightmare.registry.NightmareMobEffects#ENVIOUS_MIRROR},
 * and {@link #tickBonus} strips negative Cook and Susanoo Max HP modifiers every tick.
 */
public class EnvyManasSkill extends ManasCompanionSkill {

    /** Susanoo's Max HP modifier id — negative instances are stripped while the bonus is active. */
    private static final ResourceLocation SUSANOO_TRUE_CHAOTIC_FATE_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "susanoo");

    @Override
    protected ResourceLocation egoId() { return PersonalityRegistry.ENVY.getId(); }

    @Override
    protected ResourceLocation[] baseSkillIds() { return new ResourceLocation[]{UltimateSkills.LEVIATHAN.getId()}; }

    /** Drop negative Cook / Susanoo Max HP modifiers. */
    @Override
    protected void tickBonus(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance base) {
        clearChaoticFateModifiers(entity);
    }

    /**
     * Halves damage taken from attackers that have {@link NightmareMobEffects#ENVIOUS_MIRROR}.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource source, Changeable<Float> amount) {
        if (isBonusActive(owner)) {
            // The causing entity comes first, so a projectile's shooter is tested for the effect.
            // The projectile itself is used only when there is no causing entity.
            Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
            if (attacker instanceof LivingEntity living && living.hasEffect(NightmareMobEffects.ENVIOUS_MIRROR)) {
                // Worked example: an incoming 12.0 becomes 6.0. Other damage changers may adjust
                // the amount before or after this.
                amount.set(amount.get() * 0.5f);
            }
        }
        // Returns true whether or not the amount was halved.
        return true;
    }

    /** Remove negative Susanoo and Cook {@code cook} modifiers from Max HP. */
    private void clearChaoticFateModifiers(LivingEntity entity) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        // An entity without a Max HP attribute has nothing to strip.
        if (health == null) return;
        // Iterate over a snapshot so modifiers can be removed while looping.
        for (AttributeModifier modifier : List.copyOf(health.getModifiers())) {
            // Only negative modifiers are dropped. A zero or positive Cook or Susanoo modifier
            // stays in place.
            if (modifier.amount() >= 0) continue;

            ResourceLocation id = modifier.id();
            // Only these two ids are touched. Negative Max HP modifiers under any other id
            // survive.
            if (id.equals(CookSkill.COOK) || id.equals(SUSANOO_TRUE_CHAOTIC_FATE_MODIFIER))
                health.removeModifier(id);
        }
    }
}
