// Stand-in for Tensura's ClientHelper: client-side view checks.
package io.github.manasmods.tensura.util.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientHelper {
    private ClientHelper() {}

    /** Whether the local player is in first-person view within {@code distance} blocks of the entity. */
    public static boolean isInFirstViewDistance(Entity entity, int distance) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.options.getCameraType().isFirstPerson() && mc.player.distanceTo(entity) <= distance;
    }
}
