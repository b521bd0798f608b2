package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Samples a Take Over form's main entity texture and reads its dominant colours. Results
 * are cached per entity type until cleared; unknown types and unreadable textures yield no
 * palette.
 */
public final class TakeOverPalette {
    private TakeOverPalette() {}

    private static final int[] NONE = new int[0];
    private static final Map<String, int[]> CACHE = new HashMap<>();
    private static final int NEAR = 40 * 40; // squared RGB distance for "same hue bucket"

    /** Drop cached palettes. */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * {@code [primary, secondary, accent]} sampled from the form's texture, or null if the
     * type was unknown / its skin unreadable.
     */
    @Nullable
    public static int[] sampled(String type) {
        // An empty type returns null and is never cached.
        if (type.isEmpty()) return null;
        int[] cached = CACHE.get(type);
        if (cached == null) {
            cached = sample(type);
            // Failures are cached as NONE too, so a type is sampled once until the cache is
            // cleared. This holds even when sampling ran before a level existed.
            CACHE.put(type, cached);
        }
        // The length check separates the cached NONE marker from a real palette.
        return cached.length == 3 ? cached : null;
    }

    private static int[] sample(String type) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ResourceLocation id = ResourceLocation.tryParse(type);
        if (level == null || id == null) return NONE;
        Optional<EntityType<?>> etype = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (etype.isEmpty()) return NONE;
        try {
            // A throwaway entity is created only to ask its renderer for the texture, then
            // discarded.
            Entity entity = etype.get().create(level);
            if (entity == null) return NONE;
            //noinspection unchecked,rawtypes
            EntityRenderer<? super Entity> renderer = (EntityRenderer) mc.getEntityRenderDispatcher()
                    .getRenderer(entity);
            ResourceLocation texture = renderer.getTextureLocation(entity);
            entity.discard();
            Optional<Resource> resource = mc.getResourceManager().getResource(texture);
            if (resource.isEmpty()) return NONE;
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                return dominant(image);
            }
        } catch (Exception ex) {
            return NONE; // entity or skin unreadable: caller falls back
        }
    }

    /** Group opaque pixels into coarse RGB buckets; the two most common distinct buckets become
     *  main and second, and the most saturated distinct bucket among the top 24 becomes the
     *  accent. Missing colours are shaded from the main colour. */
    private static int[] dominant(NativeImage image) {
        Map<Integer, int[]> buckets = new HashMap<>(); // key -> {sumR, sumG, sumB, count}
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // NativeImage returns ABGR, so red sits in the low byte.
                int abgr = image.getPixelRGBA(x, y);
                // Pixels with alpha below 160 are ignored. A fully transparent texture yields no
                // buckets and no palette.
                if ((abgr >>> 24) < 160) continue; // skip transparent / faint pixels
                int r = abgr & 0xFF;
                int g = (abgr >> 8) & 0xFF;
                int b = (abgr >> 16) & 0xFF;
                // The top 4 bits of each channel form a 12-bit key, giving at most 4096 buckets.
                // For example, r=200, g=40, b=16 gives key 0xC21.
                int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4); // 16 levels per channel
                int[] acc = buckets.computeIfAbsent(key, k -> new int[4]);
                acc[0] += r;
                acc[1] += g;
                acc[2] += b;
                acc[3]++;
            }
        }
        if (buckets.isEmpty()) return NONE;

        // Order buckets by population (most common colour first).
        List<int[]> sorted = new ArrayList<>(buckets.values());
        // Buckets are sorted by count, descending. The order among equal counts depends on HashMap
        // iteration.
        sorted.sort((a, b) -> Integer.compare(b[3], a[3]));

        // Collect candidate representative colours: the dominant base, then distinct runners-up.
        List<Integer> picked = new ArrayList<>();   // [base, detail] (distinct enough)
        int accent = -1;
        float bestSat = -1f;
        for (int i = 0; i < sorted.size(); i++) {
            int[] acc = sorted.get(i);
            // A bucket's colour is the average of its pixels, not its key.
            int rgb = ((acc[0] / acc[3]) << 16) | ((acc[1] / acc[3]) << 8) | (acc[2] / acc[3]);
            if (picked.size() < 2) {
                boolean near = false;
                // NEAR is 1600, so colours closer than 40 in RGB distance count as the same.
                for (int p : picked) near |= dist(rgb, p) < NEAR;
                if (!near) picked.add(rgb); // 2nd = biggest sufficiently-different colour
            }
            // Track the most saturated colour with real presence as the accent.
            if (i < 24) {
                // Saturation is weighted by presence, from 0.4 at no pixels up to 1.0 at 24 or
                // more. For example, saturation 0.8 over 6 pixels scores 0.8 × 0.55 = 0.44.
                float sat = saturation(rgb) * (0.4f + 0.6f * Math.min(1f, acc[3] / 24f));
                boolean near = false;
                // The accent must differ from every colour picked so far, checked against the
                // picks made up to this bucket.
                for (int p : picked) near |= dist(rgb, p) < NEAR;
                if (!near && sat > bestSat) {
                    bestSat = sat;
                    accent = rgb;
                }
            }
        }

        if (picked.isEmpty()) return NONE;
        int main = picked.get(0);
        // When only one distinct colour exists, the second is the main colour darkened by 0.4.
        int second = picked.size() > 1 ? picked.get(1) : VFXHelper.Colors.shade(main, -0.4f);
        if (accent < 0) accent = VFXHelper.Colors.shade(main, 0.45f); // no distinct accent: tint the main colour
        return new int[]{main, second, accent};
    }

    private static float saturation(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // This is HSV-style saturation, (max − min) / max, with black defined as 0.
        return max == 0 ? 0f : (float) (max - min) / max;
    }

    private static int dist(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // Squared distance peaks at 3 × 255² = 195075, well within int range.
        return dr * dr + dg * dg + db * db;
    }
}
