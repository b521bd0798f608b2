// Stand-in for Tensura's MenuHelper: small menu messages.
package io.github.manasmods.tensura.util;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MenuHelper {
    private MenuHelper() {}

    public static void sendComingSoonMessage(LivingEntity entity, String feature) {
        if (entity instanceof Player player) player.displayClientMessage(Component.translatable("tensura.message.coming_soon", feature), true);
    }
}
