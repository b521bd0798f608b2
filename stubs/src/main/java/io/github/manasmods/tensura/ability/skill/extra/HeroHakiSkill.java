// Stand-in for Tensura's HeroHakiSkill: a stronger haki; activateHeroHaki runs it for any skill that lends it.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class HeroHakiSkill extends Skill {
    public HeroHakiSkill() { super(SkillType.EXTRA); }

    /** Frightens nearby entities with less EP than the user while held; returns whether it kept going. */
    public static boolean activateHeroHaki(ManasSkillInstance instance, LivingEntity entity, int mode, int heldTicks, ManasSkill skill) {
        if (heldTicks % 20 != 0) return true;
        double ep = EnergyHelper.getMaxEP(entity);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(HakiSkill.CONFIG.hakiRadius), e -> e != entity))
            if (EnergyHelper.getMaxEP(target) < ep) target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), HakiSkill.CONFIG.fearDuration, 0));
        return true;
    }
}
