/*
 * Adds two presence-sense x-ray providers to Tensura's shared SkillClientUtils.XRAY_TYPES list,
 * one for treasure blocks and one for trap blocks. Each provider is a function of the player that
 * returns null unless the player's presence-sense mode matches its own. When the mode matches, it
 * builds an XrayType that matches a block state by looking up the block's registered name in the
 * list given to register.
 */
package com.github.ixrotro.trnightmare.client;

import io.github.manasmods.tensura.ability.SkillClientUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;

/** Registers the Treasure/Trap presence-sense x-ray types. */
public final class PresenceSenseXrayClient {
    private PresenceSenseXrayClient() {
    }

    /**
     * Each call appends two more entries, so calling register twice lists each provider twice. The
     * lambdas keep references to the given lists, so later changes to those lists affect matching.
     */
    public static void register(List<String> treasureBlocks, List<String> surpriseBlocks) {
        SkillClientUtils.XRAY_TYPES.add(treasureXray(treasureBlocks));
        SkillClientUtils.XRAY_TYPES.add(trapXray(surpriseBlocks));
    }

    private static Function<Player, SkillClientUtils.XrayType> treasureXray(List<String> treasureBlocks) {
        return player -> {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            if (data.getPresenceSenseMode() != TensuraPlayerStorage.PresenceSenseMode.TREASURES.getId()) {
                return null;
            }
            // The cast to int applies to the attribute value before the integer halving. For
            // example, 15.9 becomes 15, then 7.
            return new SkillClientUtils.XrayType(
                    state -> treasureBlocks.contains(state.getBlockHolder().getRegisteredName()),
                    (int) player.getAttributeValue(TensuraAttributes.PRESENCE_SENSE_RADIUS) / 2,
                    1.0F, 0.84F, 0.0F, 1.0F);
        };
    }

    private static Function<Player, SkillClientUtils.XrayType> trapXray(List<String> surpriseBlocks) {
        return player -> {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            if (data.getPresenceSenseMode() != TensuraPlayerStorage.PresenceSenseMode.TRAPS.getId()) {
                return null;
            }
            return new SkillClientUtils.XrayType(
                    state -> surpriseBlocks.contains(state.getBlockHolder().getRegisteredName()),
                    (int) player.getAttributeValue(TensuraAttributes.PRESENCE_SENSE_RADIUS) / 2,
                    1.0F, 0.0F, 0.0F, 1.0F);
        };
    }
}
