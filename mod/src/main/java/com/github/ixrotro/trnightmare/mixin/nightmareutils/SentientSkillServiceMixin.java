/*
 * Narrows SentientSkillService.isBodyDoubleLike after its original check. A true result becomes
 * false for dragon clones, stage crew, angels, entities with either exemption flag in their
 * persistent data, and entity types in the trnightmare namespace whose path contains "angel" or
 * "seraph". A false result or a null target passes through unchanged, so the hook can only remove
 * entities from the body-double set and never adds any.
 */
package com.github.ixrotro.trnightmare.mixin.nightmareutils;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.shadowako.nightmareutils.service.SentientSkillService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SentientSkillService.class, remap = false)
public abstract class SentientSkillServiceMixin {

	@ModifyReturnValue(method = "isBodyDoubleLike", at = @At("RETURN"))
	private static boolean trnightmare$exemptSentientHold(boolean original, LivingEntity target) {
		if (!original || target == null) {
			return original;
		}
		if (target instanceof AbstractTrDragonCloneEntity) {
			return false;
		}
		if (target instanceof StageCrewEntity) {
			return false;
		}
		if (target instanceof AbstractTrAngelEntity) {
			return false;
		}
		// CompoundTag.getBoolean yields false for a missing key, so only entities explicitly
		// tagged true are exempted.
		if (target.getPersistentData().getBoolean("trnightmare_arelkos_sentient_clone")) {
			return false;
		}
		if (target.getPersistentData().getBoolean("trnightmare_raphael_nm_exempt")) {
			return false;
		}
		ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
		// Substring matching on the registry path also covers types the class checks above miss; a
		// path such as fallen_seraph would match.
		if (typeId != null && typeId.getNamespace().equals("trnightmare")) {
			String path = typeId.getPath();
			if (path.contains("angel") || path.contains("seraph")) {
				return false;
			}
		}
		return true;
	}
}
