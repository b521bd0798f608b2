// Stand-in for Tensura's WaterManipulationSkill: manipulation of water the owner stores.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.LivingEntity;

public class WaterManipulationSkill extends Skill {
    public WaterManipulationSkill() { super(SkillType.EXTRA); }

    /** Whether the entity stands in water or has stored water points. */
    public static boolean hasWater(LivingEntity entity) { return entity.isInWater() || TensuraStorages.getAbilityFrom(entity).getWaterPoint() > 0; }
}
