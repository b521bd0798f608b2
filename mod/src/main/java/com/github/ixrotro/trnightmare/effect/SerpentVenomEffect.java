/*
 * Serpent Venom keeps the Infinite Regeneration skill switched off. It does this when it starts,
 * and again each time the remaining duration is a multiple of 5.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SerpentVenomEffect extends TensuraMobEffect {
    public SerpentVenomEffect() {
        super(MobEffectCategory.HARMFUL, 0x5E8F2E);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        shutOff(entity);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        shutOff(entity);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 5 == 0; // every 5 ticks
    }

    private static void shutOff(LivingEntity entity) {
        // Skill toggles are changed only on the server.
        if (entity.level().isClientSide()) return;
        Skills skills = SkillAPI.getSkillsFrom(entity);
        skills.getSkill(ExtraSkills.INFINITE_REGENERATION.get()).ifPresent(i -> {
            if (i.isToggled()) {
                i.setToggled(false);
                // The skill's onToggleOff hook is called as well as clearing the toggle, so the
                // skill's own shutdown logic runs, not just the flag change.
                i.getSkill().onToggleOff(i, entity);
                skills.markDirty();
            }
        });
    }
}
