/*
 * Draws a fur-like overlay on a humanoid player model by baking a 64×64 texture from the current
 * look and drawing it on inflated copies of the player parts. render builds a Paint from the view,
 * skin() returns a cached texture for that paint or bakes one, and parts() returns the cached
 * inflated parts. Those parts copy the parent's pose and draw translucent, with the fade as alpha.
 * Baking walks each box of the vanilla skin layout: covered() builds a coverage mask, then texel()
 * colors each covered cell. Both caches are static HashMaps shared by all calls, and idle textures
 * are released only when a new skin is baked.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * An overlay skin drawn over the player model on a slightly inflated copy of its parts.
 * Each paint recipe bakes once into a dynamic texture on the vanilla skin layout, cached
 * by recipe and released after a period of disuse.
 */
public final class TakeOverSkins {
    /**
     * Texture side in pixels; it is also the UV size given to LayerDefinition, so region offsets
     * follow the vanilla 64×64 skin layout.
     */
    private static final int SIZE = 64;
    /**
     * Cube inflation so the overlay sits just outside the base model's surfaces.
     */
    private static final float INFLATE = 0.34F;
    /**
     * A sweep runs at most once per 10 s and frees skins left unused for more than 30 s.
     */
    private static final long SWEEP_MS = 10_000L;
    private static final long IDLE_MS = 30_000L;

    /**
     * Region kinds passed through paint, pattern and covered; the head falls to the default branch
     * in covered.
     */
    private static final int ARM = 0;
    private static final int HEAD = 1;
    private static final int BODY = 2;
    private static final int LEG = 3;

    /**
     * A baked texture id plus the time of its last use; a cache hit refreshes the time, and sweep
     * compares it against IDLE_MS.
     */
    private static final class Skin {
        private final ResourceLocation texture;
        private long used;

        private Skin(ResourceLocation texture, long used) {
            this.texture = texture;
            this.used = used;
        }
    }

    /**
     * Every input that changes the baked pixels; all fields, plus slim, go into the cache key.
     * face is read at indices 0 to 8 by fitGuide and faceFur.
     */
    private record Paint(int pattern, int cover, int alpha, int main, int second, int accent, int[] face, boolean satan, boolean fitting) {}

    /**
     * SKINS is keyed by the string built in skin(); MODELS holds one part array per slim value.
     */
    private static final Map<String, Skin> SKINS = new HashMap<>();
    private static final Map<Boolean, ModelPart[]> MODELS = new HashMap<>();
    /**
     * sweptAt is the time of the last sweep; serial grows with each bake, so two keys with equal
     * hashes still get distinct texture ids.
     */
    private static long sweptAt;
    private static int serial;

    private TakeOverSkins() {}

    /**
     * Since && binds tighter than ||, a fade at or below 0.01 returns on its own; otherwise
     * drawing is skipped only for pattern 0 with neither satan nor fitting set.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffers, int light, HumanoidModel<?> parent, boolean slim, TakeOverLookState.View view, float fade) {
        int pattern = view.get(9);
        if (pattern == 0 && !view.satan() && !view.fitting() || fade <= 0.01F) {
            return;
        }
        // View slots 9, 10 and 11 give pattern, cover and alpha; alpha is clamped to 20..255 so
        // covered texels never bake fully transparent.
        Paint paint = new Paint(pattern, view.get(10), Mth.clamp(view.get(11), 20, 255), view.primary(), view.secondary(), view.accent(), view.face(), view.satan(), view.fitting());
        Skin skin = skin(paint, slim);
        ModelPart[] parts = parts(slim);
        // The order must match parts(): head, body, right arm, left arm, right leg, left leg,
        // since parts are paired by index.
        ModelPart[] from = {parent.head, parent.body, parent.rightArm, parent.leftArm, parent.rightLeg, parent.leftLeg};
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(skin.texture));
        // Fade becomes the vertex alpha, and RGB stays white so texture colors pass unchanged;
        // fade 0.5 rounds 127.5 up to 128, giving 0x80FFFFFF.
        int color = (Mth.clamp(Math.round(fade * 255.0F), 0, 255) << 24) | 0xFFFFFF;
        for (int i = 0; i < parts.length; i++) {
            // Mirror the parent part's pose and visibility before drawing.
            parts[i].copyFrom(from[i]);
            parts[i].visible = from[i].visible;
            parts[i].render(poseStack, vc, light, OverlayTexture.NO_OVERLAY, color);
        }
    }

    private static ModelPart[] parts(boolean slim) {
        ModelPart[] cached = MODELS.get(slim);
        if (cached != null) {
            return cached;
        }
        // Bakes the vanilla player mesh with the inflation, using 64×64 UVs, once per slim value.
        ModelPart root = LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(INFLATE), slim), SIZE, SIZE).bakeRoot();
        ModelPart[] out = {
            root.getChild("head"),
            root.getChild("body"),
            root.getChild("right_arm"),
            root.getChild("left_arm"),
            root.getChild("right_leg"),
            root.getChild("left_leg")
        };
        MODELS.put(slim, out);
        return out;
    }

    /**
     * Joins every Paint field and slim with separators, then appends the face values after commas,
     * so any input change yields a new key and a new texture.
     */
    private static Skin skin(Paint paint, boolean slim) {
        StringBuilder key = new StringBuilder()
            .append(paint.pattern()).append('|')
            .append(paint.cover()).append('|')
            .append(paint.alpha()).append('|')
            .append(paint.main()).append('|')
            .append(paint.second()).append('|')
            .append(paint.accent()).append('|')
            .append(paint.satan()).append('|')
            .append(paint.fitting()).append('|')
            .append(slim);
        for (int value : paint.face()) {
            key.append(',').append(value);
        }
        String id = key.toString();
        long now = Util.getMillis();
        Skin cached = SKINS.get(id);
        if (cached != null) {
            cached.used = now;
            return cached;
        }
        // Sweeping happens only on a cache miss, just before a bake.
        sweep(now);
        NativeImage image = new NativeImage(SIZE, SIZE, true);
        int armW = slim ? 3 : 4;
        // Arguments are the box's top-left (u, v) in the skin layout, its width, height and depth,
        // the kind, and a salt. The salt is distinct per box, so identical boxes get different
        // noise. Slim arms are 3 wide instead of 4.
        paint(image, paint, 40, 16, armW, 12, 4, ARM, 11);
        paint(image, paint, 32, 48, armW, 12, 4, ARM, 23);
        paint(image, paint, 0, 16, 4, 12, 4, LEG, 31);
        paint(image, paint, 16, 48, 4, 12, 4, LEG, 47);
        paint(image, paint, 16, 16, 8, 12, 4, BODY, 53);
        paint(image, paint, 0, 0, 8, 8, 8, HEAD, 67);
        // The id's hash in hex plus the serial makes a unique path under the trnightmare
        // namespace.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("trnightmare", "take_over_skin/" + Integer.toHexString(id.hashCode()) + "_" + serial++);
        Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(image));
        Skin skin = new Skin(texture, now);
        SKINS.put(id, skin);
        return skin;
    }

    private static void sweep(long now) {
        if (now - sweptAt < SWEEP_MS) {
            return;
        }
        sweptAt = now;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        Iterator<Skin> it = SKINS.values().iterator();
        while (it.hasNext()) {
            Skin skin = it.next();
            // Removal goes through the iterator so the map can shrink while it is walked.
            if (now - skin.used > IDLE_MS) {
                textures.release(skin.texture);
                it.remove();
            }
        }
    }

    private static int pattern(Paint paint, int kind) {
        // Satan forces the rhombus pattern on arms, legs and body.
        if (paint.satan() && (kind == ARM || kind == LEG || kind == BODY)) {
            return 2;
        }
        return paint.pattern();
    }

    /**
     * In the vanilla layout, a box's four side faces form one strip 2*(d+w) wide and h tall,
     * starting at (u, v+d). A wide arm gives a 16×12 strip.
     */
    private static void paint(NativeImage image, Paint paint, int u, int v, int w, int h, int d, int kind, int salt) {
        int pattern = pattern(paint, kind);
        int sw = 2 * (d + w);
        boolean[][] mask = new boolean[sw][h];
        boolean any = false;
        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                // Pattern 0 leaves the mask empty, so only the fit guide can be drawn for that
                // box.
                mask[sx][sy] = pattern != 0 && covered(paint, kind, sx, sy, w, d, salt);
                any |= mask[sx][sy];
            }
        }
        // The guide is drawn before the empty-mask return, so it still shows when the head has no
        // fur.
        if (kind == HEAD && paint.fitting()) {
            fitGuide(image, paint, u, v, d);
        }
        if (!any) {
            return;
        }
        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                if (!mask[sx][sy]) {
                    continue;
                }
                // A texel is an edge when the cell above or below is bare; rows outside the strip
                // count as covered, so the strip's top and bottom borders are not edges.
                boolean edge = !at(mask, sx, sy - 1, sw, h) || !at(mask, sx, sy + 1, sw, h);
                image.setPixelRGBA(u + sx, v + d + sy, abgr(texel(paint, pattern, sx, sy, edge, salt), paint.alpha()));
            }
        }
        // Cover the limb's end face when any of its bottom row is covered.
        if (kind == ARM || kind == LEG) {
            boolean capped = false;
            for (int sx = 0; sx < sw; sx++) {
                capped |= mask[sx][h - 1];
            }
            if (capped) {
                // The bottom face sits at (u+d+w, v), w by d. Its texels continue the pattern
                // below the strip (rows h and up, columns shifted by 1) with salt+5.
                int cu = u + d + w;
                for (int cx = 0; cx < w; cx++) {
                    for (int cy = 0; cy < d; cy++) {
                        image.setPixelRGBA(cu + cx, v + cy, abgr(texel(paint, pattern, cx + 1, cy + h, false, salt + 5), paint.alpha()));
                    }
                }
            }
        }
    }

    /**
     * Draws translucent eye and mouth guides on the head front, placed by the face
     * values, while the look is being fitted.
     */
    private static void fitGuide(NativeImage image, Paint paint, int u, int v, int d) {
        int[] face = paint.face();
        // With face[0]=0 and face[1]=2, the eyes fill rows 3–4 in columns 1, 2, 5 and 6; the mouth
        // is the single row 6-face[2], spanning columns 4-half to 3+half.
        int top = 3 - face[0];
        int bottom = top + face[1];
        int mouth = 6 - face[2];
        int half = face[3];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                boolean eye = row >= top && row < bottom && (col == 1 || col == 2 || col == 5 || col == 6);
                boolean lip = row >= mouth && row < mouth + 1 && col >= 4 - half && col < 4 + half;
                if (!eye && !lip) {
                    continue;
                }
                // Alpha 144 of 255 keeps the guides see-through over the base skin.
                image.setPixelRGBA(u + d + col, v + d + row, abgr(eye ? 0x7FE8FF : 0xFF7A9A, 144));
            }
        }
    }

    /** Which cells of a tile carry fur — coordinates are tile-local, edges ragged. */
    private static boolean covered(Paint paint, int kind, int sx, int sy, int w, int d, int salt) {
        int cover = paint.cover();
        // Per-column jitter of -1..1 rows so the fur boundary looks ragged.
        int jag = hash(sx, 0, salt) % 3 - 1;
        return switch (kind) {
            case ARM -> {
                // Cover 0, 1 and 2 start fur at rows 6, 2 and 0. Jitter applies only when the
                // start is above 0, so full cover stays full; with cover 1 and jag −1, fur begins
                // at row 1.
                int start = cover == 0 ? 6 : cover == 1 ? 2 : 0;
                yield sy >= start + (start > 0 ? jag : 0);
            }
            case LEG -> {
                // Legs are bare at cover 0 unless satan is set, and satan covers the whole leg.
                if (cover == 0 && !paint.satan()) yield false;
                int start = paint.satan() ? 0 : cover == 1 ? 5 : 0;
                yield sy >= start + (start > 0 ? jag : 0);
            }
            case BODY -> {
                // At cover 2, the sides and back are fully furred and the front only partly. Satan
                // below cover 2 furs every face from row 9+jag, plus both side faces from row 4
                // down.
                if (cover != 2 && !paint.satan()) yield false;
                if (!paint.satan() || cover == 2) {
                    boolean front = sx >= d && sx < d + w;
                    if (front) {
                        int col = sx - d;
                        // The front only gets fur along its sides, its hem and the
                        // shoulder corners.
                        yield col == 0 || col == w - 1 || sy >= 8 + jag
                            || (sy <= 1 && (col <= 1 || col >= w - 2));
                    }
                    yield true;
                }
                yield sy >= 9 + jag || (sx < d || sx >= d + w && sx < 2 * d + w) && sy >= 4;
            }
            default -> {
                if (cover != 2) yield false;
                // Side faces count columns from the front edge, so d-1-sx is 0 next to the face;
                // fur starts 4+jag columns back and from row 2. The back is furred from row 2
                // down.
                if (sx < d) {
                    int col = d - 1 - sx;
                    yield col >= 4 + jag && sy >= 2;
                }
                if (sx < d + w) yield faceFur(paint.face(), sy, sx - d);
                if (sx < 2 * d + w) {
                    int col = sx - d - w;
                    yield col >= 4 + jag && sy >= 2;
                }
                yield sy >= 2;
            }
        };
    }

    /**
     * The front of the head at full cover: fur on both edge columns, an optional brow
     * row above the eyes, and two cheek patches, with the mouth cut kept bare.
     */
    private static boolean faceFur(int[] face, int row, int col) {
        // Above the eyes, only the brow row eyeTop−1 can be furred, and only when face[8] is
        // nonzero. The eye rows keep just the edge columns.
        int eyeTop = 3 - face[0];
        int eyeBottom = eyeTop + face[1];
        boolean edge = col == 0 || col == 7;
        if (row < eyeTop) {
            return face[8] != 0 && row == eyeTop - 1 && (edge || col == 3 || col == 4);
        }
        if (row < eyeBottom) {
            return edge;
        }
        int mouthRow = 6 - face[2];
        int half = face[3];
        // The mouth cut here is two rows tall, one more than the guide draws.
        if (row >= mouthRow && row < mouthRow + 2 && col >= 4 - half && col < 4 + half) {
            return false;
        }
        // Each cheek is a 2×2 patch whose left column and top row are moved by a face pair;
        // face[4]=0 and face[5]=0 put the first patch at columns 1–2, rows 6–7.
        boolean cheek = patch(row, col, 1 + face[4], 6 - face[5])
            || patch(row, col, 5 + face[6], 6 - face[7]);
        return edge || cheek;
    }

    private static boolean patch(int row, int col, int x, int y) {
        return (row == y || row == y + 1) && col >= x && col < x + 2;
    }

    /**
     * Rows outside the strip count as covered, and columns wrap with floorMod, so column −1 reads
     * column sw−1.
     */
    private static boolean at(boolean[][] mask, int sx, int sy, int sw, int h) {
        if (sy < 0 || sy >= h) {
            return true;
        }
        return mask[Math.floorMod(sx, sw)][sy];
    }

    private static int texel(Paint paint, int pattern, int sx, int sy, boolean edge, int salt) {
        int main = paint.main();
        int second = paint.second();
        int accent = paint.accent();
        if (paint.satan()) {
            // Satan darkens the main tone.
            main = VFXHelper.Colors.shade(main, -0.15F);
        }
        // The hash is non-negative, so h falls in 0..99.
        int h = hash(sx, sy, salt) % 100;
        return switch (pattern) {
            case 1 -> {
                // Shaggy: darker along the fur boundary, strands blended toward the
                // second color, and an occasional lighter tuft.
                int strand = hash(sx, sy >> 1, salt + 3) % 100;
                if (edge) {
                    yield VFXHelper.Colors.shade(main, -0.28F);
                }
                if (strand < 18) {
                    yield VFXHelper.Colors.lerpRgb(0.55F, main, second);
                }
                if (strand > 88) {
                    yield VFXHelper.Colors.shade(main, 0.22F);
                }
                yield VFXHelper.Colors.shade(main, (h % 9 - 4) * 0.025F);
            }
            case 3 -> {
                // Bands: dark stripes in the second color, with occasional accent
                // flecks on the lit rows.
                int band = Math.floorMod(sy + (sx / 4) % 2, 3);
                if (band == 2 || sx % 4 == 3 && band == 1) {
                    yield VFXHelper.Colors.shade(second, -0.25F);
                }
                if (band == 0) {
                    yield h < 12 ? VFXHelper.Colors.lerpRgb(0.6F, main, accent) : VFXHelper.Colors.shade(main, 0.18F);
                }
                yield VFXHelper.Colors.shade(main, -0.08F + (h % 5) * 0.02F);
            }
            default -> {
                // Rhombus weave outlined in the second color, each cell with a lit
                // corner and, for Satan, scattered accent cells.
                int cell = 3;
                // Cells where either diagonal index is 0 outline a lattice of rhombi with period
                // 3; sx=4, sy=2 gives a=0, so it is an outline texel.
                int a = Math.floorMod(sx + sy, cell);
                int b = Math.floorMod(sx - sy, cell);
                if (a == 0 || b == 0) {
                    yield VFXHelper.Colors.shade(second, -0.2F);
                }
                // Hashing the cell's diagonal coordinates gives the whole rhombus one shade
                // between −0.08 and +0.08; the corner with a==1 and b==2 gets 0.2 more.
                int rhomb = hash(Math.floorDiv(sx + sy, cell), Math.floorDiv(sx - sy, cell), salt);
                float shade = (rhomb % 17) / 100.0F - 0.08F;
                if (a == 1 && b == cell - 1) {
                    shade += 0.2F;
                }
                if (paint.satan() && rhomb % 11 == 0) {
                    yield VFXHelper.Colors.lerpRgb(0.45F, main, accent);
                }
                yield VFXHelper.Colors.shade(main, shade);
            }
        };
    }

    /**
     * Keeps green, swaps red and blue, and puts alpha on top, the packing passed to setPixelRGBA;
     * 0x112233 at alpha 255 becomes 0xFF332211.
     */
    private static int abgr(int rgb, int alpha) {
        return (alpha << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    private static int hash(int a, int b, int salt) {
        // Products wrap on overflow; the xor-shift and multiply steps mix the bits, and the final
        // mask clears the sign so modulo results are never negative.
        int h = a * 73856093 ^ b * 19349663 ^ salt * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return h & 0x7FFFFFFF;
    }
}
