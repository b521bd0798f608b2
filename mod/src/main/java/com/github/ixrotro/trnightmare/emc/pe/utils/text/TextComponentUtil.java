package com.github.ixrotro.trnightmare.emc.pe.utils.text;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds the translated and coloured text the language entries hand out.
 */
public final class TextComponentUtil {
    private TextComponentUtil() {
    }

    public static MutableComponent translate(String key) {
        return Component.translatable(key);
    }

    /**
     * A translation with arguments; arguments that carry text (text holders and language entries)
     * are passed as their component.
     */
    public static MutableComponent smartTranslate(String key, Object... args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof IHasTextComponent holder) converted[i] = holder.getTextComponent();
            else if (arg instanceof ILangEntry entry) converted[i] = entry.translate();
            else converted[i] = arg;
        }
        return Component.translatable(key, converted);
    }

    public static MutableComponent build(ChatFormatting color, Component component) {
        return component.copy().withStyle(color);
    }
}
