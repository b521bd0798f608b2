package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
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

/** Client-side renderer for the serpent's fx entities. It draws nothing itself: the effect is emitted
 *  through the shared VFXHelper.Firing composites, picked by kind. The seed is the entity id, so an
 *  effect stays stable from frame to frame. */
public class VoidFxRenderer extends EntityRenderer<VoidFxEntity> {

    public VoidFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(VoidFxEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Per-client view-distance cutoff first, then a frustum test on the bounding box grown by the effect
        // radius; kinds that reach out to 'to' also cover that end point.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // The 2-block margin keeps the effect's outer edge from popping out at the screen border.
        double maxR = entity.radius() + 2.0;
        AABB box = entity.getBoundingBox().inflate(maxR);
        switch (entity.kind()) {
            // These kinds draw out to 'to' as a world point. A kind that draws to a far point but
            // is missing here disappears whenever its own position is off screen.
            case 1: case 4: case 12: case 18: case 23: box = box.minmax(new AABB(entity.to(), entity.to()).inflate(2.0)); break; // 'to' is a world point
            // The end point is position + 'to', padded by 3 blocks.
            case 16: box = box.minmax(new AABB(entity.position().add(entity.to()), entity.position().add(entity.to())).inflate(3.0)); break; // 'to' is an offset from the position
            case 30: box = box.minmax(new AABB(entity.position().add(entity.to()), entity.position().add(entity.to())).inflate(3.0)); break; // 'to' is an offset from the position
        }
        return frustum.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(VoidFxEntity entity) {
        // Only satisfies the renderer contract. All geometry comes from the layers emitted below.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VoidFxEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        Vec3 pos = entity.getPosition(partialTick);
        // Every effect is built relative to the interpolated position, so Vec3.ZERO is the entity
        // itself and 'cam' is the camera in that same frame.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        float t = entity.age(partialTick);
        float life = entity.life();
        float r = entity.radius();
        // The entity id as seed keeps random detail identical across frames and distinct between
        // entities.
        long seed = entity.getId();
        VFXHelper.Layers layers = new VFXHelper.Layers();

        switch (entity.kind()) {
            case 0 -> { // gate: ramp up, hold, then shrink away over the last 8 ticks
                float grow = Mth.clamp(t / 4f, 0f, 1f);
                // Full size until 8 ticks before the end, then linear to zero. With life 40: t=32
                // gives 1, t=36 gives 0.5, t=40 gives 0.
                float shrink = 1f - Mth.clamp((t - (life - 8f)) / 8f, 0f, 1f);
                VFXHelper.Firing.voidGate(layers, null, cam, Vec3.ZERO, entity.to(), t, grow * shrink, r, seed);
            }
            case 1 -> { // beam aimed along (to - pos)
                Vec3 aim = entity.to().subtract(pos);
                // At least 1, so a life of 8 or less still gives a positive burst length.
                float burst = Math.max(1f, life - 8f);
                VFXHelper.Firing.voidBreath(layers, null, cam, Vec3.ZERO, aim, t, burst, r, seed);
            }
            case 2 -> VFXHelper.Firing.voidPulse(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 3 -> VFXHelper.Firing.gravitonCrush(layers, null, cam, Vec3.ZERO, t, life, r, seed);
            case 4 -> { // comet trail from 'to' to here
                Vec3 origin = entity.to().subtract(pos);
                // The divisor is at least 1, so a life of 0 cannot divide by zero.
                float progress = t / Math.max(1f, life);
                VFXHelper.Firing.voidComet(layers, null, cam, origin, Vec3.ZERO, t, progress, r, seed);
            }
            case 5 -> VFXHelper.Firing.voidLift(layers, null, cam, Vec3.ZERO, t, life, r, seed);
            case 10 -> VFXHelper.Firing.gehennaBlast(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 11 -> VFXHelper.Firing.necroDominate(layers, null, cam, Vec3.ZERO, t, Math.max(1f, life - 16f), r, seed);
            case 12 -> { // blast plus a drain line to 'to'
                VFXHelper.Firing.gehennaBlast(layers, null, cam, Vec3.ZERO, t, r, seed);
                // Same envelope as the gate: up over 4 ticks, down over the last 8.
                float term = Mth.clamp(t / 4f, 0f, 1f) * (1f - Mth.clamp((t - (life - 8f)) / 8f, 0f, 1f));
                VFXHelper.Firing.gehennaDrain(layers, null, cam, Vec3.ZERO, entity.to().subtract(pos), t, term, seed);
            }
            case 13 -> VFXHelper.Firing.gehennaRaise(layers, null, cam, Vec3.ZERO, t, Math.max(1f, life - 22f), seed);
            case 14 -> VFXHelper.Firing.bloodBurst(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 15 -> // the x of 'to' carries an integer parameter
                VFXHelper.Firing.labyrinthTrap(layers, null, cam, Vec3.ZERO, t, r, (int) entity.to().x, seed);
            case 16 -> // fissure from pos to pos + 'to'
                VFXHelper.Firing.gatewardenFissure(layers, null, cam, Vec3.ZERO, entity.to(), t, seed);
            case 17 ->
                VFXHelper.Firing.gatewardenShock(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 18 -> { // needle streaks from pos to 'to' and fades over the last tick
                Vec3 span = entity.to().subtract(pos);
                // The head reaches 'to' at life - 1. With life 10: t=4.5 puts it halfway and t=9
                // at the end. The fade argument then drops the alpha from 1 to 0 between t=9 and
                // t=10.
                float head = t / Math.max(1f, life - 1f);
                VFXHelper.Firing.vesperineNeedle(layers, null, cam, span.scale(Mth.clamp(head, 0f, 1f)), span, r,
                        1f - Mth.clamp(t - (life - 1f), 0f, 1f));
            }
            case 19 -> VFXHelper.Firing.vesperinePheromone(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 20 -> VFXHelper.Firing.vesperineHive(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 21 -> VFXHelper.Firing.boneCantorLance(layers, null, cam, Vec3.ZERO, t, 16f, r, seed);
            case 22 -> VFXHelper.Firing.boneCantorSanctum(layers, null, cam, Vec3.ZERO, t, 18f, r, seed);
            case 23 -> { // bolt streaks from pos to 'to' and fades over the last tick
                Vec3 span = entity.to().subtract(pos);
                float head = t / Math.max(1f, life - 1f);
                VFXHelper.Firing.boneCantorBolt(layers, null, cam, span.scale(Mth.clamp(head, 0f, 1f)), span, t,
                        1f - Mth.clamp(t - (life - 1f), 0f, 1f));
            }
            case 24 -> VFXHelper.Firing.boneCantorStep(layers, null, cam, Vec3.ZERO, t, r, seed);
            case 25 -> VFXHelper.Firing.ashenJudgement(layers, null, cam, Vec3.ZERO, t, life, r, seed);
            case 26 ->
                VFXHelper.Firing.forgeWyrmBreach(layers, null, cam, Vec3.ZERO, entity.to(), t, r, seed);
            case 27 ->
                VFXHelper.Firing.forgeWyrmWarn(layers, null, cam, Vec3.ZERO, entity.to(), t, life, r, seed);
            case 28 ->
                VFXHelper.Firing.forgeWyrmGeyser(layers, null, cam, Vec3.ZERO, t, 20f, r, seed);
            case 29 ->
                VFXHelper.Firing.kythraxRift(layers, null, cam, Vec3.ZERO, entity.to(), t, life, r, seed);
            case 30 -> // 'to' is a direction offset, not a world point
                VFXHelper.Firing.kythraxCut(layers, null, cam, Vec3.ZERO, entity.to(), t, 14f, seed);
            case 31 ->
                VFXHelper.Firing.kythraxPrison(layers, null, cam, Vec3.ZERO, t, 18f, r, seed);
            case 32 ->
                VFXHelper.Firing.kythraxSpear(layers, null, cam, Vec3.ZERO, t, 20f, r, seed);
            // Unknown kinds emit nothing but still reach super.render.
            default -> {}
        }
        // Emit once after all layers are collected. The matrix is the entity's current pose.
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
