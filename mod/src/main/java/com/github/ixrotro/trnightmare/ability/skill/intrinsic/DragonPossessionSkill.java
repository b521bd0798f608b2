/*
 * Intrinsic skill that shows a fixed icon and reads its learning cost from the config registry,
 * using a default-built section when no config is loaded.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Intrinsic skill Dragon Possession (trnightmare:dragon_possession). Its config only sets the EP
 * cost to acquire it.
 */
public class DragonPossessionSkill extends Skill {
    private static final NightmareIntrinsicSkillConfig.DragonPossession FALLBACK = new NightmareIntrinsicSkillConfig.DragonPossession();

    /**
     * Returns the loaded section, or the shared default instance when the registry has no config
     * object or its DragonPossession field is null, so callers never get null.
     */
    private static NightmareIntrinsicSkillConfig.DragonPossession cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.DragonPossession != null ? root.DragonPossession : FALLBACK;
    }

    public DragonPossessionSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/dragon_possession.png");
    }

    /**
     * Looks the config up on every call instead of caching it.
     */
    public double learningCost() {
        return cfg().epAcquirement;
    }
}
