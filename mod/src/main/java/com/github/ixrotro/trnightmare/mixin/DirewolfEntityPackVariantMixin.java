/*
 * Hooks the return of DirewolfEntity's setVariant, setStar and finalizeSpawn, and each hook calls
 * LordOfMagewolvesHelper.enforcePackStarWolfVariant on the same wolf. The pack star variant is
 * therefore re-applied after any of these three paths has run. The class holds no state of its
 * own.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesHelper;

import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.variant.DirewolfVariant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pack Star wolf forms: re-applies the pack star wolf variant after the variant or star
 * changes and after spawn finalization.
 */
@Mixin(value = DirewolfEntity.class, remap = false)
public abstract class DirewolfEntityPackVariantMixin {

    /**
     * Injecting at RETURN means the helper sees the variant that was just stored.
     */
    @Inject(method = "setVariant", at = @At("RETURN"), remap = false)
    private void trnightmare$afterSetVariant(DirewolfVariant variant, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a DirewolfEntity at
        // compile time.
        LordOfMagewolvesHelper.enforcePackStarWolfVariant((DirewolfEntity) (Object) this);
    }

    /**
     * A change of the star flag can change which variant applies, so it is re-checked here as
     * well.
     */
    @Inject(method = "setStar", at = @At("RETURN"), remap = false)
    private void trnightmare$afterSetStar(boolean star, CallbackInfo ci) {
        LordOfMagewolvesHelper.enforcePackStarWolfVariant((DirewolfEntity) (Object) this);
    }

    /**
     * The spawn result is left untouched; only the side effect on the entity matters, so the
     * callback type is a wildcard.
     */
    @Inject(method = "finalizeSpawn", at = @At("RETURN"), remap = false)
    private void trnightmare$afterFinalizeSpawn(CallbackInfoReturnable<?> cir) {
        LordOfMagewolvesHelper.enforcePackStarWolfVariant((DirewolfEntity) (Object) this);
    }
}
