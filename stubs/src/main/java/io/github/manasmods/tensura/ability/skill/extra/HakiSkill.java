// Stand-in for Tensura's HakiSkill: releases an intimidating aura; the EP spent on it is kept in the instance tag.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import net.minecraft.world.entity.LivingEntity;

public class HakiSkill extends Skill {
    public static final ExtraSkillConfig.Haki CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).Haki;

    public HakiSkill() { super(SkillType.EXTRA); }

    public static void changeEPUsed(ManasSkillInstance instance, LivingEntity entity, double delta) {
        instance.getOrCreateTag().putDouble("EPUsed", Math.max(0, instance.getOrCreateTag().getDouble("EPUsed") + delta));
        instance.markDirty();
    }
}
