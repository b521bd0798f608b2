// Stand-in for Tensura's CookSkill: cooks away a target's health (a max-health modifier with the id COOK).
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class CookSkill extends Skill {
    public static final ResourceLocation COOK = ResourceLocation.fromNamespaceAndPath("tensura", "cook");

    public CookSkill() { super(SkillType.UNIQUE); }

    /** Removes the cooked max-health reduction; returns whether there was one. */
    public static boolean removeCookedHP(LivingEntity entity) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        return health != null && health.removeModifier(COOK);
    }
}
