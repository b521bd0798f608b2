/*
 * Renders the Limit End effect entirely through VFX emitters placed at the target's synced core
 * positions rather than at this entity's own location. render turns each core, the heart and the
 * body direction into offsets from the entity's interpolated position. It then gathers the core,
 * vine, flower and detonation emitters into one Layers batch and emits that batch once through the
 * current pose matrix. Bloom and detonation times come from the entity and are measured against
 * tickCount plus partialTicks.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Draws the abyss cores, vines, flower and detonation at the target's core positions. */
public class LimitEndRenderer extends EntityRenderer<LimitEndEntity> {

    public LimitEndRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Returning true turns frustum culling off for this entity, so the emitters keep drawing while
     * its own box is off screen.
     */
    @Override
    public boolean shouldRender(LimitEndEntity entity, Frustum frustum, double x, double y, double z) {
        // Emitters are drawn around the target, away from this entity's hitbox.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(LimitEndEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(LimitEndEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light) {
        LivingEntity host = entity.getTargetClient();
        List<float[]> cores = entity.getSyncedCores();
        // Nothing is drawn until the client has resolved the target and at least one core has been
        // synced, so the emitters never receive an empty core array.
        if (host == null || cores.isEmpty()) return;

        // Fractional tick clock, for example tickCount 40 and partialTicks 0.25 give 40.25.
        float time = entity.tickCount + partialTicks;
        Vec3 origin = entity.getPosition(partialTicks);
        // The camera is made relative to the same origin as the core offsets, because the pose
        // matrix used at emit time is already centred on this entity.
        Vec3 camOff = entityRenderDispatcher.camera.getPosition().subtract(origin);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Small hosts keep a visible size: a bbWidth of 0.3 still gives a scale of 0.6, while a
        // 1.4-wide host gives 1.4.
        float scale = Math.max(0.6f, host.getBbWidth());

        Vec3[] coreLocal = new Vec3[cores.size()];
        for (int i = 0; i < cores.size(); i++) {
            Vec3 core = LimitEndEntity.corePosition(host, partialTicks, cores.get(i));
            // Core positions are recomputed from the host every frame with partialTicks, so the
            // effects follow the host's movement, and coreLocal[i] matches cores.get(i).
            coreLocal[i] = core.subtract(origin);
        }
        Vec3 heartLocal = LimitEndEntity.heartPosition(host, partialTicks).subtract(origin);
        Vec3 forward = LimitEndEntity.bodyForward(host, partialTicks);

        // From 6 ticks after detonation on, only the burst is drawn.
        float detonationAge = entity.isDetonated() ? time - entity.getDetonatedAt() : -1f;
        // detonationAge is -1 when there has been no detonation, so both detonation checks fail;
        // with detonatedAt 100 and time 104.5 the age is 4.5, so the burst has begun while the
        // cores still draw, and from 106 on the cores are hidden.
        boolean detonationHighlight = detonationAge >= 6f;

        // 1) The crackling cores themselves, at every active sub-limb.
        if (!detonationHighlight) {
            for (int i = 0; i < coreLocal.length; i++) {
                // Element 3 of each core array is its growth; coreSize runs from 0.035·scale at 0
                // to 0.165·scale at 1, so scale 0.6 with grow 0.5 gives 0.06.
                float grow = cores.get(i)[3];
                float coreSize = scale * (0.035f + 0.13f * grow);
                // Adding i·7 to time puts each core's crackle out of phase, and the seed id·31+i
                // keeps each core distinct.
                VFXHelper.Firing.abyssCore(layers, null, camOff, coreLocal[i],
                        time + i * 7f, coreSize, grow, 1f, false,
                        entity.getId() * 31L + i);
            }

            // 2) Abyss flower + vines once the bloom state has latched.
            if (entity.isBloomed()) {
                float bloomAge = time - entity.getBloomedAt();
                float vineGrow = VFXHelper.MathHelper.grow(bloomAge, 30f);
                VFXHelper.Firing.blackVines(layers, null, camOff, coreLocal, heartLocal, time, vineGrow, scale * 0.05f, entity.getId());
                // The flower is fed bloomAge minus 15, so it starts growing 15 ticks after the
                // vines.
                float flowerGrow = VFXHelper.MathHelper.grow(bloomAge - 15f, 35f);
                VFXHelper.Firing.abyssFlower(layers, null, camOff, heartLocal, forward, time, flowerGrow, scale * 0.55f, entity.getId());
            }
        }

        // 3) Detonation burst, drawn from the moment of detonation.
        if (detonationAge >= 0f) {
            // The raw age is passed, so the burst keeps running after the cores stop being drawn.
            VFXHelper.Firing.limitEndDetonation(layers, null, camOff, coreLocal, heartLocal, detonationAge, scale, entity.getId());
        }

        // A single emit for all emitters; it must come after every emitter call because Layers
        // only collects geometry until then.
        layers.emit(buffers, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, buffers, light);
    }
}
