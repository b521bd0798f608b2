/*
 * Implementers provide a replacement cooldown, the step run when another skill instance is
 * replaced, and a mastery hook for that moment. The default alreadyReplaced reports true for any
 * skill. openHandlerMenu opens a SkillCreationMenu for the given slot on the server, listing the
 * handlers from SkillUpgradeUtils.handlerList. It sends the skill id, the slot and that list to
 * the client in the menu's extra buffer, then plays a spatial storage sound to the player.
 */
package com.github.ixrotro.trnightmare.ability.api;

import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public interface ISubAbilityReplacer {
    int getReplacementCooldown(ManasSkillInstance myInstance, Player player);

    /**
     * Returns true for every skill unless overridden, so callers see any target as already
     * replaced.
     */
    default boolean alreadyReplaced(ManasSkillInstance myInstance, Player player, ManasSkill toReplace){
        return true;
    }

    void onReplaceSubAbility(ManasSkillInstance instance, Player player, ManasSkillInstance toReplace);

    void masteryOnReplace(ManasSkillInstance myInstance, Player player);

    default void openHandlerMenu(ManasSkillInstance instance, ServerPlayer serverPlayer, int slot) {
        // handlerList is called once for the server-side menu and again for the buffer, so both
        // calls must yield the same list for server and client to agree.
        MenuRegistry.openExtendedMenu(serverPlayer, new SimpleMenuProvider(
                (int i, Inventory inventory, Player player) -> new SkillCreationMenu(i, instance.getSkill(), slot, SkillUpgradeUtils.handlerList(instance, serverPlayer)),
                instance.getDisplayName()
        ), (newBuffer) -> {
            // The client rebuilds the menu from this buffer, so the write order (id, then int
            // slot, then the list) must match the order it is read back.
            newBuffer.writeResourceLocation(instance.getSkillId());
            newBuffer.writeInt(slot);
            newBuffer.writeCollection(SkillUpgradeUtils.handlerList(instance, serverPlayer), FriendlyByteBuf::writeResourceLocation);
        });
        serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }
}
