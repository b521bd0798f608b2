/*
 * Client-side handlers that the packets in this package call after their work is queued onto the
 * game thread. One copies server-sent capability NBT onto a player entity found by id in the
 * loaded level. The other opens the Arroganz selection screen for a skill the local player holds.
 * Each returns quietly when its level, player or skill is absent.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.client.screen.LuciferScreenArroganz;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

class ClientAccess {
    /**
     * Cached client instance used by updatePlayerCapability; handleOpenArroganzMenu calls
     * Minecraft.getInstance() itself instead.
     */
    static final Minecraft minecraft = Minecraft.getInstance();

    private ClientAccess() {}

    static void updatePlayerCapability(int entityId, CompoundTag data) {
        if (minecraft.level == null) {
            return;
        }

        Entity player = minecraft.level.getEntity(entityId);

        if (player instanceof Player unwrappedPlayer) {
            NightmarePlayerCapability.getFrom(unwrappedPlayer)
                    .ifPresent(h -> h.deserializeNBT(unwrappedPlayer.registryAccess(), data));
            // Recomputes the entity's size once the new capability data has been applied.
            unwrappedPlayer.refreshDimensions();
        }
    }

    public static void handleOpenArroganzMenu(OpenSubArroganzAbilitySelectionMenuPayload msg) {
        LocalPlayer player = Minecraft.getInstance().player;


        // A payload addressed to any other entity id is ignored, so the menu only opens for the
        // player it was sent for.
        if (player == null || player.getId() != msg.entityId())
            return;

        Optional<ManasSkillInstance> inst = SkillAPI.getSkillsFrom(player).getSkill(msg.skill());
        inst.ifPresent(i -> Minecraft.getInstance().setScreen(new LuciferScreenArroganz<>(i.getSkill())));
    }
}
