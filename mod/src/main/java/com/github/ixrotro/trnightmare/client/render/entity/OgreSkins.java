package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a 64x64 ogre skin from the greyscale layer images under
 * {@code textures/humanoids/ogres/layers/}, recoloured by the ogre's genes, and
 * caches one texture per gene combination.
 */
public final class OgreSkins {

    private static final String ROOT = "textures/humanoids/ogres/layers/";

    /** Width and height of the composed skin. */
    private static final int SIZE = 64;

    /**
     * The body and head layers' grey that maps exactly onto the skin tone. Darker greys darken it
     * and lighter greys lighten it (see shade).
     */
    private static final int SKIN_REF = 209;

    /** Skin colour per skin gene; larger genes clamp to the last entry. */
    private static final int[] SKIN_TONES = {
            0xE8D3C0, 0xD6A57E, 0x8E5E43, 0xA9A6A3, 0xC0504A, 0x6A7FC0
    };

    /** Robe colour per garb colour gene. */
    private static final int[] GARB_TONES =
            {0x41508F, 0x9A2E2E, 0x3A6E3F, 0xB88D3A, 0x45454D, 0xE8E0CC, 0x6E3E73, 0x2F7E7E, 0xD4AF37};

    /** Sash colour per garb accent gene above 0; accent 0 reuses the robe colour. */
    private static final int[] ACCENT_TONES =
            {0xD4AF37, 0x9A2E2E, 0xE8E0CC, 0x45454D, 0x41508F, 0x3A6E3F, 0x2F7E7E, 0x6E3E73};

    /**
     * Eye colour per eye colour gene. A gene past the table gives
     * heterochromia: {@link #HETERO_LEFT} and {@link #HETERO_RIGHT}.
     */
    private static final int[] EYE_COLORS = {
            0xC8102E, 0xE08A1E, 0xE8C547, 0x8E44C9, 0x2F86E0, 0x25A35A, 0x1A1A1A, 0xC8CCD4
    };
    /**
     * Heterochromia puts HETERO_LEFT on pixels with u < 12 and HETERO_RIGHT on the rest.
     */
    private static final int HETERO_LEFT = 0x2F86E0;
    private static final int HETERO_RIGHT = 0xE08A1E;

    /** The hair layers' grey that maps onto the ramp's middle tone. */
    private static final int HAIR_REF = 176;

    /**
     * Tinted hair layer per hair style; an empty entry uses the hair gene's own
     * untinted layer instead.
     */
    private static final String[] HAIR_STYLES = {
            "female_flowing", "female_bob", "female_swept", "female_tapered",
            "", "male_shaggy", "male_blaze", "elflock", "maple"
    };

    /** One {@code {shadow, base, highlight}} ramp per hair gene. */
    private static final int[][] HAIR_RAMPS = {
            {0x95347A, 0xC34D76, 0xD35A73},
            {0x3A3E9B, 0x4358A7, 0x4A62B0},
            {0x235E4A, 0x398041, 0x44903A},
            {0x444283, 0x6B5297, 0x8464AD},
            {0x65589F, 0xA57BC9, 0xCB92E0},
            {0x65589F, 0xC1C1E4, 0xCAD0EA}
    };

    /**
     * Indexes the parts array passed to tintGarb and the six-entry SHADOW_/LIGHT_ tables. The
     * order must match across all of them.
     */
    private static final int ROBE = 0, SASH = 1, INNER = 2, TRIM = 3, SHOES = 4, PATTERN = 5;

    /** Pattern colour per garb pattern gene. */
    private static final int[] PATTERN_TONES = {
            0xF6D06F, 0xF2A7BC, 0xC8283E, 0x6FA8E8, 0x9B7FD2, 0x4FB08A, 0xF2EEE7, 0xE8892A
    };
    /** Authored garb shade greys, darkest to lightest. */
    private static final int[] GARB_GREYS =
            {0x2A, 0x34, 0x3E, 0x4E, 0x63, 0x77, 0x88, 0x99, 0xA8, 0xB9, 0xC7, 0xD5, 0xDE, 0xE6, 0xE8, 0xF5, 0xFF};
    /** Which part each grey belongs to. */
    private static final int[] GARB_PARTS = {PATTERN, PATTERN, PATTERN, SHOES, SHOES, SASH, SASH, SASH, SASH,
            INNER, INNER, ROBE, ROBE, ROBE, ROBE, TRIM, TRIM};
    /** Grey's offset from its part's base grey; positive lightens, negative darkens. */
    private static final int[] GARB_STEPS = {-1, 0, 1, 0, 1, -2, -1, 0, 1, -1, 0, -1, 0, 0, 1, 0, 1};

    /**
     * Per part: the colours that darker and lighter shade levels are mixed
     * toward, and how strongly.
     */
    private static final int[] SHADOW_TINTS = {0x8040A0, 0xC04030, 0x2A1030, 0xB8A8C8, 0x0A0A18, 0x6A2A80};
    private static final double[] SHADOW_MIX = {0.12, 0.20, 0.12, 0.12, 0.10, 0.15};
    private static final int[] LIGHT_TINTS = {0xFFFFFF, 0xFFF59A, 0xFFFFFF, 0xFFFFFF, 0x8A8AB0, 0xFFFFFF};
    private static final double[] LIGHT_MIX = {0.12, 0.35, 0.10, 0.60, 0.15, 0.25};

    /** Garb layer per garb style; style 0 wears none. */
    private static final String[] GARB_LAYERS = {
            "", "garb", "garb_attire", "garb_outlaw", "garb_tunic", "garb_rogue", "garb_commoner", "garb_floral", "garb_hakama"
    };

    /** Per garb layer: the trim colour. */
    private static final int[] TRIM_COLORS = {
            0xFCF0F0, 0xFCF0F0, 0xFCF0F0, 0xE8DCC8, 0xF2F2F2, 0xC2A886, 0xF0ECE6, 0xE8AB17, 0xFFF0FB
    };
    /** Per garb layer: the shoe colour. */
    private static final int[] SHOE_COLORS = {
            0x1E1E36, 0x1E1E36, 0x1E1E36, 0x2A211C, 0x1C1C1C, 0x120C0C, 0x2A2118, 0x7FAE9E, 0x1A1218
    };

    /** Per garb layer: a fixed inner colour, or -1 to derive it from the robe. */
    private static final int[] INNER_COLORS = {
            -1, -1, -1, 0x3E4C5C, 0x4A3E35, 0x3F2B27, 0x14151D, -1, -1
    };

    /**
     * One registered texture per gene key. Entries are never removed.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /** Decoded layer images, kept for reuse. */
    private static final Map<String, NativeImage> LAYERS = new HashMap<>();
    /**
     * Layer names that failed to load, so the resource lookup isn't retried every frame.
     */
    private static final Set<String> MISSING = new HashSet<>();

    private OgreSkins() {}

    @Nullable
    public static ResourceLocation texture(CompoundTag genes) {
        int skin = OniBloodline.Gene.SKIN.get(genes);
        int hair = OniBloodline.Gene.HAIR.get(genes);
        int build = OniBloodline.Gene.BUILD.get(genes);
        boolean female = OniBloodline.sex(genes) == 2;
        // Clamped to the known layers; a style this sex can't wear falls back to style 1.
        int style = Math.min(OniBloodline.Gene.GARB.get(genes), GARB_LAYERS.length - 1);
        if (!OniBloodline.wearable(female ? 2 : 1, style)) {
            style = 1;
        }
        boolean garbed = style != 0;
        int garb = OniBloodline.Gene.GARB_COLOR.get(genes);
        int accent = OniBloodline.Gene.GARB_ACCENT.get(genes);
        // Styles without a pattern force 0, so an unused pattern gene doesn't split the cache key.
        int pattern = OniBloodline.patterned(style) ? OniBloodline.Gene.GARB_PATTERN.get(genes) : 0;
        int eyes = OniBloodline.Gene.EYES.get(genes);
        int eyeColor = OniBloodline.Gene.EYE_COLOR.get(genes);
        int hairStyle = Math.min(OniBloodline.hairStyle(genes), HAIR_STYLES.length - 1);
        // Named styles are recoloured with the hair ramp; the empty style copies
        // the hair gene's own layer as it is.
        boolean tinted = !HAIR_STYLES[hairStyle].isEmpty();
        // Everything that changes the pixels goes into the key.
        String key = skin + "_" + hair + "h" + hairStyle + "_" + (female ? "f" : build) + "_"
                + (garbed ? style + "c" + garb + "a" + accent + "p" + pattern : "n")
                + "_e" + eyes + "c" + eyeColor;
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        // A female uses body_female whatever her build. Otherwise build 1 is brawny and any other
        // value lean.
        NativeImage body = layer(female ? "body_female" : (build == 1 ? "body_brawny" : "body_lean"));
        NativeImage head = layer("head");
        NativeImage hairLayer = tinted
                ? layer("hair_" + HAIR_STYLES[hairStyle])
                : layer("hair_" + OniBloodline.Gene.HAIR.choices().get(hair));
        int[] hairRamp = HAIR_RAMPS[Math.min(hair, HAIR_RAMPS.length - 1)];
        NativeImage garbLayer = garbed ? layer(GARB_LAYERS[style]) : null;
        // Eye layer files are numbered from 1. This layer is optional: if it is missing, eyes are
        // simply not stamped.
        NativeImage eyeLayer = layer("eyes_" + (eyes + 1));
        // Without a required layer the caller falls back to another texture.
        if (body == null || head == null || hairLayer == null || (garbed && garbLayer == null)) {
            // Nothing is cached on failure, so the next call retries through layer(), which
            // remembers the missing names.
            return null;
        }

        // Zero-filled, so pixels that no layer writes stay transparent. Later steps overwrite
        // earlier ones: skin, hair, eyes, garb, hair again.
        NativeImage out = new NativeImage(SIZE, SIZE, true);
        int tone = SKIN_TONES[Math.min(skin, SKIN_TONES.length - 1)];
        tint(out, body, tone, SKIN_REF);
        tint(out, head, tone, SKIN_REF);
        if (tinted) {
            tintHair(out, hairLayer, hairRamp, false);
        } else {
            copy(out, hairLayer);
        }
        if (eyeLayer != null) {
            eyes(out, eyeLayer, eyeColor);
        }
        if (garbLayer != null) {
            int garbColor = GARB_TONES[Math.min(garb, GARB_TONES.length - 1)];
            // Accent 0 reuses the robe colour. Accent n takes ACCENT_TONES[n - 1], clamped to the
            // last entry, so accent 1 gives 0xD4AF37.
            int pantColor = accent <= 0 ? garbColor
                    : ACCENT_TONES[Math.min(accent - 1, ACCENT_TONES.length - 1)];
            // Indexed by style, which the clamp above keeps inside GARB_LAYERS, TRIM_COLORS,
            // SHOE_COLORS and INNER_COLORS (all nine long).
            int inner = INNER_COLORS[style] >= 0 ? INNER_COLORS[style] : inner(garbColor);
            // Order must follow ROBE, SASH, INNER, TRIM, SHOES, PATTERN.
            tintGarb(out, garbLayer, new int[]
                    {garbColor, pantColor, inner,
                     TRIM_COLORS[style], SHOE_COLORS[style],
                     PATTERN_TONES[Math.min(pattern, PATTERN_TONES.length - 1)]});
        }
        // Tinted hair is drawn again over the garb, from v=16 down.
        if (tinted) {
            tintHair(out, hairLayer, hairRamp, true);
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("trnightmare", "ogre_skin/" + key);
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(out));
        CACHE.put(key, id);
        return id;
    }

    /**
     * Recolours every opaque pixel of {@code source} with {@code tone}, shaded
     * by the pixel's grey level against {@code ref}.
     */
    private static void tint(NativeImage out, NativeImage source, int tone, int ref) {
        // Clipped to 64x64. Larger layers are cropped; smaller ones leave the rest of the output
        // as it was.
        int w = Math.min(SIZE, source.getWidth());
        int h = Math.min(SIZE, source.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = source.getPixelRGBA(x, y);
                // NativeImage pixels are ABGR, so alpha is the top byte and the low byte is red.
                // The layers are greyscale, so red serves as the grey level.
                int alpha = abgr >>> 24;
                if (alpha == 0) {
                    continue;
                }
                int grey = abgr & 0xFF;
                int r = shade(tone >> 16 & 0xFF, grey, ref);
                int g = shade(tone >> 8 & 0xFF, grey, ref);
                int b = shade(tone & 0xFF, grey, ref);
                out.setPixelRGBA(x, y, alpha << 24 | b << 16 | g << 8 | r);
            }
        }
    }

    private static int shade(int channel, int grey, int ref) {
        if (grey <= ref) {
            // Below ref the channel is scaled down by (grey/ref)^0.9. With channel 200 and grey
            // 104 that is about 0.53, giving 107. Above ref it moves at most 55% toward white:
            // grey 255 turns 200 into 230.
            return Math.min(255, Math.round(channel * (float) Math.pow(grey / (float) ref, 0.9)));
        }
        float t = (grey - ref) / (float) (255 - ref);
        return Math.min(255, Math.round(channel + (255 - channel) * t * 0.55f));
    }

    /**
     * Recolours every opaque garb pixel: its grey picks the part and shade
     * level, and {@code parts} gives each part's base colour.
     */
    static void tintGarb(NativeImage out, NativeImage source, int[] parts) {
        int w = Math.min(SIZE, source.getWidth());
        int h = Math.min(SIZE, source.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = source.getPixelRGBA(x, y);
                int alpha = abgr >>> 24;
                if (alpha == 0) {
                    continue;
                }
                // Nearest authored grey. Ties keep the darker slot because the comparison is
                // strict, so 0x2F (5 from both 0x2A and 0x34) goes to slot 0.
                int slot = garbSlot(abgr & 0xFF);
                int part = GARB_PARTS[slot];
                int rgb = ramp(part, parts[part], GARB_STEPS[slot]);
                // RGB packed into NativeImage's ABGR order.
                out.setPixelRGBA(x, y, alpha << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        }
    }

    /**
     * Recolours the hair layer along {@code ramp} by each pixel's grey. The
     * {@code overGarb} pass starts at {@code v=16} and also copies pixels in
     * {@code 16<=u<40, v<32} one 16-pixel row band further down.
     */
    static void tintHair(NativeImage out, NativeImage source, int[] ramp, boolean overGarb) {
        int w = Math.min(SIZE, source.getWidth());
        int h = Math.min(SIZE, source.getHeight());
        // Rows 0..15 were already drawn in the first pass. The copy moves hair over the body rows
        // (v 16..31) into the jacket overlay rows below them in the 64x64 skin layout.
        for (int y = overGarb ? 16 : 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = source.getPixelRGBA(x, y);
                int alpha = abgr >>> 24;
                if (alpha == 0) {
                    continue;
                }
                // k = grey / 176. Grey 176 gives k = 1, the ramp's base. Grey 88 gives 0.5, the
                // deep shadow. Grey 255 gives about 1.45, almost the full glow.
                int rgb = hairShade(ramp, (abgr & 0xFF) / (double) HAIR_REF);
                int pixel = alpha << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
                out.setPixelRGBA(x, y, pixel);
                if (overGarb && y < 32 && x >= 16 && x < 40) {
                    out.setPixelRGBA(x, y + 16, pixel);
                }
            }
        }
    }

    /** Maps a grey ratio onto the ramp, from a darkened shadow up to a
     *  whitened highlight. */
    private static int hairShade(int[] ramp, double k) {
        // The ends of the ramp: the shadow at 65% brightness, and the highlight mixed 45% toward
        // white.
        int deep = scale(ramp[0], 0.65);
        int glow = mix(ramp[2], 0xFFFFFF, 0.45);
        if (k <= 0.50) {
            return deep;
        }
        if (k <= 0.76) {
            return mix(deep, ramp[0], (k - 0.50) / 0.26);
        }
        if (k <= 1.00) {
            return mix(ramp[0], ramp[1], (k - 0.76) / 0.24);
        }
        if (k <= 1.12) {
            return mix(ramp[1], ramp[2], (k - 1.00) / 0.12);
        }
        return mix(ramp[2], glow, Math.min(1.0, (k - 1.12) / 0.33));
    }

    private static int garbSlot(int grey) {
        int best = 0;
        for (int i = 1; i < GARB_GREYS.length; i++) {
            if (Math.abs(GARB_GREYS[i] - grey) < Math.abs(GARB_GREYS[best] - grey)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * One shade level of a part: each step below zero darkens and mixes toward
     * the part's shadow tint again; a step above zero mixes toward its light tint.
     */
    private static int ramp(int part, int base, int step) {
        if (step < 0) {
            int color = base;
            // Each negative step darkens by 6% and mixes toward the shadow tint once more, so -2
            // applies it twice. Every positive step gives the same single lighten.
            for (int i = 0; i < -step; i++) {
                color = mix(scale(color, 0.94), SHADOW_TINTS[part], SHADOW_MIX[part]);
            }
            return color;
        }
        return step > 0 ? mix(base, LIGHT_TINTS[part], LIGHT_MIX[part]) : base;
    }

    /** Inner cloth colour derived from the robe: darkened and tinted. */
    private static int inner(int robe) {
        return mix(scale(robe, 0.45), 0x5A1E8E, 0.35);
    }

    static int scale(int rgb, double k) {
        return clamp(((rgb >> 16) & 0xFF) * k) << 16
                | clamp(((rgb >> 8) & 0xFF) * k) << 8
                | clamp((rgb & 0xFF) * k);
    }

    /**
     * t = 0 gives a and t = 1 gives b. Each channel is rounded and clamped to 0..255.
     */
    static int mix(int a, int b, double t) {
        int r = clamp(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = clamp(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = clamp((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * Stamps the eye layer: bright pixels are copied as they are, dark ones take
     * the eye colour (split at {@code u=12} for heterochromia), and the pixel
     * 32 to the right in the head's overlay area is cleared.
     */
    private static void eyes(NativeImage out, NativeImage source, int color) {
        int w = Math.min(SIZE, source.getWidth());
        int h = Math.min(SIZE, source.getHeight());
        // Any eye colour gene at or past the table's length means heterochromia.
        boolean split = color >= EYE_COLORS.length;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = source.getPixelRGBA(x, y);
                int alpha = abgr >>> 24;
                if (alpha == 0) {
                    continue;
                }
                // Clears the head-overlay pixel 32 to the right, so the hat layer doesn't hide the
                // eyes.
                if (x < 32 && y < 16 && x + 32 < SIZE) {
                    out.setPixelRGBA(x + 32, y, 0);
                }
                // A grey above 64 counts as bright: it keeps the layer's own colour, such as
                // whites and glints.
                if ((abgr & 0xFF) > 64) {
                    out.setPixelRGBA(x, y, abgr);
                    continue;
                }
                int rgb = split ? (x < 12 ? HETERO_LEFT : HETERO_RIGHT) : EYE_COLORS[color];
                out.setPixelRGBA(x, y, alpha << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        }
    }

    private static void copy(NativeImage out, NativeImage source) {
        int w = Math.min(SIZE, source.getWidth());
        int h = Math.min(SIZE, source.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = source.getPixelRGBA(x, y);
                if (abgr >>> 24 != 0) {
                    out.setPixelRGBA(x, y, abgr);
                }
            }
        }
    }

    @Nullable
    static NativeImage layer(String name) {
        NativeImage cached = LAYERS.get(name);
        // Returns null for names already known to be missing. Decoded images are kept and never
        // closed.
        if (cached != null || MISSING.contains(name)) {
            return cached;
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("trnightmare", ROOT + name + ".png");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isEmpty()) {
            MISSING.add(name);
            return null;
        }
        // The stream is closed either way. A read failure is remembered like a missing file.
        try (InputStream in = resource.get().open()) {
            NativeImage image = NativeImage.read(in);
            LAYERS.put(name, image);
            return image;
        } catch (IOException e) {
            MISSING.add(name);
            return null;
        }
    }
}
