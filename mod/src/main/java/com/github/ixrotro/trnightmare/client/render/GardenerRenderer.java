/*
 * Draws the Gardener with VFX geometry instead of a model. Each frame, render interpolates the
 * camera offset and body facing, then turns the entity's action code and action age into animation
 * weights. Those weights go into a GardenerPose, and VFXHelper.Firing.gardener fills a new Layers
 * batch from it. The batch is then emitted with the current pose matrix. Weights the active action
 * doesn't set keep the defaults from their declaration.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.GardenerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GardenerRenderer extends EntityRenderer<GardenerEntity> {
    /**
     * Fixed figure height in blocks, handed to the VFX builder in place of the hitbox height.
     */
    public static final float HEIGHT = 4.6F;

    public GardenerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.0F;
    }

    @Override
    public boolean shouldRender(GardenerEntity e, Frustum f, double x, double y, double z) {
        // The frustum test uses the hitbox grown by 6 blocks on every side, so the figure still
        // draws when only its parts outside the hitbox are in view.
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(6.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(GardenerEntity e) {
        // render does not read this value; the block atlas is returned only to satisfy the base
        // class.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GardenerEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffer, int light) {
        float age = e.tickCount + pt;
        // The camera is expressed relative to the interpolated entity position, because the
        // builder places the figure at Vec3.ZERO.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(e.getPosition(pt));
        Vec3 forward = Vec3.directionFromRotation(0.0F, Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot));
        int action = e.action();
        float ap = e.actionAge(pt);
        float walk = Mth.clamp(e.walkAnimation.speed(pt) * 1.6F, 0.0F, 1.0F);
        float phase = e.walkAnimation.position(pt) * 0.5F;
        // The progress weights strike, flick and switchHalf default to -1 because 0 is a valid
        // active value (the start of the motion); the blend weights default to 0.
        float strike = -1, heft = 0, difference = 0, flick = -1, forage = 0, switchHalf = -1, moult = 0;
        switch (action) {
            case 1 -> strike = Mth.clamp(ap / 34.0F, 0.0F, 1.0F);
            // Forage rises over 24 ticks to 1 and then falls back over 14 ticks; for example, ap =
            // 31 gives 1 - 7/14 = 0.5.
            case 2 -> forage = ap < 24.0F ? Mth.clamp(ap / 24.0F, 0.0F, 1.0F)
                    : 1.0F - Mth.clamp((ap - 24.0F) / 14.0F, 0.0F, 1.0F);
            case 3 -> difference = HellMothEmpressRenderer.env(ap, 14.0F, 30.0F);
            case 4 -> difference = 0.5F * HellMothEmpressRenderer.env(ap, 10.0F, 30.0F);
            case 5 -> heft = Mth.clamp(ap / 22.4F, 0.0F, 1.0F);
            case 6 -> flick = Mth.clamp(ap / 32.0F, 0.0F, 1.0F);
            case 7 -> moult = HellMothEmpressRenderer.env(ap, 72.0F, 90.0F);
            case 8 -> switchHalf = Mth.clamp(ap / 42.0F, 0.0F, 1.0F);
            case 9 -> moult = HellMothEmpressRenderer.env(ap, 18.0F, 36.0F);
            default -> {}
        }
        float light2 = DeathKnightRenderer.NecroLight.of(e, pt, light);
        // Death progress runs 0 to 1 over 20 ticks. It also sets the opacity below to 1 -
        // 0.6·death, so a fully dead Gardener stays at 40% opacity.
        float death = e.deathTime > 0 ? Mth.clamp((e.deathTime + pt) / 20.0F, 0.0F, 1.0F) : 0.0F;
        VFXHelper.Firing.GardenerPose pose2 = new VFXHelper.Firing.GardenerPose(
                walk, phase, strike, heft, difference, flick, forage, e.limbGrowth(pt),
                switchHalf, moult, death, DeathKnightRenderer.hurt(e, pt), light2);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.gardener(layers, null, cam, Vec3.ZERO, forward, age, HEIGHT, pose2,
                1.0F - death * 0.6F, e.getId());
        // Emitting must come after every builder call, since only what is in the batch at this
        // point is drawn.
        layers.emit(buffer, pose.last().pose());
        // Called last so the base renderer's extras, such as the name tag, draw after the VFX
        // geometry.
        super.render(e, yaw, pt, pose, buffer, light);
    }
}
