/*
 * An extra skill with a single mode that opens a skill-storage menu for the server player who
 * presses it. A new permanent (non-temporary) instance calls SkillStorageHelper to consume the
 * owner's skills as soon as it is learned. The menu is built from one snapshot, which feeds both
 * the server menu and the data sent to the client. giftStoredSkill resolves a target entity and
 * leaves the rest to SkillStorageHelper.createFromStorage. A configurable list of gate skill ids
 * controls who may learn it.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.menu.SkillStorageMenu;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

public class SkillStorageSkill extends Skill implements SkillStorageHelper.SkillStorageHelperMarker {
	public static final int MODE_SELF = 0;
	private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/skill_storage.png");

	public SkillStorageSkill() {
		super(SkillType.EXTRA);
	}

	@Override
	public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
		// When gate skills are configured, one of them must be held permanently.
		NightmareExtraSkillConfig.SkillStorage cfg =
				ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).SkillStorage;
		// A null or empty gate list puts no limit on learning.
		if (cfg.allowedSkillIds == null || cfg.allowedSkillIds.isEmpty()) return true;
		for (String sid : cfg.allowedSkillIds) {
			// Malformed id strings parse to null and are skipped, as are ids missing from the
			// registry. A list made only of such entries reaches the final return false, so nobody
			// can learn the skill.
			ResourceLocation rid = ResourceLocation.tryParse(sid);
			if (rid == null) continue;
			ManasSkill ms = SkillAPI.getSkillRegistry().get(rid);
			if (ms != null && SkillUtils.hasSkillPermanently(entity, ms)) return true;
		}
		return false;
	}

	@Override
	public ResourceLocation getSkillIcon() {
		return ICON;
	}

	@Override
	public int getModes(ManasSkillInstance instance) {
		// There is only one mode, and nextMode always returns MODE_SELF, so scrolling never leaves
		// it.
		return 1;
	}

	@Override
	public String getModeId(ManasSkillInstance instance, int mode) {
		return "trnightmare.skill.mode.skill_storage";
	}

	public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
		return true;
	}

	@Override
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
		return MODE_SELF;
	}

	@Override
	public Component getModeName(ManasSkillInstance instance, int mode) {
		return Component.translatable("trnightmare.skill.mode.skill_storage");
	}

	@Override
	public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
		super.onLearnSkill(instance, entity);
		// Temporary instances never trigger the consumption of the owner's skills.
		if (!instance.isTemporarySkill()) {
			SkillStorageHelper.consumeAllSkillsOnObtainment(entity, instance);
		}
	}

	@Override
	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
		// Only a ServerPlayer in mode 0 gets the menu; other entities and modes do nothing.
		if (mode != MODE_SELF || !(entity instanceof ServerPlayer player)) return;
		openStorageMenu(instance, player);
	}

	public boolean openStorageMenu(ManasSkillInstance instance, ServerPlayer player) {
		// The snapshot is taken once, so the menu built on the server and the extra data written
		// to the buffer carry the same four lists.
		SkillStorageMenu.SkillStorageSnapshot snapshot = SkillStorageMenu.snapshot(player, instance);
		MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
				new SkillStorageMenu(containerId, instance.getSkill(), snapshot.stored(), snapshot.creation(), snapshot.update(), snapshot.duplication()),
				instance.getDisplayName()), buf -> {
			// The skill id is written first, then the stored, creation, update and duplication
			// lists. Whatever reads this buffer must read the values back in that order.
			buf.writeResourceLocation(instance.getSkillId());
			buf.writeCollection(snapshot.stored(), (writer, id) -> writer.writeResourceLocation(id));
			buf.writeCollection(snapshot.creation(), (writer, id) -> writer.writeResourceLocation(id));
			buf.writeCollection(snapshot.update(), (writer, id) -> writer.writeResourceLocation(id));
			buf.writeCollection(snapshot.duplication(), (writer, id) -> writer.writeResourceLocation(id));
		});
		player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
		// Always reports success once the menu request and sound have been sent.
		return true;
	}

	public boolean giftStoredSkill(ServerPlayer player, ManasSkillInstance instance, UUID targetUuid, ResourceLocation skillId) {
		// A matching UUID selects the player directly. Any other UUID is looked up only in the
		// player's own server level, and entities that are not LivingEntity resolve to null.
		LivingEntity target = player.getUUID().equals(targetUuid) ? player :
				player.serverLevel().getEntity(targetUuid) instanceof LivingEntity living ? living : null;
		// A missing or dead target returns false before storage is touched.
		if (target == null || !target.isAlive()) return false;
		return SkillStorageHelper.createFromStorage(player, instance, skillId, target);
	}
}
