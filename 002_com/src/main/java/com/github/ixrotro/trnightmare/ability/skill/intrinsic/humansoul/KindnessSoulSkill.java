package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Human soul trait Kindness (trnightmare:soul_kindness). Its shield and death save live in
 * {@link KindnessGuard} and KindnessShieldEntity, which read {@link #CONFIG}.
 */
public class KindnessSoulSkill extends Skill {

    public static final NightmareIntrinsicSkillConfig.KindnessSoul CONFIG = loadConfig();

    private static NightmareIntrinsicSkillConfig.KindnessSoul loadConfig() {
        NightmareIntrinsicSkillConfig cfg = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (cfg == null) return new NightmareIntrinsicSkillConfig.KindnessSoul();
        if (cfg.KindnessSoul == null) cfg.KindnessSoul = new NightmareIntrinsicSkillConfig.KindnessSoul();
        return cfg.KindnessSoul;
    }

    public KindnessSoulSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/soul_kindness.png");
    }
}
