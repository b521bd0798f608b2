package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.feature.cosmetic.BodyStyle;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.ArmoryArmorItem;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * The bust as a shaped surface in front of the torso's chest wall. Each side is
 * one mound (or two stacked facets for the pointed shape): a bowed front face
 * plus bands that close the volume back onto the chest. Size, depth, lift,
 * scale, cleavage and shape come from the packed body style.
 *
 * The front face can be sampled under any point, so parts floating in front
 * of the bust can be pushed out onto its surface.
 */
public final class BustRig {

    /**
     * This is also the number of texture rows the single mound spans.
     */
    public static final float HEIGHT = 5.0F;    // bust height, px
    public static final float ARMOR_GROW = 1.0F; // px, armor surface grown past the skin

    /**
     * Indices come straight from BodyStyle. Lift must be 0–2, scale 0–3 and cleavage 0–2, or these
     * lookups throw.
     */
    private static final float[] LIFT_Y = {2.4F, 1.7F, 1.0F};      // top edge, by lift index
    private static final float[] SCALE = {0.9F, 1.0F, 1.1F, 1.2F}; // by scale index
    private static final float[] OUTWARD = {0.0F, 6.0F, 12.0F};    // outward tilt, deg, by cleavage index

    /**
     * Model-space pixels with −z forward: points in front of the chest are more negative than
     * this.
     */
    private static final float CHEST_Z = -2.0F;  // the chest wall's depth
    // Back edge of the bands, slightly inside the chest wall.
    private static final float BACK_Z = -1.6F;

    /**
     * These are outward hints for quad's normals. y grows downward in model space, so UP is −y.
     */
    private static final Vec3 FRONT = new Vec3(0, 0, -1);
    private static final Vec3 DOWN = new Vec3(0, 1, 0);
    private static final Vec3 UP = new Vec3(0, -1, 0);
    private static final Vec3 LOW = new Vec3(-1, 0, 0);
    private static final Vec3 HIGH = new Vec3(1, 0, 0);

    private BustRig() {}

    /**
     * What paints the bust surface: the wearer's own skin, the worn armor's
     * texture, an outfit drawn elsewhere, or nothing (non-feminine builds,
     * invisible wearers, hidden bodies, or armor with its own model).
     */
    public enum Cover { SKIN, ARMOR, OUTFIT, NONE }

    public static Cover cover(Player player, int packed, PlayerModel<AbstractClientPlayer> model) {
        // Build, invisibility and a hidden torso rule out the bust before any armor is looked at.
        if (!BodyStyle.feminineOf(packed) || player.isInvisible() || !model.body.visible)
            return Cover.NONE;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Chest armor hidden by a race cosmetic counts the same as none.
        if (!(chest.getItem() instanceof ArmorItem) || RaceCosmeticsClient.hidesChestArmor(player))
            // No visible chest armor: an outfit if one is worn, otherwise skin.
            return RaceCosmeticsClient.bustOutfit(player.getId()) != null ? Cover.OUTFIT : Cover.SKIN;
        // Armory and regalia pieces follow their own bust outfit, if they have one.
        if (chest.getItem() instanceof ArmoryArmorItem || chest.getItem() instanceof RegaliaArmorItem)
            return ArmorModels.bust(BuiltInRegistries.ITEM.getKey(chest.getItem())) != null
                    ? Cover.OUTFIT : Cover.NONE;
        // Other armor dresses the bust only when it uses the player's own model.
        IClientItemExtensions extensions = IClientItemExtensions.of(chest);
        // This is a reference comparison. Only an extension that returns the very model passed in
        // counts, and any model of its own means NONE.
        return extensions.getHumanoidArmorModel(player, chest, EquipmentSlot.CHEST, model) == model
                ? Cover.ARMOR : Cover.NONE;
    }

    /** Build-derived size. */
    public static float size(int packed) {
        // For example, sizeOf 1 gives 0.40, which makes a depth of 0.6 + 2.4 × 0.40 = 1.56 px.
        return 0.25F + 0.15F * BodyStyle.sizeOf(packed);
    }

    /** How far the breasts stand out, in px off the chest wall, derived from the size. */
    public static float depth(int packed) {
        return 0.6F + 2.4F * size(packed);
    }

    public static float lift(int packed) {
        return LIFT_Y[BodyStyle.liftOf(packed)];
    }

    /**
     * One mound as four corner points on the bowed front plus four back corners
     * on the chest wall. Faces are quads; {@link #skin} maps the texture over
     * all of them.
     */
    public record Bust(Vec3 tl, Vec3 tr, Vec3 bl, Vec3 br,
                       Vec3 btl, Vec3 btr, Vec3 bbl, Vec3 bbr,
                       float x0, float x1, float top, float bottom,
                       float depth, float row, float rows) {
        public Vec3[] front() { return new Vec3[]{tl, tr, bl, br}; }

        // Bands wrap from the front face back onto the chest wall.
        public Vec3[] under() { return new Vec3[]{bl, br, bbl, bbr}; }
        public Vec3[] upper() { return new Vec3[]{btl, btr, tl, tr}; }
        public Vec3[] sideLow() { return new Vec3[]{btl, tl, bbl, bl}; }
        public Vec3[] sideHigh() { return new Vec3[]{tr, btr, br, bbr}; }

        /**
         * The front surface's depth at (x, y), or the chest wall when the point
         * is off the bust entirely.
         */
        public float frontZ(float x, float y) {
            // The bounds are the ungrown rectangle, and a point exactly on its edge still counts
            // as on the bust.
            if (x < x0 || x > x1 || y < top || y > bottom)
                return CHEST_Z;
            // Depth follows the same interpolation the front face renders.
            float k = (y - top) / Math.max(0.01F, bottom - top);
            // k runs from 0 at the top to 1 at the bottom, guarded against a zero height, and
            // blends the top and bottom corner depths.
            return (float) Mth.lerp(k, tl.z, bl.z);
        }
    }

    /** Both sides' shapes, right then left, or null when nothing covers the bust. */
    @Nullable
    public static Bust[] busts(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                               float partial, float age) {
        int packed = BodyClientState.packed(player.getId());
        // OUTFIT still yields shapes, so parts can be pushed onto an outfit's bust. Grow is 0,
        // giving the skin surface.
        if (cover(player, packed, model) == Cover.NONE) return null;
        Bust[] right = shapes(player, packed, false, partial, age, 0.0F);
        Bust[] left = shapes(player, packed, true, partial, age, 0.0F);
        // The right side's shapes come first, then the left's. push takes the first match in this
        // order.
        Bust[] all = new Bust[right.length + left.length];
        System.arraycopy(right, 0, all, 0, right.length);
        System.arraycopy(left, 0, all, right.length, left.length);
        return all;
    }

    public static Bust shape(LivingEntity player, int packed, boolean left,
                             float partial, float age, float grow) {
        BodyClientState.Jiggle jiggle = BodyClientState.jiggle(player.getId());
        // With no jiggle state the bust holds still.
        float jy = jiggle == null ? 0 : jiggle.y(partial);
        float jx = jiggle == null ? 0 : jiggle.x(partial);
        float jt = jiggle == null ? 0 : jiggle.tilt(partial);

        float size = size(packed);
        float s = SCALE[BodyStyle.scaleOf(packed)];
        double out = Math.toRadians(OUTWARD[BodyStyle.cleavageOf(packed)]);
        // Cleavage tilts each side away from the centre: left toward +x, right toward −x.
        double sgn = left ? 1 : -1;

        // Idle life: a slow breathing sway while standing.
        boolean idle = player.walkAnimation.speed() < 0.05F;
        // This adds 0.12 px of depth at most, over a period of 2π / 0.09 ≈ 70 ticks.
        float breathe = idle ? Mth.sin(age * 0.09F) * 0.12F : 0;

        // Each side is centred 2 px off the torso's middle and is 4·s wide. At s = 1 the left
        // spans 0..4; at s = 1.2 it spans −0.4..4.4 and crosses the centre.
        float cx = left ? 2.0F : -2.0F;
        float x0 = cx - 2.0F * s;
        float x1 = cx + 2.0F * s;
        // Scaling keeps the top edge at the lift.
        float top = lift(packed);
        // For example, lift 1.7 and s 1.1 give a bottom of 7.2.
        float bottom = top + HEIGHT * s;
        float dB = depth(packed) * s * (1 + jt * 0.025F) + breathe;
        float dT = dB * 0.3F;                        // the top sits shallower

        // The front's bottom edge sags 0.18 × size × s below the back edge, and it moves twice as
        // far with vertical jiggle as the top does.
        float yT = top + 0.3F + jy * 0.3F;
        float yB = bottom + 0.18F * size * s + jy * 0.6F;

        // Front corners, shifted sideways by the jiggle; grow expands the whole shape.
        float g = grow;
        // Grow moves the front corners out by g in x, y and depth. The back corners grow in x and
        // y but stay on BACK_Z.
        Vec3 tl = front(x0 - g, yT - g, dT + g, out, sgn, jx);
        Vec3 tr = front(x1 + g, yT - g, dT + g, out, sgn, jx);
        Vec3 bl = front(x0 - g, yB + g, dB + g, out, sgn, jx);
        Vec3 br = front(x1 + g, yB + g, dB + g, out, sgn, jx);

        // Back corners on the chest wall close the rest of the volume.
        Vec3 btl = new Vec3(x0 - g, top - g, BACK_Z);
        Vec3 btr = new Vec3(x1 + g, top - g, BACK_Z);
        Vec3 bbl = new Vec3(x0 - g, bottom + g, BACK_Z);
        Vec3 bbr = new Vec3(x1 + g, bottom + g, BACK_Z);

        // row is the texture row under the top edge (lift 1.7 gives row 2). rows is always HEIGHT,
        // so scale stretches the same 5 texel rows.
        return new Bust(tl, tr, bl, br, btl, btr, bbl, bbr,
                x0, x1, top, bottom, dB, Math.round(top), HEIGHT);
    }

    public static Bust[] shapes(LivingEntity player, int packed, boolean left,
                                float partial, float age, float grow) {
        // Shape 1 is the pointed two-facet form, and every other value gives the single mound.
        if (BodyStyle.shapeOf(packed) == 1)
            return pointed(player, packed, left, partial, age, grow);
        return new Bust[]{shape(player, packed, left, partial, age, grow)};
    }

    /**
     * How far a composed part must move to sit on the bust's front surface:
     * only parts at or in front of the threshold are considered, and the
     * first bust with a front surface under the part decides.
     */
    public static float push(Bust[] busts, CosmeticDef.PartDef part) {
        float[] off = part.offset();
        float x, y, z;
        // A box part is centred in x and y and measured at its front-most face. A part without
        // both corners uses its pivot.
        if (part.from() != null && part.to() != null) {
            x = (part.from()[0] + part.to()[0]) * 0.5F + off[0];
            y = (part.from()[1] + part.to()[1]) * 0.5F + off[1];
            z = Math.min(part.from()[2], part.to()[2]) + off[2];
        } else {
            x = part.pivot()[0] + off[0];
            y = part.pivot()[1] + off[1];
            z = part.pivot()[2] + off[2];
        }
        // Parts behind this depth keep their own position.
        if (z > -1.25F) return 0;
        for (Bust b : busts) {
            float front = b.frontZ(x, y);
            // frontZ returns CHEST_Z off the bust, so only a bust actually under the point passes.
            // The result is negative, meaning forward: a front at −4 px gives −2.
            if (front < CHEST_Z) return (front - CHEST_Z);
        }
        return 0;
    }

    /** A point {@code d} px in front of the chest wall, tilted outward and shifted by the jiggle. */
    private static Vec3 front(float x, float y, float d, double out, double sgn, float jx) {
        // Depth d is split by the tilt: cos carries it forward from CHEST_Z and sin shifts it
        // sideways by sgn. At 12° and d = 2 that is about 1.96 forward and 0.42 sideways.
        return new Vec3(x + sgn * d * Math.sin(out) + jx, y,
                (double) CHEST_Z - d * Math.cos(out));
    }

    /** The pointed shape: an upper and a lower facet meeting at a forward apex. */
    private static Bust[] pointed(LivingEntity player, int packed, boolean left,
                                  float partial, float age, float grow) {
        BodyClientState.Jiggle jiggle = BodyClientState.jiggle(player.getId());
        float jy = jiggle == null ? 0 : jiggle.y(partial);
        float jx = jiggle == null ? 0 : jiggle.x(partial);
        float jt = jiggle == null ? 0 : jiggle.tilt(partial);

        float size = size(packed);
        float s = SCALE[BodyStyle.scaleOf(packed)];
        double out = Math.toRadians(OUTWARD[BodyStyle.cleavageOf(packed)]);
        double sgn = left ? 1 : -1;

        boolean idle = player.walkAnimation.speed() < 0.05F;
        float breathe = idle ? Mth.sin(age * 0.09F) * 0.12F : 0;

        float cx = left ? 2.0F : -2.0F;
        float x0 = cx - 2.0F * s;
        float x1 = cx + 2.0F * s;
        // Same anchor as the single-mound shape: the top edge at the lift.
        float top = lift(packed);
        float bottom = top + HEIGHT * s;
        // The apex sits 3 rows below the top.
        int split = 3;
        float apex = top + split * s;

        float dA = depth(packed) * s * (1 + jt * 0.025F) + breathe;
        // Both outer edges sit far shallower than the apex, which gives the point.
        float dT = dA * 0.12F;                       // upper facet's top edge depth
        float dL = dA * 0.2F;                        // lower facet's bottom edge depth

        float yT = top + 0.2F + jy * 0.2F;
        float yA = apex + 0.1F * size * s + jy * 0.5F;
        float yL = bottom - 0.2F + jy * 0.3F;

        float g = grow;
        // The apex edge is shared by both facets and is not grown in y, so the two facets meet
        // exactly.
        Vec3 atl = front(x0 - g, yA, dA + g, out, sgn, jx);
        Vec3 atr = front(x1 + g, yA, dA + g, out, sgn, jx);
        Vec3 abl = new Vec3(x0 - g, apex, BACK_Z);
        Vec3 abr = new Vec3(x1 + g, apex, BACK_Z);

        Bust upper = new Bust(front(x0 - g, yT - g, dT + g, out, sgn, jx),
                front(x1 + g, yT - g, dT + g, out, sgn, jx), atl, atr,
                new Vec3(x0 - g, top - g, BACK_Z), new Vec3(x1 + g, top - g, BACK_Z),
                abl, abr, x0, x1, top, apex, dA,
                Math.round(top), split);
        Bust lower = new Bust(atl, atr,
                front(x0 - g, yL + g, dL + g, out, sgn, jx),
                front(x1 + g, yL + g, dL + g, out, sgn, jx),
                abl, abr, new Vec3(x0 - g, bottom + g, BACK_Z),
                new Vec3(x1 + g, bottom + g, BACK_Z), x0, x1, apex, bottom, dA,
                Math.round(top) + split, HEIGHT - split);
        return new Bust[]{upper, lower};
    }

    /** Skin paint on a 64px-wide texture, starting at u = 20. */
    public static void skin(PoseStack.Pose pose, VertexConsumer buffer, Bust b,
                            boolean left, float vBase, float texH, int color,
                            int light, int overlay) {
        // This fixes u = 20 and a 64-texel width, matching the body's front in the player skin
        // layout.
        skin(pose, buffer, b, left, 20.0F, vBase, 64.0F, texH, color, light, overlay);
    }

    public static void skin(PoseStack.Pose pose, VertexConsumer buffer, Bust b,
                            boolean left, float uBase, float vBase, float texW, float texH, int color,
                            int light, int overlay) {
        // The right side reads u 20–24 and the left 24–28, each one half of the body's 8-texel
        // front.
        float u0 = left ? uBase + 4 : uBase;
        // For example, row 2 on vBase 20 gives v 22..27.
        float v0 = vBase + b.row();
        float u1 = u0 + 4;
        float v1 = v0 + b.rows();
        // Front, underside and top; the bands reuse the edge rows of the front's UVs.
        quad(pose, buffer, b.tl(), b.tr(), b.br(), b.bl(),
                u0, v0, u1, v0, u1, v1, u0, v1, FRONT, texW, texH, color, light, overlay);
        // The underside reuses the front's last row, and the top band below reads the row just
        // above the front.
        quad(pose, buffer, b.bl(), b.br(), b.bbr(), b.bbl(),
                u0, v1 - 1, u1, v1 - 1, u1, v1, u0, v1, DOWN, texW, texH, color, light, overlay);
        quad(pose, buffer, b.btl(), b.btr(), b.tr(), b.tl(),
                u0, v0 - 1, u1, v0 - 1, u1, v0, u0, v0, UP, texW, texH, color, light, overlay);
        // The outer side takes up to four texels, by depth; the inner side one.
        float w = Mth.clamp(b.depth(), 1.0F, 4.0F);
        // The outer side's width is the depth clamped to 1–4 texels. Left's outer side (+x) reads
        // from u 28 onward, and right's (−x) reads leftward from u 20. Inner sides take the
        // front's edge column.
        if (left) {
            quad(pose, buffer, b.btl(), b.tl(), b.bl(), b.bbl(),
                    u0, v0, u0 + 1, v0, u0 + 1, v1, u0, v1, LOW, texW, texH, color, light, overlay);
            quad(pose, buffer, b.tr(), b.btr(), b.bbr(), b.br(),
                    uBase + 8, v0, uBase + 8 + w, v0, uBase + 8 + w, v1, uBase + 8, v1,
                    HIGH, texW, texH, color, light, overlay);
        } else {
            quad(pose, buffer, b.btl(), b.tl(), b.bl(), b.bbl(),
                    uBase - w, v0, uBase, v0, uBase, v1, uBase - w, v1, LOW, texW, texH, color, light, overlay);
            quad(pose, buffer, b.tr(), b.btr(), b.bbr(), b.br(),
                    u1 - 1, v0, u1, v0, u1, v1, u1 - 1, v1, HIGH, texW, texH, color, light, overlay);
        }
    }

    /**
     * Region paint: the front maps to {@code front} (u0, u1, v0, v1), the sides
     * to the u ranges in {@code low} and {@code high}, and the top and underside
     * to half-texel strips at the front region's edges.
     */
    public static void skinRegion(PoseStack.Pose pose, VertexConsumer buffer, Bust b,
                                   float[] front, float[] low, float[] high,
                                   float texW, float texH, int color, int light, int overlay) {
        // front must hold four values, and low and high two each.
        float u0 = front[0], u1 = front[1], v0 = front[2], v1 = front[3];
        quad(pose, buffer, b.tl(), b.tr(), b.br(), b.bl(),
                u0, v0, u1, v0, u1, v1, u0, v1, FRONT, texW, texH, color, light, overlay);
        quad(pose, buffer, b.bl(), b.br(), b.bbr(), b.bbl(),
                u0, v1 - 0.5F, u1, v1 - 0.5F, u1, v1, u0, v1, DOWN, texW, texH, color, light, overlay);
        quad(pose, buffer, b.btl(), b.btr(), b.tr(), b.tl(),
                u0, v0, u1, v0, u1, v0 + 0.5F, u0, v0 + 0.5F, UP, texW, texH, color, light, overlay);
        quad(pose, buffer, b.btl(), b.tl(), b.bl(), b.bbl(),
                low[0], v0, low[1], v0, low[1], v1, low[0], v1, LOW, texW, texH, color, light, overlay);
        quad(pose, buffer, b.tr(), b.btr(), b.bbr(), b.br(),
                high[0], v0, high[1], v0, high[1], v1, high[0], v1, HIGH, texW, texH, color, light, overlay);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float ua, float va, float ub, float vb, float uc, float vcC,
                             float ud, float vd, Vec3 hint, float texW, float texH, int color, int light,
                             int overlay) {
        // The normal is taken from the edges leaving the first corner. Corners need not be
        // coplanar, so it only approximates the face.
        Vec3 n = b.subtract(a).cross(d.subtract(a));
        // Degenerate corners fall back to the hint instead of normalising to NaN.
        n = n.lengthSqr() < 1.0e-8 ? hint : n.normalize();
        // Orient the normal outward, along the hint.
        if (n.dot(hint) < 0) n = n.scale(-1);
        vertex(pose, buffer, a, ua, va, n, texW, texH, color, light, overlay);
        vertex(pose, buffer, b, ub, vb, n, texW, texH, color, light, overlay);
        vertex(pose, buffer, c, uc, vcC, n, texW, texH, color, light, overlay);
        vertex(pose, buffer, d, ud, vd, n, texW, texH, color, light, overlay);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, Vec3 p,
                               float u, float v, Vec3 n, float texW, float texH, int color, int light,
                               int overlay) {
        // Shapes are built in pixels, and dividing by 16 converts them to block units. UVs are
        // divided by the texture size.
        buffer.addVertex(pose, (float) p.x / 16F, (float) p.y / 16F, (float) p.z / 16F)
                .setColor(color)
                .setUv(u / texW, v / texH)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
