/*
 * Lets the player pick one skill from a list and give it to a target, known by UUID and shown by
 * name, through the Skill Storage skill or the Shub Niggurath skill. Both sides build the list the
 * same way, sorted by resource path, so a button index picks the same skill on client and server.
 * Only the server carries out the gift.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SkillStorageGiveMenu extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final UUID targetUuid;
    private final String targetName;
    private final List<ManasSkill> skills;

    /**
     * Reads the ability id, target UUID, target name and skill ids in that order, so the sender
     * must write them in the same order.
     */
    public SkillStorageGiveMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(
                containerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readUUID(),
                buf.readUtf(),
                buf.readList(FriendlyByteBuf::readResourceLocation)
        );
    }

    public SkillStorageGiveMenu(int containerId, ManasSkill ability, UUID targetUuid, String targetName,
                                List<ResourceLocation> skills) {
        super(NightmareMenuTypes.SKILL_STORAGE_GIVE.get(), containerId);
        this.ability = ability;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        // Unknown ids are dropped after sorting, so indices count only skills found in the
        // registry.
        this.skills = skills.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(r -> SkillAPI.getSkillRegistry().get(r))
                .filter(Objects::nonNull)
                .toList();
    }

    public ManasSkill getAbility() {
        return ability;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public List<ManasSkill> getSkills() {
        return skills;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open while the player is alive; the target is not checked here.
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        // Indices outside the list go to the base class handling.
        if (slotIndex < 0 || slotIndex >= skills.size()) {
            return super.clickMenuButton(player, slotIndex);
        }
        // The client only reports the click, and the gift itself runs on the server.
        if (player.level().isClientSide()) {
            return true;
        }

        var storage = SkillAPI.getSkillsFrom(player);
        var instanceOpt = storage.getSkill(ability);
        // Fails if the player no longer holds the ability.
        if (instanceOpt.isEmpty() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        var skillId = SkillAPI.getSkillRegistry().getId(skills.get(slotIndex));
        if (skillId == null) {
            return false;
        }
        // The storage skill takes the target as an argument, and its result becomes the click
        // result.
        if (ability instanceof SkillStorageSkill skillStorage) {
            return skillStorage.giftStoredSkill(serverPlayer, instanceOpt.get(), targetUuid, skillId);
        }
        if (ability instanceof ShubNiggurathSkill) {
            // The Shub Niggurath path stores the target on the instance first, because the gifting
            // call that follows takes no target.
            ShubNiggurathHelper.setGiftTarget(instanceOpt.get(), targetUuid);
            return ShubNiggurathHelper.giftStoredSkill(serverPlayer, instanceOpt.get(), skillId);
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no item slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
