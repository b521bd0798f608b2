package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.GreyDemonSpellEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * GREY DEMON's entity-borne hazards: the dark-snow field and the nebula. The fields themselves
 * are the shared VFXHelper primitives; this renderer supplies the time, the fades and the
 * per-flake visibility.
 */
public class GreyDemonSpellRenderer extends EntityRenderer<GreyDemonSpellEntity> {

    public GreyDemonSpellRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /* cull against the entity box widened by the effect radius */
    @Override
    public boolean shouldRender(GreyDemonSpellEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // Culling here is by frustum only, with a 4-block margin beyond the effect radius.
        return frustum.isVisible(entity.getBoundingBox().inflate(entity.radius() + 4.0));
    }

    @Override
    public ResourceLocation getTextureLocation(GreyDemonSpellEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;   /* immediate-mode renderer: nothing binds */
    }

    @Override
    public void render(GreyDemonSpellEntity entity, float yaw, float partial,
                       PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        float age = entity.age(partial);
        Vec3 base = entity.getPosition(partial);
        Vec3 camRel = entityRenderDispatcher.camera.getPosition().subtract(base);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        if (entity.kind() == GreyDemonSpellEntity.Kind.SNOW) {
            /* hide flakes that are missing or sit inside a full collision block */
            Level level = entity.level();
            int n = entity.count();
            // The array stays index-aligned with the flakes. Skipped flakes leave null slots, and
            // darkSnow receives those nulls.
            Vec3[] snow = new Vec3[n];
            // One mutable position is reused for every flake instead of allocating one each time.
            BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
            for (int i = 0; i < n; i++) {
                Vec3 off = entity.flake(i, age);
                if (off == null) continue;
                Vec3 wp = base.add(off);
                // Floor rather than a cast, so negative coordinates land in the right block: -0.3
                // maps to -1.
                cur.set(net.minecraft.util.Mth.floor(wp.x),
                        net.minecraft.util.Mth.floor(wp.y),
                        net.minecraft.util.Mth.floor(wp.z));
                if (level.getBlockState(cur).isCollisionShapeFullBlock(level, cur)) continue; /* landed */
                snow[i] = off;
            }
            /* fade in over the first 6 ticks, fade out over 20 ticks after the field's life */
            float onset = net.minecraft.util.Mth.clamp(age / 6f, 0f, 1f);
            float fall  = 1f - net.minecraft.util.Mth.clamp((age - entity.life()) / 20f, 0f, 1f);
            VFXHelper.Firing.darkSnow(layers, null, camRel, snow, age, onset * fall);
        } else {
            /* nebula centred on the entity */
            VFXHelper.Firing.darkNebula(layers, null, camRel, Vec3.ZERO,
                    age, entity.life(), entity.radius(), 18f, entity.seed());
        }

        layers.emit(bufferSource, pose.last().pose());
        super.render(entity, yaw, partial, pose, bufferSource, packedLight);
    }
}
