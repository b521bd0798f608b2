// Stand-in for Tensura's InfiniteRegenerationSkill: regeneration paid with magicule, a toggled skill; its config group is
// ExtraSkillConfig.InfiniteRegeneration.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import net.minecraft.world.entity.LivingEntity;

public class InfiniteRegenerationSkill extends Skill {
    public static final ExtraSkillConfig.InfiniteRegeneration CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).InfiniteRegeneration;

    public InfiniteRegenerationSkill() { super(SkillType.EXTRA); }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
}
