package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Item rendering of the Herritt Bow: draws the bow's string and limb effects through
 * {@link VFXHelper.Firing}, driven by the holder's draw progress when held or shown in the GUI.
 */
public class HerrittItemRenderer extends BlockEntityWithoutLevelRenderer {

    // Rest position, up and forward axes and length of the string in model space.
    private static final Vec3 REST = new Vec3(0.59, 0.47, 0.50);
    /**
     * Unit length. UP and FWD are perpendicular, since (1,1,0)·(-1,1,0) = 0.
     */
    private static final Vec3 UP = new Vec3(1.0, 1.0, 0.0).normalize();
    private static final Vec3 FWD = new Vec3(-1.0, 1.0, 0.0).normalize();
    private static final double LENGTH = 1.14;

    // GUI calibration of the same values.
    private static final Vec3 GUI_REST = new Vec3(0.61, 0.39, 0.50);
    private static final double GUI_LENGTH = 1.10;

    public HerrittItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                              MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Without a level, as in menus, time is just the partial tick, so the effect does not
        // animate.
        float time = (mc.level != null ? mc.level.getGameTime() : 0L) + pt;

        // Only these contexts count as held. All of them get light dimming and the draw pull.
        boolean held = ctx.firstPerson() || ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        float strength = 1f;
        Vec3 rest = REST;
        double len = LENGTH;
        if (held) {
            // Held items dim with the brighter of block and sky light, never below a quarter.
            float light = Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15f;
            // Light 0 gives 0.25 and light 15 gives 1.0. Block 8 with sky 0 gives 8/15 ≈ 0.53, so
            // about 0.65.
            strength = 0.25f + 0.75f * Mth.clamp(light, 0f, 1f);
        } else if (ctx == ItemDisplayContext.GUI) {
            rest = GUI_REST;
            len = GUI_LENGTH;
        }
        // Dropped, framed or fixed stacks always show the string at rest.
        float pull = (held || ctx == ItemDisplayContext.GUI)
                ? pull(stack, pt) : 0f;

        VFXHelper.Layers L = new VFXHelper.Layers();
        VFXHelper.Firing.herrittBowItem(L, null, rest, UP, FWD, len, time, pull, strength);
        L.emit(buffers, pose.last().pose());
    }

    /**
     * 0..1 draw progress of the player using this stack (the local player first);
     * 0 when nobody is drawing it.
     */
    private static float pull(ItemStack stack, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0f;
        LivingEntity holder = null;
        // Reference comparison: the stack must be the very instance being used, not an equal copy.
        if (mc.player != null && mc.player.isUsingItem() && mc.player.getUseItem() == stack) {
            holder = mc.player;
        } else {
            for (var p : mc.level.players()) {
                if (p.isUsingItem() && p.getUseItem() == stack) {
                    holder = p;
                    break;
                }
            }
        }
        if (holder == null) return 0f;
        // Seconds of drawing: ticks used so far plus the partial tick, over 20.
        float t = (stack.getUseDuration(holder) - holder.getUseItemRemainingTicks() + pt) / 20f;
        // Same curve as the vanilla bow power. At t=0.5 it gives (0.25+1)/3 ≈ 0.42, and full draw
        // is reached at t=1, after 20 ticks.
        return Mth.clamp((t * t + t * 2f) / 3f, 0f, 1f);
    }
}
