package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;
import com.github.ixrotro.trnightmare.mixin.client.EntityRendererNameTagInvoker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client side of the demon form. Third person only: the render event is cancelled so the vanilla
 *  model is skipped, and the demon figure, its held items, name tag and heart shatter are drawn here. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DemonFormClient {

    private static final float RED_HEIGHT = 2.30F;
    private static final float GRAY_HEIGHT = 2.50F;
    /** Length of the smooth idle-gesture cycle, in animation ticks. */
    private static final float GESTURE_CYCLE = 360F;

    /** Per-player eased body state, keyed by entity id. A leak guard clears the map when it grows too large. */
    private static final Map<Integer, Motion> MOTION = new HashMap<>();

    private DemonFormClient() {
    }

    /** The demon's standing height in world units: the drawn figure stands above the raw model, so
     *  anything that should track the visible form needs the scaled figure height this returns.
     *  Falls back to the hitbox height if the player is not in a demon form. */
    public static float formHeight(Player player) {
        WingClientState.Wings w = WingClientState.of(player);
        // Clan 3 with form 1 is red and form 2 is grey. Any other form falls back to the hitbox
        // height.
        if (w == null || WingCosmetics.clanOf(w.packed()) != 3) return player.getBbHeight();
        int form = WingCosmetics.formOf(w.packed());
        return form == 1 ? RED_HEIGHT * player.getScale()
                : form == 2 ? GRAY_HEIGHT * player.getScale()
                : player.getBbHeight();
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        WingClientState.Wings w = WingClientState.of(player);
        if (w == null || player.isInvisible() || player.isSpectator()) return;
        int packed = w.packed();
        int form = WingCosmetics.formOf(packed);
        if (WingCosmetics.clanOf(packed) != 3 || form == 0) return;

        // Cancelled only after the early returns, so players without a demon form still get the
        // vanilla model.
        event.setCanceled(true);
        float pt = event.getPartialTick();
        float t = player.tickCount + pt;
        boolean red = form == 1;
        float height = (red ? RED_HEIGHT : GRAY_HEIGHT) * player.getScale();

        // Each motion state eases toward its target so sitting down, climbing off a vine or ducking
        // animates in and out instead of snapping.
        Motion m = motion(player);
        float k = m.step();
        boolean riding = player.isPassenger() && player.getVehicle() != null
                && player.getVehicle().shouldRiderSit();
        boolean sleeping = player.isSleeping();
        boolean gliding = player.isFallFlying();
        boolean flying = player.getAbilities().flying && !player.onGround();
        float swim = player.getSwimAmount(pt);
        boolean climbing = player.onClimbable() && !player.onGround() && !riding && !flying;
        boolean airborne = !player.onGround() && !player.isInWater() && !riding && !flying
                && !gliding && !climbing && !sleeping;
        boolean sneaking = player.isCrouching();
        float swing = player.getAttackAnim(pt);
        int swingSide = side(player.swingingArm == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite());
        // Walk speed saturates at 0.625, since 0.625 × 1.6 = 1.
        float walk = Mth.clamp(player.walkAnimation.speed(pt) * 1.6F, 0F, 1F);
        float phase = player.walkAnimation.position(pt) * 0.45F;
        // Settled stance: no travel, no attack, no item use; only then may an idle gesture play.
        boolean placid = walk < 0.05F && swing <= 0F && !player.isUsingItem()
                && player.onGround() && !sneaking && !riding && !sleeping
                && swim < 0.01F;

        // Held-arm targets from the item being used; a charged crossbow aims both arms.
        float[] aim = new float[2];
        float[] mouth = new float[2];
        float[] guard = new float[2];
        float[] raise = new float[2];
        int mainSide = side(player.getMainArm());
        boolean chewing = false;
        if (player.isUsingItem()) {
            // The off hand sits on the side opposite the main arm, hence the negation.
            int s = idx(player.getUsedItemHand() == InteractionHand.MAIN_HAND ? mainSide : -mainSide);
            switch (player.getUseItem().getUseAnimation()) {
                case BOW, CROSSBOW -> { aim[0] = 1F; aim[1] = 1F; }
                case SPEAR -> raise[s] = 1F;
                case EAT, DRINK -> { mouth[s] = 1F; chewing = true; }
                case BLOCK -> guard[s] = 1F;
                case SPYGLASS, TOOT_HORN -> mouth[s] = 1F;
                case BRUSH -> aim[s] = 1F;
                default -> { }
            }
        } else if (charged(player.getMainHandItem()) || charged(player.getOffhandItem())) {
            aim[0] = 1F;
            aim[1] = 1F;
        }

        float idle = placid ? 1F : 0F;

        // Pull every drive toward its target so it never snaps when a condition flips.
        m.sneak = ease(m.sneak, sneaking ? 1F : 0F, k);
        // Creative flight counts as partly airborne, at 0.35.
        m.air = ease(m.air, airborne ? 1F : flying ? 0.35F : 0F, k);
        m.sit = ease(m.sit, riding ? 1F : 0F, k);
        m.swim = ease(m.swim, swim, k);
        m.climb = ease(m.climb, climbing ? 1F : 0F, k);
        m.fly = ease(m.fly, flying || gliding ? 1F : 0F, k);
        m.sprint = ease(m.sprint, player.isSprinting() ? 1F : 0F, k);
        // Half rate, so a gesture fades in and out more slowly than the body drives.
        m.idle = ease(m.idle, idle, k * 0.5F); // a gesture sweeps in gently, not in a snap
        for (int i = 0; i < 2; i++) {
            m.aim[i] = ease(m.aim[i], aim[i], k * 1.4F); // raising an arm reads a beat quicker than the trunk moves
            m.mouth[i] = ease(m.mouth[i], mouth[i], k * 1.4F);
            m.guard[i] = ease(m.guard[i], guard[i], k * 1.6F);
            m.raise[i] = ease(m.raise[i], raise[i], k * 1.2F);
        }

        // Climbing drives its limb swing from height rather than the walk animation, so the limbs
        // grip instead of sprinting in place.
        if (climbing) phase = (float) player.getY() * 3.2F;

        // Climbing and swimming alternate raising either arm.
        float stroke = Math.max(m.climb, m.swim);
        // Climbing and swimming count as walking at 0.9 and 0.7 strength, so the limbs keep
        // swinging.
        walk = Math.max(walk, Math.max(m.climb * 0.9F, m.swim * 0.7F));
        float sn = Mth.sin(phase);
        // The stroke alternates arms: positive sine lifts index 0 and negative sine lifts index 1,
        // so only one arm rises at a time.
        float raiseN = Math.max(m.raise[0], stroke * Math.max(0F, sn));
        float raiseP = Math.max(m.raise[1], stroke * Math.max(0F, -sn));
        float guardN = m.guard[0];
        float guardP = m.guard[1];

        float yBody = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        // A quadratic ramp over the first 10 glide ticks. Five ticks give 0.25, and ten or more
        // give 1.
        float headT = gliding
                ? Mth.clamp((player.getFallFlyingTicks() + pt) * (player.getFallFlyingTicks() + pt) / 100.0F, 0.0F, 1.0F)
                : 0.0F;
        // Head yaw relative to the body, wrapped to ±180°, held to ±75° and converted to radians.
        float yaw = sleeping ? 0F : Mth.clamp(Mth.wrapDegrees(
                Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot) - yBody), -75F, 75F) * Mth.DEG_TO_RAD;
        float rawPitch = sleeping ? 0F : player.getViewXRot(pt) * Mth.DEG_TO_RAD;

        // Trunk lean: a few degrees for sneaking, sprinting and flight, slightly back while airborne.
        float lean = m.sneak * 0.30F + (m.sprint * 0.14F + m.fly * 0.12F) * walk
                - m.air * 0.06F;

        // Head follows the view pitch minus the lean; swimming and gliding blend it toward a fixed tilt.
        float blendP = Math.max(m.swim, headT);
        // The head pitch is limited to ±0.6 rad, then pulled toward a fixed -0.9 rad as swimming
        // or gliding takes over.
        float pitch = Mth.lerp(blendP, Mth.clamp(rawPitch - lean, -0.6F, 0.6F), -0.9F);
        // Aiming pitch for the arms, with a wider range than the head.
        float bendP = Mth.clamp(rawPitch - lean, -1.2F, 1.2F);

        // At rest the red jaw sits open between 0.09 and 0.15.
        float jaw = red ? 0.12F + 0.03F * Mth.sin(t * 0.07F) : 0F;
        float clawR = swing > 0 && swingSide > 0 ? swing : -1F;
        float clawL = swing > 0 && swingSide < 0 ? swing : -1F;
        if (swing > 0 && red) jaw = 0.35F; // fangs bared on the hit

        // Chewing while eating or drinking.
        if (chewing) jaw = Math.max(jaw, (red ? 0.15F : 0.05F) + 0.30F * Math.abs(Mth.sin(t * 0.9F)));

        float wingSpread = m.air * 0.30F + m.fly * 0.25F;
        float breathe = 0.15F + 0.15F * Mth.sin(t * 0.06F);

        // Idle gestures in one of three kinds, cycled per player and offset by entity id so a crowd
        // does not move as one.
        if (m.idle > 0.01F) {
            // Phase within the current gesture cycle, in [0, 360) while t plus the id offset is
            // non-negative. For entity id 7 the offset is 371, so at t = 0, c = 11 and kind = 1.
            float c = (t + player.getId() * 53F) % GESTURE_CYCLE;
            int kind = Math.floorMod((int) ((t + player.getId() * 53F) / GESTURE_CYCLE), 3);
            // swell in, hold through the middle, settle back out
            float gest = m.idle * smooth(0F, 14F, c) * (1F - smooth(56F, 72F, c));
            if (kind == 0 && red) {
                jaw = Math.max(jaw, 0.12F + 0.7F * gest);
                wingSpread = Math.max(wingSpread, 0.65F * gest);
                lean -= 0.14F * gest;
                pitch -= 0.28F * gest;
                breathe = Math.max(breathe, gest);
            } else if (kind == 0) {
                // both arms brace while the head dips slightly
                guardN = Math.max(guardN, 0.9F * gest);
                guardP = Math.max(guardP, 0.9F * gest);
                pitch += 0.12F * gest;
            } else if (kind == 1) {
                yaw += Mth.sin(c * 0.085F) * 0.75F * gest;
            } else if (red) {
                raiseP = Math.max(raiseP, 0.45F * gest * (0.5F + 0.5F * Mth.sin(c * 0.35F)));
                breathe = Math.max(breathe, 0.60F * gest);
            } else {
                wingSpread = Math.max(wingSpread, 0.35F * gest * (0.5F + 0.5F * Mth.sin(c * 0.22F)));
                breathe = Math.max(breathe, gest);
            }
        }

        // Remaining fraction of the hurt animation.
        float hurt = player.hurtTime > 0 && player.hurtDuration > 0
                ? Mth.clamp((player.hurtTime - pt) / player.hurtDuration, 0F, 1F) : 0F;

        // Death: fade the figure out while it falls over.
        float alpha = 1F;
        float death = 0F;
        if (player.deathTime > 0) {
            // For example, deathTime 10 gives death 0.5 and alpha 0.5. The figure is fully gone at
            // 20 ticks.
            death = Mth.clamp((player.deathTime + pt) / 20F, 0F, 1F);
            alpha = 1F - death;
        }

        VFXHelper.Firing.DemonPose pose = new VFXHelper.Firing.DemonPose(
                walk, phase, breathe, lean, jaw, pitch, clawR, clawL, wingSpread,
                0, 0, hurt, brightness(player, pt, event.getPackedLight(), red), yaw,
                m.sneak, m.air, m.sit, m.aim[1], m.aim[0], bendP,
                m.mouth[1], m.mouth[0], guardP, guardN, raiseP, raiseN);

        // Facing from the body yaw. Sleeping lays the figure along the bed, swimming and gliding tip
        // it forward by the view pitch, and death tips it over.
        Vec3 fwd = Vec3.directionFromRotation(0F, yBody);
        PoseStack stack = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        stack.pushPose();
        if (sleeping) {
            Direction bedDir = player.getBedOrientation();
            fwd = bedDir != null ? new Vec3(-bedDir.getStepX(), 0, -bedDir.getStepZ()) : fwd;
            // fwd is the reverse of the bed direction. The figure is shifted 0.85 × height along
            // it before being laid flat about the side axis.
            stack.translate(fwd.x * height * 0.85D, 0.0D, fwd.z * height * 0.85D);
            stack.mulPose(new Quaternionf().rotationAxis(-Mth.HALF_PI, sideOf(fwd)));
        } else {
            float body = player.getViewXRot(pt);
            // Swimming in water tips the figure by 90° plus the view pitch. Out of water, for
            // example crawling, it is a flat 90°.
            float tilt = (swim * (player.isInWater() ? 90F + body : 90F)
                    + headT * (90F + body)) * Mth.DEG_TO_RAD;
            if (Math.abs(tilt) > 0.001F) {
                // The rotation pivots about mid-height, so the figure tips around its centre
                // rather than its feet.
                stack.translate(0.0D, height * 0.5D, 0.0D);
                stack.mulPose(new Quaternionf().rotationAxis(tilt, sideOf(fwd)));
                stack.translate(0.0D, -height * 0.5D, 0.0D);
            }
            if (death > 0F) {
                // Rotating about the facing axis tips the figure onto its side over the 20-tick
                // fall.
                stack.mulPose(new Quaternionf().rotationAxis(death * Mth.HALF_PI, (float) fwd.x, 0F, (float) fwd.z));
            }
        }

        // Build the figure relative to the player's position, with the camera offset for view-facing parts.
        Vec3 viewCam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(player.getPosition(pt));
        VFXHelper.Layers magic = new VFXHelper.Layers();
        // A copy of the pose, taken before the held items push their own transforms onto the
        // stack.
        Matrix4f poseMat = new Matrix4f(stack.last().pose());
        if (red) VFXHelper.Firing.redDemon(magic, poseMat, viewCam, Vec3.ZERO, fwd, t, height, pose, alpha, player.getId());
        else VFXHelper.Firing.greyDemon(magic, poseMat, viewCam, Vec3.ZERO, fwd, t, height, pose, alpha, player.getId());
        magic.emit(buffers, stack.last().pose());

        // Held items sit at the form's palms, scaled with the figure; skipped while sleeping or dying.
        if (!sleeping && death <= 0F) {
            boolean lefty = player.getMainArm() == HumanoidArm.LEFT;
            renderHeld(player, player.getMainHandItem(), lefty, pose, red, fwd, t, height,
                    stack, buffers, event.getPackedLight());
            renderHeld(player, player.getOffhandItem(), !lefty, pose, red, fwd, t, height,
                    stack, buffers, event.getPackedLight());
        }
        // Popped only after the held items, so they share the sleep, swim and death transform.
        stack.popPose();

        // The demon's figure stands above the raw model, so the name tag is re-anchored above the
        // scaled height. Sleeping flattens the figure, so the tag is skipped there.
        if (!sleeping && event.getRenderer() instanceof EntityRendererNameTagInvoker tags && tags.trnightmare$shouldShowName(player)) {
            stack.pushPose();
            // The tag is drawn outside the tilted pose, so it stays upright. For a red form at
            // scale 1, it rises by 2.30 − 1.8 = 0.5.
            stack.translate(0.0D, height - player.getBbHeight(), 0.0D);
            tags.trnightmare$renderNameTag(player, player.getDisplayName(), stack, buffers, event.getPackedLight(), pt);
            stack.popPose();
        }

        // Heart shatter burst, drawn at chest height while it plays.
        float shatter = WingClientState.shatterAge(player, pt);
        if (shatter >= 0) {
            VFXHelper.Layers burst = new VFXHelper.Layers();
            VFXHelper.Firing.demonHeartShatter(burst, null, shatter, w.darkness(), player.getId());
            stack.pushPose();
            stack.mulPose(Axis.YP.rotationDegrees(180.0F - yBody));
            // With y flipped, the negative translation below moves up, placing the burst at 72% of
            // the figure height.
            stack.scale(-1F, -1F, 1F);
            stack.translate(0.0F, -height * 0.72F, 0.0F);
            burst.emit(buffers, stack.last().pose());
            stack.popPose();
        }
    }

    /** Draws one held item at the form's palm socket, scaled with the figure. */
    private static void renderHeld(Player player, ItemStack stack, boolean lefty,
                                   VFXHelper.Firing.DemonPose pose, boolean red, Vec3 fwd, float t,
                                   float height, PoseStack ps, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        int s = side(lefty ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        VFXHelper.Firing.DemonGrip g = red
                ? VFXHelper.Firing.redDemonGrip(Vec3.ZERO, fwd, t, height, pose, s)
                : VFXHelper.Firing.greyDemonGrip(Vec3.ZERO, fwd, t, height, pose, s);
        Vec3 side = g.across(), along = g.dir(), thumb = side.cross(along);
        // JOML's constructor is column-major, so local x maps to across, y to along and z to
        // thumb. Reusing this matrix for normals only holds while the grip vectors are unit length
        // and perpendicular.
        Matrix4f basis = new Matrix4f(
                (float) side.x, (float) side.y, (float) side.z, 0,
                (float) along.x, (float) along.y, (float) along.z, 0,
                (float) thumb.x, (float) thumb.y, (float) thumb.z, 0,
                0, 0, 0, 1);
        // Relative to a 1.8-block figure. The red form gives 2.30 / 1.8 ≈ 1.28.
        float scale = height / 1.8F;
        ps.pushPose();
        ps.translate(g.pos().x, g.pos().y, g.pos().z);
        // Align the item with the grip frame; the normal matrix gets the same rotation.
        ps.last().pose().mul(basis);
        ps.last().normal().mul(new Matrix3f(basis));
        ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
        ps.mulPose(Axis.YP.rotationDegrees(180.0F));
        ps.scale(scale, scale, scale);
        // A 1/16 offset, mirrored for the left hand.
        ps.translate((lefty ? -1F : 1F) / 16F, 0.125F, 0.0F);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(player, stack,
                        lefty ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        lefty, ps, buffers, light);
        ps.popPose();
    }

    private static Motion motion(Player player) {
        // Clearing resets every player's drives to zero, so all forms ease in again from rest.
        if (MOTION.size() > 64) MOTION.clear(); // a player who logged out never cleans up after themself
        return MOTION.computeIfAbsent(player.getId(), id -> new Motion());
    }

    /** Eased body state for one player's demon form: each drive chases its condition over time. */
    private static final class Motion {
        private long last;
        private float sneak, air, sit, swim, climb, fly, sprint, idle;
        private final float[] aim = new float[2], mouth = new float[2], guard = new float[2], raise = new float[2];

        /** Advances the clock; returns the easing fraction for the time since the last frame. */
        private float step() {
            long now = Util.getNanos();
            // The first call has no previous frame, so dt is 0 and nothing moves that frame. The
            // 0.2 s cap keeps a stall or pause from snapping every drive to its target at once.
            float dt = last == 0 ? 0F : Math.min(0.2F, (now - last) / 1.0E9F);
            last = now;
            // Exponential easing keeps motion the same at any frame rate. At 60 fps, dt ≈ 0.0167
            // gives k ≈ 0.154; at the 0.2 s cap, k ≈ 0.865.
            return 1F - (float) Math.exp(-dt * 10F);
        }
    }

    /** One full eased 0→1 step: ramps across the window, flat at both ends. */
    private static float smooth(float a, float b, float x) {
        float s = Mth.clamp((x - a) / (b - a), 0F, 1F);
        // Smoothstep: s = 0.25 gives 0.156 and s = 0.5 gives 0.5. The slope is zero at both ends.
        return s * s * (3F - 2F * s);
    }

    private static boolean charged(ItemStack stack) {
        return stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack);
    }

    /** Moves a value toward a target by the clamped fraction k. */
    private static float ease(float cur, float target, float k) {
        // The clamp matters because callers scale k up. At the cap, 0.865 × 1.6 ≈ 1.38 is cut to
        // 1, so the value lands exactly on the target instead of overshooting.
        return cur + (target - cur) * Mth.clamp(k, 0F, 1F);
    }

    private static int side(HumanoidArm arm) {
        // Right maps to -1 and left to +1. Through idx, array index 0 is the right arm and index 1
        // the left.
        return arm == HumanoidArm.RIGHT ? -1 : 1;
    }

    private static int idx(int side) {
        return side > 0 ? 1 : 0;
    }

    /** The player's horizontal side axis, perpendicular to the facing. */
    private static Vector3f sideOf(Vec3 fwd) {
        // Turns a horizontal facing 90° in the horizontal plane. The facings passed in are unit
        // and horizontal, so normalize never sees zero.
        return new Vector3f((float) fwd.z, 0F, (float) -fwd.x).normalize();
    }

    /** One lighting value for the whole figure, from the packed light at the player, never below
     *  a per-form floor. */
    private static float brightness(Player player, float partialTick, int packedLight, boolean red) {
        // Full brightness when the level is not a client level.
        if (!(player.level() instanceof ClientLevel level)) return 1.0F;
        DimensionType dim = level.dimensionType();
        float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
        // Skylight is scaled by the level's sky darkening. On a grey form (floor 0.42), a light of
        // 0.5 gives 0.42 + 0.58 × 0.5 = 0.71.
        float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight)) * level.getSkyDarken(partialTick);
        float floor = red ? 0.22F : 0.42F;
        return floor + (1.0F - floor) * Mth.clamp(Math.max(block, sky), 0.0F, 1.0F);
    }
}
