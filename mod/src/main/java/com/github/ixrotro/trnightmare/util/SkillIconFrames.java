package com.github.ixrotro.trnightmare.util;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Builds the ordered frame list for an animated skill icon.
 *
 * <p>Frames are numbered PNGs under
 * {@code assets/trnightmare/textures/ability/animated/<name>/}; build an ordered array
 * with one of the {@code build} helpers and pick the current frame with
 * {@link #pickAnimated}.
 */
public final class SkillIconFrames {

    private SkillIconFrames() {
    }

    /** Builds frames for files named {@code <prefix>1.png ... <prefix>N.png} (no padding). */
    public static ResourceLocation[] build(String prefix, int count) {
        // A count of 0 gives an empty array. A negative count throws NegativeArraySizeException.
        ResourceLocation[] frames = new ResourceLocation[count];
        for (int i = 0; i < count; i++) {
            // Indices start at 1. For example, build("fire", 3) gives fire/fire1.png,
            // fire/fire2.png and fire/fire3.png.
            frames[i] = ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/animated/" + prefix + "/" + prefix + (i + 1) + ".png");
        }
        return frames;
    }

    /** Builds frames for files named {@code <prefix>0001.png ... <prefix>NNNN.png} (4-digit padded). */
    public static ResourceLocation[] build2(String prefix, int count) {
        ResourceLocation[] frames = new ResourceLocation[count];
        for (int i = 0; i < count; i++) {
            // The number is padded to at least four digits, so frame 1 becomes "0001". Counts
            // above 9999 produce wider, unpadded numbers.
            String num = String.format("%04d", i + 1);
            frames[i] = ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/animated/" + prefix + "/" + prefix + num + ".png");
        }
        return frames;
    }

    /**
     * Builds frames for files named {@code <pathPrefix><startIndex>.png} onwards, with
     * consecutive indices. The caller supplies the full path prefix up to the index.
     */
    public static ResourceLocation[] buildIndexed(String pathPrefix, int startIndex, int count) {
        ResourceLocation[] frames = new ResourceLocation[count];
        for (int i = 0; i < count; i++) {
            // pathPrefix is used as-is, relative to the trnightmare namespace. For example,
            // ("a/f", 5, 2) gives a/f5.png and a/f6.png.
            frames[i] = ResourceLocation.fromNamespaceAndPath("trnightmare",
                    pathPrefix + (startIndex + i) + ".png");
        }
        return frames;
    }

    /**
     * Returns the frame for the current count in {@code tickHolder} and advances it.
     * Moves on one frame every {@code ticksPerFrame} calls; the 2-arg overload defaults
     * to 4. Off the client it always returns frame 0 without advancing.
     */
    public static ResourceLocation pickAnimated(ResourceLocation[] frames, int[] tickHolder) {
        return pickAnimated(frames, tickHolder, 4);
    }

    /**
     * frames must be non-empty. tickHolder is a one-element array owned by the caller, so each
     * icon keeps its own counter.
     */
    public static ResourceLocation pickAnimated(ResourceLocation[] frames, int[] tickHolder, int ticksPerFrame) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return frames[0];
        }
        // A ticksPerFrame of 0 or less is treated as 1, which avoids division by zero.
        int speed = Math.max(1, ticksPerFrame);
        // Example with 3 frames at 4 ticks per frame: counts 0-3 show frame 0, 4-7 show frame 1,
        // 8-11 show frame 2, and 12 wraps back to frame 0.
        int frame = (tickHolder[0] / speed) % frames.length;
        // The counter advances after the pick, so the first call shows frame 0.
        tickHolder[0]++;
        return frames[frame];
    }
}
