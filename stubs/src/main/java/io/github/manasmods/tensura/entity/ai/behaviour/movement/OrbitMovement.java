// Stand-in for Tensura's OrbitMovement: flying mobs circle a meeting point (kept in their persistent data).
package io.github.manasmods.tensura.entity.ai.behaviour.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public final class OrbitMovement {
    private OrbitMovement() {}

    public static void setDefaultMeetingPoint(Mob mob, BlockPos pos) { mob.getPersistentData().putLong("TensuraMeetingPoint", pos.asLong()); }
}
