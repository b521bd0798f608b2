/*
 * Draws the golem core and doll frame items in code rather than from a baked model. renderByItem
 * reads the tier from the stack: a core takes its Shimmer palette and its LIFT and SCALE entries
 * by tier, blends each subpart's colour for the current client time through cycle, and passes the
 * three colours to NationBlockRenderer.drawTinted. Any other stack is drawn through
 * DollFrameRenderer, but only if its item is a DollFrameItem. Each branch wraps its transforms in
 * a push/pop pair, so the caller's pose stack is left as it was.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.golemancy.DollFrameItem;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreItem;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the animated golemancy items:
 *
 * <ul>
 *   <li><b>Golem cores</b> draw the tinted core model through {@link NationBlockRenderer}, recoloured by
 *       the tier's cycling palette.</li>
 *   <li><b>Doll frames</b> draw the frame shared with {@link DollFrameRenderer}.</li>
 * </ul>
 */
public class GolemancyItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * One model pixel in block units; LIFT values are in pixels and are multiplied by this.
     */
    private static final float PX = 1 / 16F;
    /** Subpart names tinted by the three colours passed to {@link NationBlockRenderer#drawTinted}. */
    private static final String[] OPTIONS = {"banner", "crystal", "accent"};

    /** Centre-origin Y lift per tier, in pixels. */
    private static final float[] LIFT = {0f, 0f, 0.2f, 0.6f, 2.3f, 2.7f, 3.1f};
    /** Per-tier model scale. */
    private static final float[] SCALE = {1.25f, 1.15f, 1.1f, 1.05f, 1f, 0.95f, 0.9f};

    /** Per-subpart colour frames for one tier, cycled by {@link #cycle}. */
    private record Shimmer(float period, int[] metal, int[] crystal, int[] accent) {
    }

    // Single fixed colours for the low tiers.
    private static final Shimmer LOW_MAGISTEEL = new Shimmer(1.0f, new int[]{0xCBCDCB}, new int[]{0xEDD7E0}, new int[]{0x86B096});
    /**
     * Single-frame palettes return their colour straight from cycle, so their period is never
     * used.
     */
    private static final Shimmer HIGH_MAGISTEEL = new Shimmer(1.0f, new int[]{0xE2E6E4}, new int[]{0xD8C4F2}, new int[]{0x8ED8B0});

    /**
     * The three arrays of a palette share a length and a period, so their frames change together:
     * six frames at 5 units of t each repeat every 30.
     */
    private static final Shimmer MITHRIL = new Shimmer(5.0f,
            new int[]{0xAFBCE3, 0xACBDE4, 0xABBDE4, 0xACBDE4, 0xB0BBE2, 0xAEBCE3},
            new int[]{0xB0D6F9, 0xB3D5F8, 0xA7DAFD, 0xB2D6F8, 0xC8CDF0, 0xB1D6F9},
            new int[]{0x8C77B0, 0x7383BF, 0x837CB5, 0x6B87C4, 0x8B77B1, 0x7483BF});

    private static final Shimmer PURE_MAGISTEEL = new Shimmer(8.0f,
            new int[]{0xEBE3F6, 0xF5DFEB, 0xEBE3D7, 0xE0EBFA, 0xE9EAF8, 0xE8EBF9},
            new int[]{0xF0CED2, 0xBBE5C4, 0xA3D1F0, 0xBDE3D1, 0xA9CFF5, 0xC1E4ED},
            new int[]{0x7782A8, 0x4AA999, 0x8A906B, 0x6D81A9, 0x4983C5, 0x5E90B9});

    private static final Shimmer ORICHALCUM = new Shimmer(5.0f,
            new int[]{0xEEFBC2, 0xF1FABF, 0xE7FEC8, 0xEDFCC3, 0xEDFCC2, 0xE8FEC7, 0xEEFBC2},
            new int[]{0xECED63, 0xEBED63, 0xE2F26D, 0xF8E757, 0xEBEE64, 0xF5E85A, 0xECED63},
            new int[]{0x9EAD1D, 0xA0AD1B, 0x9DAD1D, 0xB4A307, 0xA6AA15, 0xB4A307, 0x9EAD1D});

    /**
     * Ten frames at 4 units of t each, so the loop repeats every 40.
     */
    private static final Shimmer ADAMANTITE = new Shimmer(4.0f,
            new int[]{0x49AC5B, 0x3C854C, 0x336842, 0x294D37, 0x243C31, 0x1B2327, 0x243C31, 0x294D37, 0x336842, 0x3C854C},
            new int[]{0x80E1D0, 0x6AB0A6, 0x5B8D87, 0x4B6C69, 0x425757, 0x34383C, 0x425757, 0x4B6C69, 0x5B8D87, 0x6AB0A6},
            new int[]{0x1B5A49, 0x15423A, 0x10302F, 0x0B1F24, 0x09151D, 0x040513, 0x09151D, 0x0B1F24, 0x10302F, 0x15423A});

    private static final Shimmer HIHIIROKANE = new Shimmer(6.0f,
            new int[]{0x989BB3, 0x989CB3, 0x979CB4, 0x979DB3, 0x989EB2, 0x989DB1, 0x999DB1, 0x999DB2, 0x999CB2, 0x999CB2},
            new int[]{0xA19DCF, 0x8F9FCF, 0x8FA8CF, 0xBE9DAC, 0x9BC6AC, 0xBE9DAC, 0x9BC6AC, 0xBE9DAC, 0x999DCF, 0x8FA8CF},
            new int[]{0xE9E0E8, 0xE9E9E3, 0xE3E0EE, 0xDAE4EE, 0xDAE7EE, 0xDAE9EE, 0xDEEDE3, 0xDAE4EE, 0xDAE9EE, 0xE9E4E3});

    /** Cycles through the colour frames, one frame per {@code period} ticks, blending between neighbours. */
    private static int cycle(int[] frames, float period, float t) {
        // One frame needs no blending and no period.
        if (frames.length == 1) return frames[0];
        float pos = t / period;
        // floorMod keeps the index in range for negative time too: with six frames, pos -0.5
        // floors to -1 and maps to frame 5, with ft 0.5.
        int i = Math.floorMod(Mth.floor(pos), frames.length);
        float ft = pos - Mth.floor(pos);
        // Example: MITHRIL at t 12 gives pos 2.4, frame 2 and ft 0.4, which smoothstep turns into
        // 0.352.
        ft = ft * ft * (3f - 2f * ft);                       // smoothstep: soften the transitions, not the rhythm
        // The last frame blends into frame 0, so the loop has no seam.
        return VFXHelper.Colors.lerpRgb(ft, frames[i], frames[(i + 1) % frames.length]);
    }

    /**
     * A switch expression over the enum has to name every tier to compile, so a new tier needs a
     * palette here as well as LIFT and SCALE entries at its ordinal.
     */
    private static Shimmer shimmer(GolemCoreTier tier) {
        return switch (tier) {
            case MITHRIL -> MITHRIL;
            case LOW_MAGISTEEL -> LOW_MAGISTEEL;
            case HIGH_MAGISTEEL -> HIGH_MAGISTEEL;
            case PURE_MAGISTEEL -> PURE_MAGISTEEL;
            case ORICHALCUM -> ORICHALCUM;
            case ADAMANTITE -> ADAMANTITE;
            case HIHIIROKANE -> HIHIIROKANE;
        };
    }

    /**
     * Reads the client's block entity dispatcher and entity models at construction, so the
     * Minecraft client instance must already exist.
     */
    public GolemancyItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext display, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        // One time value drives both the colour cycle and drawTinted, so the colours and the
        // animation stay in step.
        float t = NationBlockRenderer.clientTime(
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));

        // A non-null tier marks the stack as a core; anything else falls through to the doll frame
        // check.
        GolemCoreTier tier = GolemCoreItem.tierOf(stack);
        if (tier != null) {
            Shimmer shimmer = shimmer(tier);
            // The ordinal indexes LIFT and SCALE, so their entries follow the declaration order of
            // GolemCoreTier.
            int idx = tier.ordinal();
            float s = SCALE[idx];
            pose.pushPose();
            // Centre the core and lift it by the tier's offset at the tier's scale.
            pose.translate(0.5f, 0.5f - LIFT[idx] * s * PX, 0.5f);
            pose.scale(s, s, s);
            NationBlockRenderer.drawTinted("golem_core_" + tier.id(), OPTIONS, new int[]{
                    cycle(shimmer.metal(), shimmer.period(), t),
                    cycle(shimmer.crystal(), shimmer.period(), t),
                    cycle(shimmer.accent(), shimmer.period(), t)},
                    pose, buffer, light, t, 11L + idx);
            pose.popPose();
            // Returning here keeps a core from also being tested as a doll frame.
            return;
        }

        if (stack.getItem() instanceof DollFrameItem frame) {
            pose.pushPose();
            // Centres the frame and sets it 0.02 blocks above the bottom, drawn at 0.45 size.
            pose.translate(0.5f, 0.02f, 0.5f);
            pose.scale(0.45f, 0.45f, 0.45f);
            DollFrameRenderer.drawFrame(frame.dollType(), pose, buffer, light, t, 31L + frame.dollType().ordinal());
            pose.popPose();
        }
    }
}
