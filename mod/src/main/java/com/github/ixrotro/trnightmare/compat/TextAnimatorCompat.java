/*
 * Bridges to the TextAnimator mod by detecting and stripping its inline effect tags in text. On a
 * client with that mod loaded, it swaps a skill's name for its translatable animated lang entry
 * and forces white RGB on text that carries tags. Client-only checks combine the physical
 * distribution with ModList, so elsewhere callers get back the stub or fallback color they passed
 * in. animatedLangKey builds the key that hasAnimatedLang probes through ClientAccess.
 */
package com.github.ixrotro.trnightmare.compat;

import com.github.ixrotro.trnightmare.client.ClientAccess;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * TextAnimator integration: effect-tag detection and stripping, and client-only animated skill names.
 */
public final class TextAnimatorCompat {
    public static final String MOD_ID = "textanimator";

    /** Animated lang key for the Astral Light skill name. */
    public static final String ASTRAL_ANIMATED_LANG = "trnightmare.skill.astral_light.animated";

    /**
     * RGB only, with no alpha byte; used as the text color of animated names.
     */
    private static final int EFFECT_DRAW_COLOR = 0xFFFFFF;

    /**
     * Matches opening or closing tags for the listed effect names, case-insensitively, with
     * optional whitespace after '<' and any attributes up to '>'. Because [^>]* absorbs the rest
     * of the word, "<RAINBOW f=2>" and "</wave>" both match.
     */
    private static final Pattern EFFECT_TAG = Pattern.compile(
            "<\\s*/?(?:typewriter|wiggle|wave|rainb|neon|grad|bounce|fade|glitch|pend|pulse|shadow|shake|swing|turb)[^>]*>",
            Pattern.CASE_INSENSITIVE
    );

    private TextAnimatorCompat() {
    }

    /**
     * For example, trnightmare:astral_light gives "trnightmare.skill.astral_light.animated", and
     * slashes in a path become dots, so a:foo/bar gives "a.skill.foo.bar.animated".
     */
    public static String animatedLangKey(ResourceLocation skillId) {
        return skillId.getNamespace()
                + ".skill."
                + skillId.getPath().replace('/', '.')
                + ".animated";
    }

    public static boolean hasAnimatedLang(ResourceLocation skillId) {
        // The dist check runs first, so ClientAccess is reached only on the physical client.
        return FMLEnvironment.dist == Dist.CLIENT
                && ClientAccess.langKeyExists(animatedLangKey(skillId));
    }

    public static MutableComponent astralLightDisplayName(MutableComponent stub) {
        return skillAnimatedDisplayName(stub, ResourceLocation.fromNamespaceAndPath("trnightmare", "astral_light"));
    }

    public static MutableComponent skillAnimatedDisplayName(MutableComponent stub, ResourceLocation skillId) {
        // Each fallback returns the caller's stub unchanged.
        if (!useOnClient() || skillId == null) {
            return stub;
        }
        String key = animatedLangKey(skillId);
        if (!hasAnimatedLang(skillId)) {
            return stub;
        }
        return Component.translatable(key)
                .withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(EFFECT_DRAW_COLOR)));
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static boolean useOnClient() {
        return FMLEnvironment.dist == Dist.CLIENT && isLoaded();
    }

    public static boolean hasEffectTags(String text) {
        // The cheap '<' scan skips the regex for text that cannot hold a tag.
        return text != null
                && text.indexOf('<') >= 0
                && EFFECT_TAG.matcher(text).find();
    }

    public static boolean hasEffectTags(Component component) {
        return component != null && hasEffectTags(component.getString());
    }

    public static String stripEffectTags(String text) {
        // Null and empty input both yield "".
        if (text == null || text.isEmpty()) {
            return "";
        }
        return EFFECT_TAG.matcher(text).replaceAll("");
    }

    /** Keeps the alpha of {@code fallbackArgb} but forces white RGB when the text carries effect tags. */
    public static int effectSafeColor(Component text, int fallbackArgb) {
        if (!useOnClient() || !hasEffectTags(text)) {
            return fallbackArgb;
        }
        // For example, a fallback of 0x80336699 becomes 0x80FFFFFF, keeping the alpha byte and
        // setting RGB to white.
        return 0x00FFFFFF | (fallbackArgb & 0xFF000000);
    }
}
