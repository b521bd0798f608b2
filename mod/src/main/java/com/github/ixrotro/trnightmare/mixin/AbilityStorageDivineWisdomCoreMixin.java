/*
 * Lets the Divine Wisdom Core skill pass AbilityStorage's mode-aware active-preset checks through
 * the check that takes no mode. Both hooks leave the original answer alone when it is already
 * true, when the skill is another one, or when the owner is not a player that
 * DivineWisdomCoreHelper.isManasRace accepts. Only in the remaining case is the answer recomputed,
 * so a true result is never turned into false.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AbilityStorage.class, remap = false)
public abstract class AbilityStorageDivineWisdomCoreMixin {

    /**
     * Shadowed so the hooks can read the storage's owning entity, which may be a non-player.
     */
    @Shadow
    protected abstract LivingEntity getOwner();
    @Shadow
    public abstract boolean isAbilityInActivePreset(ManasSkill manasSkill);
    @Shadow
    public abstract boolean isAbilityInActivePreset(int presetID, ManasSkill manasSkill);

    @ModifyReturnValue(method = "isAbilityInActivePreset(Lio/github/manasmods/manascore/skill/api/ManasSkill;I)Z", at = @At("RETURN"), remap = false)
    private boolean trnightmare$dwcPresetMode(boolean original, ManasSkill manasSkill, int mode) {
        // The skill is compared by reference with the registered instance, so only that exact
        // registry object qualifies.
        if (original || manasSkill != IntrinsicSkills.DIVINE_WISDOM_CORE.get()) return original;
        LivingEntity livingEntity = this.getOwner();
        if (!(livingEntity instanceof Player player)) return original;
        if (!DivineWisdomCoreHelper.isManasRace(player)) return original;
        // The requested mode is dropped: the skill counts as active whenever the mode-less check
        // finds it in the active preset.
        return this.isAbilityInActivePreset(manasSkill);
    }

    @ModifyReturnValue(method = "isAbilityInActivePreset(ILio/github/manasmods/manascore/skill/api/ManasSkill;I)Z", at = @At("RETURN"), remap = false)
    private boolean trnightmare$dwcPresetSlotMode(boolean original, int presetId, ManasSkill manasSkill, int mode) {
        if (original || manasSkill != IntrinsicSkills.DIVINE_WISDOM_CORE.get()) return original;
        LivingEntity livingEntity = this.getOwner();
        if (!(livingEntity instanceof Player player)) return original;
        if (!DivineWisdomCoreHelper.isManasRace(player)) return original;
        // Same fallback for the slot form, keeping the caller's preset id and dropping only the
        // mode.
        return this.isAbilityInActivePreset(presetId, manasSkill);
    }
}
