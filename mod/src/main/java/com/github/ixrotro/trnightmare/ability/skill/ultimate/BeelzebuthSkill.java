/*
 * Defines an ultimate-type skill with its own icon and a configured acquisition cost. No tick,
 * mode or damage hooks are overridden here.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Ultimate skill Beelzebuth, Lord of Gluttony (trnightmare:beelzebuth). Predation helpers check for it by type.
 */
public class BeelzebuthSkill extends Skill {

    public BeelzebuthSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/beelzebuth.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // Reads the config each call. It falls back to a new default Beelzebuth section when the
        // registry result or its section is null, so the cost lookup never dereferences null.
        return (root != null && root.Beelzebuth != null ? root.Beelzebuth : new NightmareUltSkillConfig.Beelzebuth()).mpAcquirement;
    }
}
