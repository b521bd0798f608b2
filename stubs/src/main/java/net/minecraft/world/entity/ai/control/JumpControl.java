// Stand-in for Minecraft's JumpControl: makes a mob jump on its next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl implements Control {
    private final Mob mob;
    protected boolean jump;
    public JumpControl(Mob mob) { this.mob = mob; }
    public void jump() { jump = true; }
    public void tick() { mob.setJumping(jump); jump = false; }
}
