/*
 * Runs a menu action on the player's Arroganz skill on the server. It finds the Arroganz instance
 * through ArroganzHelper and sends the menu mode to a create or duplicate helper call. On success
 * it marks the instance and the player's skill storage dirty, plays a cast sound to that player
 * and closes the open container. Nothing happens on the client, for a null skill id, or when the
 * player holds no Arroganz instance.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class ArroganzMenuServerLogic {
    private ArroganzMenuServerLogic() {
    }

    public static void execute(ServerPlayer player, int menuMode, ResourceLocation skillId) {
        if (player.level().isClientSide() || skillId == null) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance inst = ArroganzHelper.findArroganzInstance(player);
        if (inst == null) {
            return;
        }
        // Modes 0 and 1 both take the create path and mode 2 duplicates; any other mode gives
        // false, so nothing is saved and the menu stays open.
        boolean ok;
        switch (menuMode) {
            case 0 ->
                    ok = ArroganzHelper.createFromArroganz(player, inst, skillId);
            case 1 ->
                    ok = ArroganzHelper.createFromArroganz(player, inst, skillId);
            case 2 ->
                    ok = ArroganzHelper.duplicateFromArroganz(player, inst, skillId);
            default ->
                    ok = false;
        }
        if (ok) {
            inst.markDirty();
            storage.markDirty();
            player.playNotifySound(
                    TensuraSoundEvents.GENERIC_CAST.get(),
                    SoundSource.PLAYERS,
                    1.0f,
                    1.0f);
            player.closeContainer();
        }
    }
}
