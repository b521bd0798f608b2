// Stand-in for Minecraft's WalkAnimationState: limb swing speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;
    public void setSpeed(float s) { speed = s; }
    public void update(float target, float factor) { speedOld = speed; speed += (target - speed) * factor; position += speed; }
    public float speed() { return speed; }
    public float speed(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float position() { return position; }
    public float position(float partial) { return position - speed * (1 - partial); }
    public boolean isMoving() { return speed > 1.0E-5f; }
}
