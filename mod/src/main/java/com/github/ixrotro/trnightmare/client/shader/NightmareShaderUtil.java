/*
 * Thin wrappers around the game renderer's single post-processing effect slot. They load a
 * full-screen post chain by resource location, either directly, from a fixed preset, or from a
 * short text alias. They also clear that slot and report what it holds. Since the renderer keeps
 * one current effect, loading a preset takes the place of whatever chain was active.
 * shadersAvailable only forwards to ShaderCompat.
 */
package com.github.ixrotro.trnightmare.client.shader;

import com.github.ixrotro.trnightmare.client.blackhole.compat.ShaderCompat;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

public final class NightmareShaderUtil {
    private NightmareShaderUtil() {}

    /**
     * Each constant maps to a post-chain JSON in the trnightmare namespace, e.g. LIMITLESS_RED
     * becomes trnightmare:shaders/post/limitless_red.json.
     */
    public enum Preset {
        LIMITLESS_BLUE("shaders/post/limitless_blue.json"),
        LIMITLESS_RED("shaders/post/limitless_red.json"),
        LIMITLESS_INFINITY("shaders/post/limitless_infinity.json"),
        LIMITLESS_PURPLE("shaders/post/limitless_purple.json"),
        LIMITLESS_UNLIMITED_VOID("shaders/post/limitless_unlimited_void.json");

        private final ResourceLocation location;

        Preset(String path) {
            this.location = ResourceLocation.fromNamespaceAndPath("trnightmare", path);
        }

        public ResourceLocation location() {
            return location;
        }
    }

    public static boolean shadersAvailable() {
        return ShaderCompat.shadersEnabled();
    }

    public static boolean loadPreset(Preset preset) {
        return load(preset.location());
    }

    /**
     * The key is lowercased with Locale.ROOT so matching ignores case and the default locale, e.g.
     * "VOID" becomes "void" and loads the unlimited void preset. An unknown key returns false and
     * leaves the current effect as it was. A null key throws.
     */
    public static boolean loadBoundlessPreset(String key) {
        String normalized = key.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "blue", "limitless_blue" -> loadPreset(Preset.LIMITLESS_BLUE);
            case "red", "limitless_red" -> loadPreset(Preset.LIMITLESS_RED);
            case "infinity", "limitless_infinity" -> loadPreset(Preset.LIMITLESS_INFINITY);
            case "purple", "limitless_purple" -> loadPreset(Preset.LIMITLESS_PURPLE);
            case "void", "unlimited_void", "limitless_unlimited_void" -> loadPreset(Preset.LIMITLESS_UNLIMITED_VOID);
            default -> false;
        };
    }

    /**
     * Returns true whenever loadEffect returns normally; a RuntimeException thrown while building
     * the chain is caught and reported as false.
     */
    public static boolean load(ResourceLocation shader) {
        try {
            Minecraft.getInstance().gameRenderer.loadEffect(shader);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static void clear() {
        Minecraft.getInstance().gameRenderer.shutdownEffect();
    }

    /**
     * Only checks whether a chain is held, not whether it came from a preset here.
     */
    public static boolean isActive() {
        return Minecraft.getInstance().gameRenderer.currentEffect() != null;
    }

    /**
     * Null when no post effect is loaded.
     */
    @Nullable
    public static PostChain current() {
        return Minecraft.getInstance().gameRenderer.currentEffect();
    }
}
