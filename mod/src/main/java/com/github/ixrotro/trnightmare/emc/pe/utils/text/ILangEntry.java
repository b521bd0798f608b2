package com.github.ixrotro.trnightmare.emc.pe.utils.text;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;

/**
 * @apiNote Meant for classes that are not Enums. If the class is an Enum use {@link IHasEnumNameTranslationKey}.
 */
public interface ILangEntry extends IHasTranslationKey {

    /**
     * Arguments go through smartTranslate; the no-argument form uses plain translate.
     */
    default MutableComponent translate(Object... args) {
        return TextComponentUtil.smartTranslate(getTranslationKey(), args);
    }

    default MutableComponent translate() {
        return TextComponentUtil.translate(getTranslationKey());
    }

    /**
     * Colored variants wrap the translated result in the given formatting.
     */
    default MutableComponent translateColored(ChatFormatting color, Object... args) {
        return TextComponentUtil.build(color, translate(args));
    }

    default MutableComponent translateColored(ChatFormatting color) {
        return TextComponentUtil.build(color, translate());
    }
}
