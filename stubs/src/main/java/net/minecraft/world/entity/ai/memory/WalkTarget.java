// Stand-in for Minecraft's WalkTarget: where a brain wants to walk, how fast and how close.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final Vec3 target;
    private final float speedModifier;
    private final int closeEnoughDist;
    public WalkTarget(Vec3 target, float speed, int closeEnough) { this.target = target; this.speedModifier = speed; this.closeEnoughDist = closeEnough; }
    public WalkTarget(BlockPos pos, float speed, int closeEnough) { this(Vec3.atBottomCenterOf(pos), speed, closeEnough); }
    public Vec3 getTarget() { return target; }
    public float getSpeedModifier() { return speedModifier; }
}
