/*
 * Draws the transmutation circle's floor inscription for its block entity. The radius comes from
 * the alchemist config at each call. render sets the glow to 1 when the local player is close
 * enough horizontally and vertically, then passes the radius, a wrapped game-time tick and the
 * block position to alchemyInscription. Because the inscription spreads beyond its block, the
 * render box is widened and off-screen culling is turned off. The nested Hooks class registers the
 * renderer on the client mod bus.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.block.TransmutationCircleBlockEntity;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * Renders the transmutation circle's floor inscription, which glows while the local
 * player stands within reach of it.
 */
public class TransmutationCircleRenderer implements BlockEntityRenderer<TransmutationCircleBlockEntity> {

    public TransmutationCircleRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * The configured inscription radius (never negative) padded by half a block.
     */
    private static double radius() {
        // For example, an inscriptionRadius of 3 gives 3.5, and a negative radius such as -2 gives
        // 0.5.
        return Math.max(0, AlchemistConfig.get().inscriptionRadius) + 0.5;
    }

    @Override
    public void render(TransmutationCircleBlockEntity entity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Without a level there is no game time, so nothing is drawn.
        if (entity.getLevel() == null) return;
        BlockPos pos = entity.getBlockPos();
        double radius = radius();
        // Wrapping the game time at 24000 keeps the float small enough that adding partialTick
        // keeps its fractional precision. The tick restarts from 0 every 24000 ticks.
        float tick = (entity.getLevel().getGameTime() % 24000L) + partialTick;
        // The camera is made relative to the block's lower corner, which is the origin of the
        // block-entity pose stack.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(Vec3.atLowerCornerOf(pos));

        /* Glow while the local player is horizontally within reach and near the circle's height. */
        float glow = 0f;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // The reach is the padded radius plus the configured reach, floored at 0. For example,
            // a radius of 3.5 and reach 2 give 5.5, so a player 4 blocks east and 3 blocks south
            // of the center (distance 5) is in range.
            double reach = radius + Math.max(0.0, AlchemistConfig.get().inscriptionReach);
            double dx = player.getX() - (pos.getX() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            // Squared distances are compared, which avoids a square root. The height test is taken
            // from the block's lower y, not its center.
            if (dx * dx + dz * dz <= reach * reach && Math.abs(player.getY() - pos.getY()) <= 2.5) {
                glow = 1f;
            }
        }

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The pose matrix is copied for the helper, and the center sits 0.02 above the block floor
        // at its middle.
        VFXHelper.Firing.alchemyInscription(layers, new Matrix4f(poseStack.last().pose()), camera,
                new Vec3(0.5, 0.02, 0.5), radius, tick, glow, pos.asLong());
        layers.emit(buffer, poseStack.last().pose());
    }

    /** The inscription extends past its block, so it is never culled off screen. */
    @Override
    public boolean shouldRenderOffScreen(TransmutationCircleBlockEntity entity) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(TransmutationCircleBlockEntity entity) {
        // The box is one block wider than the radius on each horizontal side and one block taller
        // above and below.
        double r = radius() + 1.0;
        return new AABB(entity.getBlockPos()).inflate(r, 1.0, r);
    }

    /**
     * This runs only on the client and listens on the mod event bus, where renderer registration
     * events are posted.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Hooks {
        private Hooks() {
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Each transmutation circle block entity gets a new renderer built from the provider
            // context.
            event.registerBlockEntityRenderer(NightmareBlocks.TRANSMUTATION_CIRCLE_BE.get(),
                    TransmutationCircleRenderer::new);
        }
    }
}
