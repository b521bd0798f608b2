package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEgg;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural item renderer for the Velgaia egg: draws the egg through the same {@link VFXHelper.Firing#velgaiaEgg}
 * call the placed block uses, with the hatch progress carried by the stack.
 */
public class VelgaiaEggItemRenderer extends BlockEntityWithoutLevelRenderer {

    public VelgaiaEggItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Wraps game time every 240000 ticks so the float keeps sub-tick precision. For example,
        // game time 250000 gives 10000 + partial. With no level loaded the animation stays at 0.
        float animTick = mc.level == null ? 0f : (mc.level.getGameTime() % 240000) + partial;

        // GUI icons are drawn fully lit; elsewhere the packed light sets the brightness above a fixed floor.
        float light01 = displayContext == ItemDisplayContext.GUI ? 1f :
                0.22f + 0.78f * Mth.clamp(Math.max(LightTexture.block(light), LightTexture.sky(light)) / 15f, 0f, 1f);

        // Egg base at the middle of the item's unit cube, just above its floor.
        Vec3 headAnchor = new Vec3(0.5, 0.04, 0.5);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Viewed from a fixed point in front of and slightly above the egg.
        VFXHelper.Firing.velgaiaEgg(layers, null, headAnchor.add(0, 0.5, 4), headAnchor,
                animTick, 0.9f, VelgaiaEgg.fraction(VelgaiaEgg.progress(stack)), light01, 1f, 7L);
        layers.emit(buffer, pose.last().pose());
    }
}
