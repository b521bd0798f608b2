// Stand-in for Minecraft's Camera: position, rotation and entity the host sets.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.material.FogType;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    public Vec3 position = Vec3.ZERO;
    public float xRot, yRot;
    public Entity entity;
    public boolean detached;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return rotation.transform(new Vector3f(0, 0, -1)); }
    public FogType fluidInCamera = FogType.NONE;
    public FogType getFluidInCamera() { return fluidInCamera; }
    /**
     * Takes the position and angles as given; Minecraft's setup works them out from the entity,
     * the partial tick and any third-person offset.
     */
    public void setup(Entity e, Vec3 pos, float yRot, float xRot) {
        this.entity = e; this.position = pos; this.yRot = yRot; this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0f);
    }
}
