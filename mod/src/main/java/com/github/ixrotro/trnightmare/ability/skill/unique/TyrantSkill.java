/*
 * Implements a toggled unique skill that strengthens critical hits and guards against vision
 * effects while it is on. Turning it on clears blindness, darkness and glowing and adds crit
 * chance and crit multiplier modifiers under fixed ids. Turning it off removes those modifiers and
 * the Presence Sense effect it granted. Ticking runs only while toggled: each onTick call
 * refreshes Presence Sense and advances a tag counter that awards mastery on every tenth call.
 * getImmuneEffects returns the vision effects only while the toggle is on.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.google.common.collect.ImmutableList;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;

public class TyrantSkill extends Skill {
    private boolean isDisasterActive = false;

    // Modifier IDs for the permanent crit bonuses granted on activation.
    private static final ResourceLocation TYRANT_CRIT_CHANCE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "tyrant_crit_chance");
    private static final ResourceLocation TYRANT_CRIT_MULT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "tyrant_crit_multiplier");

    public TyrantSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/tyrant.png");
    }

    public double learningCost() {
        return 2000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 50000.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick runs only while toggled, so mastery gain and Presence Sense refreshes stop once
        // the skill is off.
        return instance.isToggled();
    }

    // Helper: apply or remove the toggle's permanent crit bonuses.
    // Crit chance is a flat +125 (added to CRITICAL_ATTACK_CHANCE).
    // Crit multiplier is +0.5 while unmastered, +1.0 once mastered.
    private void onToggle(ManasSkillInstance instance, LivingEntity entity, boolean isActive) {
        if (isActive) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 1.0F);

            AttributeInstance chance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            // The getModifier null check keeps the same id from being added a second time if
            // toggle-on runs while the modifier is still present.
            if (chance != null && chance.getModifier(TYRANT_CRIT_CHANCE_ID) == null) {
                chance.addPermanentModifier(new AttributeModifier(TYRANT_CRIT_CHANCE_ID, 125.0D,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            AttributeInstance mult = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (mult != null && mult.getModifier(TYRANT_CRIT_MULT_ID) == null) {
                // The bonus is fixed when the modifier is added. If the skill is mastered while
                // toggled, the bonus stays at +0.5 until the skill is toggled off and on again.
                double bonus = instance.isMastered(entity) ? 1.0D : 0.5D;
                mult.addPermanentModifier(new AttributeModifier(TYRANT_CRIT_MULT_ID, bonus,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 0.5F, 0.5F);

            AttributeInstance chance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            // Removal by id takes out each modifier whatever bonus value it carried.
            if (chance != null) chance.removeModifier(TYRANT_CRIT_CHANCE_ID);
            AttributeInstance mult = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (mult != null) mult.removeModifier(TYRANT_CRIT_MULT_ID);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery accrues while ticking (i.e. while toggled), not per cast.
        // canTick() already guarantees instance.isToggled() is true here.
        CompoundTag tag = instance.getOrCreateTag();
        // The counter lives in the instance tag and is never reset, so it carries across toggles.
        // Calls 0, 10, 20 and so on each give a mastery point, including the first call on a fresh
        // instance.
        int activatedTimes = tag.getInt("activatedTimes");
        if (activatedTimes % 10 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", activatedTimes + 1);
        // While toggled, keep refreshing Presence Sense (amplifier 5). The duration is finite,
        // so it lapses shortly after toggling off.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                200, 5, false, false, false));
    }

    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Not a blanket negation: blocks only while toggled on, and only vision-blocking effects.
        return instance.isToggled() ? VISION_HOLDERS : new ArrayList<>();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Clears vision effects that are already active. The predicate compares against
        // VISION_EFFECTS, the unwrapped MobEffect values.
        LegacySkillHelper.removePredicateEffect(entity, VISION_EFFECTS::contains);
        this.onToggle(instance, entity, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.onToggle(instance, entity, false);
        // Remove the Presence Sense granted while toggled
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE))) {
            MobEffectInstance effectInstance = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            // Only a Presence Sense at amplifier 5, the level onTick applies, is removed; one at
            // any other amplifier stays.
            if (effectInstance != null && effectInstance.getAmplifier() == 5) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            }
        }
    }
    /**
     * Holder form, used by getImmuneEffects. VISION_EFFECTS below lists the same three effects as
     * raw MobEffect values for the predicate in onToggleOn.
     */
    private static final List<Holder<MobEffect>> VISION_HOLDERS = ImmutableList.of(
            MobEffects.BLINDNESS, MobEffects.DARKNESS, MobEffects.GLOWING);
    private static final List<MobEffect> VISION_EFFECTS = ImmutableList.of(
            MobEffects.BLINDNESS.value(), MobEffects.DARKNESS.value(), MobEffects.GLOWING.value());
}
