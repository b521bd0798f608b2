// Stand-in for Minecraft's EntityDimensions: width, height and eye height of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's record, this one has no attachments component, so no attachment points are
 * kept or scaled.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, h * 0.85f, false); }
    public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, h * 0.85f, true); }
    public AABB makeBoundingBox(Vec3 v) { return makeBoundingBox(v.x, v.y, v.z); }
    public AABB makeBoundingBox(double x, double y, double z) { float w = width / 2; return new AABB(x - w, y, z - w, x + w, y + height, z + w); }
    public EntityDimensions scale(float f) { return scale(f, f); }
    public EntityDimensions scale(float fw, float fh) { return fixed || fw == 1 && fh == 1 ? this : new EntityDimensions(width * fw, height * fh, eyeHeight * fh, false); }
    public EntityDimensions withEyeHeight(float h) { return new EntityDimensions(width, height, h, fixed); }
}
