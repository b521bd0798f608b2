// Stand-in for Tensura's MagicElementalTransformSkill: turns its owner into a magic element for a while.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;

public class MagicElementalTransformSkill extends Skill {
    public static final ExtraSkillConfig.MagicElementalTransform CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).MagicElementalTransform;
    private final Element element;

    public MagicElementalTransformSkill(Element element) { super(SkillType.EXTRA); this.element = element; }
    public MagicElementalTransformSkill() { this(Element.UNIDENTIFIED); }

    public Element getElement() { return element; }
}
