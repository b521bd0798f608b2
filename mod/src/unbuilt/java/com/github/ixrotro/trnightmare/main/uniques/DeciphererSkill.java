/*
 * Defines a toggleable unique skill that, while on, raises the holder's critical chance and
 * multiplier, keeps refreshing a presence-sense effect and guards against the effects listed in
 * VISION. Turning it on goes through onToggleOn, which clears any VISION effects and then calls
 * the shared onToggle helper to add the attribute modifiers. While toggled, canTick lets onTick
 * run, which counts calls in the instance tag and grants mastery. Turning it off removes the
 * modifiers by their shared UUID and only the presence sense at this skill's amplifier.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;

public class DeciphererSkill extends Skill {

    /**
     * Both attribute modifiers use this one UUID, so the UUID-based removals on toggle-off take
     * each of them off its own attribute.
     */
    private static final UUID DECIPHERER = UUID.fromString("a8c52580-1f2b-4c2a-b3a2-111b8c0fc4e7");

    public DeciphererSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/tyrant.png");
    }

    public double learningCost() {
        return 2000;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 60000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canBeSlotted(ManasSkillInstance instance) {
        return true;
    }

    /**
     * Ticking follows the toggle state, so onTick and its mastery gain only happen while the skill
     * is on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * Shared by onToggleOn and onToggleOff, which pass on as true or false.
     */
    private void onToggle(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        if (on) {
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1F, 1F);
            AttributeInstance critChance = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_CHANCE.get());
            if (critChance != null) {
                // Adds a flat 125 to crit chance, only if the instance does not already report
                // this modifier, so a repeated toggle-on does not try to stack a second copy.
                AttributeModifier critChanceModifier = new AttributeModifier(DECIPHERER, "Decipherer Crit Chance Boost", 125D, AttributeModifier.Operation.ADDITION);
                if (!critChance.m_22109_(critChanceModifier)) critChance.m_22125_(critChanceModifier);
            }
            AttributeInstance critMultiplier = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_MULTIPLIER.get());
            if (critMultiplier != null) {
                // The multiplier bonus depends on mastery at the moment of toggling: a mastered
                // skill adds 1, otherwise 0.5, and that value stays until the skill is toggled
                // again.
                double multiplier = instance.isMastered(entity)?1:0.5;
                AttributeModifier critMultiplierModifier = new AttributeModifier(DECIPHERER, "Decipherer Crit Multiplier Boost", multiplier, AttributeModifier.Operation.ADDITION);
                if (!critMultiplier.m_22109_(critMultiplierModifier)) critMultiplier.m_22125_(critMultiplierModifier);
            }
        }
        else {
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 0.5F, 0.5F);
            AttributeInstance critChance = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_CHANCE.get());
            // A missing attribute instance is skipped, mirroring the null checks used when adding.
            if (critChance != null) critChance.m_22120_(DECIPHERER);
            AttributeInstance critMultiplier = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_MULTIPLIER.get());
            if (critMultiplier != null) critMultiplier.m_22120_(DECIPHERER);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The counter starts at 0 when the tag has no entry, so the very first tick already grants
        // a point; ticks 0, 10, 20 and so on each add one mastery point.
        int time = tag.m_128451_("activatedTimes");
        if (time % 10 == 0) this.addMasteryPoint(instance, entity);
        tag.m_128405_("activatedTimes", time + 1);
        // Reapplied on every tick with a 200-tick duration and amplifier 5, so the effect never
        // runs out while the skill is on.
        entity.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.PRESENCE_SENSE.get(), 200, 5, false, false, false));
    }

    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // When the skill is off, an empty list is returned, so it gives no immunity.
        return (instance.isToggled() ? VISION : new ArrayList<>());
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Clears any VISION effect already present before the immunity from getImmuneEffects takes
        // over.
        SkillHelper.removePredicateEffect(entity, VISION::contains);
        onToggle(instance, entity, true);
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1F, 1F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        onToggle(instance, entity, false);
        // Only remove the presence sense granted by this skill (amplifier 5)
        if (entity.m_21023_((MobEffect)TensuraMobEffects.PRESENCE_SENSE.get())) {
            MobEffectInstance effectInstance = entity.m_21124_((MobEffect)TensuraMobEffects.PRESENCE_SENSE.get());
            // Presence sense at any other amplifier comes from some other source and is left in
            // place.
            if (effectInstance != null && effectInstance.m_19564_() == 5)
                entity.m_21195_((MobEffect)TensuraMobEffects.PRESENCE_SENSE.get());

        }
    }

    /**
     * Used both as the immunity list while toggled and as the filter for effects purged on
     * toggle-on.
     */
    private static final List<MobEffect> VISION = ImmutableList.of(MobEffects.f_19610_, MobEffects.f_216964_, MobEffects.f_19619_);
}
