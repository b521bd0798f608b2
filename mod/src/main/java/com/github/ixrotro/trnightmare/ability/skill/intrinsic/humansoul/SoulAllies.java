package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;

import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Ally classifier for the soul skills: an entity is an ally of itself, of its team, of Tensura
 * allies, and of its subordinates or owner in either direction.
 */
public final class SoulAllies {

    private SoulAllies() {
    }

    public static boolean isAlly(LivingEntity owner, LivingEntity other) {
        if (owner == other) {
            return true;
        }
        // Subordinate links are checked both ways, so owner and subordinate each count the other
        // as an ally.
        return owner.isAlliedTo(other)
            || SubordinateHelper.isAlly(owner, other)
            || OwnershipCompatHelper.isSubordinate(owner, other)
            || OwnershipCompatHelper.isSubordinate(other, owner);
    }
}
