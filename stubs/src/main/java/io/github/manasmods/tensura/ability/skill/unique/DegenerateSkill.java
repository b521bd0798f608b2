// Stand-in for Tensura's DegenerateSkill: synthesises and separates items; some enchantments are excluded.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.ArrayList;
import java.util.List;

public class DegenerateSkill extends Skill {
    private final List<String> separateBlacklist = new ArrayList<>(), synthesisBlacklist = new ArrayList<>(), bonusLevelBlacklist = new ArrayList<>();

    public DegenerateSkill() { super(SkillType.UNIQUE); }

    public List<String> getSeparateBlacklistEnchantments() { return separateBlacklist; }
    public List<String> getSynthesisBlacklistEnchantments() { return synthesisBlacklist; }
    public List<String> getBonusLevelBlackListEnchantments() { return bonusLevelBlacklist; }
}
