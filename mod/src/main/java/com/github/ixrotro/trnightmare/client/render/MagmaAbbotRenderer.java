/*
 * Draws the Magma Abbot with no model. render turns the current action id and its age into
 * AbbotPose weights and draws the body, adding the spin during action 2. When a home exists it
 * also draws the four sluice gates, the key link during action 4, and the lava lake while jammed.
 * Positions are offsets from the interpolated origin and are emitted once through the pose matrix.
 * shouldRender widens the culling box over the lair so the gates stay visible when the body is off
 * screen.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.netherboss.MagmaAbbotEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Magma Abbot, drawn entirely through VFX emitters: the body posed from its current action,
 * plus, once it has a home, the four sluice gates around it, the key link to the gate being
 * turned and the lava lake while the gates are jammed.
 */
public class MagmaAbbotRenderer extends EntityRenderer<MagmaAbbotEntity> {

    /**
     * Used as the body height and also to place the key link's hand point at HEIGHT·1.05, which is
     * about 3.47.
     */
    public static final float HEIGHT = 3.3f;
    /** Size of each sluice gate. */
    public static final float GATE_SIZE = 5.5f;

    public MagmaAbbotRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.0f;
    }

    @Override
    public boolean shouldRender(MagmaAbbotEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Vanilla's distance check still applies before the widened frustum test.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        AABB box = entity.getBoundingBox().inflate(5.0);
        if (entity.hasHome()) {
            // With a gateRadius of 12, r is 15, so the box spans 30 blocks across and 14 high
            // around home, merged with the body box inflated by 5.
            double r = entity.gateRadius() + 3.0;
            box = box.minmax(new AABB(entity.home(), entity.home()).inflate(r, 7.0, r));
        }
        return frustum.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(MagmaAbbotEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(MagmaAbbotEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        float time = entity.tickCount + partialTicks;
        Vec3 origin = entity.getPosition(partialTicks);
        // The camera is relative to origin, so Vec3.ZERO below stands for the abbot's own
        // position.
        Vec3 camPos = entityRenderDispatcher.camera.getPosition().subtract(origin);
        // Pitch 0 keeps forward horizontal, following the interpolated body yaw.
        Vec3 forward = Vec3.directionFromRotation(0f, Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot));

        int action = entity.action();
        float age = entity.actionAge(partialTicks);
        // A walk speed of 0.5 gives a drive of 0.8, and any speed from 0.625 up saturates at 1.
        float drive = Mth.clamp(entity.walkAnimation.speed(partialTicks) * 1.6f, 0f, 1f);
        float gait = entity.walkAnimation.position(partialTicks) * 0.5f;
        // summon and doom start at -1, meaning inactive, while the other weights start at 0; each
        // action sets only its own weights.
        float summon = -1f;
        float doom = -1f;
        float dial = 0f;
        float heave = 0f;
        float crouch = 0f;
        float strike = 0f;
        float jam = 0f;
        switch (action) {
            // For example, age 17 gives a summon of 0.5, reaching 1 at 34.
            case 1 -> summon = Mth.clamp(age / 34f, 0f, 1f);
            case 2 -> doom = Mth.clamp(age / 30f, 0f, 1f);
            case 3 -> heave = Mth.clamp(age / 30f, 0f, 1f);
            case 4, 5 -> dial = Mth.clamp(age / 36f, 0f, 1f);
            case 6 -> {
                // Action 6 crouches over the first 10 ticks, then the crouch drops to 0, and
                // strike becomes 1 only after that while the abbot is airborne.
                crouch = age < 10f ? Mth.clamp(age / 10f, 0f, 1f) : 0f;
                strike = age >= 10f && !entity.onGround() ? 1f : 0f;
            }
            case 7 -> jam = HellMothEmpressRenderer.env(age, 14f, 110f);
            default -> { }
        }

        float bright = DeathKnightRenderer.NecroLight.of(entity, partialTicks, light);
        float flood = entity.lavaLevel(partialTicks);
        // Depth of the origin below the lava surface at home.y + flood: with home.y 64, flood 2
        // and origin.y 65 it is 1, and above the surface it clamps to 0.
        float submergence = entity.hasHome()
                ? (float) Math.max(0.0, entity.home().y + flood - origin.y) : 0f;
        // veil ramps from 0 to 1 over the first 20 death ticks, and the body is drawn with 1 -
        // veil, so it fades out.
        float veil = entity.deathTime > 0
                ? Mth.clamp((entity.deathTime + partialTicks) / 20f, 0f, 1f) : 0f;
        VFXHelper.Firing.AbbotPose pose = new VFXHelper.Firing.AbbotPose(drive, gait, 0f, 0f,
                summon, doom, dial, heave, crouch, strike, jam, submergence, veil,
                DeathKnightRenderer.hurt(entity, partialTicks), bright);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.magmaAbbot(layers, null, camPos, Vec3.ZERO, forward, time, HEIGHT, pose,
                1f - veil, entity.getId());
        // doom is only non-negative during action 2, so the spin draws only then.
        if (doom >= 0f) {
            VFXHelper.Firing.abbotSpin(layers, null, camPos, Vec3.ZERO, forward, HEIGHT, doom);
        }

        // the lair: four sluice gates around the home, plus the lava lake while jammed
        if (entity.hasHome()) {
            Vec3 home = entity.home().subtract(origin);
            int warn = entity.gateWarning();
            int flow = entity.floodTicks();
            for (int gate = 0; gate < 4; gate++) {
                Vec3 center = entity.gatePos(gate).subtract(origin);
                // This is the vector from the gate centre to home, and it orients the gate.
                Vec3 outward = home.subtract(center);
                float gateAge = entity.gateAge(gate, partialTicks);
                // A negative gateAge gives no glow; during the warning window it ramps over the
                // first 30% of warn, so a warn of 40 reaches full glow at age 12.
                float glow = gateAge >= 0f && gateAge < warn
                        ? Mth.clamp(gateAge / (warn * 0.3f), 0f, 1f) : 0f;
                // With warn 40 and flow 60, the gate opens over ages 40 to 48, stays open, closes
                // over 90 to 100, and is 0 outside 40 to 100.
                float open = gateAge >= warn && gateAge <= warn + flow
                        ? Mth.clamp((gateAge - warn) / 8f, 0f, 1f)
                                * (1f - Mth.clamp((gateAge - warn - flow + 10f) / 10f, 0f, 1f))
                        : 0f;
                VFXHelper.Firing.sluiceGate(layers, null, camPos, center, outward, GATE_SIZE, glow, open,
                        entity.jammed(), time, bright, entity.getId() * 31L + gate);
            }
            // the link from the abbot's hand to the wheel of the gate being turned
            if (action == 4 && entity.turnGate() >= 0) {
                Vec3 center = entity.gatePos(entity.turnGate()).subtract(origin);
                // This horizontal vector is perpendicular to the gate-to-home direction; the wheel
                // sits 3.95 along it and 2.31 above the gate centre.
                Vec3 across = new Vec3(0, 1, 0).cross(
                        home.subtract(center).normalize());
                Vec3 wheel = center.add(across.scale(3.95))
                        .add(0, 2.31, 0);
                // The hand point is 0.3 ahead of the body at HEIGHT·1.05.
                VFXHelper.Firing.abbotKeyLink(layers, null, camPos,
                        forward.scale(0.3).add(0, HEIGHT * 1.05, 0), wheel, dial, time);
            }
            if (entity.jammed()) {
                // The final weight reaches 1 once flood is 0.3, so a flood of 0.15 gives 0.5.
                VFXHelper.Firing.lavaLake(layers, null, camPos, home,
                        (float) entity.gateRadius(), flood, time,
                        Mth.clamp(flood / 0.3f, 0f, 1f), entity.getId());
            }
        }

        layers.emit(buffers, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, buffers, light);
    }
}
