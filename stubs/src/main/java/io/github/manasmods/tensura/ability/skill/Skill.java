// Stand-in for Tensura's Skill: a TensuraSkill with a kind (common, extra, unique...).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;
import net.minecraft.ChatFormatting;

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

}
