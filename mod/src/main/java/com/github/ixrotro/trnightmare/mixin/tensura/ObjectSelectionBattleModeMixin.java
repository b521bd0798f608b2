/*
 * Runs at the very start of ObjectSelectionHelper's generic getTargetingEntity. When
 * BattleModeSkill reports a locked target for the user, checked with the requested distance and
 * line-of-sight flag, that target is returned at once and the normal search never runs.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.battlewill.BattleModeSkill;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ObjectSelectionHelper.class, remap = false)
public abstract class ObjectSelectionBattleModeMixin {
    @Inject(
            method = "getTargetingEntity(Ljava/lang/Class;Lnet/minecraft/world/entity/LivingEntity;DDZZZ)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"),
            cancellable = true
    )
    private static <T extends Entity> void trnightmare$preferBattleModeLock(Class<T> clazz, LivingEntity user, double distance, double radius, boolean nonSubordinate, boolean lineOfSight, boolean extra, CallbackInfoReturnable<T> cir) {
        LivingEntity locked = BattleModeSkill.lockedTarget(user, distance, lineOfSight);
        // The isInstance check keeps the result within the caller's requested type T; a null lock
        // or one of another class leaves the callback alone so the original selection proceeds.
        if (locked != null && clazz.isInstance(locked)) {
            cir.setReturnValue(clazz.cast(locked));
        }
    }
}
