/*
 * Grants combat bonuses while the skill is toggled on. On activation it clears blindness, darkness
 * and glowing, then adds a critical chance bonus and a critical damage bonus under one shared
 * modifier id. Each tick it refreshes a hidden presence sense effect and adds mastery every tenth
 * tick, and the skill reports immunity to the same three effects. Deactivation removes both
 * modifiers by that id and strips presence sense only when its amplifier is 5.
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

public class DeciphererSkill extends Skill {
    /**
     * One id keys the modifiers on two different attributes, which lets each be found by
     * hasModifier and removed by id.
     */
    private static final ResourceLocation DECIPHERER = ResourceLocation.fromNamespaceAndPath("trnightmare", "decipherer");
    public DeciphererSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/tyrant.png");
    }

    public double learningCost() {
        return 2000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 60000;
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
        // onTick runs only while the skill is toggled on.
        return instance.isToggled();
    }


    private void onToggle(ManasSkillInstance instance, LivingEntity entity, boolean value) {
        if (value) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1f, 1f);
            AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            if (critChance != null) {
                // Adds a flat 125 to critical chance, and the hasModifier check keeps repeated
                // toggles from applying the same id twice.
                AttributeModifier critChanceModifier = new AttributeModifier(DECIPHERER, 125d, AttributeModifier.Operation.ADD_VALUE);
                if (!critChance.hasModifier(DECIPHERER)) {
                    critChance.addPermanentModifier(critChanceModifier);
                }
            }
            AttributeInstance critMultiplier = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (critMultiplier != null) {
                // The multiplier is fixed at toggle-on time, 1.0 if mastered and 0.5 otherwise, so
                // mastering while toggled has no effect until the skill is toggled again.
                double multiplier = instance.isMastered(entity) ? 1D : 0.5D;
                AttributeModifier critMultiplierModifier = new AttributeModifier(DECIPHERER, multiplier, AttributeModifier.Operation.ADD_VALUE);
                if (!critMultiplier.hasModifier(DECIPHERER)) {
                    critMultiplier.addPermanentModifier(critMultiplierModifier);
                }
            }
        } else {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 0.5f, 0.5f);
            AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            if (critChance != null) {
                critChance.removeModifier(DECIPHERER);
            }
            AttributeInstance critMultiplier = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (critMultiplier != null) {
                critMultiplier.removeModifier(DECIPHERER);
            }
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The counter is stored in the instance tag and is never reset, so mastery is granted on
        // counts 0, 10, 20 and so on: the first tick after activation awards a point.
        int time = tag.getInt("activatedTimes");
        if (time % 10 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
        // Lasts 200 ticks at amplifier 5 with no particles or icon, and reapplying it every tick
        // keeps it from lapsing while toggled.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE), 200, 5, false, false, false));
    }

    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Returns the shared immutable VISION list while toggled and a new empty list otherwise.
        return instance.isToggled() ? VISION : new ArrayList<>();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Removes any active effect whose type matches one of the VISION holders, compared by
        // identity, before the bonuses are applied.
        LegacySkillHelper.removePredicateEffect(entity, mob -> VISION.stream().anyMatch(h -> h.value() == mob));
        this.onToggle(instance, entity, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.onToggle(instance, entity, false);
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE))) {
            MobEffectInstance effectInstance = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            // Only remove the presence sense granted by this skill.
            if (effectInstance != null && effectInstance.getAmplifier() == 5) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            }
        }
    }

    /**
     * The same three effects serve both as the immunity list and as the set cleared on toggle-on.
     */
    private static final List<Holder<MobEffect>> VISION = ImmutableList.of(
            MobEffects.BLINDNESS, MobEffects.DARKNESS, MobEffects.GLOWING);

}
