// Stand-in for Minecraft's MouseHandler: the cursor and button state the host sets.
package net.minecraft.client;

public class MouseHandler {
    public double x, y;
    public boolean left, right, grabbed;
    public double xpos() { return x; }
    public double ypos() { return y; }
    public boolean isLeftPressed() { return left; }
    public boolean isRightPressed() { return right; }
}
