// Stand-in for Minecraft's ModelPart: a real tree of parts with pose, scale and visibility; rendering draws nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot, xScale = 1f, yScale = 1f, zScale = 1f;
    public boolean visible = true, skipDraw;
    public final List<Cube> cubes;
    public final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose p) { initialPose = p; }
    public void loadPose(PartPose p) {
        x = p.x; y = p.y; z = p.z; xRot = p.xRot; yRot = p.yRot; zRot = p.zRot;
        xScale = yScale = zScale = 1f;
    }
    public void copyFrom(ModelPart o) {
        xScale = o.xScale; yScale = o.yScale; zScale = o.zScale;
        xRot = o.xRot; yRot = o.yRot; zRot = o.zRot; x = o.x; y = o.y; z = o.z;
    }
    public boolean hasChild(String name) { return children.containsKey(name); }
    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }
    public boolean isEmpty() { return cubes.isEmpty(); }
    public Stream<ModelPart> getAllParts() { return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts)); }
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1f || yScale != 1f || zScale != 1f) pose.scale(xScale, yScale, zScale);
    }
    public void render(PoseStack pose, VertexConsumer vc, int light, int overlay) { render(pose, vc, light, overlay, -1); }
    /**
     * Pushes the pose and renders the children but never draws this part's own cubes, and
     * skipDraw, vc, light, overlay and color have no effect, unlike Minecraft, which writes each
     * cube's faces to vc unless skipDraw is set.
     */
    public void render(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (ModelPart c : children.values()) c.render(pose, vc, light, overlay, color);
        pose.popPose();
    }

    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public Cube(float x, float y, float z, float w, float h, float d) { minX = x; minY = y; minZ = z; maxX = x + w; maxY = y + h; maxZ = z + d; }
    }
}
