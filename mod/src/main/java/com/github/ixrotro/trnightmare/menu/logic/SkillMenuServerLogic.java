/*
 * Runs a menu action for any given ability through SkillMenuHelper and applies the common effects
 * only when it reports success: dirty marking, a cast sound to the player and closing the
 * container.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * Generic server handler for skill menu actions. Delegates to {@link SkillMenuHelper}.
 */
public final class SkillMenuServerLogic {
    private SkillMenuServerLogic() {
    }

    public static void execute(ServerPlayer player, ManasSkill ability, int menuMode, ResourceLocation skillId) {
        if (!SkillMenuHelper.executeMenuAction(player, ability, menuMode, skillId)) return;
        // If no menu instance is found, nothing is marked dirty, but the sound still plays and the
        // menu still closes.
        SkillMenuHelper.findMenuInstance(player, ability).ifPresent(inst -> {
            SkillAPI.getSkillsFrom(player).markDirty();
            inst.markDirty();
        });
        player.playNotifySound(
                TensuraSoundEvents.GENERIC_CAST.get(),
                SoundSource.PLAYERS,
                1.0f,
                1.0f);
        player.closeContainer();
    }
}
