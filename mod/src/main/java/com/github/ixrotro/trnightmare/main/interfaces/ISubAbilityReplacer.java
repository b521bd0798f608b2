/*
 * Contract for skills that swap out another skill's sub-ability. Implementers supply the cooldown,
 * the mastery gain and the replacement itself, and may override alreadyReplaced. openHandlerMenu
 * opens a SkillCreationMenu built from SkillUpgradeUtils.handlerList for the source skill and
 * given mode.
 */
package com.github.ixrotro.trnightmare.main.interfaces;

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
import net.minecraft.world.entity.player.Player;

public interface ISubAbilityReplacer {
    int getReplacementCooldown(ManasSkillInstance source, Player player);
    void masteryOnReplace(ManasSkillInstance source, Player player);
    void onReplaceSubAbility(ManasSkillInstance source, Player player, ManasSkillInstance target);
    /**
     * The default reports true for every skill, so implementers that track replacements must
     * override it.
     */
    default boolean alreadyReplaced(ManasSkillInstance source, Player player, ManasSkill skill) {
        return true;
    }
    default void openHandlerMenu(ManasSkillInstance source, ServerPlayer player, int mode){
        // The server builds the menu from handlerList, and the buffer carries skill id, mode and
        // that same list in this order so the client can build its matching menu.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((containerId, inventory, menuPlayer) -> new SkillCreationMenu(containerId, source.getSkill(), mode, SkillUpgradeUtils.handlerList(source, player)), source.getDisplayName()), (buffer) -> {
            buffer.writeResourceLocation(source.getSkillId());
            buffer.writeInt(mode);
            buffer.writeCollection(SkillUpgradeUtils.handlerList(source, player), FriendlyByteBuf::writeResourceLocation);
        });
        // playNotifySound sends the sound to this player alone, not to players nearby.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }
}
