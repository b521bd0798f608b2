/*
 * Keeps TrulyGodClassOwnership in step with skill changes. Unlocking a managed skill re-syncs the
 * player's owned skills, removing one drops the player as its owner, and on login the player is
 * checked and revoked if not an owner. The two skill listeners exist only once register has been
 * called.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class TrulyGodClassOwnershipHooks {

	private TrulyGodClassOwnershipHooks() {
	}

	public static void register() {
		SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
			// Non-server players, client-side levels or a missing server pass without touching
			// ownership.
			if (!(entity instanceof ServerPlayer player) || player.level().isClientSide() || player.getServer() == null) {
				return EventResult.pass();
			}
			ResourceLocation skillId = instance.getSkillId();
			TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
			if (ownership.isManagedSkill(skillId)) {
				ownership.syncOwnedSkills(player);
			}
			// Both listeners always return pass, so they never block the unlock or removal itself.
			return EventResult.pass();
		});

		SkillEvents.REMOVE_SKILL.register((instance, entity, message) -> {
			if (!(entity instanceof ServerPlayer player) || player.level().isClientSide() || player.getServer() == null) {
				return EventResult.pass();
			}
			ResourceLocation skillId = instance.getSkillId();
			TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
			if (ownership.isManagedSkill(skillId)) {
				ownership.removeOwner(skillId, player.getUUID());
			}
			return EventResult.pass();
		});
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Runs on every login; revokeIfNotOwner decides whether anything changes.
		TrulyGodClassOwnership.get(player.getServer()).revokeIfNotOwner(player);
	}
}
