/*
 * Draws the frozen and blood weapons with the VFX item builder. The stack's item class and kind
 * choose a builder call, held display contexts first scale the pose about a grip point, and the
 * finished geometry is emitted into the buffers. Items of any other class draw nothing.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.gear.BloodWeaponItem;
import com.github.ixrotro.trnightmare.gear.FrozenWeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the frozen and blood weapons from VFX geometry instead of vanilla
 * item models. Held contexts scale the long weapons up around their grip.
 */
public class FrozenWeaponRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The first colour set of the glacier ice palette is shared by every frozen weapon.
     */
    private static final int[] ICE = VFXHelper.Colors.GLACIER_ICE[0];

    private static final float SCYTHE_HELD_SCALE = 2.3f;
    private static final float GREATSWORD_HELD_SCALE = 1.3f;
    private static final float GREATSWORD_GRIP = 0.1f;

    private static final float SCYTHE_GRIP = 0.2f;
    private static final double SCYTHE_HELD_POLE = 0.55;

    private static final float SPEAR_HELD_SCALE = 1.6f;
    private static final double SPEAR_HELD_POLE = 0.45;

    public FrozenWeaponRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        // Game time plus the partial tick animates the geometry, and with no level loaded the time
        // starts from 0.
        float time = (mc.level != null ? mc.level.getGameTime() : 0)
                + mc.getTimer().getGameTimeDeltaPartialTick(false);
        // First person and both third-person hands count as held, while GUI, ground and other
        // contexts draw at base size.
        boolean held = context.firstPerson()
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        var items = VFXBuilder.create().time(time).items();
        // The pose is pushed before any scaling, so every path, including the early return below,
        // pops it.
        pose.pushPose();
        if (stack.getItem() instanceof FrozenWeaponItem fw) {
            switch (fw.kind()) {
                case SCYTHE -> {
                    // Scales by 2.3 about the point (0.2, 0.2, 0.5), which keeps the grip in place
                    // while the blade grows.
                    if (held) VFXBuilder.scaleAround(pose, SCYTHE_GRIP, SCYTHE_GRIP, 0.5f, SCYTHE_HELD_SCALE);
                    items.scythe(ICE, held ? SCYTHE_HELD_POLE : 0);
                }
                case GAUNTLETS -> {
                    // Held hands and the head slot use the worn gauntlet, and other contexts use
                    // the loose one.
                    if (!held && context != ItemDisplayContext.HEAD) items.gauntlet(ICE);
                    else items.gauntletWorn(ICE);
                }
                case LONGSWORD -> items.longsword(ICE);
            }
        } else if (stack.getItem() instanceof BloodWeaponItem bw) {
            // The seed comes from the stack's hashCode and is passed to each blood variant.
            long seed = stack.hashCode();
            switch (bw.kind()) {
                case SCYTHE -> {
                    if (held) VFXBuilder.scaleAround(pose, SCYTHE_GRIP, SCYTHE_GRIP, 0.5f, SCYTHE_HELD_SCALE);
                    // The first argument picks the blood variant: 0 scythe, 1 spear, 2 daggers, 3
                    // greatsword, as these cases pass it.
                    items.bloodWeapon(0, held ? SCYTHE_HELD_POLE : 0, seed);
                }
                case SPEAR -> {
                    // The spear reuses the scythe's grip point with its own scale and pole value.
                    if (held) VFXBuilder.scaleAround(pose, SCYTHE_GRIP, SCYTHE_GRIP, 0.5f, SPEAR_HELD_SCALE);
                    items.bloodWeapon(1, held ? SPEAR_HELD_POLE : 0, seed);
                }
                case DAGGERS -> {
                    items.bloodWeapon(2, 0, seed);
                }
                case GREATSWORD -> {
                    if (held) VFXBuilder.scaleAround(pose, GREATSWORD_GRIP, GREATSWORD_GRIP, 0.5f, GREATSWORD_HELD_SCALE);
                    items.bloodWeapon(3, 0, seed);
                }
            }
        } else {
            pose.popPose();
            return;
        }
        items.done().emit(pose, buffers);
        pose.popPose();
    }
}
