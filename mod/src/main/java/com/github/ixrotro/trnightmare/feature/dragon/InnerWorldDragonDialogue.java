/*
 * Builds the lines Inner World dragons speak: kill quotes chosen by a relation tier and a coin
 * flip, each shown in chat behind an aqua bracketed dragon name. send wraps any line with prefixed
 * before showing it.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/** Dialogue lines and reply formatting shared by Inner World dragon interactions. */
public final class InnerWorldDragonDialogue {
    private InnerWorldDragonDialogue() {
    }

    /** Picks one of two tiered kill lines: {@code trnightmare.inner_world.dragon.<id>.<tier>quoteN}. */
    public static Component randomKillLine(DragonType type, int rep, RandomSource random) {
        // Tiers by rep: up to 10 is bad (so -1 too), 11 to 50 neutral, 51 to 99 good, 100 and up
        // great; rep 60 with pick 2 gives the key ending in <id>.goodquote2.
        String tier = repTier(rep);
        int pick = random.nextInt(2) + 1;
        return Component.translatable(
                "trnightmare.inner_world.dragon." + type.id() + "." + tier + "quote" + pick
        );
    }

    public static MutableComponent prefixed(DragonType type, Component line) {
        return Component.literal("[" + type.chatName() + "] ").withStyle(ChatFormatting.AQUA)
                .append(line);
    }

    public static void send(Player player, DragonType type, Component line) {
        player.displayClientMessage(prefixed(type, line), false);
    }

    private static String repTier(int rep) {
        if (rep <= 10) {
            return "bad";
        }
        if (rep <= 50) {
            return "neutral";
        }
        if (rep <= 99) {
            return "good";
        }
        return "great";
    }
}
