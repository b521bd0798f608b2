/*
 * Drops the casting time of any Tensura magic to zero for a caster that has either the Infinity
 * unique skill or the Spirit Tree Blessing intrinsic skill. Other casters keep the original value.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = Magic.class, priority = 11)
public class ChantAnnulmentMixin {
    @ModifyReturnValue(
        method = "getCastingTime",
        at = @At("RETURN"),
        remap = false
    )
    private int trnightmare$ignoreChant(int original, ManasSkillInstance instance, LivingEntity entity) {
        // The original value is discarded outright, so 40 becomes 0. A match on the first skill
        // skips the second lookup.
        if(SkillUtils.hasSkill(entity, UniqueSkills.INFINITY.get())
            || SkillUtils.hasSkill(entity, IntrinsicSkills.SPIRIT_TREE_BLESSING.get()))
            return 0;
        return original;
    }
}
