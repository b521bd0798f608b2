// Stand-in for Minecraft's Frustum: a view volume the host may bound with a box; unbounded it sees everything.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public AABB bounds;
    private double camX, camY, camZ;
    public void prepare(double x, double y, double z) { camX = x; camY = y; camZ = z; }
    public boolean isVisible(AABB box) { return bounds == null || bounds.intersects(box); }
}
