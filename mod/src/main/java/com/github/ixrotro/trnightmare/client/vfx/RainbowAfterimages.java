package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Rainbow ghost-trails: snapshots of a {@linkplain #capture(Entity, int) captured entity} that
 * linger, fade and cycle through rainbow hues.
 *
 * <ul>
 *   <li>{@link #track(Entity)} — the entity's afterimages are captured every client tick it is
 *       present (auto-untracked when it leaves the level).</li>
 *   <li>{@link #trail(Entity)} — captures at most every other tick and only after the entity has
 *       moved; meant to be called every tick while the trail should continue.</li>
 *   <li>{@link #capture(Entity, int)} — single ghost, unconditionally.</li>
 * </ul>
 *
 * A snapshot stores the entity's pose at the capture moment ({@link Pose}) and replays it through
 * the entity's model. Entities can supply their own ghost rendering by having their renderer
 * implement {@link GhostRenderer}; living entities with a {@link LivingEntityRenderer} get the
 * generic model pose setup; anything else is not drawn.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class RainbowAfterimages {

    private RainbowAfterimages() {}

    /**
     * Ghost lifetime in client ticks; the ghost fades linearly to nothing over this span.
     */
    public static final int DEFAULT_LIFETIME = 20;
    /**
     * trail() captures only on ticks where clientTicks is a multiple of this, for all entities at
     * once.
     */
    private static final int CAPTURE_INTERVAL = 2;
    /**
     * 0.0225 is 0.15 squared, so an entity must have moved at least 0.15 blocks since its last
     * capture.
     */
    private static final double MIN_MOVE_SQR = 0.0225;
    /**
     * Alpha at birth, before the core and halo factors in renderBlurred are applied.
     */
    private static final float START_ALPHA = 0.55f;
    /**
     * Each capture moves the shared hue cursor by this amount, so the hue wraps after about 14
     * captures.
     */
    private static final float HUE_STEP = 0.07f;
    /** Radius of the ring the faint copies are offset along — a cheap blur approximation. */
    private static final float BLUR_OFFSET = 0.045f;
    /** Squared distance within which a snapshot hides in first person (it would sit on the camera). */
    private static final double FIRST_PERSON_HIDE_SQR = 2.0 * 2.0;
    /**
     * Packed light with block and sky light at maximum, so ghosts ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Scale correction applied to player models. */
    private static final float PLAYER_SCALE = 15.0f / 16.0f;

    private static final List<Snapshot> SNAPSHOTS = new ArrayList<>();
    /** Last position each captured entity was snapshotted at — enforces {@link #MIN_MOVE_SQR}. */
    private static final Map<Integer, Vec3> LAST_CAPTURE = new HashMap<>();
    /** Tracked entity id → per-ghost lifetime; trailed every client tick. */
    private static final Map<Integer, Integer> TRACKED = new HashMap<>();
    /**
     * Advances only on unpaused client ticks, so ghosts neither age nor expire while the game is
     * paused.
     */
    private static long clientTicks;
    /**
     * Always kept in [0, 1) by Mth.frac.
     */
    private static float hueCursor;

    /** Renders a ghost of one entity class with the given ARGB tint. */
    public interface GhostRenderer<T extends Entity> {
        void renderGhost(T entity, PoseStack poseStack, MultiBufferSource buffers, int argb);
    }

    /** Primitives frozen from the capturing frame — replays a ghost's pose with no entity history. */
    private record Pose(
            float bodyYaw, float headYaw, float pitch,
            float limbPos, float limbSpeed, float age, float attackAnim, boolean crouching) {
        static Pose of(Entity entity) {
            if (entity instanceof LivingEntity living) {
                return new Pose(
                        living.yBodyRot, living.yHeadRot, living.getXRot(),
                        living.walkAnimation.position(),
                        Math.min(1.0f, living.walkAnimation.speed()),
                        living.tickCount, living.getAttackAnim(0.0f), living.isCrouching());
            }
            return new Pose(entity.getYRot(), entity.getYRot(), entity.getXRot(),
                    0.0f, 0.0f, entity.tickCount, 0.0f, false);
        }
    }

    private record Snapshot(
            Entity entity, Vec3 pos, float hue, int lifetime, long bornTick, Pose pose) {}

    // ── Capture API ──────────────────────────────────────────────────────────

    /** Movement-gated capture; call every tick while the trail should continue. */
    public static void trail(Entity entity) { trail(entity, DEFAULT_LIFETIME); }

    public static void trail(Entity entity, int lifetime) {
        // The first capture of an entity has no last position and always passes the movement
        // check.
        if (clientTicks % CAPTURE_INTERVAL != 0) return;
        Vec3 last = LAST_CAPTURE.get(entity.getId());
        // Distance is measured from the last capture, not the last tick, so slow movement adds up
        // until it passes the gate.
        if (last != null && last.distanceToSqr(entity.position()) < MIN_MOVE_SQR) return;
        capture(entity, lifetime);
    }

    /** Self-managed trail: this entity's afterimages keep being captured on the client. */
    public static void track(Entity entity) { track(entity, DEFAULT_LIFETIME); }
    public static void track(Entity entity, int lifetime) { TRACKED.put(entity.getId(), lifetime); }
    public static void untrack(Entity entity) { TRACKED.remove(entity.getId()); }

    /** Unconditional single ghost. */
    public static void capture(Entity entity, int lifetime) {
        // Every capture, even an unconditional one, resets the movement gate for trail().
        LAST_CAPTURE.put(entity.getId(), entity.position());
        hueCursor = Mth.frac(hueCursor + HUE_STEP);
        // Only position and pose are frozen; the renderer, texture, scale and baby flag are read
        // from the live entity at render time.
        SNAPSHOTS.add(new Snapshot(entity, entity.position(), hueCursor, lifetime, clientTicks, Pose.of(entity)));
    }

    // ── Client lifecycle ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        clientTicks++;
        if (mc.level != null) {
            var it = TRACKED.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                Entity entity = mc.level.getEntity(entry.getKey());
                // Auto-untrack once the entity is gone from the level.
                if (entity == null || entity.isRemoved()) { it.remove(); continue; }
                // Tracked entities go through the same interval and movement gate as trail().
                trail(entity, entry.getValue());
            }
        }
        // Expires once age reaches lifetime, e.g. born at tick 100 with lifetime 20, removed at
        // tick 120.
        SNAPSHOTS.removeIf(s -> clientTicks - s.bornTick() >= s.lifetime());
        if (mc.level == null) {
            LAST_CAPTURE.clear();
        } else {
            // Drops gate positions of entities that left the level, so the map does not grow
            // without bound.
            LAST_CAPTURE.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SNAPSHOTS.clear();
        LAST_CAPTURE.clear();
        TRACKED.clear();
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage; ghosts draw only after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || SNAPSHOTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 viewer = camera.getEntity().getPosition(partial);
        boolean firstPerson = !camera.isDetached();

        for (Snapshot snapshot : SNAPSHOTS) {
            // In first person, ghosts within 2 blocks of the viewer are skipped.
            if (firstPerson && snapshot.pos().distanceToSqr(viewer) < FIRST_PERSON_HIDE_SQR) continue;

            // Fraction of lifetime including the partial tick, e.g. age 10, partial 0.5, lifetime
            // 20 gives t = 0.525 and alpha ≈ 0.26.
            float t = (clientTicks - snapshot.bornTick() + partial) / snapshot.lifetime();
            float alpha = START_ALPHA * Mth.clamp(1f - t, 0f, 1f);
            if (alpha <= 0.01f) continue;
            int rgb = Mth.hsvToRgb(snapshot.hue(), 0.75f, 1.0f);

            poseStack.pushPose();
            // The pose stack is camera-relative, so the world position is shifted by the camera.
            poseStack.translate(snapshot.pos().x - cam.x, snapshot.pos().y - cam.y, snapshot.pos().z - cam.z);
            renderBlurred(snapshot, poseStack, buffers, rgb, alpha);
            poseStack.popPose();
        }
        // One flush for all ghosts.
        buffers.endBatch();
    }

    private static void renderBlurred(Snapshot snapshot, PoseStack poseStack,
                                      MultiBufferSource buffers, int rgb, float alpha) {
        // Core image, then faint copies offset around a small ring.
        renderGhost(snapshot, poseStack, buffers, FastColor.ARGB32.color((int) (alpha * 0.60f * 255f), rgb));
        // The halo is 22% of alpha against the core's 60%, e.g. alpha 0.55 gives core 84 and halo
        // 30 out of 255.
        int halo = FastColor.ARGB32.color((int) (alpha * 0.22f * 255f), rgb);
        for (int i = 0; i < 4; i++) {
            // Four copies 90° apart, with the ring rotated by the snapshot's hue so successive
            // ghosts differ.
            float angle = (Mth.HALF_PI * i) + snapshot.hue() * Mth.TWO_PI;
            poseStack.pushPose();
            // Copies alternate above and below by half the ring radius.
            poseStack.translate(Mth.cos(angle) * BLUR_OFFSET, (i % 2 == 0 ? 1 : -1) * BLUR_OFFSET * 0.5f, Mth.sin(angle) * BLUR_OFFSET);
            renderGhost(snapshot, poseStack, buffers, halo);
            poseStack.popPose();
        }
    }

    private static void renderGhost(Snapshot snapshot, PoseStack poseStack,
                                    MultiBufferSource buffers, int argb) {
        Entity entity = snapshot.entity();
        EntityRenderer<? super Entity> raw = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        // A GhostRenderer takes precedence over the generic model path.
        if (raw instanceof GhostRenderer<?>) {
            @SuppressWarnings("unchecked")
            GhostRenderer<Entity> ghostRenderer = (GhostRenderer<Entity>) raw;
            ghostRenderer.renderGhost(entity, poseStack, buffers, argb);
        } else if (entity instanceof LivingEntity living && raw instanceof LivingEntityRenderer<?, ?>) {
            @SuppressWarnings("unchecked")
            LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> renderer =
                    (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) (EntityRenderer<?>) raw;
            Pose pose = snapshot.pose();
            EntityModel<LivingEntity> model = renderer.getModel();
            ResourceLocation texture = renderer.getTextureLocation(living);
            poseStack.pushPose();
            // Same body rotation as the vanilla living renderer, driven by the frozen body yaw.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - pose.bodyYaw()));
            float scale = living.getScale() * (living instanceof Player ? PLAYER_SCALE : 1.0f);
            // Model space is y-down and mirrored on x, as in the vanilla living renderer.
            poseStack.scale(-scale, -scale, scale);
            // Vanilla offset that moves the model's origin from its top down to the feet.
            poseStack.translate(0.0f, -1.501f, 0.0f);
            // The model is the renderer's shared instance, so every state field is set from the
            // snapshot before each ghost.
            model.attackTime = pose.attackAnim();
            model.riding = false;
            model.young = living.isBaby();
            if (model instanceof HumanoidModel<?> humanoid) {
                humanoid.crouching = pose.crouching();
            }
            // Partial tick is 0 because the pose is already frozen.
            model.prepareMobModel(living, pose.limbPos(), pose.limbSpeed(), 0.0f);
            // Head yaw is passed relative to the body, as setupAnim expects.
            model.setupAnim(living, pose.limbPos(), pose.limbSpeed(), pose.age(),
                    pose.headYaw() - pose.bodyYaw(), pose.pitch());
            VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(texture));
            model.renderToBuffer(poseStack, consumer, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, argb);
            poseStack.popPose();
        }
    }
}
