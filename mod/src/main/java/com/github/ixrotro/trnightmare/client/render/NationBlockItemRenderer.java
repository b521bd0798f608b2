/*
 * Draws each siege and decorative item as a small 3D model by testing the stack against a fixed
 * series of registered items. On the first match it pushes the pose, centres and scales the model
 * in the item's render box, draws one or more named template models through NationBlockRenderer,
 * then pops and returns. Stacks that match none of them fall through to block items whose block is
 * a NationConditionBlock, which are drawn by kind. Any other stack draws nothing.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlock;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** 3D inventory/hand rendering for the siege blocks and decorative items. */
public class NationBlockItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Model id for the ring item; every other model id is written inline at its draw call.
     */
    private static final String RING_MODEL = "engagement_ring";

    public NationBlockItemRenderer() {
        // Takes the block-entity dispatcher and entity model set from the running client, so an
        // instance can only be built once the client exists.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // Computed once per call, so every model drawn for this stack uses the same animation
        // time.
        float t = NationBlockRenderer.clientTime(
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        if (stack.is((Item) NationSiegeRegistry.BATTERING_RAM_ITEM.get())) {
            pose.pushPose();
            // Moving by 0.5 on x and z centres the model in the unit item box; the y offset and
            // the scale differ for each item so that each model fits.
            pose.translate(0.5f, 0.15f, 0.5f);
            pose.scale(0.42f, 0.42f, 0.42f);
            NationBlockRenderer.drawModel("battering_ram", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            // The log is drawn under the same pose as the frame, so both parts share one
            // placement.
            NationBlockRenderer.drawModel("battering_ram_log", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            pose.popPose();
            return;
        }
        if (stack.is((Item) NationSiegeRegistry.TREBUCHET_ITEM.get())) {
            pose.pushPose();
            pose.translate(0.5f, 0.05f, 0.5f);
            pose.scale(0.2f, 0.2f, 0.2f);
            NationBlockRenderer.drawModel("trebuchet", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            // Runs after the body is drawn and before the arm, so only the arm is moved. The
            // translate is in scaled units (3.5 × 0.2 = 0.7 of the item box), and rotating after
            // translating pivots the 50° tilt at that raised point.
            pose.translate(0f, 3.5f, 0f);
            pose.mulPose(Axis.XP.rotationDegrees(50));
            NationBlockRenderer.drawModel("trebuchet_arm", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            pose.popPose();
            return;
        }
        if (stack.is((Item) NationSiegeRegistry.SIEGE_TOWER_ITEM.get())) {
            pose.pushPose();
            pose.translate(0.5f, 0.02f, 0.5f);
            pose.scale(0.16f, 0.16f, 0.16f);
            NationBlockRenderer.drawModel("siege_tower", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            pose.popPose();
            return;
        }
        if (stack.is((Item) NationSiegeRegistry.SIEGE_CIRCLE_ITEM.get())) {
            pose.pushPose();
            pose.translate(0.5f, 0.25f, 0.5f);
            pose.scale(0.3f, 0.3f, 0.3f);
            NationBlockRenderer.drawModel("siege_circle", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            pose.popPose();
            return;
        }
        // Fire pots and sapper charges (live or dud) share one small-model path.
        String thrown = stack.is((Item) NationSiegeRegistry.FIRE_POT_ITEM.get())
                ? "fire_pot"
                : (stack.is((Item) NationSiegeRegistry.SAPPER_CHARGE_ITEM.get())
                || stack.is((Item) NationSiegeRegistry.SAPPER_DUD_ITEM.get()) ? "sapper_charge" : null);
        // A null here means the stack is neither a fire pot nor a sapper item, so the remaining
        // item checks run.
        if (thrown != null) {
            pose.pushPose();
            // Both use the same 1.3 scale, but the sapper charge sits lower (y 0.2) than the fire
            // pot (y 0.5).
            pose.translate(0.5f, thrown.equals("sapper_charge") ? 0.2f : 0.5f, 0.5f);
            pose.scale(1.3f, 1.3f, 1.3f);
            NationBlockRenderer.drawModel(thrown, 0f, ItemStack.EMPTY, -1, pose, buffers,
                    light, t, 7L);
            pose.popPose();
            return;
        }
        if (stack.is((Item) TRNightmareItems.ENGAGEMENT_RING.get())) {
            pose.pushPose();
            pose.translate(0.5f, 0.12f, 0.5f);
            pose.scale(1.4f, 1.4f, 1.4f);
            NationBlockRenderer.drawModel(RING_MODEL, 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            pose.popPose();
            return;
        }
        if (stack.is((Item) NationSiegeRegistry.MASONS_LEDGER_ITEM.get())) {
            pose.pushPose();
            pose.translate(0.5f, 0.3f, 0.5f);
            pose.scale(1.25f, 1.25f, 1.25f);
            NationBlockRenderer.drawModel("masons_ledger", 0f, ItemStack.EMPTY, -1, pose,
                    buffers, light, t, 7L);
            pose.popPose();
            return;
        }
        // The early return comes before any push, so the pose stack is left untouched for stacks
        // that match nothing.
        if (!(stack.getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof NationConditionBlock block)) {
            return;
        }
        // Ballista and mortar use their own draw methods with fixed numeric arguments, and every
        // other kind goes through the generic draw. All three paths pass NORTH and the kind's
        // ordinal as the last argument.
        if (block.kind() == NationConditionBlock.Kind.BALLISTA) {
            NationBlockRenderer.drawBallista(Direction.NORTH, 180f, 0f, 0f, -1, pose,
                    buffers, light, t, block.kind().ordinal());
        } else if (block.kind() == NationConditionBlock.Kind.MORTAR) {
            NationBlockRenderer.drawMortar(Direction.NORTH, 180f, -45f, 0f, -1, pose,
                    buffers, light, t, block.kind().ordinal());
        } else {
            NationBlockRenderer.draw(block.kind(), Direction.NORTH, ItemStack.EMPTY, -1,
                    pose, buffers, light, t, block.kind().ordinal());
        }
    }
}
