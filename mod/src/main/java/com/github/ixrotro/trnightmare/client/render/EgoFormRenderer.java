package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders clones that carry an ego form received from the server. Pride's form
 * replaces the clone's normal rendering with a dark body covered in eyes, some
 * fixed on the head and some wandering over the body parts, plus a shadow. Each
 * eye is built in its model part's own space, so it follows the pose.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class EgoFormRenderer {

    /**
     * Keyed by entity id and holding the form string as received. Entries are removed when an
     * empty form arrives, when the clone is seen removed at render time, and all at once on
     * logout.
     */
    private static final Map<Integer, String> FORMS = new HashMap<>();

    private static final ResourceLocation SHADOW_SKIN =
            ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");

    // Player model scale (15/16).
    private static final float MODEL_SCALE = 0.9375f;

    private EgoFormRenderer() {}

    /** Sets a clone's ego form; an empty string clears it. */
    public static void receive(int entityId, String form) {
        if (form.isEmpty()) {
            FORMS.remove(entityId);
        } else {
            FORMS.put(entityId, form);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids only hold within one connection, so leftover entries would attach forms to
        // unrelated entities in the next world.
        FORMS.clear();
    }

    /**
     * HIGH priority makes the cancel land before normal-priority listeners, which by default are
     * then skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof CloneEntity)) {
            return;
        }
        String form = FORMS.get(entity.getId());
        if (form == null) {
            return;
        }
        if (entity.isRemoved()) {
            FORMS.remove(entity.getId()); // entity is gone; drop its entry
            return;
        }
        // Only the pride form on a player-shaped model is drawn here. Any other form keeps its
        // entry and the clone renders normally.
        if (!"trnightmare:pride".equals(form) || !(event.getRenderer().getModel() instanceof PlayerModel<?> rawModel)) {
            return;
        }
        // Cancelling drops the normal render, so the model has to be posed by hand below.
        event.setCanceled(true);
        @SuppressWarnings("unchecked")
        PlayerModel<LivingEntity> model = (PlayerModel<LivingEntity>) rawModel;

        float partial = event.getPartialTick();
        float t = entity.tickCount + partial;
        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw is made relative to the body, as setupAnim expects.
        float headYaw = Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
        float headPitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        float walkPos = entity.walkAnimation.position(partial);
        // Capped at 1 so fast movement cannot over-swing the limbs.
        float walkSpeed = Math.min(1.0f, entity.walkAnimation.speed(partial));
        // Fades over the first 20 death ticks. At deathTime 10 with partial 0, alpha is 0.5.
        float alpha = entity.deathTime > 0
                ? 1.0f - Mth.clamp((entity.deathTime + partial) / 20.0f, 0.0f, 1.0f)
                : 1.0f;

        float hurt = DeathKnightRenderer.hurt(entity, partial);
        float light = DeathKnightRenderer.NecroLight.of(entity, partial, event.getPackedLight());

        // Pose the player model as a normal render would.
        model.attackTime = entity.getAttackAnim(partial);
        model.riding = false;
        model.young = false;
        // prepareMobModel must run before setupAnim. Both are done every frame because the model
        // is shared with other renders.
        model.prepareMobModel(entity, walkPos, walkSpeed, partial);
        model.setupAnim(entity, walkPos, walkSpeed, t, headYaw, headPitch);

        // Positions below are relative to the interpolated entity position, which is the origin of
        // the pose stack the event supplies.
        Vec3 pos = entity.getPosition(partial);
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(pos);
        // Eyes look at the nearest player within 48 blocks, otherwise at the camera.
        Player watched = entity.level().getNearestPlayer(entity, 48.0);
        Vec3 look = watched == null ? cam : watched.getEyePosition(partial).subtract(pos);

        // Eyes squeeze shut while hurt.
        float shut = Mth.clamp(hurt * 1.6f, 0.0f, 1.0f);

        // Each part's transform in model space, used to seat the eyes on its faces.
        List<VFXHelper.Firing.EgoEye> eyes = new ArrayList<>();
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        Matrix4f[] mats = new Matrix4f[parts.length];
        for (int p = 0; p < parts.length; p++) {
            // Each part gets a fresh stack, so its matrix holds only the model-space transform and
            // not the camera's.
            PoseStack probe = new PoseStack();
            modelSpace(probe, bodyYaw);
            parts[p].translateAndRotate(probe);
            mats[p] = new Matrix4f(probe.last().pose());
        }
        for (int i = 0; i < PRIDE_EYES.length; i++) {
            double[] e = PRIDE_EYES[i];
            // e[0] picks the part matrix. Fixed eyes use blink indices 0..2 and wanderers start at
            // 10, so they never blink together.
            eyes.add(eye(mats[(int) e[0]], e, VFXHelper.Firing.prideBlink(i, t, shut), 1f));
        }
        // Wandering eyes; those faded out are skipped.
        for (int i = 0; i < WANDERERS; i++) {
            double[] e = wander(i, t, entity.getId());
            float fade = (float) e[8];
            // Skips eyes near the very start or end of their life, when they are invisible.
            if (fade <= 0.01f) {
                continue;
            }
            // The eye opens fully once fade passes about 0.77 (1 / 1.3).
            float open = Math.min(1f, fade * 1.3f) * VFXHelper.Firing.prideBlink(10 + i, t, shut);
            eyes.add(eye(mats[(int) e[0]], e, open, fade));
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        // Copied before pushPose so eyes and shadow are emitted at the entity origin, not in the
        // posed model space.
        Matrix4f cameraPose = new Matrix4f(poseStack.last().pose());

        // Hide the outer skin layers while drawing the dark body, then restore them.
        boolean hat = model.hat.visible, jacket = model.jacket.visible,
                leftSleeve = model.leftSleeve.visible, rightSleeve = model.rightSleeve.visible,
                leftPants = model.leftPants.visible, rightPants = model.rightPants.visible;
        // Hidden only for this draw. The model is shared, so the saved flags are restored right
        // after.
        model.hat.visible = false;
        model.jacket.visible = false;
        model.leftSleeve.visible = false;
        model.rightSleeve.visible = false;
        model.leftPants.visible = false;
        model.rightPants.visible = false;
        poseStack.pushPose();
        modelSpace(poseStack, bodyYaw);
        float shade = 0.6f + 0.4f * light;
        // Blends from black toward a dim violet as light rises (shade never drops below 0.6), then
        // up to 35% toward a reddish tint while hurt.
        int rgb = VFXHelper.Colors.lerpRgb(hurt * 0.35f,
                VFXHelper.Colors.lerpRgb(shade, 0x000000, 0x2A2236), 0x6A3A4A);
        // Alpha goes in the top byte: alpha 0.5 gives 127 << 24.
        int color = (int) (alpha * 255) << 24 | rgb;
        ((EntityModel<LivingEntity>) model).renderToBuffer(poseStack,
                buffers.getBuffer(alpha < 0.99f
                        ? RenderType.entityTranslucent(SHADOW_SKIN)
                        : RenderType.entityCutoutNoCull(SHADOW_SKIN)),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY, color);
        poseStack.popPose();
        model.hat.visible = hat;
        model.jacket.visible = jacket;
        model.leftSleeve.visible = leftSleeve;
        model.rightSleeve.visible = rightSleeve;
        model.leftPants.visible = leftPants;
        model.rightPants.visible = rightPants;

        // Eyes and shadow, emitted in the entity's untransformed pose.
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.prideEgoEyes(layers, null, cam, look, eyes, alpha, light);
        // The shadow grows as the body fades (1 - alpha).
        VFXHelper.Firing.prideEgoShadow(layers, null, cam, Vec3.ZERO, Vec3.directionFromRotation(0f, bodyYaw),
                t, entity.getBbHeight(), 1f - alpha, 1f, entity.getId());
        layers.emit(buffers, cameraPose);
    }

    /** Moves the stack into the space the model parts are posed in. */
    private static void modelSpace(PoseStack stack, float bodyYaw) {
        // Same order as a living-entity render: turn to body yaw, flip X and Y, scale to player
        // size, then drop the 1.501-block model origin to the feet.
        stack.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYaw));
        stack.scale(-1.0f, -1.0f, 1.0f);
        stack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        stack.translate(0.0f, -1.501f, 0.0f);
    }

    // Face kinds used in eye descriptors.
    private static final int FRONT = 0, BACK = 1, LEFT = 2, RIGHT = 3, TOP = 4;

    // Fixed head eyes: {part, x, y, z, face, halfLong, halfShort, rot}, in model pixels.
    private static final double[][] PRIDE_EYES = {
            {0.0, -2.0, -4.6, -4.02, 0.0, 2.8, 1.7, -0.3},
            {0.0, 2.0, -4.6, -4.02, 0.0, 2.8, 1.7, 0.3},
            {0.0, 0.0, -6.8, -4.02, 0.0, 1.6, 1.0, Math.PI / 2},
    };

    // Faces the wandering eyes may appear on: {part, face, depth, u0, u1, v0, v1, size}.
    // Part is 0 head, 1 body, 2 right arm, 3 left arm, 4 right leg, 5 left leg; depth
    // is the face's offset on its normal axis, u/v the range on the other two, all in
    // model pixels.
    private static final double[][] WANDER_FACES = {
            {0, 2, -4.02, -2.6, 2.6, -6.6, -1.6, 1.6},
            {0, 3, 4.02, -2.6, 2.6, -6.6, -1.6, 1.6},
            {0, 1, 4.02, -2.6, 2.6, -6.6, -1.6, 1.8},
            {0, 4, -8.02, -2.6, 2.6, -2.6, 2.6, 1.8},
            {1, 0, -2.02, -2.6, 2.6, 1.6, 10.6, 2.8},
            {1, 0, -2.02, -2.6, 2.6, 1.6, 10.6, 2.2},
            {1, 1, 2.02, -2.6, 2.6, 1.6, 10.6, 2.6},
            {1, 1, 2.02, -2.6, 2.6, 1.6, 10.6, 2.0},
            {1, 2, -4.02, -0.9, 0.9, 1.6, 10.6, 1.6},
            {1, 3, 4.02, -0.9, 0.9, 1.6, 10.6, 1.6},
            {2, 0, -2.02, -1.4, -0.6, 0.6, 8.8, 1.7},
            {2, 1, 2.02, -1.4, -0.6, 0.6, 8.8, 1.7},
            {3, 0, -2.02, 0.6, 1.4, 0.6, 8.8, 1.7},
            {3, 1, 2.02, 0.6, 1.4, 0.6, 8.8, 1.7},
            {4, 0, -2.02, -0.8, 0.8, 1.2, 10.8, 1.9},
            {5, 0, -2.02, -0.8, 0.8, 1.2, 10.8, 1.9},
            {4, 1, 2.02, -0.8, 0.8, 1.2, 10.8, 1.9},
            {5, 1, 2.02, -0.8, 0.8, 1.2, 10.8, 1.9},
    };
    // Number of wandering eye slots.
    private static final int WANDERERS = 13;

    /**
     * One wandering eye for the given slot. Each life picks a random face and
     * start point from the seed, drifts slowly and fades in and out. Returns an
     * eye descriptor {part, x, y, z, face, halfLong, halfShort, tilt, fade}.
     */
    private static double[] wander(int slot, float t, long seed) {
        // The % applies before the addition: slot 2 gives 360 + 122 % 220 = 482 ticks.
        float lifeBase = 360.0f + slot * 61 % 220;  // life length in ticks, unequal per slot
        float time = t + slot * 41f;
        // Life counter. It rises every lifeBase ticks and reseeds the random source, giving a new
        // face and start point each life.
        long birth = (long) Math.floor(time / lifeBase);
        float q = (time - birth * lifeBase) / lifeBase; // 0..1 within this life
        // The seed is constant within a life, so the draws below repeat every frame and the eye
        // holds still. Their order must not change.
        RandomSource r = RandomSource.create(seed * 7919L + slot * 104729L + birth * 31L);
        double[] face = WANDER_FACES[r.nextInt(WANDER_FACES.length)];
        double u0 = Mth.lerp(r.nextDouble(), face[3], face[4]);
        double v0 = Mth.lerp(r.nextDouble(), face[5], face[6]);
        // Random drift direction
        double heading = r.nextDouble() * 6.2831854820251465;
        // Drift between 0.8 and 1.8 pixels over a life
        double reach = 0.8 + r.nextDouble() * 1.0;
        // Clamped so drift never leaves the face bounds.
        double u = Mth.clamp(u0 + Math.cos(heading) * reach * q, face[3], face[4]);
        double v = Mth.clamp(v0 + Math.sin(heading) * reach * q, face[5], face[6]);
        // Narrow faces turn the eye upright
        boolean narrow = face[4] - face[3] < 2.5;
        double tilt = narrow ? Math.PI / 2 : (r.nextDouble() - 0.5) * 0.8;
        // Smoothstep fade in and out at the ends of each life
        double fade = smooth(q / 0.22) * (1.0 - smooth((q - 0.78) / 0.22));
        int kind = (int) face[1];
        double x, y, z;
        // Places the face's depth on the part axis its normal runs along. This must agree with the
        // face axes chosen in eye().
        if (kind == 2 || kind == 3) {
            x = face[2];
            y = v;
            z = u;
        } else if (kind == 4) {
            x = u;
            y = face[2];
            z = v;
        } else if (kind == 0 || kind == 1) {
            x = u;
            y = v;
            z = face[2];
        } else {
            x = u;
            y = v;
            z = u;
        }
        // halfShort is 62% of halfLong: size 2.0 gives 1.24.
        return new double[]{face[0], x, y, z, kind, face[7], face[7] * 0.62, tilt, fade};
    }

    private static double smooth(double k) {
        double x = Mth.clamp(k, 0, 1);
        // Smoothstep 3x² - 2x³ on the clamped input: 0 at 0, 0.5 at 0.5, 1 at 1.
        return x * x * (3 - 2 * x);
    }

    // Builds an eye from a descriptor in the part's pixel space: its center, the
    // face's right, up and outward axes, and its size.
    private static VFXHelper.Firing.EgoEye eye(Matrix4f mat, double[] e, float open, float fade) {
        float px = 0.0625f; // model pixel to model space units (16 px = 1 block)
        // The part matrix includes the model scale, so transformed directions are not unit length.
        Vector3f c = mat.transformPosition((float) e[1] * px, (float) e[2] * px, (float) e[3] * px, new Vector3f());
        float[][] fs;
        // Each face gives {right, up, outward} in part space, where y points down, so up is -y.
        switch ((int) e[4]) {
            case LEFT -> fs = new float[][]{{0, 0, 1}, {0, -1, 0}, {-1, 0, 0}};
            case RIGHT -> fs = new float[][]{{0, 0, -1}, {0, -1, 0}, {1, 0, 0}};
            case TOP -> fs = new float[][]{{1, 0, 0}, {0, 0, -1}, {0, -1, 0}};
            case BACK -> fs = new float[][]{{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
            default -> fs = new float[][]{{1, 0, 0}, {0, -1, 0}, {0, 0, -1}};
        }
        Vector3f r = mat.transformDirection(new Vector3f(fs[0]), new Vector3f());
        Vector3f u = mat.transformDirection(new Vector3f(fs[1]), new Vector3f());
        Vector3f o = mat.transformDirection(new Vector3f(fs[2]), new Vector3f());
        // Sizes are in model pixels; scale them by the transformed axis length.
        double unit = r.length();
        return new VFXHelper.Firing.EgoEye(new Vec3(c.x, c.y, c.z), norm(r), norm(u), norm(o),
                e[5] * px * unit, e[6] * px * unit, e[7], open, fade);
    }

    private static Vec3 norm(Vector3f v) {
        float len = v.length();
        // A degenerate axis falls back to +Y instead of dividing by zero.
        return len < 1.0e-6f ? new Vec3(0, 1, 0) : new Vec3(v.x / len, v.y / len, v.z / len);
    }
}
