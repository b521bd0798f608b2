package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.KingInYellowHelper;

import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * If the entity is under The King in Yellow's madness, they should ignore any
 * "isSubordinate" check and always reply with "not subordinated" so they see everyone as an enemy.
 */
@Mixin(value = SubordinateHelper.class, remap = false)
public abstract class SubordinateHelperMadnessMixin {

    /**
     * At HEAD with cancel, so the original check never runs for a maddened subordinate, and owner
     * and existence are ignored.
     */
    @Inject(
        method = "isSubordinate(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/tensura/storage/ep/IExistence;)Z",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void trnightmare$madnessIgnoresAllies(
        LivingEntity owner,
        LivingEntity sub,
        IExistence subExistence,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Only the subordinate's madness is checked. A maddened owner with a sane subordinate
        // still gets the original result.
        if (KingInYellowHelper.isMaddened(sub)) {
            cir.setReturnValue(false);
        }
    }
}
