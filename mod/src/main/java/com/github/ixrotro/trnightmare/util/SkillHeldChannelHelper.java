package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;

/** Shared held-time display math for skills that channel internally from their own NBT counter. */
public final class SkillHeldChannelHelper {
    private SkillHeldChannelHelper() {
    }

    public static void reset(ManasSkillInstance instance, String tagKey) {
        instance.getOrCreateTag().putInt(tagKey, 0);
    }

    /** Advances the held-seconds counter and shows it once per whole second of {@code heldTicks}. */
    public static void tickChannel(Player player, ManasSkillInstance instance, int heldTicks,
                                   int requiredTicks, String heldSecondsTag) {
        // Acts only on whole seconds, i.e. every 20 held ticks.
        if (heldTicks % 20 != 0) return;

        CompoundTag tag = instance.getOrCreateTag();
        int seconds = tag.getInt(heldSecondsTag);
        // At tick 0 the counter is shown without counting, so a freshly reset channel displays 0.
        if (heldTicks > 0) {
            tag.putInt(heldSecondsTag, ++seconds);
        }
        // Example: requiredTicks 100 shows 5. Anything under 20 ticks shows at least 1.
        int requiredSeconds = Math.max(1, requiredTicks / 20);
        // The true flag puts the message in the action bar, not the chat.
        player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", seconds, requiredSeconds)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        instance.markDirty();
    }
}
