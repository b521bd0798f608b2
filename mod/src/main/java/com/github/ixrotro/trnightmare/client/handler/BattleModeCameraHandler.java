/*
 * Locks the client camera onto a living entity chosen by a sync packet and draws a pulsing lock-on
 * reticle around it on the HUD. The packet sets the shared static lock id and starts a short burst
 * countdown. Each client tick then turns the player's yaw and pitch part of the way toward a point
 * on the target's box, and drops the lock when the player, level or living target is gone. FOV
 * events cache the configured field of view. Each GUI render projects the target's interpolated,
 * padded hitbox into GUI space with that FOV and draws glow and outline passes through two
 * separate drawing paths.
 */
package com.github.ixrotro.trnightmare.client.handler;

import com.github.ixrotro.trnightmare.client.shader.BattleModeLockRenderTypes;
import com.github.ixrotro.trnightmare.network.play2client.BattleModeLockPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class BattleModeCameraHandler {
    /**
     * Length of the post-lock burst in client ticks; it also divides the remaining count, so the
     * burst fraction falls from 1.0 to 0.
     */
    private static final int LOCK_BURST_TICKS = 12;
    private static final int OUTLINE_RED = 255;
    private static final int OUTLINE_GREEN = 219;
    private static final int OUTLINE_BLUE = 92;
    private static final int GLOW_RED = 255;
    private static final int GLOW_GREEN = 179;
    private static final int GLOW_BLUE = 41;
    /**
     * World-space padding added on every side of the hitbox before projection, so the reticle sits
     * slightly outside the entity.
     */
    private static final double LOCK_BOX_PADDING = 0.08D;
    /**
     * Lower and upper clamps, in GUI pixels, for the projected box span before the fixed 10-pixel
     * margin is added on each side.
     */
    private static final float MIN_RETICLE_SIZE = 28.0F;
    private static final float MAX_RETICLE_SIZE = 140.0F;
    /**
     * Aim height as a fraction of the box height measured from its bottom: a box with minY 64 and
     * height 2 gives an aim y of 65.4.
     */
    private static final double AIM_HEIGHT_FRACTION = 0.7D;
    /**
     * Each tick the view moves 55% of the remaining angle, never more than MAX_STEP degrees. Once
     * within SNAP_DEGREES it jumps straight onto the target angle.
     */
    private static final float TRACK_SPEED = 0.55F;
    private static final float MAX_STEP = 45.0F;
    private static final float SNAP_DEGREES = 2.0F;

    /**
     * -1 means nothing is locked; the tick handler, the GUI handler and getLockedEntityId all read
     * this shared value.
     */
    private static int lockedEntityId = -1;
    private static int scanCounter = 0;
    /**
     * Counts down once per client tick from LOCK_BURST_TICKS; the GUI turns it into the burst
     * fraction that enlarges the glow.
     */
    private static int lockBurstTicks = 0;
    /**
     * Starts at 70 until the first ComputeFov event that used the configured FOV overwrites it.
     */
    private static float cachedFov = 70.0F;

    private BattleModeCameraHandler() {
    }

    /**
     * Returns -1 while no target is locked.
     */
    public static int getLockedEntityId() {
        return lockedEntityId;
    }

    /**
     * A packet with locked false clears the id and the burst. A locked packet replaces any
     * previous target and restarts both the scan counter and the full burst.
     */
    public static void onSync(BattleModeLockPacket packet) {
        lockedEntityId = packet.locked() ? packet.entityId() : -1;
        scanCounter = 0;
        lockBurstTicks = packet.locked() ? LOCK_BURST_TICKS : 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no lock, the handler leaves the player's rotation untouched.
        if (lockedEntityId == -1) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            clearTracking();
            return;
        }

        // Every fifth tick the counter resets and the entity is looked up again by id. A missing,
        // non-living or dead target ends the lock.
        if (++scanCounter >= 5) {
            scanCounter = 0;
            Entity check = mc.level.getEntity(lockedEntityId);
            if (!(check instanceof LivingEntity living) || !living.isAlive()) {
                clearTracking();
                return;
            }
        }

        // The same alive check also runs on every tick before the view is turned.
        Entity e = mc.level.getEntity(lockedEntityId);
        if (!(e instanceof LivingEntity target) || !target.isAlive()) {
            clearTracking();
            return;
        }

        if (lockBurstTicks > 0) {
            lockBurstTicks--;
        }

        AABB box = target.getBoundingBox();
        Vec3 aim = new Vec3(
            (box.minX + box.maxX) * 0.5D,
            box.minY + box.getYsize() * AIM_HEIGHT_FRACTION,
            (box.minZ + box.maxZ) * 0.5D);
        // Partial tick 1.0 gives the eye position for the current tick, not an interpolated render
        // position.
        Vec3 playerEyes = player.getEyePosition(1.0F);
        double dx = aim.x - playerEyes.x;
        double dy = aim.y - playerEyes.y;
        double dz = aim.z - playerEyes.z;
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // When the aim point coincides with the eyes there is no direction to face, so the
        // rotation is left unchanged for this tick.
        if (horizDist < 1.0E-6D && Math.abs(dy) < 1.0E-6D) return;

        // Converts the horizontal direction to yaw, where 0 faces +Z. A target straight along +Z
        // gives atan2(1, 0) = 90 degrees, minus 90, so yaw 0.
        float targetYaw = (float) (Mth.atan2(dz, dx) * (180D / Math.PI) - 90.0D);
        // Pitch is negated because negative pitch looks up. A target 1 block up and 1 block away
        // gives atan2(1, 1) = 45, so pitch -45.
        float targetPitch = Mth.clamp((float) -(Mth.atan2(dy, horizDist) * (180D / Math.PI)), -90.0F, 90.0F);

        float nextYaw = stepRotation(player.getYRot(), targetYaw);
        // Stepping from the current pitch can overshoot the vertical limits, so the result is
        // clamped again.
        float nextPitch = Mth.clamp(stepRotation(player.getXRot(), targetPitch), -90.0F, 90.0F);

        applyLockedView(player, nextYaw, nextPitch);
    }

    /**
     * wrapDegrees makes the step take the short way round: current 170 and target -170 give delta
     * 20, not -340. The result may then pass 180, for example 190. For current 10 and target 100,
     * delta 90 times 0.55 is 49.5, capped to 45, so 55. The next tick moves 24.75 to 79.75.
     */
    private static float stepRotation(float current, float target) {
        float delta = Mth.wrapDegrees(target - current);
        if (Math.abs(delta) <= SNAP_DEGREES) {
            return current + delta;
        }
        return current + Mth.clamp(delta * TRACK_SPEED, -MAX_STEP, MAX_STEP);
    }

    private static void applyLockedView(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        // Head yaw is set to the body yaw so the head faces the same way as the camera.
        player.setYHeadRot(yaw);
    }

    /**
     * Stops tracking. A later lock needs another sync packet.
     */
    private static void clearTracking() {
        lockedEntityId = -1;
        lockBurstTicks = 0;
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Only FOV values computed from the configured setting are cached.
        if (!event.usedConfiguredFov()) return;
        cachedFov = (float) event.getFOV();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (lockedEntityId == -1) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        Entity entity = mc.level.getEntity(lockedEntityId);
        // Only returns early and never clears the lock; clearing happens in the tick handler.
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;

        // The partial tick lets the projected box follow the entity's smooth render position
        // between ticks.
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Remaining burst ticks as a fraction of the full burst: 12 left gives 1.0, 6 gives 0.5, 0
        // gives 0.
        float burst = lockBurstTicks > 0 ? (float) lockBurstTicks / (float) LOCK_BURST_TICKS : 0.0F;
        GuiGraphics graphics = event.getGuiGraphics();
        LockOnRect rect = projectTargetRect(mc, target, graphics.guiWidth(), graphics.guiHeight(), partialTick);
        if (rect == null) return;

        renderXenoverseReticle(mc, graphics, rect, burst);
    }

    private static void renderXenoverseReticle(Minecraft mc, GuiGraphics graphics, LockOnRect rect, float burst) {
        long time = Util.getMillis();
        // A 1400 ms sine cycle mapped into 0..1 drives the pulse. The constant is two pi.
        float wave = 0.5F + 0.5F * Mth.sin(time % 1400L / 1400.0F * 6.2831855F);
        // The glow layer grows 1 to 2 pixels with the pulse, plus up to 3 more at the start of the
        // burst.
        float expand = 1.0F + wave * 1.0F + burst * 3.0F;
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        // Derived sizes scale with the rect and are clamped. For a 60-pixel-wide rect: thickness
        // 4.8 becomes 4, armX 14.4 stays, chevron 6 becomes 8, and the core half-width is 6.
        float thickness = Mth.clamp(Math.min(width, height) * 0.08F, 2.0F, 4.0F);
        float armX = Mth.clamp(width * 0.24F, 10.0F, 24.0F);
        float armY = Mth.clamp(height * 0.24F, 10.0F, 28.0F);
        float chevron = Mth.clamp(width * 0.1F, 8.0F, 16.0F);
        float coreSize = Mth.clamp(Math.min(width, height) * 0.1F, 4.0F, 8.0F);

        PoseStack poseStack = graphics.pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lockConsumer = buffers.getBuffer(BattleModeLockRenderTypes.lockIndicator());
        // Restored in finally, so the shared GUI pose stack is popped even if drawing throws.
        poseStack.pushPose();
        try {
            // Pushes the quads forward in depth so they draw over GUI content at lower z.
            poseStack.translate(0.0F, 0.0F, 250.0F);
            var pose = poseStack.last();
            // The glow layer comes first: larger, expanded outward and fainter. Its alpha peaks at
            // 0.22 + 0.10 + 0.18 = 0.50, which is 127.
            drawReticleLayer(pose, lockConsumer,
                rect.left - expand, rect.top - expand,
                rect.right + expand, rect.bottom + expand,
                armX + 3.0F, armY + 3.0F,
                thickness + 2.0F, chevron + 2.0F, coreSize + 3.0F,
                GLOW_RED, GLOW_GREEN, GLOW_BLUE, alphaToInt(0.22F + wave * 0.10F + burst * 0.18F));
            // The outline goes over the glow at the rect's own bounds, with alpha from 0.56 to
            // 0.74, which is 142 to 188.
            drawReticleLayer(pose, lockConsumer,
                rect.left, rect.top,
                rect.right, rect.bottom,
                armX, armY,
                thickness, chevron, coreSize,
                OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE, alphaToInt(0.56F + wave * 0.18F));
        } finally {
            poseStack.popPose();
        }
        // Flushes the lock-indicator buffer immediately, so those quads are drawn with the current
        // pose rather than at a later batch end.
        buffers.endBatch(BattleModeLockRenderTypes.lockIndicator());

        // The same two layers are drawn again with integer GUI fills and their own alphas, on top
        // of the render-type pass.
        drawGuiReticleLayer(graphics,
            rect.left - expand, rect.top - expand,
            rect.right + expand, rect.bottom + expand,
            armX + 3.0F, armY + 3.0F,
            thickness + 2.0F, chevron + 2.0F, coreSize + 3.0F,
            argb(alphaToInt(0.18F + wave * 0.08F + burst * 0.16F), GLOW_RED, GLOW_GREEN, GLOW_BLUE));
        drawGuiReticleLayer(graphics,
            rect.left, rect.top,
            rect.right, rect.bottom,
            armX, armY,
            thickness, chevron, coreSize,
            argb(alphaToInt(0.72F + wave * 0.12F), OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE));
    }

    private static LockOnRect projectTargetRect(Minecraft mc, LivingEntity target, int guiWidth, int guiHeight, float partialTick) {
        var camera = mc.gameRenderer.getMainCamera();
        var projectionMatrix = mc.gameRenderer.getProjectionMatrix(cachedFov);
        // Shifts the current hitbox by the interpolated offset from the entity's current position,
        // then pads it.
        AABB hitbox = target.getBoundingBox()
            .move(Mth.lerp(partialTick, target.xOld, target.getX()) - target.getX(),
                Mth.lerp(partialTick, target.yOld, target.getY()) - target.getY(),
                Mth.lerp(partialTick, target.zOld, target.getZ()) - target.getZ())
            .inflate(LOCK_BOX_PADDING);

        // If the box centre is behind the camera, no reticle is drawn.
        ScreenPoint center = projectWorldPoint(camera, projectionMatrix, hitbox.getCenter(), guiWidth, guiHeight);
        if (center == null) return null;

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int projectedCorners = 0;
        for (Vec3 corner : hitboxCorners(hitbox)) {
            ScreenPoint point = projectWorldPoint(camera, projectionMatrix, corner, guiWidth, guiHeight);
            if (point == null) continue;
            projectedCorners++;
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        // With fewer than two corners in front of the camera, the bounds are not usable.
        if (projectedCorners < 2) return null;

        // Span clamp: a projected span of 20 becomes 28, giving a half-width of 24 and a 48-pixel
        // rect. A span of 200 becomes 140, giving a 160-pixel rect.
        float width = Math.max(MIN_RETICLE_SIZE, Math.min(MAX_RETICLE_SIZE, maxX - minX));
        float height = Math.max(MIN_RETICLE_SIZE, Math.min(MAX_RETICLE_SIZE, maxY - minY));
        float halfWidth = width * 0.5F + 10.0F;
        float halfHeight = height * 0.5F + 10.0F;
        // The rect is centred on the projected box centre, not on the midpoint of the corner
        // bounds.
        float left = center.x - halfWidth;
        float right = center.x + halfWidth;
        float top = center.y - halfHeight;
        float bottom = center.y + halfHeight;

        // The rect is dropped only when it lies entirely beyond a 24-pixel margin around the GUI
        // area.
        if (right < -24.0F || left > guiWidth + 24.0F || bottom < -24.0F || top > guiHeight + 24.0F) {
            return null;
        }
        return new LockOnRect(left, top, right, bottom, center.x, center.y);
    }

    /**
     * Takes the position relative to the camera, rotates it by the inverse camera rotation into
     * view space, then applies the projection. Returns null when w is near zero or negative (the
     * point is behind the camera), or when the divide is not finite.
     */
    private static ScreenPoint projectWorldPoint(Camera camera, Matrix4f projectionMatrix, Vec3 worldPos, int guiWidth, int guiHeight) {
        Vec3 delta = worldPos.subtract(camera.getPosition());
        Vector3f view = new Vector3f((float) delta.x, (float) delta.y, (float) delta.z);
        view.rotate(new Quaternionf(camera.rotation()).conjugate());
        Vector4f clip = new Vector4f(view.x(), view.y(), view.z(), 1.0F);
        clip.mul(projectionMatrix);
        if (clip.w < 1.0E-5F) return null;

        // The perspective divide gives normalized device coordinates in -1..1 for points in view.
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) return null;

        // NDC x of -1 maps to 0 and +1 to guiWidth. Y is flipped because NDC y points up while GUI
        // y points down, so ndcY 1 maps to the top edge, 0.
        float screenX = (ndcX * 0.5F + 0.5F) * guiWidth;
        float screenY = (1.0F - (ndcY * 0.5F + 0.5F)) * guiHeight;
        return new ScreenPoint(screenX, screenY);
    }

    /**
     * The eight corners, with x outermost, then y, then z, from min to max.
     */
    private static Vec3[] hitboxCorners(AABB box) {
        return new Vec3[]{
            new Vec3(box.minX, box.minY, box.minZ),
            new Vec3(box.minX, box.minY, box.maxZ),
            new Vec3(box.minX, box.maxY, box.minZ),
            new Vec3(box.minX, box.maxY, box.maxZ),
            new Vec3(box.maxX, box.minY, box.minZ),
            new Vec3(box.maxX, box.minY, box.maxZ),
            new Vec3(box.maxX, box.maxY, box.minZ),
            new Vec3(box.maxX, box.maxY, box.maxZ)
        };
    }

    private static void drawReticleLayer(com.mojang.blaze3d.vertex.PoseStack.Pose pose, VertexConsumer consumer,
                                         float left, float top, float right, float bottom,
                                         float armX, float armY, float thickness, float chevron, float coreSize,
                                         int red, int green, int blue, int alpha) {
        drawCornerBrackets(pose, consumer, left, top, right, bottom, armX, armY, thickness, red, green, blue, alpha);
        drawChevronPair(pose, consumer, left, right, (top + bottom) * 0.5F, chevron, thickness, red, green, blue, alpha);
        // Short bars above and below the rect, 2 * coreSize wide and centred. Each sits 0.6 *
        // thickness away from the rect edge.
        drawRect(pose, consumer, (left + right) * 0.5F - coreSize, top - thickness * 1.6F, coreSize * 2.0F, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, (left + right) * 0.5F - coreSize, bottom + thickness * 0.6F, coreSize * 2.0F, thickness, red, green, blue, alpha);
    }

    private static void drawGuiReticleLayer(GuiGraphics graphics,
                                            float left, float top, float right, float bottom,
                                            float armX, float armY, float thickness, float chevron, float coreSize,
                                            int color) {
        // Same layout as drawReticleLayer, drawn with GUI fills and a packed ARGB colour.
        drawGuiCornerBrackets(graphics, left, top, right, bottom, armX, armY, thickness, color);
        drawGuiChevronPair(graphics, left, right, (top + bottom) * 0.5F, chevron, thickness, color);
        drawGuiRect(graphics, (left + right) * 0.5F - coreSize, top - thickness * 1.6F, coreSize * 2.0F, thickness, color);
        drawGuiRect(graphics, (left + right) * 0.5F - coreSize, bottom + thickness * 0.6F, coreSize * 2.0F, thickness, color);
    }

    /**
     * Each corner gets one horizontal arm, armX by thickness, and one vertical arm, thickness by
     * armY, drawn from the same corner. The two overlap in a thickness-square.
     */
    private static void drawCornerBrackets(com.mojang.blaze3d.vertex.PoseStack.Pose pose, VertexConsumer consumer,
                                           float left, float top, float right, float bottom,
                                           float armX, float armY, float thickness,
                                           int red, int green, int blue, int alpha) {
        drawRect(pose, consumer, left, top, armX, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, left, top, thickness, armY, red, green, blue, alpha);

        drawRect(pose, consumer, right - armX, top, armX, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, right - thickness, top, thickness, armY, red, green, blue, alpha);

        drawRect(pose, consumer, left, bottom - thickness, armX, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, left, bottom - armY, thickness, armY, red, green, blue, alpha);

        drawRect(pose, consumer, right - armX, bottom - thickness, armX, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, right - thickness, bottom - armY, thickness, armY, red, green, blue, alpha);
    }

    private static void drawGuiCornerBrackets(GuiGraphics graphics,
                                              float left, float top, float right, float bottom,
                                              float armX, float armY, float thickness, int color) {
        drawGuiRect(graphics, left, top, armX, thickness, color);
        drawGuiRect(graphics, left, top, thickness, armY, color);

        drawGuiRect(graphics, right - armX, top, armX, thickness, color);
        drawGuiRect(graphics, right - thickness, top, thickness, armY, color);

        drawGuiRect(graphics, left, bottom - thickness, armX, thickness, color);
        drawGuiRect(graphics, left, bottom - armY, thickness, armY, color);

        drawGuiRect(graphics, right - armX, bottom - thickness, armX, thickness, color);
        drawGuiRect(graphics, right - thickness, bottom - armY, thickness, armY, color);
    }

    private static void drawChevronPair(com.mojang.blaze3d.vertex.PoseStack.Pose pose, VertexConsumer consumer,
                                        float left, float right, float centerY,
                                        float chevron, float thickness,
                                        int red, int green, int blue, int alpha) {
        // The side bars sit outside the rect with a gap of twice the thickness. With thickness 4
        // and chevron 8, the left bar spans left-16 to left-8. A vertical bar of height chevron
        // marks the rect centre.
        float gap = thickness * 2.0F;
        drawRect(pose, consumer, left - chevron - gap, centerY - thickness * 0.5F, chevron, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, right + gap, centerY - thickness * 0.5F, chevron, thickness, red, green, blue, alpha);
        drawRect(pose, consumer, (left + right) * 0.5F - thickness * 0.5F, centerY - chevron * 0.5F, thickness, chevron, red, green, blue, alpha);
    }

    private static void drawGuiChevronPair(GuiGraphics graphics,
                                           float left, float right, float centerY,
                                           float chevron, float thickness, int color) {
        float gap = thickness * 2.0F;
        drawGuiRect(graphics, left - chevron - gap, centerY - thickness * 0.5F, chevron, thickness, color);
        drawGuiRect(graphics, right + gap, centerY - thickness * 0.5F, chevron, thickness, color);
        drawGuiRect(graphics, (left + right) * 0.5F - thickness * 0.5F, centerY - chevron * 0.5F, thickness, chevron, color);
    }

    private static void drawRect(com.mojang.blaze3d.vertex.PoseStack.Pose pose, VertexConsumer consumer,
                                 float x, float y, float width, float height,
                                 int red, int green, int blue, int alpha) {
        // Vertices go top-left, top-right, bottom-right, bottom-left in GUI space, where y grows
        // downward.
        addQuad(pose, consumer,
            x, y,
            x + width, y,
            x + width, y + height,
            x, y + height,
            red, green, blue, alpha);
    }

    private static void drawGuiRect(GuiGraphics graphics, float x, float y, float width, float height, int color) {
        // fill takes integer bounds, so edges are rounded. A rect that rounds to zero width or
        // height is skipped: x 10.2 with width 0.2 gives left and right both 10.
        int left = Math.round(x);
        int top = Math.round(y);
        int right = Math.round(x + width);
        int bottom = Math.round(y + height);
        if (right <= left || bottom <= top) return;
        graphics.fill(left, top, right, bottom, color);
    }

    private static void addQuad(com.mojang.blaze3d.vertex.PoseStack.Pose pose, VertexConsumer consumer,
                                float x1, float y1,
                                float x2, float y2,
                                float x3, float y3,
                                float x4, float y4,
                                int red, int green, int blue, int alpha) {
        // Z is 0 here. The pose matrix supplies the forward depth translation pushed by the
        // caller.
        consumer.addVertex(pose.pose(), x1, y1, 0.0F).setColor(red, green, blue, alpha);
        consumer.addVertex(pose.pose(), x2, y2, 0.0F).setColor(red, green, blue, alpha);
        consumer.addVertex(pose.pose(), x3, y3, 0.0F).setColor(red, green, blue, alpha);
        consumer.addVertex(pose.pose(), x4, y4, 0.0F).setColor(red, green, blue, alpha);
    }

    private static int alphaToInt(float alpha) {
        // Truncates and clamps into 0..255: 0.74 becomes 188.
        return Mth.clamp((int) (alpha * 255.0F), 0, 255);
    }

    private static int argb(int alpha, int red, int green, int blue) {
        // Packs the components into 0xAARRGGBB: alpha 188 with 255, 219, 92 gives 0xBCFFDB5C.
        return ((alpha & 0xFF) << 24)
            | ((red & 0xFF) << 16)
            | ((green & 0xFF) << 8)
            | (blue & 0xFF);
    }

    /**
     * GUI-space bounds of the reticle, with the projected box centre.
     */
    private record LockOnRect(float left, float top, float right, float bottom, float centerX, float centerY) {
    }

    private record ScreenPoint(float x, float y) {
    }
}
