/*
 * Keeps presence concealment on the entity for as long as the skill key is held. The effect is
 * reapplied on every held tick with its duration and amplifier taken from config, or from the
 * fallback section when the config is missing. Every heldMagiculeCheckInterval ticks the magicule
 * pool is checked and the hold ends if it is empty; an interval of zero or less skips the check
 * entirely. With an interval of 20, checks happen at held ticks 0, 20, 40 and so on.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class HiddenVoid extends Skill {
    /** Used when the config isn't available. */
    private static final NightmareIntrinsicSkillConfig.HiddenVoid FALLBACK = new NightmareIntrinsicSkillConfig.HiddenVoid();
    private static NightmareIntrinsicSkillConfig.HiddenVoid cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.HiddenVoid != null) ? root.HiddenVoid : FALLBACK;
    }

    public HiddenVoid() { super(Skill.SkillType.INTRINSIC); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/hiddenvoid.png");
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The interval is tested to be positive before the modulo so that a zero value cannot
        // divide by zero. Returning false ends the hold.
        if (cfg().heldMagiculeCheckInterval > 0 && heldTicks % cfg().heldMagiculeCheckInterval == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) return false;
        // The two false flags make the effect non-ambient and hide its particles.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                cfg().concealmentDurationTicks, cfg().concealmentAmplifier, false, false));
        return true;
    }
}
