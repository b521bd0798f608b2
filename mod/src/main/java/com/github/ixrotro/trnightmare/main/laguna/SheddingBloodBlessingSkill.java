/*
 * The accumulation is driven from onTakenDamage, which checks only the slot state, not the toggle,
 * and never changes the damage amount.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shedding Blood Blessing (Laguna fire passive): while slotted, damage taken is accumulated. Every full 50 points
 * grant one level of Strengthen for 1200 ticks; the remainder stays stored.
 */
public class SheddingBloodBlessingSkill extends LagunaSkill {
  public SheddingBloodBlessingSkill() {
    super(SkillType.EXTRA);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/laguna/fire.png");
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
      Changeable<Float> amount) {
    // An unslotted blessing accumulates nothing. Every path returns true and leaves amount as it
    // was.
    if (!this.isLagunaPassiveActive(instance, entity)) {
      return true;
    }

    Float amountValue = amount.get();
    if (amountValue == null) {
      return true;
    }
    CompoundTag data = instance.getOrCreateTag();
    // A missing key reads as 0, so the first hit starts from zero.
    float stored = data.getFloat("sheddingBloodDamage") + amountValue;
    // For example, 30 stored plus an 85-damage hit gives 115: 2 stacks, with 15 carried over.
    int tensStacks = (int) (stored / 50.0F);

    if (tensStacks > 0) {
      stored -= 50.0F * tensStacks;
      // The amplifier is stacks minus one because amplifier 0 is level one. The flags turn off
      // ambient and particles but keep the icon.
      entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 1_200,
          tensStacks - 1, false, false, true));
    }

    // The remainder is written back even when no stack was granted, so partial damage carries over
    // between hits.
    data.putFloat("sheddingBloodDamage", stored);
    return true;
  }
}
