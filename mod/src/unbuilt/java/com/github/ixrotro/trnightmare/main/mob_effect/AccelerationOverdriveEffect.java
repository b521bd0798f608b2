package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Harmful despite its buffs: holders without the ACCELERATION skill slotted risk damage, and
 * players with it may heal.
 */
public class AccelerationOverdriveEffect extends MobEffect {

    private static final UUID ACCELERATION_BUFF = java.util.UUID.fromString("a3c3e634-6bfe-11ee-b962-0242ac120002");

    public AccelerationOverdriveEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF4500);
        // All three modifiers share one id, which works because each attribute keeps its own
        // modifier set. Speed at amplifier 2 scales to 0.15, a ×1.15 multiplier.
        this.m_19472_(Attributes.f_22279_, ACCELERATION_BUFF.toString(), 0.05D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_(Attributes.f_22281_, ACCELERATION_BUFF.toString(), 5.0D, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22283_, ACCELERATION_BUFF.toString(), 0.05D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Check if the entity has Acceleration skill
        boolean hasAcceleration = TensuraSkillCapability.isSkillInSlot(entity, (ManasSkill) UniqueSkills.ACCELERATION.get());
        // Holders with the skill slotted are never damaged here, but only players among them heal.
        if(hasAcceleration) {
            // Regenerate health if the entity is a player
            if(entity instanceof Player player) {
                // Health regen amount based on potion level
                if (amplifier > 0 && entity.f_19797_ % 100 < 40) { // Once in each 100 ticks (5 seconds)
                    // Amplifier 2 heals 0.5 + 0.5 = 1.0.
                    float heal = 0.5f + amplifier * 0.25f;
                    player.m_5634_(heal);
                }
            }
        } else {
            // 5% chance per level: 5%, 10%, 15% for levels 0, 1, 2
            float overloadChance = 0.05f * (amplifier + 1); // This makes chance increase with amplifier

            // One roll per 40-tick application, not per tick; amplifier 1 gives a 10% chance of 2
            // damage.
            if (entity.f_19853_.f_46441_.m_188501_() < overloadChance) {
                entity.m_6469_(DamageSource.f_19307_, 1.0f + amplifier); // Damage scales slightly with amplifier
            }
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // duration is the remaining time, so ticks fall on remaining multiples of 40.
        return duration % 40 == 0; // Tick every 40 ticks
    }

    public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() {
        return java.util.Collections.emptyList(); // No item can cure it
    }
}
