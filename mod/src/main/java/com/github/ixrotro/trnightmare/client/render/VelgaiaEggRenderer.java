/*
 * Draws a placed Velgaia egg procedurally each frame. A game-time clock, the camera offset from
 * the block's corner, the hatch fraction and the world light are passed to
 * VFXHelper.Firing.velgaiaEgg, and the filled layers are emitted with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEggBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural renderer for {@link VelgaiaEggBlockEntity}: the egg is drawn through {@link VFXHelper.Firing#velgaiaEgg}
 * using the block entity's hatch progress and the world light at its position.
 */
public class VelgaiaEggRenderer implements BlockEntityRenderer<VelgaiaEggBlockEntity> {

    /**
     * Takes nothing from the context and keeps no state.
     */
    public VelgaiaEggRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(VelgaiaEggBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        // The modulo keeps the game time small, so adding the partial tick keeps its float
        // precision in long-running worlds; without a level the clock stays at 0.
        float animTick = level == null ? 0f : (level.getGameTime() % 240000) + partial;
        // The offset is measured from the block's minimum corner, the origin of this pose, so the
        // anchor (0.5, 0, 0.5) is the centre of the block's floor.
        Vec3 fromCam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(pos.getX(), pos.getY(), pos.getZ());

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.velgaiaEgg(layers, null, fromCam, new Vec3(0.5, 0.0, 0.5), animTick,
                0.9f, be.hatchFraction(), VelgaiaRenderer.worldLight(level, light, partial), 1f, pos.asLong());
        layers.emit(buffer, pose.last().pose());
    }
}
