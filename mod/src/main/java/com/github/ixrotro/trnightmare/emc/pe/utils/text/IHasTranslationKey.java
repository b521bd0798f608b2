/*
 * Exposes a translation key. The nested interface lets an enum satisfy NeoForge's TranslatableEnum
 * by translating that key, so implementers only supply getTranslationKey.
 */
package com.github.ixrotro.trnightmare.emc.pe.utils.text;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.TranslatableEnum;

import org.jetbrains.annotations.NotNull;

public interface IHasTranslationKey {

    String getTranslationKey();

    interface IHasEnumNameTranslationKey extends IHasTranslationKey, TranslatableEnum {

        @NotNull
        @Override
        default Component getTranslatedName() {
            return TextComponentUtil.translate(getTranslationKey());
        }
    }
}
