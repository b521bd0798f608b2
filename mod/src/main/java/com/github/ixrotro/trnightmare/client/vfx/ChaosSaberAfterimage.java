/*
 * Builds the chaos saber's after-image from blade endpoint samples captured while held items
 * render. The held-item renderer brackets each item with beginHeldItem and endHeldItem, and
 * onItemPlaced reads the current pose in between. First-person samples are stored and drawn at
 * once. Third-person samples wait in PENDING and are only taken while entityPass is set by the
 * level-stage handler. At AFTER_PARTICLES that handler moves them into WORLD_TRAILS, ages out old
 * samples and draws every world ribbon in one batch. All state is static and keyed per entity and
 * hand.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.gear.ChaosSaberItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Lingering rainbow after-image of chaos saber swings: a ribbon between the blade's hilt and tip
 * positions over the last few ticks. Samples are taken while the held item renders (between
 * {@link #beginHeldItem} and {@link #endHeldItem}); first-person samples are drawn straight away in
 * view space, third-person samples taken during the entity pass are collected and drawn in world
 * space at {@code AFTER_PARTICLES}. A third-person hilt too far from its wielder is dropped.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ChaosSaberAfterimage {
    /** How long a sweep's ghost lingers, in ticks. */
    private static final float TRAIL_TICKS = 5f;
    /**
     * A wielder more than 64 blocks from the camera gets no third-person samples.
     */
    private static final double MAX_DISTANCE_SQR = 64d * 64d;
    /**
     * Hilt more than 6 blocks (36 squared) from the wielder's position means the pose was not
     * world-aligned, so the sample is skipped.
     */
    private static final double MAX_SAMPLE_OFFSET_SQR = 36d;

    /** Blade endpoints in the item model's unit cube. */
    private static final Vector3f BLADE_BASE = new Vector3f(6.25f / 16f, 6.25f / 16f, 0.5f);
    private static final Vector3f BLADE_TIP = new Vector3f(15.25f / 16f, 15.25f / 16f, 0.5f);

    /**
     * Time is game ticks plus partial tick. Positions are view-space for first-person trails and
     * world-space for world trails.
     */
    private record Sample(double time, Vec3 hilt, Vec3 tip) {}

    /**
     * Deques hold the newest sample at the front, so pruning drops from the back.
     */
    private static final Map<Integer, Deque<Sample>> WORLD_TRAILS = new HashMap<>();
    /**
     * At most one sample per key per frame; a later placement in the same entity pass overwrites
     * the earlier one.
     */
    private static final Map<Integer, Sample> PENDING = new HashMap<>();
    private static final Map<Integer, Deque<Sample>> VIEW_TRAILS = new HashMap<>();
    /**
     * Non-null only inside a beginHeldItem/endHeldItem window; onItemPlaced ignores items rendered
     * outside one.
     */
    private static @Nullable LivingEntity holder;
    private static boolean holderLeftHand;
    /**
     * True between AFTER_CUTOUT_BLOCKS and AFTER_ENTITIES, the stretch in which third-person held
     * items are rendered.
     */
    private static boolean entityPass;

    private ChaosSaberAfterimage() {}

    /** Open a held-item snapshot window: items rendered until {@link #endHeldItem} belong to this entity. */
    public static void beginHeldItem(LivingEntity entity, boolean leftHand) {
        holder = entity;
        holderLeftHand = leftHand;
    }

    public static void endHeldItem() {
        holder = null;
    }

    /** Records the blade endpoints of a chaos saber being rendered inside a held-item window. */
    public static void onItemPlaced(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers) {
        LivingEntity wielder = holder;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (wielder == null || level == null || !ChaosSaberItem.isSaber(stack)) return;
        Matrix4f matrix = poseStack.last().pose();
        Vector3f base = matrix.transformPosition(BLADE_BASE, new Vector3f());
        Vector3f tip = matrix.transformPosition(BLADE_TIP, new Vector3f());
        double now = (double) level.getGameTime()
                + mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Doubling the id keeps both hands distinct, e.g. id 7 gives 14 for the right hand and 15
        // for the left.
        int key = wielder.getId() * 2 + (holderLeftHand ? 1 : 0);
        // First-person poses are already relative to the view, so samples are drawn with an
        // identity pose into the caller's buffers. A sample is added only mid-swing, but the
        // existing trail keeps fading.
        if (context.firstPerson()) {
            Deque<Sample> trail = VIEW_TRAILS.computeIfAbsent(key, k -> new ArrayDeque<>());
            if (isSwinging(wielder, holderLeftHand)) {
                trail.addFirst(new Sample(now, new Vec3(base), new Vec3(tip)));
            }
            prune(trail, now);
            // A quad needs two samples.
            if (trail.size() > 1) {
                RenderType type = RenderType.entityTranslucentEmissive(AsrielVfxDraw.SOFT);
                drawRibbon(new PoseStack().last(), buffers.getBuffer(type), trail, now);
            }
            return;
        }
        // Only third-person hand contexts during the entity pass are sampled; other display
        // contexts fall through here.
        if (!entityPass || (context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) return;
        // Entity-pass poses are camera-relative, so adding the camera position yields world
        // coordinates.
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 hilt = camera.add(base.x, base.y, base.z);
        if (hilt.distanceToSqr(wielder.position()) > MAX_SAMPLE_OFFSET_SQR
                || wielder.distanceToSqr(camera) > MAX_DISTANCE_SQR) return;
        PENDING.put(key, new Sample(now, hilt, camera.add(tip.x, tip.y, tip.z)));
    }

    /** Whether the wielder is currently swinging the arm that holds this item. */
    private static boolean isSwinging(LivingEntity wielder, boolean leftHand) {
        // swingingArm holds a hand, not an arm, so the arm is mapped through the main arm. For a
        // left-handed wielder the left arm is MAIN_HAND.
        if (!wielder.swinging) return false;
        HumanoidArm arm = leftHand ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        InteractionHand hand = arm == wielder.getMainArm()
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        return wielder.swingingArm == hand;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            entityPass = true;
            // Starts each frame's collection empty so no sample from an earlier frame is flushed
            // twice.
            PENDING.clear();
            return;
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            entityPass = false;
            return;
        }
        if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            WORLD_TRAILS.clear();
            VIEW_TRAILS.clear();
            PENDING.clear();
            return;
        }
        double now = (double) level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Each world trail gains at most one sample per frame here.
        for (Map.Entry<Integer, Sample> entry : PENDING.entrySet()) {
            WORLD_TRAILS.computeIfAbsent(entry.getKey(), k -> new ArrayDeque<>()).addFirst(entry.getValue());
        }
        PENDING.clear();
        // View trails are drawn elsewhere but aged here, so trails whose entity stops rendering in
        // first person still expire and are removed.
        VIEW_TRAILS.values().removeIf(trail -> { prune(trail, now); return trail.isEmpty(); });
        if (WORLD_TRAILS.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // World-space samples are shifted to camera-relative coordinates to match the event's pose
        // stack.
        pose.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityTranslucentEmissive(AsrielVfxDraw.SOFT);
        VertexConsumer vc = buffers.getBuffer(type);
        Iterator<Map.Entry<Integer, Deque<Sample>>> it = WORLD_TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Deque<Sample> trail = it.next().getValue();
            prune(trail, now);
            if (trail.isEmpty()) {
                it.remove();
                continue;
            }
            drawRibbon(pose.last(), vc, trail, now);
        }
        pose.popPose();
        // Flushes this render type immediately rather than waiting for the shared buffer source.
        buffers.endBatch(type);
    }

    /**
     * Drops samples older than TRAIL_TICKS from the oldest end. With now = 100.3, a sample at 95.2
     * is 5.1 ticks old and removed, while one at 95.4 stays.
     */
    private static void prune(Deque<Sample> trail, double now) {
        while (!trail.isEmpty() && now - trail.peekLast().time() > TRAIL_TICKS) trail.pollLast();
    }

    /**
     * One ribbon quad per consecutive pair of samples, spanning hilt to tip and fading with the
     * samples' age.
     */
    private static void drawRibbon(PoseStack.Pose pose, VertexConsumer vc, Deque<Sample> trail, double now) {
        Sample previous = null;
        for (Sample sample : trail) {
            // Skips pairs whose tips moved less than 0.01 blocks, avoiding degenerate quads;
            // previous still advances, so the next quad starts from this sample.
            if (previous != null && previous.tip().distanceToSqr(sample.tip()) > 1e-4d) {
                // Alpha falls linearly with age. With now = 100 and a sample at 97.5, a0 = 1 -
                // 2.5/5 = 0.5.
                float a0 = 1f - (float) (now - previous.time()) / TRAIL_TICKS;
                float a1 = 1f - (float) (now - sample.time()) / TRAIL_TICKS;
                // Hue derives from each sample's own time, so a sample keeps its colour while the
                // rainbow drifts along the trail.
                int c0 = AsrielVfxDraw.rainbow((float) previous.time() * 0.12f, 0.8f);
                int c1 = AsrielVfxDraw.rainbow((float) sample.time() * 0.12f, 0.8f);
                // Hilt, tip, next tip, next hilt wind one quad whose u runs across the blade.
                vertex(vc, pose, previous.hilt(), 0f, c0, a0);
                vertex(vc, pose, previous.tip(), 1f, c0, a0);
                vertex(vc, pose, sample.tip(), 1f, c1, a1);
                vertex(vc, pose, sample.hilt(), 0f, c1, a1);
            }
            previous = sample;
        }
    }

    /** Ribbon texture coordinate: {@code u=0} is the hilt, {@code u=1} the tip. */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, int rgb, float alpha) {
        // u is mapped into 0.15–0.5 of the texture, with v fixed at its middle. Alpha is clamped
        // and scaled to at most 200, so 0.5 gives 100.
        AsrielVfxDraw.vertex(vc, pose, (float) p.x, (float) p.y, (float) p.z,
                0.15f + u * 0.35f, 0.5f, rgb, (int) (200f * Mth.clamp(alpha, 0f, 1f)));
    }
}
