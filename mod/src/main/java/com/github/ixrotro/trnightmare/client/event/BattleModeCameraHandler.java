/*
 * Keeps the client camera locked onto a battle target and draws a lock-on reticle around it. A
 * sync packet sets the locked entity id, and -1 means no lock and makes the tick, frame and GUI
 * handlers return early. Each client tick drops the lock once the target is missing or dead and
 * counts down a short burst animation. Each render frame eases the player's yaw and pitch toward a
 * point on the target's interpolated hitbox. Each GUI pass projects the padded hitbox to screen
 * space with the FOV cached from the viewport event and draws a pulsing bracket reticle.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.network.play2client.BattleModeLockPacket;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BattleModeCameraHandler {
    /**
     * Length in client ticks of the lock-on burst; burst strength is lockBurstTicks / 12, so it
     * starts at 1.0 and falls by 1/12 each tick.
     */
    private static final int LOCK_BURST_TICKS = 12;
    private static final int OUTLINE_RED = 0xFF;
    private static final int OUTLINE_GREEN = 0xDB;
    private static final int OUTLINE_BLUE = 0x5C;
    private static final int GLOW_RED = 0xFF;
    private static final int GLOW_GREEN = 0xB3;
    private static final int GLOW_BLUE = 0x29;
    /**
     * World-space padding added on every side of the hitbox before it is projected for the
     * reticle.
     */
    private static final double LOCK_BOX_PADDING = 0.08;
    /**
     * Bounds for the projected width and height before the fixed 10 px margin is added on each
     * side, so the drawn rectangle always spans 48 to 160 GUI pixels per axis.
     */
    private static final float MIN_RETICLE_SIZE = 28.0F;
    private static final float MAX_RETICLE_SIZE = 140.0F;
    /**
     * Aim point height within the hitbox; for a box 1.8 tall the camera aims 1.26 above its
     * bottom.
     */
    private static final double AIM_HEIGHT_FRACTION = 0.70;
    /**
     * Fraction of the remaining angle closed per game tick; frame rate is handled by raising (1 -
     * speed) to the power of elapsed ticks.
     */
    private static final float TRACK_SPEED = 0.55F;
    /**
     * Maximum turn in degrees per elapsed tick.
     */
    private static final float MAX_STEP = 45.0F;
    /**
     * Angles within this many degrees are jumped to exactly, so the easing never creeps forever.
     */
    private static final float SNAP_DEGREES = 2.0F;
    private static int lockedEntityId = -1;
    private static int scanCounter = 0;
    private static int lockBurstTicks = 0;
    private static float cachedFov = 70.0F;

    private BattleModeCameraHandler() {
    }

    public static int getLockedEntityId() {
        return lockedEntityId;
    }

    /**
     * A locked packet restarts the burst at full strength; an unlocked one clears both the id and
     * the burst.
     */
    public static void onSync(BattleModeLockPacket packet) {
        lockedEntityId = packet.locked() ? packet.entityId() : -1;
        scanCounter = 0;
        lockBurstTicks = packet.locked() ? LOCK_BURST_TICKS : 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (lockedEntityId == -1) return;
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || mc.level == null) {
            clearTracking();
            return;
        }
        scanCounter++;
        if (scanCounter >= 5) {
            scanCounter = 0;
            Entity e = mc.level.getEntity(lockedEntityId);
            if (!(e instanceof LivingEntity le) || !le.isAlive()) {
                clearTracking();
                return;
            }
        }
        // The target is resolved again every tick, so a despawned, unloaded or dead target ends
        // the lock on the tick it is first seen.
        Entity e2 = mc.level.getEntity(lockedEntityId);
        if (!(e2 instanceof LivingEntity le2) || !le2.isAlive()) {
            clearTracking();
            return;
        }
        // The burst only counts down while the lock stays valid.
        if (lockBurstTicks > 0) lockBurstTicks--;
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        if (lockedEntityId == -1) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // While a screen is open, the game is paused or the player is a spectator or dead, the
        // view is left alone but the lock is kept.
        if (player == null || mc.level == null || mc.screen != null || mc.isPaused()
                || player.isSpectator() || !player.isAlive()) return;
        Entity entity = mc.level.getEntity(lockedEntityId);
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Real ticks elapsed since the last frame, capped at 3 so a stall cannot cause a huge
        // turn; at 3 the factor is 1 - 0.45^3, about 0.91.
        float frameTicks = Mth.clamp(event.getPartialTick().getRealtimeDeltaTicks(), 0.0F, 3.0F);
        // Shifts the current box to the interpolated position so the aim matches where the target
        // is drawn this frame.
        AABB box = target.getBoundingBox().move(
                Mth.lerp(partialTick, target.xOld, target.getX()) - target.getX(),
                Mth.lerp(partialTick, target.yOld, target.getY()) - target.getY(),
                Mth.lerp(partialTick, target.zOld, target.getZ()) - target.getZ());
        Vec3 aim = new Vec3((box.minX + box.maxX) * 0.5,
                box.minY + box.getYsize() * AIM_HEIGHT_FRACTION,
                (box.minZ + box.maxZ) * 0.5);
        Vec3 playerEyes = player.getEyePosition(partialTick);
        double dx = aim.x - playerEyes.x;
        double dy = aim.y - playerEyes.y;
        double dz = aim.z - playerEyes.z;
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Eyes exactly at the aim point give no direction, so the rotation is left unchanged.
        if (horizDist < 1.0E-6 && Math.abs(dy) < 1.0E-6) return;
        // Converts to yaw where 0 faces +Z: a target straight along +Z gives atan2(1, 0) = 90
        // degrees, minus 90, so yaw 0.
        float targetYaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI) - 90.0);
        // Pitch is negative when looking up, so a target above the eyes (dy > 0) gives a negative
        // pitch.
        float targetPitch = Mth.clamp((float) -(Mth.atan2(dy, horizDist) * (180.0 / Math.PI)), -90.0F, 90.0F);
        // Frame-rate independent easing: one 1-tick frame gives 0.55, and two half-tick frames
        // give 1 - 0.45^0.5 ≈ 0.33 each, which together close the same 55 percent.
        float factor = 1.0F - (float) Math.pow(1.0 - TRACK_SPEED, frameTicks);
        float nextYaw = stepRotation(player.getYRot(), targetYaw, factor, frameTicks);
        float nextPitch = Mth.clamp(stepRotation(player.getXRot(), targetPitch, factor, frameTicks), -90.0F, 90.0F);
        applyLockedView(player, nextYaw, nextPitch);
    }

    /**
     * Wraps the difference to the shortest turn (current 170, target -170 gives +20, not -340),
     * snaps when close, else moves delta × factor capped at 45 × frameTicks degrees. With delta
     * 100, factor 0.55 and one tick, 55 is capped to 45. The 0.05 floor keeps the cap at least
     * 2.25 degrees.
     */
    private static float stepRotation(float current, float target, float factor, float frameTicks) {
        float delta = Mth.wrapDegrees(target - current);
        if (Math.abs(delta) <= SNAP_DEGREES) return current + delta;
        float limit = MAX_STEP * Math.max(frameTicks, 0.05F);
        return current + Mth.clamp(delta * factor, -limit, limit);
    }

    /**
     * Head yaw is set with the body yaw so the head faces the locked view.
     */
    private static void applyLockedView(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setYHeadRot(yaw);
    }

    private static void clearTracking() {
        lockedEntityId = -1;
        lockBurstTicks = 0;
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Only FOV values computed from the configured setting are cached; other events leave the
        // previous value in place.
        if (!event.usedConfiguredFov()) return;
        cachedFov = (float) event.getFOV();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (lockedEntityId == -1) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity entity = mc.level.getEntity(lockedEntityId);
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Example: 6 ticks left gives a burst of 0.5.
        float burst = lockBurstTicks > 0 ? (float) lockBurstTicks / LOCK_BURST_TICKS : 0.0F;
        GuiGraphics graphics = event.getGuiGraphics();
        LockOnRect rect = projectTargetRect(mc, target, graphics.guiWidth(), graphics.guiHeight(), partialTick);
        // Null means the target's center is behind the camera, too few corners projected, or the
        // rectangle lies well off screen.
        if (rect == null) return;
        renderXenoverseReticle(mc, graphics, rect, burst);
    }

    private static void renderXenoverseReticle(Minecraft mc, GuiGraphics graphics, LockOnRect rect, float burst) {
        long time = Util.getMillis();
        // Oscillates between 0 and 1 with a 1400 ms period; at 350 ms into a cycle it peaks at 1.
        float wave = 0.5F + 0.5F * Mth.sin((time % 1400L) / 1400.0F * (float) Math.PI * 2.0F);
        // Outward growth of the glow layer in GUI pixels: 1 to 2 from the pulse plus up to 3 more
        // during the burst.
        float expand = 1.0F + wave * 1.0F + burst * 3.0F;
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        // Since the rectangle is at least 48 px per side, 8 percent of it is at least 3.84, so
        // thickness lands between 3.84 and 4.
        float thickness = Mth.clamp(Math.min(width, height) * 0.08F, 2.0F, 4.0F);
        float armX = Mth.clamp(width * 0.24F, 10.0F, 24.0F);
        float armY = Mth.clamp(height * 0.24F, 10.0F, 28.0F);
        float chevron = Mth.clamp(width * 0.10F, 8.0F, 16.0F);
        float coreSize = Mth.clamp(Math.min(width, height) * 0.10F, 4.0F, 8.0F);
        // The larger, fainter glow layer is drawn first (alpha at most 0.42, about 107) so the
        // brighter outline (0.72 to 0.84) sits on top.
        drawGuiReticleLayer(graphics,
                rect.left - expand, rect.top - expand, rect.right + expand, rect.bottom + expand,
                armX + 3.0F, armY + 3.0F, thickness + 2.0F, chevron + 2.0F, coreSize + 3.0F,
                argb(alphaToInt(0.18F + wave * 0.08F + burst * 0.16F), GLOW_RED, GLOW_GREEN, GLOW_BLUE));
        drawGuiReticleLayer(graphics,
                rect.left, rect.top, rect.right, rect.bottom,
                armX, armY, thickness, chevron, coreSize,
                argb(alphaToInt(0.72F + wave * 0.12F), OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE));
    }

    private static LockOnRect projectTargetRect(Minecraft mc, LivingEntity target, int guiWidth, int guiHeight, float partialTick) {
        Camera camera = mc.gameRenderer.getMainCamera();
        // The cached FOV makes the reticle's projection match the FOV the world was rendered with.
        Matrix4f projectionMatrix = mc.gameRenderer.getProjectionMatrix(cachedFov);
        AABB hitbox = target.getBoundingBox().move(
                Mth.lerp(partialTick, target.xOld, target.getX()) - target.getX(),
                Mth.lerp(partialTick, target.yOld, target.getY()) - target.getY(),
                Mth.lerp(partialTick, target.zOld, target.getZ()) - target.getZ()).inflate(LOCK_BOX_PADDING);
        // The center comes from the padded box's center; if that point is behind the camera no
        // reticle is drawn.
        ScreenPoint center = projectWorldPoint(camera, projectionMatrix, hitbox.getCenter(), guiWidth, guiHeight);
        if (center == null) return null;
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        int projectedCorners = 0;
        for (Vec3 corner : hitboxCorners(hitbox)) {
            ScreenPoint point = projectWorldPoint(camera, projectionMatrix, corner, guiWidth, guiHeight);
            if (point == null) continue;
            projectedCorners++;
            minX = Math.min(minX, point.x); minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x); maxY = Math.max(maxY, point.y);
        }
        // At least two corners must be in front of the camera for the span to mean anything.
        if (projectedCorners < 2) return null;
        // Example: a 10 px span becomes 28, then half is 14 + 10 = 24, so the rectangle is 48 px
        // wide.
        float width = Math.max(MIN_RETICLE_SIZE, Math.min(MAX_RETICLE_SIZE, maxX - minX));
        float height = Math.max(MIN_RETICLE_SIZE, Math.min(MAX_RETICLE_SIZE, maxY - minY));
        float halfWidth = width * 0.5F + 10.0F;
        float halfHeight = height * 0.5F + 10.0F;
        float left = center.x - halfWidth, right = center.x + halfWidth;
        float top = center.y - halfHeight, bottom = center.y + halfHeight;
        // Rejects rectangles lying entirely more than 24 px beyond any screen edge.
        if (right < -24.0F || left > guiWidth + 24.0F || bottom < -24.0F || top > guiHeight + 24.0F) return null;
        return new LockOnRect(left, top, right, bottom, center.x, center.y);
    }

    private static ScreenPoint projectWorldPoint(Camera camera, Matrix4f projectionMatrix, Vec3 worldPos, int guiWidth, int guiHeight) {
        // Moves the point into camera space by subtracting the camera position and undoing the
        // camera rotation with the conjugate quaternion, then applies the projection matrix.
        Vec3 delta = worldPos.subtract(camera.getPosition());
        Vector3f view = new Vector3f((float) delta.x, (float) delta.y, (float) delta.z);
        view.rotate(new Quaternionf(camera.rotation()).conjugate());
        Vector4f clip = new Vector4f(view.x(), view.y(), view.z(), 1.0F);
        clip.mul(projectionMatrix);
        // A w near zero or negative means the point is at or behind the camera, where dividing by
        // w would flip or blow up.
        if (clip.w < 1.0E-5F) return null;
        float ndcX = clip.x / clip.w, ndcY = clip.y / clip.w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) return null;
        // Maps normalized coordinates from -1..1 to GUI pixels, flipping y because GUI y grows
        // downward; ndcX 0 lands at guiWidth / 2.
        return new ScreenPoint((ndcX * 0.5F + 0.5F) * guiWidth, (1.0F - (ndcY * 0.5F + 0.5F)) * guiHeight);
    }

    private static Vec3[] hitboxCorners(AABB box) {
        return new Vec3[]{
                new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.minX, box.minY, box.maxZ),
                new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.minX, box.maxY, box.maxZ),
                new Vec3(box.maxX, box.minY, box.minZ), new Vec3(box.maxX, box.minY, box.maxZ),
                new Vec3(box.maxX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ)};
    }

    /**
     * One reticle layer: four corner brackets, a dash outside each side, a vertical tick at the
     * center, and a bar above and below.
     */
    private static void drawGuiReticleLayer(GuiGraphics graphics, float left, float top, float right, float bottom,
                                            float armX, float armY, float thickness, float chevron, float coreSize, int color) {
        drawGuiCornerBrackets(graphics, left, top, right, bottom, armX, armY, thickness, color);
        drawGuiChevronPair(graphics, left, right, (top + bottom) * 0.5F, chevron, thickness, color);
        // The bar sits 1.6 thicknesses above the top edge, which leaves a gap of 0.6 thickness
        // between bar and rectangle.
        drawGuiRect(graphics, (left + right) * 0.5F - coreSize, top - thickness * 1.6F, coreSize * 2.0F, thickness, color);
        drawGuiRect(graphics, (left + right) * 0.5F - coreSize, bottom + thickness * 0.6F, coreSize * 2.0F, thickness, color);
    }

    private static void drawGuiCornerBrackets(GuiGraphics graphics, float left, float top, float right, float bottom,
                                              float armX, float armY, float thickness, int color) {
        // Each corner is an L of a horizontal arm and a vertical arm, both drawn inside the
        // rectangle's bounds.
        drawGuiRect(graphics, left, top, armX, thickness, color); drawGuiRect(graphics, left, top, thickness, armY, color);
        drawGuiRect(graphics, right - armX, top, armX, thickness, color); drawGuiRect(graphics, right - thickness, top, thickness, armY, color);
        drawGuiRect(graphics, left, bottom - thickness, armX, thickness, color); drawGuiRect(graphics, left, bottom - armY, thickness, armY, color);
        drawGuiRect(graphics, right - armX, bottom - thickness, armX, thickness, color);
        drawGuiRect(graphics, right - thickness, bottom - armY, thickness, armY, color);
    }

    private static void drawGuiChevronPair(GuiGraphics graphics, float left, float right, float centerY,
                                           float chevron, float thickness, int color) {
        // The side dashes sit two thicknesses outside the left and right edges, centered
        // vertically.
        float gap = thickness * 2.0F;
        drawGuiRect(graphics, left - chevron - gap, centerY - thickness * 0.5F, chevron, thickness, color);
        drawGuiRect(graphics, right + gap, centerY - thickness * 0.5F, chevron, thickness, color);
        drawGuiRect(graphics, (left + right) * 0.5F - thickness * 0.5F, centerY - chevron * 0.5F, thickness, chevron, color);
    }

    /**
     * Edges are rounded separately, so a rectangle can vanish: x 1.2 with width 0.2 rounds to 1
     * and 1 and is skipped.
     */
    private static void drawGuiRect(GuiGraphics graphics, float x, float y, float width, float height, int color) {
        int left = Math.round(x), top = Math.round(y);
        int right = Math.round(x + width), bottom = Math.round(y + height);
        if (right <= left || bottom <= top) return;
        graphics.fill(left, top, right, bottom, color);
    }

    private static int alphaToInt(float alpha) {
        // Truncates before clamping, so 0.42 × 255 = 107.1 becomes 107.
        return Mth.clamp((int) (alpha * 255.0F), 0, 255);
    }

    private static int argb(int alpha, int red, int green, int blue) {
        // Packs into 0xAARRGGBB; each mask keeps a channel to 8 bits so one cannot spill into
        // another.
        return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    private record ScreenPoint(float x, float y) {
    }

    /**
     * Bounds in GUI pixels, already including the 10 px margin around the clamped projected span.
     */
    private record LockOnRect(float left, float top, float right, float bottom, float centerX, float centerY) {
    }
}
