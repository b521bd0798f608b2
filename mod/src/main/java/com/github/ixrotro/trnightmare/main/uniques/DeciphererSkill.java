/*
 * Defines a toggleable unique skill that, while on, raises critical chance and critical damage
 * through attribute modifiers under one id. It also keeps a presence sense effect running and
 * makes the user immune to blindness, darkness and glowing. Toggle-on first clears those three
 * effects and then adds the modifiers; toggle-off removes the modifiers and the presence sense
 * this skill granted. Ticking runs only while toggled, and a counter in the instance tag paces the
 * mastery gains.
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
     * The single id used by both crit modifiers; hasModifier checks it and removeModifier targets
     * it.
     */
    private static final ResourceLocation DECIPHERER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "decipherer");
    public DeciphererSkill() {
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
        return 60000.0;
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
    public boolean canBeSlotted(ManasSkillInstance instance) {
        return true;
    }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * Toggling on adds +125 crit chance and a crit multiplier of +1.0 if mastered, else +0.5. Each
     * modifier is skipped when one with the id already exists, so repeated toggles never stack.
     * The multiplier is fixed when added, so mastering while on keeps 0.5 until the skill is
     * toggled off and on again. A missing attribute is skipped.
     */
    private void onToggle(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        if (on) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 1.0F);
            AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            if (critChance != null) {
                AttributeModifier critChanceModifier = new AttributeModifier(DECIPHERER, 125.0D, AttributeModifier.Operation.ADD_VALUE);
                if (!critChance.hasModifier(DECIPHERER)) {
                    critChance.addPermanentModifier(critChanceModifier);
                }
            }
            AttributeInstance critMultiplier = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
            if (critMultiplier != null) {
                double multiplier = instance.isMastered(entity) ? 1.0D : 0.5D;
                AttributeModifier critMultiplierModifier = new AttributeModifier(DECIPHERER, multiplier, AttributeModifier.Operation.ADD_VALUE);
                if (!critMultiplier.hasModifier(DECIPHERER)) {
                    critMultiplier.addPermanentModifier(critMultiplierModifier);
                }
            }
        } else {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 0.5F, 0.5F);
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
        // The activatedTimes counter starts at 0 and is never reset, so counts 0, 10, 20 and so on
        // each add a mastery point. The first tick therefore counts.
        int time=tag.getInt("activatedTimes");
        if(time%10==0){
            addMasteryPoint(instance,entity);
        }
        tag.putInt("activatedTimes", (time+1));
        // Presence sense at amplifier 5 for 200 ticks with its particles and icon hidden. It is
        // renewed each tick, so it does not lapse while the skill is on.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                200,
                5,
                false,
                false,
                false));
    }

    public @NotNull List<net.minecraft.core.Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance,  LivingEntity entity) {
        // Returns the shared immutable VISION list while toggled and a fresh empty list otherwise.
        return instance.isToggled()?VISION: new ArrayList<>();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        onToggle(instance, entity, false);
        if(entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE))) {
            MobEffectInstance effectInstance = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            // Only an amplifier-5 effect, the level that onTick grants, is removed, so presence
            // sense at any other amplifier stays.
            if (effectInstance != null && effectInstance.getAmplifier() == 5) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            }
        }
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Clears any of the three vision effects the user already has before the modifiers are
        // added.
        LegacySkillHelper.removePredicateEffect(
                entity,
                mob -> VISION.stream().anyMatch(h -> h.value() == mob));
        onToggle(instance, entity, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS, 1F, 1F);
    }

    private final static List<net.minecraft.core.Holder<MobEffect>> VISION = ImmutableList.of(
            MobEffects.BLINDNESS, MobEffects.DARKNESS, MobEffects.GLOWING);
}
