// Stand-in for Minecraft's ItemTransform: a display rotation (degrees), translation and scale applied to a pose.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));
    public final Vector3f rotation, translation, scale;
    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) { this.rotation = rotation; this.translation = translation; this.scale = scale; }
    public void apply(boolean leftHand, PoseStack pose) {
        if (this == NO_TRANSFORM) return;
        float s = leftHand ? -1f : 1f;
        pose.translate(s * translation.x, translation.y, translation.z);
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x), (float) Math.toRadians(s * rotation.y), (float) Math.toRadians(s * rotation.z)));
        pose.scale(scale.x, scale.y, scale.z);
    }
}
