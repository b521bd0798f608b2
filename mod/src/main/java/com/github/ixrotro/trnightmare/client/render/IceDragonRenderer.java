package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.maker.IceDragonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Ice Mold Dragon.
 *
 * <p>The spine comes from the entity, the attack poses from its synced action id and
 * action age; everything visible is drawn by {@link VFXHelper.Firing#iceMoldDragon}.
 * The shadow is off.</p>
 */
public class IceDragonRenderer extends EntityRenderer<IceDragonEntity> {

    public IceDragonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(IceDragonEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(IceDragonEntity entity, Frustum frustum,
                                double cx, double cy, double cz) {
        // The body reaches far beyond the hitbox, so the box is widened generously.
        return frustum.isVisible(entity.getBoundingBox().inflate(14.0));
    }

    @Override
    public void render(IceDragonEntity entity, float entityYaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Spine points relative to the entity's render position.
        Vec3 ePos = entity.getPosition(pt);
        Vec3[] spine = entity.spine(pt, 16, 0.62);
        // Made entity-relative in place so the points share the frame of cam and the pose matrix.
        for (int i = 0; i < spine.length; i++) spine[i] = spine[i].subtract(ePos);
        Vec3 look = Vec3.directionFromRotation(entity.getViewXRot(pt), entity.getViewYRot(pt));

        float age = entity.tickCount + pt;
        int action = entity.action();
        float aAge = entity.actionAge(pt);
        float aLen = entity.actionLength();

        // bite is assigned on both branches below.
        float roar = 0f, plunge = 0f, bite;
        if (action == 1) {
            // Opens over the first ticks, closes toward the end of the action.
            roar = VFXHelper.MathHelper.smoothstep(0f, 4f, aAge)
                    * (1f - VFXHelper.MathHelper.smoothstep(aLen - 3f, aLen + 1f, aAge));
        } else if (action == 2) {
            plunge = VFXHelper.MathHelper.smoothstep(0f, 6f, aAge);
        }
        // A recent bite briefly closes the jaw, then lets it return.
        float sb = entity.sinceBite(pt);
        // A negative sb counts as no recent bite. The jaw is fully shut (bite 0) from 3 to 4
        // ticks, half open again at 6, and open at 8.
        if (sb >= 0f && sb < 8f) {
            bite = 1f - VFXHelper.MathHelper.smoothstep(0f, 3f, sb)
                    * (1f - VFXHelper.MathHelper.smoothstep(4f, 8f, sb));
        } else {
            bite = 1f;
        }
        // During a roar the jaw trails the roar, from tick 1 to 6. A plunge opens it to at most
        // 0.85.
        float jaw = Math.max(roar * VFXHelper.MathHelper.smoothstep(1f, 6f, aAge), plunge * 0.85f) * bite;
        // Grows in over the first 20 ticks after spawn.
        float grow = Mth.clamp(age / 20f, 0f, 1f);

        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(ePos);
        // A copy, so the drawing calls cannot change the pose stack entry that emit uses
        // afterwards.
        Matrix4f mat = new Matrix4f(pose.last().pose());

        VFXHelper.Layers L = new VFXHelper.Layers();
        VFXHelper.Firing.IceMoldDragonPose poseFrame =
                new VFXHelper.Firing.IceMoldDragonPose(spine, look, age,
                        entity.travelled(pt), roar, plunge, jaw, grow);
        // Returns the head position, which the breath below needs for the mouth.
        Vec3 head = VFXHelper.Firing.iceMoldDragon(L, mat, cam, poseFrame, entity.getId());

        // The breath starts from the mouth a few ticks into the action.
        if (action == 1 && aAge >= 5f) {
            Vec3 mouth = IceDragonEntity.mouth(spine[0], head);
            // Breath age starts at 0 on tick 5 and its length is aLen - 5, so it ends with the
            // action. For example, aLen 40 gives 35.
            VFXHelper.Firing.iceMoldBreath(L, mat, cam, mouth, head,
                    aAge - 5f, aLen - 6f + 1f,
                    8.0,
                    VFXHelper.Firing.IMO_BREATH_HALF_ANGLE,
                    entity.getId());
        }

        L.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, pt, pose, buffers, packedLight);
    }
}
