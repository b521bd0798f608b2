package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.unique.PietyHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.TruthHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link PietyHelper} suppression is active for the owner, the Piety ultimate is reported as
 * not being in the active preset, both for the plain and the mode-specific check.
 */
@Mixin(value = AbilityStorage.class, remap = false)
public abstract class AbilityStorageCommandmentMixin {

    /**
     * Shadowed so the injectors can read the owner the suppression check is keyed on.
     */
    @Shadow protected abstract LivingEntity getOwner();

    @Shadow public abstract int getActivePreset();

    /**
     * The HEAD injection with a forced false skips the original lookup. It does so only for the
     * Piety ultimate while suppressed, whichever slot holds it.
     */
    @Inject(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$pietyUnslot(ManasSkill skill, CallbackInfoReturnable<Boolean> cir) {
        if (PietyHelper.isUltimate(skill) && PietyHelper.isSuppressed(this.getOwner()))
            cir.setReturnValue(false);
    }

    /**
     * The same rule on the mode overload, so checking with a mode cannot report the ultimate as
     * slotted.
     */
    @Inject(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;I)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$pietyUnslotMode(ManasSkill skill, int mode, CallbackInfoReturnable<Boolean> cir) {
        if (PietyHelper.isUltimate(skill) && PietyHelper.isSuppressed(this.getOwner()))
            cir.setReturnValue(false);
    }

    /**
     * Notifies {@link TruthHelper} when the active preset actually changes to a different one.
     */
    @Inject(method = "setActivePreset(I)V", at = @At("HEAD"), remap = false)
    private void trnightmare$truthPresetChange(int preset, CallbackInfo ci) {
        // At HEAD the new preset has not been stored yet, so this still reads the old one.
        // Re-selecting the current preset sends no notification.
        if (preset != this.getActivePreset()) {
            TruthHelper.onPresetChanged(this.getOwner());
        }
    }
}
