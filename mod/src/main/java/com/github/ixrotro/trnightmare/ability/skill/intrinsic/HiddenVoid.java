/*
 * Skill that keeps Presence Concealment applied while its key is held, reapplying it each held
 * tick with the duration and amplifier from config. Energy is checked only on ticks that are
 * multiples of heldMagiculeCheckInterval, and a failed check stops the hold.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class HiddenVoid extends Skill {

    private static final NightmareIntrinsicSkillConfig.HiddenVoid FALLBACK = new NightmareIntrinsicSkillConfig.HiddenVoid();

    private static NightmareIntrinsicSkillConfig.HiddenVoid cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.HiddenVoid == null) {
            return FALLBACK;
        }
        return root.HiddenVoid;
    }

    public HiddenVoid() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/hiddenvoid.png");
    }

    /**
     * Reported as the cost per check, because onHeld asks about energy only on interval ticks.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCostPerCheck;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // With an interval of 20, held ticks 0, 20 and 40 check energy. An interval of 0 or less
        // never checks. On a failed check the method returns false before the effect is refreshed.
        if (cfg().heldMagiculeCheckInterval > 0 && heldTicks % cfg().heldMagiculeCheckInterval == 0) {
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return false;
            }
        }
        // Refreshed on every held tick, so concealment outlasts the release of the key by up to
        // concealmentDurationTicks.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                cfg().concealmentDurationTicks, cfg().concealmentAmplifier, false, false));
        return true;
    }
}
