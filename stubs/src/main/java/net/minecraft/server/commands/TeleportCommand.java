// Stand-in for Minecraft's TeleportCommand: moves an entity to a level and position (named by a mixin of this mod).
package net.minecraft.server.commands;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import java.util.Set;

public class TeleportCommand {
    private static void performTeleport(Entity target, ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) {
        target.teleportTo(level, x, y, z, rel, yRot, xRot);
    }
}
