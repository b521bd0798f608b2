package com.github.ixrotro.trnightmare.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/** Sampling of the local player's current skin texture. */
final class SkinPalette {

    private SkinPalette() {}

    /** Reads {@code mc.player}'s live skin back from the GPU. */
    @Nullable
    static NativeImage download(Minecraft mc) {
        if (mc == null || mc.player == null) return null;
        AbstractTexture tex = mc.getTextureManager().getTexture(mc.player.getSkin().texture());
        // The level-parameter queries and downloadTexture act on whatever texture is bound, so
        // binding must come first.
        RenderSystem.bindTexture(tex.getId());
        int w = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Also caps the native allocation: a 1024 × 1024 RGBA image is 4 MiB.
        if (w <= 0 || h <= 0 || w > MAX_SIZE || h > MAX_SIZE) return null;
        NativeImage image = new NativeImage(w, h, false);
        image.downloadTexture(0, false);
        return image;
    }

    /** The {@code limit} most prominent well-separated colours of {@code mc.player}'s skin. */
    static int[] read(Minecraft mc, int limit) {
        // Java skips close() on a null resource, so the early return below needs no extra
        // handling.
        try (NativeImage image = download(mc)) {
            if (image == null) return new int[0];

            Map<Integer, Integer> counts = new HashMap<>();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int abgr = image.getPixelRGBA(x, y);
                    if ((abgr >>> 24) < MIN_ALPHA) continue; // skin transparency is not part of the outfit
                    // getPixelRGBA packs ABGR, so red and blue swap places into 0xRRGGBB and alpha
                    // is dropped: 0xFF3366CC becomes 0xCC6633.
                    counts.merge((abgr & 0xFF) << 16 | ((abgr >> 8) & 0xFF) << 8 | ((abgr >> 16) & 0xFF), 1, Integer::sum);
                }
            }
            return pick(counts, limit);
        } catch (RuntimeException e) {
            return new int[0]; // unreadable texture
        }
    }

    /**
     * The most-used colours, greedily kept when no already-picked colour lies within {@link #NEAR}
     * of them — so a skin's many shades of one colour fold into a single entry.
     */
    static int[] pick(Map<Integer, Integer> counts, int limit) {
        List<Map.Entry<Integer, Integer>> byCount = new ArrayList<>(counts.entrySet());
        // Most-used first, so the commonest shade stands for its neighbours. Ties keep the
        // HashMap's order, which is unspecified.
        byCount.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        List<Integer> picked = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : byCount) {
            // A limit of zero or less yields an empty array.
            if (picked.size() >= limit) break;
            int rgb = e.getKey();
            boolean nearExisting = false;
            for (int kept : picked) {
                int dr = ((rgb >> 16) & 0xFF) - ((kept >> 16) & 0xFF);
                int dg = ((rgb >> 8) & 0xFF) - ((kept >> 8) & 0xFF);
                int db = (rgb & 0xFF) - (kept & 0xFF);
                // Strictly below 196: shades (10,10,0) apart score 200 and stay separate, while
                // (10,9,0) apart score 181 and fold.
                if (dr * dr + dg * dg + db * db < NEAR) { nearExisting = true; break; }
            }
            if (!nearExisting) picked.add(rgb);
        }
        return picked.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Largest texture side that is read back. */
    private static final int MAX_SIZE = 1024;
    /** Below this alpha a pixel is transparency, not part of the outfit. */
    private static final int MIN_ALPHA = 128;
    /** "These two shades are the same colour" cutoff, as a squared RGB distance. */
    private static final int NEAR = 14 * 14;
}
