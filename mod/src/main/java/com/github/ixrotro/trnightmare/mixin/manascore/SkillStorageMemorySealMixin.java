/*
 * Keeps sealed skills out of an entity's skill storage. learnSkill answers false and updateSkill
 * is cancelled when MemorySkillSealHelper reports the skill id as sealed for the storage owner.
 * Both checks stand aside whenever MemorySkillSealHelper.isRestoringSkill() is true.
 */
package com.github.ixrotro.trnightmare.mixin.manascore;

import com.github.ixrotro.trnightmare.util.MemorySkillSealHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillStorage.class, remap = false)
public abstract class SkillStorageMemorySealMixin {

	@Shadow
	public abstract LivingEntity getOwner();

	@Shadow
	public abstract Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);

	@Inject(at = @At("HEAD"), method = "learnSkill", cancellable = true)
	private void trnightmare$blockLearningSealedSkill(ManasSkillInstance skill, MutableComponent displayName, CallbackInfoReturnable<Boolean> cir) {
		if (MemorySkillSealHelper.isRestoringSkill()) {
			return;
		}
		// A null skill or id is not checked against the seal and is left to learnSkill's own
		// handling.
		if (skill == null || skill.getSkillId() == null) {
			return;
		}
		if (MemorySkillSealHelper.isSkillSealed(this.getOwner(), skill.getSkillId())) {
			// Setting the return value at HEAD means the original learnSkill body never runs, so
			// nothing is stored.
			cir.setReturnValue(false);
		}
	}

	@Inject(at = @At("HEAD"), method = "updateSkill", cancellable = true)
	private void trnightmare$blockUpdatingSealedSkill(ManasSkillInstance updatedInstance, boolean fullSync, CallbackInfo ci) {
		if (MemorySkillSealHelper.isRestoringSkill()) {
			return;
		}
		if (updatedInstance == null || updatedInstance.getSkillId() == null) {
			return;
		}
		// An update to a skill the storage already holds always goes through. Only an update that
		// would add an entry not yet present is checked, so a sealed id with no existing entry is
		// cancelled.
		if (this.getSkill(updatedInstance.getSkillId()).isPresent()) {
			return;
		}
		if (MemorySkillSealHelper.isSkillSealed(this.getOwner(), updatedInstance.getSkillId())) {
			ci.cancel();
		}
	}
}
