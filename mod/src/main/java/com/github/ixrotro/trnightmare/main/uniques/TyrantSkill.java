/*
 * A toggle skill that boosts critical hits and guards against vision effects. Toggling on clears
 * blindness, darkness and glowing, then adds a flat critical-chance modifier and a
 * critical-multiplier modifier under fixed ids, each only if absent. While toggled, canTick lets
 * onTick run: each tick it counts ticks in the instance tag, grants mastery every tenth tick and
 * refreshes Presence Sense at amplifier 5, and getImmuneEffects reports the three vision effects.
 * Toggling off removes both modifiers by id and drops Presence Sense only when its amplifier is 5.
 */
package com.github.ixrotro.trnightmare.main.uniques;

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
    /**
     * The fixed ids let toggle-on detect an existing modifier and let toggle-off remove exactly
     * these two, leaving modifiers from other sources alone.
     */
    private static final ResourceLocation TYRANT_CRIT_CHANCE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "tyrant_crit_chance");
    private static final ResourceLocation TYRANT_CRIT_MULT_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "tyrant_crit_multiplier");

    public TyrantSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/tyrant.png");
    }

    public double learningCost() {
        return 2000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 50000.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    public boolean canBeSlotted(ManasSkillInstance instance) {
        return true;
    }

    /**
     * Ticking is tied to the toggle, so onTick stops the moment the skill is toggled off.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    private void onToggle(ManasSkillInstance instance, LivingEntity livingEntity, boolean toActive) {
        if (toActive) {
            livingEntity.level().playSound(
                    null,
                    livingEntity.getX(),
                    livingEntity.getY(),
                    livingEntity.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );

            AttributeInstance critChanceAttr = livingEntity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            // An attribute the entity lacks is skipped. The presence check keeps at most one
            // modifier per id when toggle-on runs again.
            if (critChanceAttr != null && critChanceAttr.getModifier(TYRANT_CRIT_CHANCE_ID) == null) {
                critChanceAttr.addPermanentModifier(new AttributeModifier(TYRANT_CRIT_CHANCE_ID, 125.0, AttributeModifier.Operation.ADD_VALUE));
            }

            AttributeInstance critMultAttr = livingEntity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (critMultAttr != null && critMultAttr.getModifier(TYRANT_CRIT_MULT_ID) == null) {
                // The multiplier bonus is fixed at toggle-on. Mastering while toggled does not
                // raise it from 0.5 to 1.0 until the skill is toggled off and on again.
                double value = instance.isMastered(livingEntity) ? 1.0 : 0.5;
                critMultAttr.addPermanentModifier(new AttributeModifier(TYRANT_CRIT_MULT_ID, value, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            livingEntity.level().playSound(
                    null,
                    livingEntity.getX(),
                    livingEntity.getY(),
                    livingEntity.getZ(),
                    SoundEvents.SHIELD_BREAK,
                    SoundSource.PLAYERS,
                    0.5F,
                    0.5F
            );

            // Both removals are by id and guarded against missing attributes, so toggling off
            // without the modifiers present is harmless.
            AttributeInstance critChanceAttr = livingEntity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            if (critChanceAttr != null) {
                critChanceAttr.removeModifier(TYRANT_CRIT_CHANCE_ID);
            }

            AttributeInstance critMultAttr = livingEntity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (critMultAttr != null) {
                critMultAttr.removeModifier(TYRANT_CRIT_MULT_ID);
            }
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // activatedTimes counts ticks and is never reset in this class, so it continues across
        // toggles. Counts of 0, 10, 20 and so on earn a mastery point, so the first tick on a
        // fresh tag earns one.
        int time = tag.getInt("activatedTimes");
        if (time % 10 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
        // The 200-tick duration is refreshed every tick, so the effect never lapses while toggled.
        // The three false flags make it non-ambient, hide particles and hide the icon.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE), 200, 5, false, false, false
        ));
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // When not toggled, a new empty list is returned, so no immunity applies.
        return instance.isToggled() ? VISION_HOLDERS : new ArrayList<>();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Clears any of the three vision effects already present at the moment of toggling on,
        // before the modifiers are added.
        LegacySkillHelper.removePredicateEffect(entity, VISION_EFFECTS::contains);
        this.onToggle(instance, entity, true);
        entity.level().playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                1.0F,
                1.0F
        );
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.onToggle(instance, entity, false);
        // Only remove the presence sense granted by this skill
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE))) {
            MobEffectInstance effectInstance = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            // Any Presence Sense at amplifier 5 is removed, whatever granted it, while one at any
            // other amplifier is kept.
            if (effectInstance != null && effectInstance.getAmplifier() == 5) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            }
        }
    }

    /**
     * VISION_HOLDERS holds registry holders for getImmuneEffects, and VISION_EFFECTS holds the
     * same three effects as raw instances for the contains predicate used on toggle-on.
     */
    private static final List<Holder<MobEffect>> VISION_HOLDERS = ImmutableList.of(MobEffects.BLINDNESS, MobEffects.DARKNESS, MobEffects.GLOWING);
    private static final List<MobEffect> VISION_EFFECTS = ImmutableList.of(MobEffects.BLINDNESS.value(), MobEffects.DARKNESS.value(), MobEffects.GLOWING.value());
}
