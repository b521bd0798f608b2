/*
 * Draws the cath-palug each frame by turning its current action number, action age, phase, hurt
 * and death timers into a single pose, and then adding that action's particle effects. render
 * interpolates the position, rotation and size, and runs one switch on the action to shape the
 * pose. It draws the body through VFXHelper, then runs a second switch on the same action to place
 * effects at anchors measured from the entity. All geometry goes into one Layers object, which is
 * written to the buffer once at the end. shouldRender widens the culling box by an amount that
 * depends on the action, so effects that reach far are not culled with the body.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.CathPalugConfig;
import com.github.ixrotro.trnightmare.entity.cath.CathPalugEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * The rendered cath-palug — the model, and the action's particles riding its mouth and marks.
 * One body for both the boss and the familiars ({@link CathPalugEntity#familiar}).
 *
 * <p>The body itself is drawn by {@link VFXHelper.Firing#cathPalug}; this class chooses the
 * pose from the current action (a {@link VFXHelper.Firing.CathPose}) and adds the action's
 * particle effects.</p>
 */
public class CathPalugRenderer extends EntityRenderer<CathPalugEntity> {

    public CathPalugRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.2F;
    }

    /** Culling reach by action, so far-reaching effects stay visible. */
    @Override
    public boolean shouldRender(CathPalugEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own distance check runs first. Only entities that pass it reach the frustum
        // test, which uses the box inflated by a reach chosen per action: 40 blocks for leap,
        // meteor and both star actions, the configured range or radius for devour and nova, and 6
        // otherwise.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        var config = CathPalugConfig.get();
        double reach = switch (entity.action()) {
            case 4, 6, 8, 9 -> 40.0;
            case 7 -> config.devourRange;
            case 10 -> config.novaRadius;
            default -> 6.0;
        };
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(CathPalugEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(CathPalugEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // age runs continuously across ticks and drives animated effects. ageA, below, restarts
        // with each action and drives that action's timing.
        float age = entity.tickCount + partialTick;
        Vec3 origin = entity.getPosition(partialTick);
        // Effects are billboarded toward the camera, so the camera offset is taken from the same
        // interpolated origin that the anchors are measured from.
        Vec3 toCam = entityRenderDispatcher.camera.getPosition().subtract(origin);
        float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Pitch is fixed at 0, so facing is a horizontal unit vector along the interpolated body
        // yaw.
        Vec3 facing = Vec3.directionFromRotation(0.0F, yaw);
        float scale = entity.visualSize(partialTick);
        // The hitbox height scaled by the visual size. Every body-relative offset below is a
        // fraction of it.
        float bodyHeight = entity.getType().getHeight() * scale;

        int action = entity.action();
        float ageA = entity.actionAge(partialTick);
        // A familiar always wears the phase-1 look.
        int phase = entity.familiar() ? 1 : entity.phase();
        var config = CathPalugConfig.get();

        // ─── The pose ───
        // Stride shortens with the square root of the visual size.
        float walkCycle = 0.6662F / (float) Math.sqrt(Math.max(0.4F, scale));
        float walkAmt = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6F, 0.0F, 1.0F);
        float walkPhase = entity.walkAnimation.position(partialTick) * walkCycle;
        // head turns clamp to 40° yaw and 30° pitch, pitch damped further
        float bodyRot = yaw;
        // Head yaw is taken relative to the body and wrapped first. A 350° head against a 10° body
        // gives -20°, not 340°, before the clamp.
        float headYaw = -Mth.clamp(Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyRot), -40.0F, 40.0F) * Mth.DEG_TO_RAD;
        float headPitch = -Mth.clamp(entity.getViewXRot(partialTick), -30.0F, 30.0F) * Mth.DEG_TO_RAD * 0.6F;

        // swipe and tail stay at -1 unless action 3 or 5 sets them to a 0..1 progress value.
        // swipeSide likewise stays at -1 unless action 3 picks a side.
        float crouch = 0.0F, rear = 0.0F, jaw = 0.0F, swipe = -1.0F, tail = -1.0F;
        int swipeSide = -1;
        float eyeFlare = entity.familiar() ? 0.35F : (phase >= 2 ? 1.0F : 0.0F);
        float chaosAmt = !entity.familiar() && phase >= 3 ? 1.0F : 0.0F;

        switch (action) {
            case 1 -> { // roar
                // At ageA 53 this gives open 0.5. The mouth is fully open from 56 to 60 and closes
                // along the ease from 60 to 70.
                float open = Mth.clamp((ageA - 50.0F) / 6.0F, 0.0F, 1.0F)
                    * (1.0F - ease((ageA - 70.0F + 10.0F) / 10.0F));
                jaw = 0.55F * open;
                headPitch += 0.4F * open; // throat up at the sky
                walkAmt = 0.0F;
            }
            case 2 -> { // cast
                // A half sine over 60 ticks, peaking at ageA 30. The cast burst below uses ageA -
                // 30 so that it lines up with this peak.
                float lift = Mth.sin(Mth.clamp(ageA / 60.0F, 0.0F, 1.0F) * Mth.PI);
                jaw = 0.6F * lift;
                headPitch += 0.5F * lift;
                rear = 0.3F * lift;
                walkAmt = 0.0F;
                // The flare (phase 2) or chaos (phase 3) eases in from ageA 24 to 36, around the
                // peak of the lift.
                if (phase == 2) eyeFlare = ease((ageA - 30.0F + 6.0F) / 12.0F);
                else if (phase == 3)
                    chaosAmt = ease((ageA - 30.0F + 6.0F) / 12.0F);
            }
            case 3 -> { // swipe
                swipe = Mth.clamp(ageA / 20.0F, 0.0F, 1.0F);
                long start = entity.level().getGameTime() - (long) ageA; // the side alternates per swipe
                // The side is the parity of the tick the swipe started on. A swipe starting at
                // tick 993 is odd and takes side 1; one starting at 994 takes side -1.
                swipeSide = (start & 1L) == 0L ? -1 : 1;
                jaw = 0.35F * Mth.sin(swipe * Mth.PI);
            }
            case 4 -> { // leap
                // Crouch eases in over ticks 0–10, then releases over 10–13. Rear rises over 10–14
                // and falls over 24–30, so the jump follows the crouch.
                crouch = ageA < 10.0F ? ease(ageA / 10.0F) : 1.0F - ease((ageA - 10.0F) / 3.0F);
                rear = Mth.clamp((ageA - 10.0F) / 4.0F, 0.0F, 1.0F)
                    * (1.0F - Mth.clamp((ageA - 10.0F - 14.0F) / 6.0F, 0.0F, 1.0F));
                jaw = 0.45F * rear;
                walkAmt = 0.0F;
            }
            case 5 -> { // impact
                // Tail runs 0→1 over ticks 4–24, and crouch dips and recovers with the same half
                // sine.
                tail = Mth.clamp((ageA - 4.0F) / 20.0F, 0.0F, 1.0F);
                crouch = 0.3F * Mth.sin(tail * Mth.PI);
            }
            case 6 -> { // meteor
                for (int i = 0; i < 3; i++) {
                    // The launches fall at ticks 10, 17 and 24. Each one opens the jaw to 0.5 in a
                    // triangle 4 ticks wide on either side, and the strongest of the three wins.
                    float launched = ageA - (10 + i * 7);
                    jaw = Math.max(jaw, Mth.clamp(1.0F - Math.abs(launched) / 4.0F, 0.0F, 1.0F) * 0.5F);
                }
                jaw = Math.max(jaw, 0.15F); // a focused mouth, closing between the launches
                headPitch += 0.1F;
            }
            case 7 -> { // devour
                // The jaw opens over 14 ticks, stays open until tick 66, then snaps shut within 3
                // ticks.
                jaw = ageA < 66.0F ? ease(ageA / 14.0F)
                    : 1.0F - ease((ageA - 66.0F) / 3.0F);
                crouch = 0.3F * jaw;
                walkAmt = 0.0F;
            }
            case 8 -> { // stars rise
                float raise = Mth.sin(Mth.clamp(ageA / 52.0F, 0.0F, 1.0F) * Mth.PI);
                headPitch += 0.45F * raise;
                jaw = 0.5F * raise;
            }
            case 9 -> { // stars strike
                // The barrage eases in over 10 ticks and fades between ticks 64 and 76.
                float barrage = ease(ageA / 10.0F)
                    * (1.0F - ease((ageA - 76.0F + 12.0F) / 12.0F));
                headPitch += 0.55F * barrage;
                jaw = 0.6F * barrage;
            }
            case 10 -> { // nova
                // The gather eases in over 14 ticks and fades between ticks 64 and 78.
                float gather = ease(ageA / 14.0F)
                    * (1.0F - ease((ageA - 58.0F - 6.0F) / 14.0F));
                rear = 0.35F * gather;
                headPitch += 0.5F * gather;
                jaw = 0.8F * gather;
                walkAmt = 0.0F;
            }
            default -> {
            }
        }

        float hurt = 0.0F;
        if (entity.hurtTime > 0 && entity.hurtDuration > 0) {
            // hurtTime counts down, so this fraction starts near 1 when the hit lands and falls to
            // 0 as the flash ends.
            hurt = Mth.clamp((entity.hurtTime - partialTick) / entity.hurtDuration, 0.0F, 1.0F);
        }

        // Death: fade out over the second half, slump and dissolve.
        float alpha = 1.0F;
        float dissolve = 0.0F;
        if (entity.deathTime > 0) {
            // A familiar dies in 20 ticks and the boss in 80. Jaw, head droop and slump reach
            // their full amount at the halfway point, because ease(fall * 2) saturates there.
            float fall = entity.familiar()
                ? Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F)
                : Mth.clamp((entity.deathTime + partialTick) / 80.0F, 0.0F, 1.0F);
            alpha = 1.0F - VFXHelper.MathHelper.smoothstep(0.5F, 1.0F, fall);
            dissolve = fall;
            jaw = Math.max(jaw, 0.3F);
            headPitch -= 0.3F * ease(fall * 2.0F);
            crouch = Math.max(crouch, 0.6F * ease(fall * 2.0F));
            walkAmt = 0.0F;
        }

        VFXHelper.Firing.CathPose pose = new VFXHelper.Firing.CathPose(walkAmt, walkPhase, crouch, rear, jaw, headPitch, headYaw,
            swipe, swipeSide, tail, eyeFlare, chaosAmt, dissolve, hurt, brightness(entity, partialTick, packedLight),
            phase >= 2);

        // Seeding from the entity id keeps each entity's particle randomness stable from frame to
        // frame and different between entities.
        long seed = entity.getId();
        VFXHelper.Layers layers = new VFXHelper.Layers();

        VFXHelper.Firing.cathPalug(layers, null, toCam, Vec3.ZERO, facing, age, bodyHeight, pose,
            alpha, seed);

        // Effect anchors, all relative to the entity position.
        Vec3 mouth = VFXHelper.Firing.cathMouth(Vec3.ZERO, facing, age, bodyHeight, pose);
        // Every anchor is subtracted from the interpolated origin, so it shares the
        // entity-relative space of the body drawn at Vec3.ZERO.
        Vec3 mark = entity.mark().subtract(origin);
        // The floor is searched from half a block above the feet and kept as a vertical offset
        // only.
        Vec3 ground = new Vec3(0.0, entity.floorBelow(origin.x, origin.y + 0.5, origin.z) - origin.y, 0.0);
        // Familiars use 60% of the configured orb radius for their bursts.
        float armRadius = (float) (config.orbRadius * (entity.familiar() ? 0.6 : 1.0));

        switch (action) {
            // Starts at ageA 50, the same tick the roar's jaw begins to open. It uses the unscaled
            // type height.
            case 1 -> VFXHelper.Firing.chaosEmerge(layers, null, toCam,
                new Vec3(0.0, bodyHeight * 0.45, 0), ground, ageA,
                50.0F, entity.getType().getHeight(), seed);
            case 2 -> VFXHelper.Firing.chaosBurst(layers, null, toCam,
                new Vec3(0.0, bodyHeight * 0.5, 0), ageA - 30.0F, bodyHeight * 1.4F, seed);
            case 6 -> {
                // three orbs arc from the mouth to the mark, then burst there
                for (int i = 0; i < 3; i++) {
                    float shotAge = ageA - (10 + i * 7);
                    if (shotAge >= 0.0F && shotAge < 10.0F) {
                        float p = shotAge / 10.0F;
                        // The control point sits above the midpoint and is lifted by 1.5 plus 30%
                        // of the body height, which makes the path arc.
                        Vec3 c1 = mouth.lerp(mark, 0.5).add(0.0, 1.5 + bodyHeight * 0.3, 0.0);
                        Vec3 pos = VFXHelper.MathHelper.quadraticBezier(mouth, c1, mark, p);
                        // Sampling 0.05 further along the curve gives the orb its direction of
                        // travel. At the end of the flight it is capped at the mark.
                        Vec3 ahead = VFXHelper.MathHelper.quadraticBezier(mouth, c1, mark, Math.min(1.0, p + 0.05));
                        VFXHelper.Firing.chaosOrb(layers, null, toCam, pos, ahead.subtract(pos), age,
                            0.25 + 0.12 * bodyHeight, 1.0F);
                    } else if (shotAge >= 10.0F) {
                        // Each orb's burst starts at its landing (shot age 10). seed + i keeps the
                        // three bursts distinct.
                        VFXHelper.Firing.chaosBurst(layers, null, toCam, mark, shotAge - 10.0F, armRadius, seed + i);
                    }
                }
            }
            case 7 -> {
                Vec3 gape = VFXHelper.Firing.cathFacing(Vec3.ZERO, facing, age, bodyHeight, pose);
                // Swallow rises over ticks 10–16 and drops over 64–67, just ahead of the jaw
                // snapping shut at 66.
                float swallow = Mth.clamp((ageA - 14.0F + 4.0F) / 6.0F, 0.0F, 1.0F)
                    * (1.0F - ease((ageA - 66.0F + 2.0F) / 3.0F));
                VFXHelper.Firing.cathDevour(layers, null, toCam, mouth, gape, ageA, swallow, (float) config.devourRange, seed);
                VFXHelper.Firing.chaosBurst(layers, null, toCam, mouth,
                    ageA - 66.0F, bodyHeight * 0.6F, seed);
            }
            case 8 -> {
                Vec3[] derives = entity.marks();
                for (int i = 0; i < derives.length; i++) {
                    // Every pillar shares the same timing, starting 10 ticks into the action with
                    // a length of 22. Only its seed and position differ.
                    VFXHelper.Firing.chaosPillar(layers, null, toCam, derives[i].subtract(origin),
                        ageA - 10.0F, 22.0F,
                        (float) config.riftRadius, seed + i);
                }
            }
            case 9 -> {
                Vec3[] marks = entity.marks();
                // each star falls in turn, then bursts where it lands
                for (int i = 0; i < marks.length; i++) {
                    // Star i launches at 14 + 4i and falls for 12 ticks. Star 2 launches at 22,
                    // lands at 34, and its burst age is then ageA - 34.
                    float launch = 14 + i * 4;
                    float t = (ageA - launch) / 12.0F;
                    Vec3 at = marks[i].subtract(origin);
                    if (t >= 0.0F && t < 1.0F) {
                        // seed * 31 + i keeps the falling stars' randomness apart from the seed +
                        // i used by their bursts.
                        VFXHelper.Firing.chaosStarfall(layers, null, toCam, at, t, age, 0.55, 1.0F, seed * 31L + i);
                    } else if (t >= 1.0F) {
                        VFXHelper.Firing.chaosBurst(layers, null, toCam, at.add(0.0, 0.4, 0.0),
                            ageA - launch - 12.0F, armRadius + 0.6F, seed + i);
                    }
                }
            }
            // The 58-tick length matches the point where the nova pose's gather begins to fade.
            case 10 -> VFXHelper.Firing.chaosNova(layers, null, toCam, new Vec3(0.0, bodyHeight * 0.55, 0),
                ground, ageA, 58.0F, (float) config.novaRadius, seed);
            default -> {
            }
        }

        // Everything is emitted once, after the body and all effects have been collected, using
        // the current pose matrix.
        layers.emit(buffer, poseStack.last().pose());
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Brightness factor from the packed light at the body: the brighter of block light and
     * sky light (the latter scaled by the sky darkening), mapped into [0.45, 1].
     */
    private static float brightness(CathPalugEntity entity, float partialTick, int packedLight) {
        // Outside a client level the body is drawn at full brightness.
        if (!(entity.level() instanceof ClientLevel level)) return 1.0F;
        DimensionType dimension = level.dimensionType();
        float block = LightTexture.getBrightness(dimension,
            LightTexture.block(packedLight));
        float sky = LightTexture.getBrightness(dimension,
            LightTexture.sky(packedLight)) * level.getSkyDarken(partialTick);
        // In full darkness the result is 0.45, which keeps the body faintly visible, and full
        // light gives 1.
        return 0.45F + 0.55F * Mth.clamp(Math.max(block, sky), 0.0F, 1.0F);
    }

    /** smoothstep over x ∈ [0,1], clamped. */
    private static float ease(float x) {
        float c = Mth.clamp(x, 0.0F, 1.0F);
        // ease(0.25) is about 0.156 and ease(0.5) is 0.5. Inputs outside [0,1] hold at 0 or 1,
        // which is why the callers can pass raw tick differences.
        return c * c * (3.0F - 2.0F * c);
    }
}
