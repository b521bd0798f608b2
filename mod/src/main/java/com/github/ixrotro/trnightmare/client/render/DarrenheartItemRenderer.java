package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Item-form renderer for the Spear of Darrenheart, drawn through
 * {@link VFXHelper.Firing#darrenheartSpearItem} and posed per display context:
 *  - third-person hands: along {@link #HELD_AXIS};
 *  - first person: along {@link #FIRST_PERSON_AXIS};
 *  - everything else (GUI, ground, fixed): diagonally, at full brightness.
 */
public class DarrenheartItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** Spear axis for third-person hands. */
    private static final Vec3 HELD_AXIS = heldAxis();

    /** Spear axis for first person: nearly straight ahead, slightly raised. */
    private static final Vec3 FIRST_PERSON_AXIS = new Vec3(0, 0.12, -1).normalize();

    /** Diagonal axis for the GUI and other static contexts. */
    private static final Vec3 DIAGONAL = new Vec3(1, 1, 0).normalize();

    /**
     * Takes a nearly forward axis dipped slightly downward, applies the inverse of an X rotation
     * of -0.45 rad, and swaps y and z, giving about (0, -0.92, 0.38).
     */
    private static Vec3 heldAxis() {
        Vector3f axis = new Vector3f(0f, -0.06f, -1f).normalize();
        Quaternionf up = new Quaternionf().rotationX(-0.45f);
        // For a unit quaternion the conjugate is the inverse, so this turns the axis by +0.45 rad
        // about X.
        axis.rotate(up.conjugate());
        // Map the rotated direction into item space: its z becomes y and its y becomes z.
        return new Vec3(0, axis.z, axis.y).normalize();
    }

    public DarrenheartItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
              Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context,
                             PoseStack poseStack, MultiBufferSource buffers,
                             int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, time starts at 0 but still advances with the partial tick.
        float t = (mc.level == null ? 0 : (float) mc.level.getGameTime())
                + mc.getTimer().getGameTimeDeltaPartialTick(false);

        // Brightness follows the brighter of block and sky light, never below 0.25.
        float amb = 0.25f + 0.75f *
                Mth.clamp(Math.max(LightTexture.block(packedLight),
                                   LightTexture.sky(packedLight)) / 15f, 0f, 1f);

        // With the amb formula above, light 15 gives 1.0, darkness gives 0.25, and light 6 gives
        // 0.25 + 0.75 × 0.4 = 0.55.
        Vec3 c = new Vec3(0.5, 0.5, 0.5);
        Vec3 axis;
        Vec3 side;
        double len;
        // For example, held at len 2.6 with pin 0.42, about 1.09 lies behind the centre and about
        // 1.51 ahead of it.
        double pin; // fraction of len kept behind the item centre
        if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            axis = HELD_AXIS;
            side = new Vec3(1, 0, 0);
            len = 2.6f;
            pin = 0.42;
        } else if (context.firstPerson()) {
            axis = FIRST_PERSON_AXIS;
            side = new Vec3(1, 0, 0);
            len = 2.0;
            pin = 0.42;
        } else {
            axis = DIAGONAL;
            // In the static case the axis lies in the x-y plane, so z is perpendicular to it. Held
            // and first-person axes have no x part, so x is perpendicular to them.
            side = new Vec3(0, 0, 1);
            len = 1.3;
            // A pin of 0.5 centres the spear on the item, which suits the GUI and other static
            // views.
            pin = 0.5;
            // Static contexts are drawn at full brightness.
            amb = 1f;
        }

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The spear starts behind the centre by pin × len along the axis, so the pin fraction of
        // its length lies behind the centre.
        VFXHelper.Firing.darrenheartSpearItem(layers, null,
                c.subtract(axis.scale(len * pin)), axis, side, len, t, amb);
        layers.emit(buffers, poseStack.last().pose());
    }
}
