package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hell.MothHuskEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders a {@link MothHuskEntity} procedurally through {@code VFXHelper.Firing.mothHusk}; no
 *  {@code LivingEntityRenderer}, no model or texture.
 *
 *  <p>State comes from the entity: the spit age drives the spit pose, the crumble value (or the
 *  death animation) crumbles the husk, and the hit flash follows the hurt timer. */
public class MothHuskRenderer extends EntityRenderer<MothHuskEntity> {

    public MothHuskRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.2F;
    }

    @Override
    public ResourceLocation getTextureLocation(MothHuskEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(MothHuskEntity e, Frustum f, double x, double y, double z) {
        // Distance check first, then a frustum test with a 3-block margin for the wide body.
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(3.0));
    }

    @Override
    public void render(MothHuskEntity e, float entityYaw, float pt, PoseStack ps,
                       MultiBufferSource buffer, int packedLight) {
        float t = e.tickCount + pt;
        Vec3 camPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 origin = camPos.subtract(e.getPosition(pt));
        float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        Vec3 facing = Vec3.directionFromRotation(0.0F, yaw);
        // The spit pose rises and falls with the shared envelope from HellMothEmpressRenderer,
        // over 14 and 26 ticks.
        float presence = HellMothEmpressRenderer.env(e.spitAge(pt), 14F, 26F);   // spit envelope
        // whichever is further along: the entity's own crumble or the death animation
        float crumble = Math.max(e.crumble(pt),
            e.deathTime > 0 ? Mth.clamp((e.deathTime + pt) / 20F, 0F, 1F) : 0F);
        float hurt = DeathKnightRenderer.hurt(e, pt);
        var ml = DeathKnightRenderer.NecroLight.of(e, pt, packedLight);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.mothHusk(layers, null, origin, Vec3.ZERO, facing, t, 6F,
            presence, crumble, hurt, ml, e.getId());
        layers.emit(buffer, ps.last().pose());
        // super.render still runs for the vanilla extras such as the name tag.
        super.render(e, entityYaw, pt, ps, buffer, packedLight);
    }
}
