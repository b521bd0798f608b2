/*
 * While the owner has a directive imprint, the slot at preset 8, index 2 is locked, and its
 * contents count as part of whichever preset is active. Both setAbilitySlot overloads are
 * cancelled at HEAD unless the incoming skill's registry name equals the id imprinted on the
 * owner's astral instance. A null skill, a missing astral instance, or a missing imprint also
 * cancels the write. While AstralLightHelper reports a directive-slot sync, writes are never
 * blocked. At RETURN, both presence checks turn a false result into true when the skill, and for
 * the second check its mode, sits in that slot.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityStorage.class, remap = false)
public abstract class AbilityStorageDirectiveSlotMixin {

    @Shadow protected abstract LivingEntity getOwner();
    @Shadow public abstract AbilitySlot getAbilitySlot(int preset, int slot);

    @Inject(method = "setAbilitySlot(IILio/github/manasmods/manascore/skill/api/ManasSkill;I)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$blockDirectiveSlotPreset(int preset, int slot, ManasSkill skill, int mode,
                                                     CallbackInfo ci) {
        // The sync flag is checked before anything else, so writes made during a sync skip every
        // rule below.
        if (AstralLightHelper.isSyncingDirectiveSlot()) return;

        // Only preset 8, slot 2 is guarded. Writes to any other preset or slot proceed untouched.
        if (preset == 8 && slot == 2) {
            // Without an imprint the slot behaves normally, even when cleared.
            if (!AstralLightHelper.hasDirectiveImprint(this.getOwner())) return;
            // A null skill would clear the slot, so the write is refused while an imprint exists.
            if (skill == null) {
                ci.cancel();
                return;
            }
            ManasSkillInstance astral = AstralLightHelper.astralInstance(this.getOwner());
            if (astral == null) {
                ci.cancel();
                return;
            }
            ResourceLocation imprinted = AstralLightHelper.getImprintedId(astral);
            // Registry ids are compared with equals. A skill whose name matches the imprinted id
            // is written; any other skill, or an absent imprinted id, is refused.
            if (imprinted == null || !imprinted.equals(skill.getRegistryName())) {
                ci.cancel();
            }
        }
    }

    /**
     * This overload writes into the active preset, so the same rules apply only when the active
     * preset is 8.
     */
    @Inject(method = "setAbilitySlot(ILio/github/manasmods/manascore/skill/api/ManasSkill;I)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$blockDirectiveSlotActive(int slot, ManasSkill skill, int mode, CallbackInfo ci) {
        if (AstralLightHelper.isSyncingDirectiveSlot()) return;

        // The cast reaches getActivePreset, which this mixin does not shadow.
        AbilityStorage self = (AbilityStorage) (Object) this;
        if (slot == 2
                && self.getActivePreset() == 8) {
            if (!AstralLightHelper.hasDirectiveImprint(this.getOwner())) return;
            if (skill == null) {
                ci.cancel();
                return;
            }
            ManasSkillInstance astral = AstralLightHelper.astralInstance(this.getOwner());
            if (astral == null) {
                ci.cancel();
                return;
            }
            ResourceLocation imprinted = AstralLightHelper.getImprintedId(astral);
            if (imprinted == null || !imprinted.equals(skill.getRegistryName())) {
                ci.cancel();
            }
        }
    }

    @Inject(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$directivePresetSkill(ManasSkill skill, CallbackInfoReturnable<Boolean> cir) {
        // An original true is kept; the check is only widened.
        if (cir.getReturnValueZ()) return;
        LivingEntity owner = this.getOwner();
        if (!AstralLightHelper.hasDirectiveImprint(owner)) return;

        // Preset 8, slot 2 is read whatever preset is active, and the skill is compared by
        // reference.
        AbilitySlot slot = this.getAbilitySlot(8, 2);
        if (slot.getSkill() == skill) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;I)Z",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$directivePresetSkillMode(ManasSkill skill, int mode, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return;
        LivingEntity owner = this.getOwner();
        if (!AstralLightHelper.hasDirectiveImprint(owner)) return;

        AbilitySlot slot = this.getAbilitySlot(8, 2);
        // The mode must also match for the result to become true.
        if (slot.getSkill() == skill && slot.getMode() == mode) {
            cir.setReturnValue(true);
        }
    }
}
