/*
 * Builds a skin texture for each angel on the client by stacking PNG layers into a 64×64
 * NativeImage and registering the result as a DynamicTexture. texture() XORs the two UUID halves
 * into a seed and reads separate bit ranges of it to pick the palette, the style, and then the
 * outfit or the hair and ramp. Those picks form a cache key, so angels with equal picks share one
 * registered texture. Layer images are loaded once through layer(), which also remembers failed
 * names. The static maps are shared by every call and are never cleared here.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.angel.AbstractAngelLineEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

/**
 * Dynamic angel-line skins composited from the layer set in
 * {@code textures/humanoids/angels/layers/} onto a 64×64 skin.
 * Each angel's skin is picked from its UUID:
 * <ul>
 *   <li>palette — one of the line's three colour schemes;</li>
 *   <li>male ({@code (seed >> 16) mod 3 == 0}): a male base, tinted hair and a toga;</li>
 *   <li>otherwise: the line's base with a tinted outfit.</li>
 * </ul>
 * Returns {@code null} when the line is unknown or a layer is missing, so the
 * renderer falls back to the stock Alex skin.
 */
public final class AngelSkins {
    private AngelSkins() {
    }

    private static final String ROOT = "textures/humanoids/angels/layers/";
    private static final int SIZE = 64;

    /**
     * The outfit index is floorMod(seed, 6) into this array, and the switch in texture() matches
     * on these positions (0 sky, 2 knight, 3 vengeful, 4 and 5 chains, 1 default), so reordering
     * it changes which colours each garb gets.
     */
    private static final String[] OUTFITS = {"sky", "yakuza", "knight", "vengeful", "chains", "chains_v2"};
    // Indices into a palette entry.
    private static final int MAIN = 0, LIGHT = 1, ACCENT = 2, METAL = 3, DARK = 4;

    // Per line: three palettes of main, light, accent, metal and dark colours.
    private static final Map<String, int[][]> PALETTES = Map.of(
            "normal", new int[][]{{11127254, 16053752, 13938487, 14267466, 3028304},
                    {15920868, 16777215, 7317736, 14267466, 3818598},
                    {15325094, 16775400, 13117502, 15254362, 3025466}},
            "fallen", new int[][]{{2761779, 5919334, 10690606, 9206362, 1183254},
                    {1842210, 4078152, 7225246, 11577536, 789008},
                    {4857386, 2760752, 1710618, 10520656, 1051150}},
            "phantom", new int[][]{{11058372, 15134962, 7244968, 13161180, 4082264},
                    {10463944, 15265016, 9074880, 13687016, 3554898},
                    {11847876, 15923446, 5150864, 12634828, 4477530}});

    // Hair colour ramps (shadow → mid → light per variant) for the male styles.
    private static final String[] MALE_HAIRS = {"hair_male_shaggy", "hair_male_blaze", "hair_elflock", "hair_maple"};
    /**
     * Each line has two ramps, picked by floorMod(seed >> 32, 2) in male(). The keys match
     * PALETTES, so any line that gets past the palette check also finds its ramps here.
     */
    private static final Map<String, int[][]> HAIR = Map.of(
            "normal", new int[][]{{11054784, 14343656, 16053754}, {12092974, 14529358, 15915146}},
            "fallen", new int[][]{{5921382, 9079446, 11579580}, {2368044, 3815494, 5789286}},
            "phantom", new int[][]{{9414832, 12637402, 15135476}, {9209008, 12367068, 14867700}});

    /**
     * Maps a composition key to its registered texture id; entries are added after registration
     * and never removed.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /**
     * Decoded layer images by name, kept for reuse; copy() only reads from them.
     */
    private static final Map<String, NativeImage> LAYERS = new HashMap<>();
    /**
     * Names with no resource or a failed decode, so later lookups return null without asking the
     * resource manager again.
     */
    private static final Set<String> MISSING = new HashSet<>();

    @Nullable
    public static ResourceLocation texture(AbstractAngelLineEntity angel) {
        String line = angel.skinLine();
        int[][] palette = PALETTES.get(line);
        if (palette == null) {
            return null;
        }
        UUID uuid = angel.getUUID();
        // Worked example: seed 0x020105 gives (seed >> 8) = 513, mod 3 = 0, so palette 0, and
        // (seed >> 16) = 2, mod 3 = 2, so not male. Seed mod 6 = 5 selects chains_v2, and the key
        // is "normal_chains_v2_0".
        long seed = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        // floorMod keeps the index in 0..length-1 even when the signed shift leaves a negative
        // seed.
        int colorIdx = (int) Math.floorMod(seed >> 8, (long) palette.length);

        if (Math.floorMod(seed >> 16, 3L) == 0L) {
            return male(line, palette[colorIdx], colorIdx, seed);
        }

        int outfitIdx = (int) Math.floorMod(seed, (long) OUTFITS.length);
        // The key holds exactly the choices that change pixels: the line, the outfit and the
        // palette index.
        String key = line + "_" + OUTFITS[outfitIdx] + "_" + colorIdx;
        ResourceLocation hit = CACHE.get(key);
        if (hit != null) {
            return hit;
        }
        NativeImage base = layer("base_" + line);
        NativeImage details = layer("details_" + line);
        NativeImage garb = layer("garb_" + OUTFITS[outfitIdx]);
        // Nothing is cached on this path, so each later call repeats the lookups, which return
        // quickly through MISSING.
        if (base == null || details == null || garb == null) {
            return null;
        }
        int[] c = palette[colorIdx];
        // Outfit-specific assignment of palette colours to the garb's tint parts.
        int[] parts = switch (outfitIdx) {
            case 3 -> // vengeful
                    new int[]{c[0], c[2], OgreSkins.mix(OgreSkins.scale(c[0], 0.72), c[4], 0.25),
                            c[3], c[4], c[2]};
            case 4, 5 -> // chains
                    new int[]{c[0], c[3], OgreSkins.scale(c[3], 0.8), c[1], c[4], c[2]};
            case 0 -> // sky
                    new int[]{c[0], c[3], c[1], c[1], c[4], c[2]};
            case 2 -> // knight
                    new int[]{OgreSkins.mix(c[1], c[4], 0.3), c[3], c[4], c[1], c[4], c[0]};
            default -> new int[]{c[0], c[2], c[4], c[3], c[4], c[2]};
        };
        // The third argument zero-fills the buffer, so pixels that no layer covers stay fully
        // transparent.
        NativeImage out = new NativeImage(SIZE, SIZE, true);
        copy(out, base);
        OgreSkins.tintGarb(out, garb, parts);
        copy(out, details);          // details always on top
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("trnightmare", "angel_skin/" + key);
        // The image is handed to the DynamicTexture and is not used here again; the id is cached
        // only after registration succeeds.
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(out));
        CACHE.put(key, id);
        return id;
    }

    // Male style: male base, hair tinted behind and in front of the toga,
    // then details on top.
    @Nullable
    private static ResourceLocation male(String line, int[] c, int colorIdx, long seed) {
        // Never null here, because texture() has already rejected any line missing from PALETTES,
        // and HAIR has the same keys.
        int[][] ramps = HAIR.get(line);
        // Hair style and ramp read bits above those used for the palette and the style, so they
        // vary independently.
        int hairIdx = (int) Math.floorMod(seed >> 24, (long) MALE_HAIRS.length);
        int rampIdx = (int) Math.floorMod(seed >> 32, (long) ramps.length);
        // The key adds the hair and ramp indices, so two male angels that differ only in hair get
        // separate textures.
        String key = line + "_male_" + colorIdx + "_h" + hairIdx + "r" + rampIdx;
        ResourceLocation hit = CACHE.get(key);
        if (hit != null) {
            return hit;
        }
        NativeImage base = layer("base_male_" + line);
        NativeImage details = layer("details_male_" + line);
        NativeImage garb = layer("garb_toga");
        // Hair comes from OgreSkins.layer, not this class's layer(), so its caching and missing
        // handling are not tracked in LAYERS or MISSING.
        NativeImage hair = OgreSkins.layer(MALE_HAIRS[hairIdx]);
        if (base == null || details == null || garb == null || hair == null) {
            return null;
        }
        NativeImage out = new NativeImage(SIZE, SIZE, true);
        copy(out, base);
        OgreSkins.tintHair(out, hair, ramps[rampIdx], false); // behind the toga
        OgreSkins.tintGarb(out, garb, new int[]{
                c[0], c[3], c[4],
                c[1], c[4], c[2]});
        OgreSkins.tintHair(out, hair, ramps[rampIdx], true);  // in front of the toga
        copy(out, details);                                  // details always on top
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("trnightmare", "angel_skin/" + key);
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(out));
        CACHE.put(key, id);
        return id;
    }

    /**
     * Source sizes are clamped to 64, so a larger layer is cropped and a smaller one covers only
     * the top-left. Any pixel with a non-zero top (alpha) byte replaces the target pixel outright
     * with no blending, and fully transparent ones leave what is below.
     */
    private static void copy(NativeImage out, NativeImage src) {
        int w = Math.min(SIZE, src.getWidth()), h = Math.min(SIZE, src.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src.getPixelRGBA(x, y);
                if (p >>> 24 != 0) {
                    out.setPixelRGBA(x, y, p);
                }
            }
        }
    }

    @Nullable
    private static NativeImage layer(String name) {
        NativeImage hit = LAYERS.get(name);
        if (hit != null) {
            return hit;
        }
        if (MISSING.contains(name)) {
            return null;
        }
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("trnightmare", ROOT + name + ".png");
        Optional<Resource> found =
                Minecraft.getInstance().getResourceManager().getResource(resource);
        if (found.isEmpty()) {
            MISSING.add(name);
            return null;
        }
        try (InputStream stream = found.get().open()) {
            NativeImage image = NativeImage.read(stream);
            LAYERS.put(name, image);
            return image;
        } catch (IOException ignored) {
            MISSING.add(name);
            return null;
        }
    }
}
