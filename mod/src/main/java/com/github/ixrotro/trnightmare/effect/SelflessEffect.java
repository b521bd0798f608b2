/*
 * The bonus attack damage is attached as a fixed attribute modifier when the effect is
 * constructed. The once-a-second restore runs only on the server and pulls its shares from
 * SelflessnessConfig on each tick.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentCommon;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.SelflessnessDomain;
import com.github.ixrotro.trnightmare.config.ability.skill.SelflessnessConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Selflessness's positive virtue: +30% attack damage, and once a second restores a configured
 * share of max health plus configured amounts of magicule and aura.
 */
public class SelflessEffect extends MobEffect {
    private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "selfless_attack");

    public SelflessEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xF2C6D8);
        // ADD_MULTIPLIED_TOTAL scales the final attribute value, so 10 attack damage becomes 10 ×
        // 1.3 = 13.
        addAttributeModifier(Attributes.ATTACK_DAMAGE, ATTACK, 0.30D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration % 20 == 0; }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The client side returns true without doing anything, so the heal and resource restore
        // run only on the server, and the effect is kept.
        if (entity.level().isClientSide()) return true;
        // The config is read every tick, so config changes apply at once. For example, a
        // selflessHealth of 0.05 on 40 max health heals 2 per second.
        var cfg = SelflessnessConfig.get();
        // The heal runs through SelflessnessDomain.unselfishly.
        SelflessnessDomain.unselfishly(() -> entity.heal((float) (entity.getMaxHealth() * cfg.selflessHealth)));
        CommandmentCommon.restoreMagicule(entity, cfg.selflessMagicule);
        CommandmentCommon.restoreAura(entity, cfg.selflessAura);
        return true;
    }
}
