package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.labyrinth.KaedricEntity;
import com.github.ixrotro.trnightmare.entity.labyrinth.MorvaineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Morvaine, drawn procedurally as a bone cantor through {@link VFXHelper.Firing}; no
 *  {@code LivingEntityRenderer}, no model or texture.
 *
 *  <p>The server's {@link MorvaineEntity#actionId()} and action age drive the jaw, arms, head and
 *  the tether to her partner knight. On death the body dissolves and fades out over 20 ticks. */
public class MorvaineRenderer extends EntityRenderer<MorvaineEntity> {

    public MorvaineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(MorvaineEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(MorvaineEntity entity, Frustum camera, double x, double y, double z) {
        // Action 4 draws far beyond the body, so the cull box is widened while it runs.
        return entity.shouldRender(x, y, z)
            && camera.isVisible(entity.getBoundingBox().inflate(entity.actionId() == 4 ? 16.0 : 3.0));
    }

    @Override
    public void render(MorvaineEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float t = entity.tickCount + partialTick;
        Vec3 pos = entity.getPosition(partialTick);
        Vec3 camPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 origin = camPos.subtract(pos);
        float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Pitch is fixed at 0, so facing is always a horizontal unit vector.
        Vec3 facing = Vec3.directionFromRotation(0.0F, yaw);

        // ---- pose from the server-synced action and its age ----
        int action = entity.actionId();
        float age = entity.actionAge(partialTick);
        // Idle mouth breathes between 0.05 and 0.15; any action below may replace it.
        float sway = 0F, pitch = 0F, mouth = 0.10F + 0.05F * Mth.sin(t * 0.05F);
        float cast = 0F, up = 0F, reach = 0F, spread = 0F, chant = 0F, tether = 0F;
        float rage = entity.raged() ? 1F : 0F;
        // Each action picks its own envelope lengths; ids outside 1..6 keep the idle pose.
        switch (action) {
            case 1: {
                float e = env(age, 11F, 20F);
                // The factor 0.6 + 0.4·sin runs 0.2..1.0, so at full envelope the mouth swings
                // between 0.30 and 0.70.
                cast = e; chant = e; mouth = 0.20F + 0.50F * e * (0.6F + 0.4F * Mth.sin(t * 0.8F));
                sway = 0.06F * e;
                break;
            }
            case 2: {
                float e = env(age, 10F, 28F);
                cast = e; chant = e; mouth = 0.30F + 0.50F * e * (0.6F + 0.4F * Mth.sin(t * 0.7F));
                pitch = 0.20F * e;
                break;
            }
            case 3: {
                float e = env(age, 12F, 40F);
                up = e; chant = e; mouth = 0.30F + 0.60F * e * (0.6F + 0.4F * Mth.sin(t * 0.6F));
                pitch = -0.35F * e; sway = -0.08F * e;
                break;
            }
            case 4: {
                // reaching out, tethered to the partner knight
                float e = env(age, 10F, 50F);
                reach = e; chant = e;
                mouth = 0.25F + 0.45F * e * (0.6F + 0.4F * Mth.sin(t * 0.5F));
                tether = e;
                break;
            }
            case 5: {
                float e = env(age, 10F, 22F);
                spread = 0.5F * e; sway = -0.1F * e;
                break;
            }
            case 6: {
                float e = env(age, 12F, 34F);
                spread = e; up = 0.6F * e; pitch = -0.45F * e;
                mouth = 0.20F + 0.80F * e; chant = e;
                break;
            }
            default:
                break;
        }

        // hit flash + the death dissolve over the first 20 death ticks
        float hurt = DeathKnightRenderer.hurt(entity, partialTick);
        float dissolve = 0F, alpha = 1F;
        if (entity.deathTime > 0) {
            // Death ticks 0 to 20 map to dissolve 0 to 1, and alpha falls to 0 by tick 20.
            dissolve = Mth.clamp((entity.deathTime + partialTick) / 20F, 0F, 1F);
            alpha = 1F - dissolve;   // fade the whole body out as it dissolves
        }
        // action 5 fades her out and back in around its 10th tick
        if (action == 5) {
            // Alpha scales by 0.15 at age 10 and is back to full at ages 6 and 14.
            float k = Math.abs(age - 10F);
            alpha *= Mth.clamp(k / 4F, 0.15F, 1F);
        }

        VFXHelper.Firing.CantorPose p = new VFXHelper.Firing.CantorPose(
            0.15F, sway, pitch, mouth, cast, up, reach, spread,
            chant, rage, dissolve, hurt, DeathKnightRenderer.NecroLight.of(entity, partialTick, packedLight));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.boneCantor(layers, null, origin, Vec3.ZERO, facing, t, entity.getBbHeight(),
            p, alpha, entity.getId());

        // ---- tether from her palm to the partner knight ----
        if (tether > 0.01F && entity.partner() instanceof KaedricEntity knight) {
            Vec3 palm = VFXHelper.Firing.boneCantorPalm(Vec3.ZERO, facing, t, entity.getBbHeight(), p);
            Vec3 targetW = knight.getPosition(partialTick).add(0, knight.getBbHeight() * 0.6, 0);
            VFXHelper.Firing.boneCantorTether(layers, null, origin, palm, targetW.subtract(pos),
                t, tether);
        }

        layers.emit(buffer, poseStack.last().pose());
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Smoothstep rise over 80% of {@code in} ticks, hold, then a linear fall over the last 8 of {@code total}. */
    private static float env(float age, float in, float total) {
        // The rise spans 80% of in; the max(1) keeps the divisor from reaching zero for tiny in.
        // For env(age, 10, 20): a hits 1 at age 8, and age 4 gives a=0.5.
        float a = Mth.clamp(age / Math.max(1F, in * 0.8F), 0F, 1F);   // quick rise
        // The fall starts 8 ticks before total; for total 20, b is 1 up to age 12, 0.5 at 16 and 0
        // at 20.
        float b = 1F - Mth.clamp((age - (total - 8F)) / 8F, 0F, 1F);  // settle at the end
        // Smoothstep 3a²−2a³ gives ease-in and ease-out; a=0.5 gives 0.5.
        return a * a * (3F - 2F * a) * b;
    }
}
