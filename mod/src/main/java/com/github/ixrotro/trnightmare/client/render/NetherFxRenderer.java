/*
 * Draws the Nether effect entities by switching on their integer kind. shouldRender grows the
 * culling box by the effect radius and, for kinds that reach toward a target point, adds a box
 * around `to`. render makes the camera and target positions relative to the entity and derives
 * time, age and light-based brightness. It then fills one VFXHelper.Layers and emits it once. Kind
 * 2 reads `to` as two scalar values rather than a position.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.netherboss.NetherFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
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
 * Draws the Nether bosses' effect entities. Each {@link NetherFxEntity} kind is emitted
 * through {@link VFXHelper} every frame.
 */
public class NetherFxRenderer extends EntityRenderer<NetherFxEntity> {

    public NetherFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No shadow is drawn under an effect.
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(NetherFxEntity fx, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own distance check runs first; the frustum test only runs if it passes.
        if (!fx.shouldRender(camX, camY, camZ)) return false;
        double r = (fx.kind() == 2)
                ? fx.radius() + fx.to().z  // wake box also covers the trail segment
                : fx.radius();
        // The box grows by r + 3 horizontally and r + 8 vertically. For example, radius 2 of kind
        // 1 gives 5, 10, 5.
        AABB box = fx.getBoundingBox().inflate(r + 3, r + 8, r + 3);
        // Effects that reach toward `to` keep that span in the culling box.
        if (fx.kind() == 1 || fx.kind() == 12
                || fx.kind() == 3 || fx.kind() == 4
                || fx.kind() == 5 || fx.kind() == 9
                || fx.kind() == 13) {
            box = box.minmax(new AABB(fx.to(), fx.to()).inflate(r + 3));
        }
        return frustum.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(NetherFxEntity fx) {
        // Returns the block atlas to meet the renderer contract; every effect here is drawn
        // through VFX layers.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(NetherFxEntity fx, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        Vec3 entityPos = fx.getPosition(partialTick);
        // Effects are built around Vec3.ZERO, the entity's origin in the current pose, so the
        // camera is expressed relative to the entity.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entityPos);

        float time = fx.tickCount + partialTick;
        float age = fx.age(partialTick);
        float life = fx.life();
        float radius = fx.radius();
        // Seeding from the entity id keeps each effect's random shape stable from frame to frame.
        long seed = fx.getId();
        float lightVal = LightTexture.block(light);
        float skyVal = LightTexture.sky(light);
        // Takes the stronger of block and sky light (0–15) and maps it onto 0.45–1. Light 15 gives
        // 1.0, light 6 gives about 0.67, and darkness gives 0.45.
        float brightness = 0.45f + 0.55f * Math.max(lightVal, skyVal) / 15f;

        Vec3 to = fx.to();
        Vec3 toRel = to.subtract(entityPos);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        switch (fx.kind()) {
            // Progress is age / life, with life floored at 1 so a zero life does not divide by
            // zero.
            case 1 ->
                    VFXHelper.Firing.soulWisp(layers, null, cam, Vec3.ZERO, toRel,
                            age / Math.max(1f, life), radius, time);
            case 2 ->
                    VFXHelper.Firing.ferrymanWake(layers, null, cam, Vec3.ZERO, radius,
                            (float) to.z, to.x, age, life, seed);
            case 3 ->
                    VFXHelper.Firing.soulTrail(layers, null, cam, Vec3.ZERO, toRel, radius,
                            age, life, seed);
            case 4 ->
                    VFXHelper.Firing.myceliumSpikes(layers, null, cam, Vec3.ZERO, toRel, radius,
                            age, 14f, life, brightness, seed);
            case 5 ->
                    VFXHelper.Firing.sporePod(layers, null, cam, Vec3.ZERO, toRel,
                            fx.data(), age, life, radius, brightness, seed);
            case 6 ->
                    VFXHelper.Firing.sporeBurst(layers, null, cam, Vec3.ZERO, radius,
                            age, life, seed);
            case 7 -> {
                // Fades in over the first 40 ticks and out over the last 40. With life 200: age 20
                // gives 0.5, age 100 gives 1, age 180 gives 0.5 and age 200 gives 0.
                float f = Mth.clamp(age / 40f, 0f, 1f)
                        * (1f - Mth.clamp((age - life + 40f) / 40f, 0f, 1f));
                VFXHelper.Firing.sporeFog(layers, null, cam, Vec3.ZERO, radius, time, f, seed);
            }
            case 8 ->
                    VFXHelper.Firing.netherShock(layers, null, cam, Vec3.ZERO, radius,
                            age, fx.data());
            case 12 ->
                    VFXHelper.Firing.magmaOrb(layers, null, cam, Vec3.ZERO, toRel,
                            age / Math.max(1f, life), radius, time);
            case 13 ->
                    VFXHelper.Firing.moltenRay(layers, null, cam, Vec3.ZERO, toRel, radius, age,
                            fx.data(), 16f);
            case 11 ->
                    VFXHelper.Firing.lavaGeyser(layers, null, cam, Vec3.ZERO, radius,
                            age, 26f, life, fx.data(), seed);
            case 15 ->
                    VFXHelper.Firing.netherNova(layers, null, cam, Vec3.ZERO, radius,
                            age, fx.data(), seed);
            case 14 ->
                    VFXHelper.Firing.lavaWave(layers, null, cam, Vec3.ZERO, radius,
                            age, life);
            case 10 ->
                    VFXHelper.Firing.mantraCracks(layers, null, cam, Vec3.ZERO, radius,
                            fx.data(), age, 14f, life, brightness, seed);
            case 9 ->
                    VFXHelper.Firing.lavaFlood(layers, null, cam, Vec3.ZERO, toRel, radius,
                            age, fx.data(), life, time, seed);
            // Any other kind adds nothing, so an empty layer set is emitted.
            default -> { }
        }
        // Everything is emitted in one pass against the current pose matrix.
        layers.emit(buffers, poseStack.last().pose());
    }
}
