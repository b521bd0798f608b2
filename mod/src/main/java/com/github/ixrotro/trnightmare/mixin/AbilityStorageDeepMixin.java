/*
 * When the owner has deep storage, as reported by UltimateDeepStorageHelper, the active preset is
 * stretched so that slots 3 to 5 resolve to slots 0 to 2 of the following preset, and any skill
 * placed in that following preset counts as being in the active preset. Slot lookups are
 * redirected at HEAD. The slot-indexed presence check is answered at HEAD for slots 3 to 5. The
 * two skill-only presence checks run at RETURN and can only turn a false result into true. Without
 * deep storage, every injection leaves the original behaviour in place.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.util.UltimateDeepStorageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityStorage.class, remap = false)
public abstract class AbilityStorageDeepMixin {

    @Shadow protected abstract LivingEntity getOwner();
    @Shadow public abstract int getActivePreset();
    @Shadow public abstract AbilitySlot getAbilitySlot(int preset, int slot);
    @Shadow public abstract List<AbilitySlot> getAbilitySlots(int preset);

    /**
     * Only the single-argument lookup is redirected; the two-argument getAbilitySlot shadowed
     * above is called directly, so reading the next preset does not loop back through this hook.
     */
    @Inject(method = "getAbilitySlot(I)Lio/github/manasmods/tensura/storage/ability/AbilitySlot;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$remapDeepAbilitySlot(int slot, CallbackInfoReturnable<AbilitySlot> cir) {
        LivingEntity owner = this.getOwner();
        boolean hasDeep = UltimateDeepStorageHelper.hasDeepStorage(owner);

        if (slot >= 3 && slot <= 5 && hasDeep) {
            // Taking the sum modulo 9 wraps past the last preset. For example, with active preset
            // 8 and slot 4, the next preset is (8+1)%9 = 0 and the sub-slot is 1, so preset 0,
            // slot 1 is returned.
            int nextPreset = (this.getActivePreset() + 1) % 9;
            int subSlot = slot - 3;
            AbilitySlot mapped = this.getAbilitySlot(nextPreset, subSlot);
            cir.setReturnValue(mapped);
        }
    }

    /**
     * For slots 3 to 5 with deep storage, a match on the mapped slot forces true. A mismatch does
     * not cancel, so the original method still decides.
     */
    @Inject(method = "isAbilityInActivePreset(ILio/github/manasmods/manascore/skill/api/ManasSkill;I)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$extraKeyIndices(int slot, ManasSkill skill, int mode, CallbackInfoReturnable<Boolean> cir) {

        if (slot >= 3 && slot <= 5) {
            if (!UltimateDeepStorageHelper.hasDeepStorage(this.getOwner())) {
                return;
            }
            int next = (this.getActivePreset() + 1) % 9;
            AbilitySlot s = this.getAbilitySlot(next, slot - 3);
            // The skill is compared by reference, and the mode must match exactly.
            if (s.getSkill() == skill && s.getMode() == mode) {
                cir.setReturnValue(true);
            }
            return;
        }
    }

    @Inject(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$linkedPresetSkill(ManasSkill skill, CallbackInfoReturnable<Boolean> cir) {

        // A true result from the active preset is kept as is. The next preset is scanned only when
        // the original check found nothing.
        if (cir.getReturnValueZ()) return;
        LivingEntity owner = this.getOwner();
        if (!UltimateDeepStorageHelper.hasDeepStorage(owner)) return;
        int next = (this.getActivePreset() + 1) % 9;
        for (AbilitySlot slot : this.getAbilitySlots(next)) {
            if (slot.getSkill() == skill) {
                cir.setReturnValue(true);
                return;
            }
        }
    }

    /**
     * This is the same widening as above, but the slot in the next preset must also hold the
     * requested mode.
     */
    @Inject(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;I)Z",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$linkedPresetSkillMode(ManasSkill skill, int mode, CallbackInfoReturnable<Boolean> cir) {

        if (cir.getReturnValueZ()) return;
        LivingEntity owner = this.getOwner();
        if (!UltimateDeepStorageHelper.hasDeepStorage(owner)) return;
        int next = (this.getActivePreset() + 1) % 9;
        for (AbilitySlot slot : this.getAbilitySlots(next)) {
            if (slot.getSkill() == skill && slot.getMode() == mode) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
