/*
 * Charges a cost against a player's maximum aura rather than current aura, lowering the cap
 * permanently. pay refuses when the base maximum is below the cost and shows a red overlay
 * message. Otherwise it reduces the maximum and drains any current aura above the new cap.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class GilgameshMaxMpCost {
    private GilgameshMaxMpCost() {
    }

    public static boolean pay(Player player, double cost) {
        if (EnergyHelper.getBaseMaxAura(player) < cost) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.not_enough_ap")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        double nextMax = EnergyHelper.getBaseMaxAura(player) - cost;
        EnergyHelper.setMaxAura(player, nextMax);
        double current = TensuraStorages.getExistenceFrom(player).getAura();
        // Example: a maximum of 1000, a cost of 300 and a current aura of 900 give a new maximum
        // of 700 and drain 200.
        if (current > nextMax) {
            EnergyHelper.drainEnergy(player, null, current - nextMax, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);
        }
        return true;
    }
}
