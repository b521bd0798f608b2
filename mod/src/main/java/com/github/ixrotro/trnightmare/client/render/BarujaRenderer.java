/*
 * Draws the Baruja without a model. render turns the entity's current action and its age in ticks
 * into a set of pose scalars: stride, breathing, jaw, lean, rear, crouch, tail swing and beam
 * opening. It packs them into a BarujaPose and passes that to VFXHelper.Firing calls, which fill
 * one Layers buffer. On top of the body it adds the emerge effect, the beam charge or the ray, and
 * a recent impact flash. All VFX positions are relative to the entity's interpolated position, so
 * the camera is moved into that frame first, and the layers are emitted once at the end with the
 * current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;
import com.github.ixrotro.trnightmare.entity.demon.BarujaEntity;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer del Baruja — sin modelo: la pose se calcula por acción (emerge, beam, tail, stomp)
 * y se dibuja con capas VFX.
 */
public class BarujaRenderer extends EntityRenderer<BarujaEntity> {

    public BarujaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Base radius only; getShadowRadius multiplies it by the entity's scale.
        this.shadowRadius = 2.2f;
    }

    @Override
    public boolean shouldRender(BarujaEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own distance check runs first; frustum culling is tried only if it passes.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // durante el beam la caja de culling cubre todo el alcance del rayo
        double reach = (entity.action() == BarujaEntity.Action.BEAM)
                ? BarujaConfig.get().beamRange + entity.getBbHeight() * 1.5 : entity.getBbHeight() * 2.5;
        // With a bounding-box height of 4, the box grows by 10 in idle poses; during BEAM it grows
        // by beamRange plus 6.
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    protected float getShadowRadius(BarujaEntity entity) {
        // For example, a scale of 2 gives a shadow radius of 4.4.
        return this.shadowRadius * entity.getScale();
    }

    @Override
    public ResourceLocation getTextureLocation(BarujaEntity entity) {
        // The blocks atlas is returned as the texture location; render draws through VFX layers
        // rather than a textured model.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(BarujaEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Continuous time in ticks, including the partial tick; it drives the idle oscillations
        // and the VFX animation.
        float t = entity.tickCount + partialTick;
        Vec3 pos = entity.getPosition(partialTick);
        // cámara relativa a la entidad
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
        // rotLerp handles wraparound at ±180 degrees; forward uses pitch 0, so it stays
        // horizontal.
        float yawBody = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0.0F, yawBody);
        float height = entity.getBbHeight();

        BarujaEntity.Action action = entity.action();
        float age = entity.actionAge(partialTick);
        // aimPitch is taken as degrees, converted to radians, negated, clamped to ±0.35 and scaled
        // by 0.4, so aiming adds at most 0.14 of lean; an aimPitch of 30 gives -0.5236, which
        // clamps to -0.35 and ends as -0.14.
        float pitchAim = Mth.clamp(-entity.aimPitch() * (float) (Math.PI / 180.0), -0.35F, 0.35F) * 0.4F;

        float stride = Mth.clamp(Mth.lerp(partialTick, entity.strideO, entity.stride), 0.0F, 1.0F);
        // The interpolated gait value is a cycle fraction, turned into radians here.
        float gait = Mth.lerp(partialTick, entity.gaitO, entity.gait) * Mth.TWO_PI;
        // Oscillates between 0 and 1 with a period of about 90 ticks (2π / 0.07).
        float idle = 0.5F + 0.5F * Mth.sin(t * 0.07F);
        // Breathing and the idle jaw fade out as stride approaches 1, so walking suppresses them.
        float breathe = 0.35F * idle * (1.0F - stride);
        float jaw = 0.05F * idle * (1.0F - stride);
        float lean = 0.03F * Mth.sin(gait * 2.0F) * stride + 0.015F * Mth.sin(t * 0.045F);
        // tailSwing stays -1 outside TAIL; that is the only case that writes a 0..1 value.
        float rear = 0.0F, crouch = 0.0F, tailSwing = -1.0F, beamOpen = 0.0F;
        float visible = 1.0F;

        switch (action) {
            case EMERGE: {
                // The body rises over the first 50 ticks. The mouth gapes from tick 44 to 50 and
                // closes from 62 to 70; at age 47, ease(0.5) gives a gape of 0.5.
                visible = easeOut(age / 50.0F);
                float gape = ease((age - 44.0F) / 6.0F) * (1.0F - ease((age - 62.0F) / 8.0F));
                jaw = 0.85F * gape; lean = 0.14F * gape; breathe = gape;
                break;
            }
            case STOMP: {
                // STOMP phases: rear up over ticks 0–14, hold until 18, drop quadratically until
                // 22, then a damped crouch; at age 20, drop is 0.5 and rear is 0.75.
                float impact = 22.0F;
                if (age < 14.0F) {
                    rear = easeOut(age / 14.0F); jaw = 0.4F * rear;
                } else if (age < impact - 4.0F) {
                    rear = 1.0F; jaw = 0.8F; lean = 0.02F * Mth.sin(age * 2.5F); breathe = 0.6F;
                } else if (age < impact) {
                    float drop = (age - (impact - 4.0F)) / 4.0F;
                    rear = 1.0F - drop * drop; jaw = 0.8F * rear;
                } else {
                    // hundido + temblor amortiguado
                    float s = age - impact;
                    // At the moment of impact (s = 0) crouch is 1; it then decays by e^(-0.25 s)
                    // while oscillating.
                    crouch = (float) Math.exp(-s * 0.25F) * (0.5F + 0.5F * Mth.cos(s * 0.9F));
                    lean = 0.06F * crouch; jaw = 0.3F * crouch;
                }
                break;
            }
            case TAIL: {
                // TAIL timing: wind-up over ticks 0–14, whip over 16–19, calm-down over 27–36;
                // tailSwing rises linearly over 36 ticks.
                float impact = 19.0F;
                float wind = ease(age / 14.0F);                       // recoge la cola
                float swing = ease((age - (impact - 3.0F)) / 3.0F);   // latigazo
                float calm = ease((age - (impact + 8.0F)) / 9.0F);
                // The shudder is zero before impact and then rings down exponentially.
                float shudder = age >= impact ? (float) Math.exp(-(age - impact) * 0.3F)
                        * Mth.sin((age - impact) * 2.2F) : 0.0F;
                tailSwing = Mth.clamp(age / 36.0F, 0.0F, 1.0F);
                rear = 0.3F * wind * (1.0F - swing);
                lean = (-0.05F * wind * (1.0F - swing) + 0.1F * swing) * (1.0F - calm) + 0.03F * shudder;
                crouch = 0.45F * swing * (1.0F - calm);    // hundido tras el golpe
                jaw = 0.45F * wind * (1.0F - calm);
                break;
            }
            case BEAM: {
                // BEAM timing: charge over ticks 0–32, fire until 78, recover over 78–88; the same
                // 32 and 46 are passed to the charge and beam VFX below.
                float chargeEnd = 32.0F, beamEnd = chargeEnd + 46.0F;
                if (age < chargeEnd) {
                    float c = ease(age / chargeEnd);
                    beamOpen = jaw = c; breathe = 0.6F * c + 0.15F * Mth.sin(age * 0.6F) * c;
                    lean = pitchAim * c; rear = 0.2F * c;
                } else if (age < beamEnd) {
                    float sway = ease((age - chargeEnd) / 6.0F);
                    beamOpen = jaw = 1.0F;
                    lean = pitchAim + 0.012F * Mth.sin(age * 3.3F);
                    rear = 0.2F * (1.0F - sway);
                    crouch = 0.4F * (1.0F - sway) + 0.06F * (0.5F + 0.5F * Mth.sin(age * 2.1F));
                    breathe = 0.3F;
                } else {
                    // recover falls from 1 to 0 over 10 ticks, relaxing the jaw, beam opening,
                    // lean and crouch together.
                    float recover = 1.0F - ease((age - beamEnd) / 10.0F);
                    jaw = recover; beamOpen = 0.5F * recover; lean = pitchAim * recover; crouch = 0.06F * recover;
                }
                break;
            }
            default: break;
        }

        // destello de daño
        float gleam = (entity.hurtTime > 0 && entity.hurtDuration > 0)
                ? (entity.hurtTime - partialTick) / entity.hurtDuration : 0.0F;
        // gleam runs from 1 when hurtTime equals hurtDuration down to 0, and is clamped into 0..1
        // before it goes into the pose.
        VFXHelper.Firing.BarujaPose p = new VFXHelper.Firing.BarujaPose(
                stride, gait, breathe, jaw, lean, rear, crouch, tailSwing, beamOpen,
                Mth.clamp(gleam, 0.0F, 1.0F), brightness(entity, partialTick, light),
                entity.dissolve(partialTick));
        // The entity id is used as the seed, so random variation in the effects stays the same
        // from frame to frame.
        long seed = entity.getId();
        // While emerging, the body sinks by up to 98% of its height; visible 0 gives -0.98 ×
        // height and visible 1 gives no offset.
        Vec3 offset = new Vec3(0.0, -(1.0F - visible) * height * 0.98, 0.0);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.baruja(layers, null, cam, offset, forward, t, height, p, 1.0F, seed);
        if (action == BarujaEntity.Action.EMERGE) {
            // The emerge effect is anchored at the entity position, not at the sunk offset, and is
            // sized to 1.3 × height.
            VFXHelper.Firing.barujaEmerge(layers, null, cam, Vec3.ZERO, age, 50.0F, height * 1.3F, seed);
        }
        if (action == BarujaEntity.Action.BEAM) {
            // The mouth point comes from the same offset and pose as the body, so the charge and
            // the ray attach to the drawn jaw.
            Vec3 mouth = VFXHelper.Firing.barujaMouth(offset, forward, t, height, p);
            Vec3 ringAxis = entity.beamDir();
            // Before tick 32 only the charge ring is drawn; its progress runs from 0 to 1.
            if (age < 32.0F) {
                VFXHelper.Firing.barujaCharge(layers, null, cam, mouth, ringAxis, t, age / 32.0F,
                        height * 0.12F, seed);
            } else {
                // raycast — corta en paredes
                Vec3 origin = pos.add(mouth);
                double range = Math.max(8.0, BarujaConfig.get().beamRange);
                BlockHitResult wall = entity.level().clip(new ClipContext(origin,
                        origin.add(ringAxis.scale(range)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, entity));
                // The ray ends at the first collider block hit, or at full range on a miss; the
                // endpoint is then made relative to the entity for drawing.
                Vec3 reach = wall.getType() == HitResult.Type.MISS
                        ? origin.add(ringAxis.scale(range)) : wall.getLocation();
                // grosor según reach
                VFXHelper.Firing.barujaBeam(layers, null, cam, mouth, reach.subtract(pos), age - 32.0F,
                        46.0F, (float) (0.5 + 0.45 * entity.reach()), seed);
            }
        }
        // destello de impacto
        float sinceImpact = entity.sinceImpact(partialTick);
        // The flash is drawn only while sinceImpact lies in [0, 30).
        if (sinceImpact >= 0.0F && sinceImpact < 30.0F) {
            VFXHelper.Firing.barujaImpact(layers, null, cam, entity.impactAt().subtract(pos),
                    sinceImpact, entity.impactSize(), seed);
        }
        // All layers are emitted in one pass; super.render afterwards keeps the base renderer's
        // handling, such as the name tag.
        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Brillo a partir de la luz empaquetada: max(bloque, cielo atenuado por getSkyDarken)
     * -> 0.3 + 0.7 x eso. Fuera de un ClientLevel devuelve 1.0.
     */
    private static float brightness(BarujaEntity entity, float partialTick, int packedLight) {
        // Outside a ClientLevel there is no dimension or sky data, so full brightness is used.
        if (!(entity.level() instanceof ClientLevel level)) return 1.0F;
        DimensionType dim = level.dimensionType();
        float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
        float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight)) * level.getSkyDarken(partialTick);
        // For example, block 0.2 and darkened sky 0.5 give max 0.5, which maps to 0.65; the result
        // always lies between 0.3 and 1.0.
        return 0.3F + 0.7F * Mth.clamp(Math.max(block, sky), 0.0F, 1.0F);
    }

    /**
     * Smoothstep on an input clamped to 0..1; ease(0.25) = 0.15625 and ease(0.5) = 0.5.
     */
    private static float ease(float x) {
        float k = Mth.clamp(x, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }

    /**
     * Cubic ease-out on an input clamped to 0..1; easeOut(0.5) = 0.875.
     */
    private static float easeOut(float x) {
        float k = 1.0F - Mth.clamp(x, 0.0F, 1.0F);
        return 1.0F - k * k * k;
    }
}
