package com.github.ixrotro.trnightmare.ability.magic.truedragon.star;

import com.github.ixrotro.trnightmare.ability.api.IStardustAbility;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

/**
 * Common base for Star Magics: stardust abilities gated behind the Star
 * Blessing - the blessing tag is checked once here rather than once per magic.
 */
public class StarMagic extends Magic implements IStardustAbility {

    public StarMagic() {
        // Every Star Magic is registered as MISC magic type.
        super(MagicType.MISC);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Magic's own learn rules are replaced, not extended: only the star_blessing tag decides
        // this. Subclasses that call super get this check.
        return TrueDragonBlessingsTag.has(entity, "star_blessing");
    }
}
