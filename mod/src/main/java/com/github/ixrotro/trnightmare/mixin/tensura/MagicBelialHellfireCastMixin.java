package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.flame.BelialHellfireHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.fire.HellfireMagic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hellfire casting time becomes instant (1 tick) while the entity has Belial:
 * if the skill is a {@link HellfireMagic} and the entity has Belial, the
 * returned casting time is replaced with 1.
 */
@Mixin(value = Magic.class, remap = false)
public class MagicBelialHellfireCastMixin {
    /**
     * Hooks only the two-argument getCastingTime; MagicCodexChantMixin hooks the four-argument
     * overload separately.
     */
    @ModifyReturnValue(
            method = "getCastingTime(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;)I",
            at = @At("RETURN"),
            remap = false
    )
    private int trnightmare$belialHellfireInstantCast(int original, ManasSkillInstance instance, LivingEntity entity) {
        // The skill type is checked first, so hasBelial is only queried for Hellfire casts.
        if (instance.getSkill() instanceof HellfireMagic && BelialHellfireHelper.hasBelial(entity)) {
            return 1;
        }
        return original;
    }
}
