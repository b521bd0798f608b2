// Stand-in for Minecraft's Input: the movement input state the host sets.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;
    public void tick(boolean slow, float slowFactor) {}
}
