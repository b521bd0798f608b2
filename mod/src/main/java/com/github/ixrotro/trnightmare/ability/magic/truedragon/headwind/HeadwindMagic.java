package com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared parent of the headwind blessing magics.
 *
 * <p>The magic can only be learned while the entity holds the headwind blessing
 * ({@link #canLearnSkill}).
 */
public class HeadwindMagic extends Magic {
    public HeadwindMagic() {
        super(MagicType.MISC);
    }

    /**
     * Shared gate, also called by the headwind variants that extend other magic classes.
     */
    public static boolean blessed(LivingEntity entity) {
        // The blessing is looked up by this exact id.
        return TrueDragonBlessingsTag.has(entity, "headwind_blessing");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return blessed(entity);
    }
}
