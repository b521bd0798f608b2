// Stand-in for Tensura's Skill: a TensuraSkill with a kind (common, extra, unique...).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.LivingEntity;

public class Skill extends TensuraSkill {
    public enum SkillType {
        COMMON(ChatFormatting.GRAY), EXTRA(ChatFormatting.AQUA), INTRINSIC(ChatFormatting.GREEN),
        UNIQUE(ChatFormatting.GOLD), ULTIMATE(ChatFormatting.DARK_PURPLE), RESISTANCE(ChatFormatting.BLUE);
        private final ChatFormatting color;
        SkillType(ChatFormatting color) { this.color = color; }
        public ChatFormatting getColor() { return color; }
    }

    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }
    @Override public ChatFormatting getColor() { return type.getColor(); }

    /** Whether the instance's skill sits in the entity's active ability preset. */
    public static boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        for (AbilitySlot slot : TensuraStorages.getAbilityFrom(entity).getAbilitySlots(TensuraStorages.getAbilityFrom(entity).getActivePreset()))
            if (slot.getSkill() == instance.getSkill()) return true;
        return false;
    }
}
