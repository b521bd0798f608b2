// Stand-in for Minecraft's BodyRotationControl: keeps a mob's body turned with its head.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;
    public BodyRotationControl(Mob mob) { this.mob = mob; }
    public void clientTick() { mob.yBodyRot = mob.getYRot(); }
}
