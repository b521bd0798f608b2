package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.plant.VineTrapEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the grasp of {@link VineTrapEntity}s: each vine leaves its anchor on
 * a Bezier arc toward the target, then coils up the target's body as an
 * upright helix. The vine is drawn as a camera-facing, textured ribbon that
 * grows in along its length with {@link VineTrapEntity#growth}.
 */
public class VineTrapRenderer extends EntityRenderer<VineTrapEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/plant/vine.png");
    /**
     * No culling, because the quad winding follows the camera-derived side vector and either face
     * may end up toward the viewer.
     */
    private static final RenderType RENDER_TYPE = RenderType.entityCutoutNoCull(TEXTURE);

    /** Full rope half-width; the tip narrows to a quarter of it. */
    private static final float HALF_WIDTH = 0.17f;
    /** Arc length (blocks) over which the texture tiles once. */
    private static final double TEXTURE_LENGTH = 0.68f;

    /** Arc length (blocks) over which the visible tip narrows. */
    private static final double TIP_TAPER_LENGTH = 0.6;

    /**
     * The path holds RISE_SEGMENTS + COIL_SEGMENTS + 1 points, here 51.
     */
    private static final int RISE_SEGMENTS = 20;
    private static final int COIL_SEGMENTS = 30;

    /** Helix turns around the target. */
    private static final double COIL_TURNS = 1.75;
    /** Extra helix radius over half the target's width. */
    private static final double COIL_GAP = 0.12;
    /** Helix Y extent as a fraction of the target's height. */
    private static final double COIL_START = 0.08;
    private static final double COIL_END = 0.85;

    /** One full turn in radians. */
    private static final double FULL_TURN = Math.PI * 2;

    public VineTrapRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(VineTrapEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(VineTrapEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        LivingEntity target = entity.getTarget();
        float growth = entity.growth(partialTick);
        List<Vec3> anchors = entity.getAnchors();
        // Without a target, with no growth or with no anchors there is nothing to draw. The empty
        // check also keeps the phase division by count away from zero.
        if (target == null || growth <= 0 || anchors.isEmpty()) return;

        // The pose is already at the entity, so the target's feet, the anchors and the camera are
        // all made relative to this origin.
        Vec3 origin = entity.getPosition(partialTick);
        Vec3 feet = target.getPosition(partialTick).subtract(origin);
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(origin);
        double height = target.getBbHeight();
        double radius = target.getBbWidth() * 0.5 + COIL_GAP;

        VertexConsumer vc = buffers.getBuffer(RENDER_TYPE);
        PoseStack.Pose last = pose.last();

        int count = anchors.size();
        for (int i = 0; i < count; i++) {
            // Even spread around the target plus a per-vine offset, and a
            // height shift cycling every three vines.
            double phase = FULL_TURN * i / count + i * 0.6;
            // Vines 0, 1 and 2 get a shift of 0, 0.06 and 0.12 of the target's height.
            double heightShift = (i % 3) * 0.06;
            List<Vec3> path = path(anchors.get(i).subtract(origin), feet, height, radius, phase, heightShift,
                    entity.isFromCaster());
            ribbon(vc, last, path, growth, camera, light);
        }
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Anchor to body: a Bezier arc meeting the helix's start, then the helix itself. */
    private static List<Vec3> path(Vec3 anchor, Vec3 feet, double height, double radius,
                                   double phase, double heightShift, boolean fromCaster) {
        List<Vec3> points = new ArrayList<>(RISE_SEGMENTS + COIL_SEGMENTS + 1);
        double sweep = FULL_TURN * COIL_TURNS;
        Vec3 coilStart = helix(feet, height, radius, phase, 0, sweep, heightShift);
        Vec3 outward = new Vec3(Math.cos(phase), 0, Math.sin(phase));
        // The helix direction at its start is taken from a small finite step to u = 0.02.
        Vec3 tangent = helix(feet, height, radius, phase, 0.02, sweep, heightShift)
                .subtract(coilStart).normalize();

        Vec3 c1;
        if (fromCaster) {
            // Thrown from the caster: the first handle sits a third of the way
            // toward the coil, lifted above the line.
            c1 = anchor.add(coilStart.subtract(anchor).scale(0.35)).add(0, 0.8, 0);
        } else {
            // Local spawn: the first handle rises straight above the anchor.
            c1 = anchor.add(0, Math.max(0.8, (coilStart.y - anchor.y) * 0.6 + 0.6), 0);
        }
        // The second handle lines the arc up with the helix tangent at its entry.
        Vec3 c2 = coilStart.subtract(tangent.scale(0.9)).add(outward.scale(0.5));
        // This stops short of t = 1, because the coil loop adds coilStart as its first point and a
        // repeat would give a zero-length segment.
        for (int k = 0; k < RISE_SEGMENTS; k++) {
            points.add(bezier(anchor, c1, c2, coilStart, (double) k / RISE_SEGMENTS));
        }

        // The bound is inclusive so that u = 1, the helix end, is reached.
        for (int k = 0; k <= COIL_SEGMENTS; k++) {
            points.add(helix(feet, height, radius, phase, (double) k / COIL_SEGMENTS, sweep, heightShift));
        }
        return points;
    }

    /**
     * Upright helix at parameter {@code u} (0 = start, 1 = end): the radius
     * narrows slightly and Y climbs from {@link #COIL_START} to
     * {@link #COIL_END} of the height, offset by {@code heightShift}.
     */
    private static Vec3 helix(Vec3 feet, double height, double radius, double phase,
                              double u, double sweep, double heightShift) {
        double angle = phase + u * sweep;
        // The radius shrinks to 88% at the end. For example, 0.42 becomes about 0.37.
        double r = radius * (1 - 0.12 * u);
        // For a target 1.8 tall with no shift, Y runs from 0.144 to 1.53. A 0.12 shift ends it at
        // 0.97 of the height.
        double y = height * (COIL_START + heightShift + (COIL_END - COIL_START) * u);
        return feet.add(Math.cos(angle) * r, y, Math.sin(angle) * r);
    }

    private static Vec3 bezier(Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3, double t) {
        double u = 1 - t;
        return c0.scale(u * u * u)
                .add(c1.scale(3 * u * u * t))
                .add(c2.scale(3 * u * t * t))
                .add(c3.scale(t * t * t));
    }

    /**
     * Draws the path as a camera-facing quad strip, cut off at {@code growth}
     * of its total length, with the texture tiled every
     * {@link #TEXTURE_LENGTH} blocks along it.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, List<Vec3> path,
                               float growth, Vec3 camera, int light) {
        int n = path.size();

        // These are cumulative arc lengths, with lengths[0] = 0.
        double[] lengths = new double[n];
        for (int k = 1; k < n; k++) {
            lengths[k] = lengths[k - 1] + path.get(k).distanceTo(path.get(k - 1));
        }
        double visible = lengths[n - 1] * growth;
        // A near-zero visible length would give only degenerate quads.
        if (visible <= 0.001) return;

        Vec3 prevPoint = path.get(0);
        Vec3 prevSide = side(path, 0, prevPoint, camera, width(0, visible));
        double prevLength = 0;

        for (int k = 1; k < n; k++) {
            Vec3 point = path.get(k);
            double length = lengths[k];
            boolean last = length >= visible;
            if (last) {
                // The last segment is clipped at the visible length. The max() keeps a zero-length
                // segment from dividing by zero.
                double f = (visible - lengths[k - 1]) / Math.max(1e-6, length - lengths[k - 1]);
                point = path.get(k - 1).lerp(point, f);
                length = visible;
            }
            // The side vector of a clipped point still uses the path tangent around point k.
            Vec3 side = side(path, k, point, camera, width(length, visible));

            // V uses the cumulative length, so the texture runs on seamlessly across segments. For
            // example, at 1.36 blocks v = 2.
            float v0 = (float) (prevLength / TEXTURE_LENGTH);
            float v1 = (float) (length / TEXTURE_LENGTH);
            // The quad runs prev-left, prev-right, cur-right, cur-left, so successive quads share
            // an edge.
            vertex(vc, pose, prevPoint.subtract(prevSide), 0f, v0, light);
            vertex(vc, pose, prevPoint.add(prevSide), 1f, v0, light);
            vertex(vc, pose, point.add(side), 1f, v1, light);
            vertex(vc, pose, point.subtract(side), 0f, v1, light);

            if (last) break;
            prevPoint = point;
            prevSide = side;
            prevLength = length;
        }
    }

    /**
     * Half-width at a length along the visible rope: full width, narrowing to
     * a quarter over the final {@link #TIP_TAPER_LENGTH}.
     */
    private static double width(double length, double visible) {
        double toTip = visible - length;
        // Half-width is 0.0425 at the tip and reaches the full 0.17 at 0.45 blocks from the tip.
        return HALF_WIDTH * Mth.clamp(0.25 + toTip / TIP_TAPER_LENGTH, 0.25, 1.0);
    }

    private static Vec3 side(List<Vec3> path, int k, Vec3 point, Vec3 camera, double halfWidth) {
        // This is a central difference, clamped to one-sided at both ends of the path.
        Vec3 tangent = path.get(Math.min(path.size() - 1, k + 1))
                .subtract(path.get(Math.max(0, k - 1)));
        // The result is perpendicular to both the rope and the line of sight, so the ribbon faces
        // the camera.
        Vec3 side = tangent.cross(point.subtract(camera));
        // Looking along the tangent makes the cross product degenerate; fall
        // back to a horizontal perpendicular, then to a fixed X offset.
        if (side.lengthSqr() < 1e-10) {
            side = tangent.cross(new Vec3(0, 1, 0));
        }
        if (side.lengthSqr() < 1e-10) return new Vec3(halfWidth, 0, 0);
        return side.normalize().scale(halfWidth);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, int light) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
