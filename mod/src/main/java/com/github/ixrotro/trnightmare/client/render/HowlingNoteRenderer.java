/*
 * Draws a Howling Note as pure effects through VFXHelper.Orpheus.note, with no textured model. The
 * render method works in coordinates relative to the note's interpolated position, collects the
 * effect in a fresh Layers set and emits it with the current pose matrix. When the note has a
 * target, its drawn center moves onto the orbit point the entity computes for that target, so the
 * visuals can sit well away from the entity's own position.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.orpheus.HowlingNoteEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Renders a Howling Note, orbiting its target when it has one. */
public class HowlingNoteRenderer extends EntityRenderer<HowlingNoteEntity> {

    public HowlingNoteRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(HowlingNoteEntity entity, Frustum frustum, double cx, double cy, double cz) {
        // The note counts as visible only when its hitbox, grown by 2 blocks on each side, is in
        // the frustum and the camera is within 96 blocks; squared distances are compared, so no
        // square root is taken.
        return frustum.isVisible(entity.getBoundingBox().inflate(2))
                && entity.distanceToSqr(cx, cy, cz) < 96.0 * 96.0;
    }

    @Override
    public ResourceLocation getTextureLocation(HowlingNoteEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(HowlingNoteEntity entity, float entityYaw, float pt, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + pt;
        Vec3 p = entity.getPosition(pt);
        Entity target = entity.target();
        // With no target the effect sits at the entity origin; otherwise the orbit point minus the
        // render position gives its offset in the pose's local space.
        Vec3 local = target == null ? Vec3.ZERO : entity.orbit(target, pt).subtract(p);
        Vec3 center = local.add(0, entity.getBbHeight() * 0.5, 0);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(p);
        // A value of -1 marks an unarmed note; when armed, the partial tick is taken off the fuse
        // and the result floored at 0, e.g. fuse 3 at pt 0.4 gives 2.6.
        float fuse = entity.armed() ? Math.max(0f, entity.fuse() - pt) : -1f;

        VFXHelper.Layers L = new VFXHelper.Layers();
        VFXHelper.Orpheus.note(L, null, cam, center, 0.85, age, fuse, entity.slot());
        L.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, pt, pose, buffers, packedLight);
    }
}
