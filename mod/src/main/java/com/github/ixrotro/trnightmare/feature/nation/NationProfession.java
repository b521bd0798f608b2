/*
 * Five nation professions, each with a chat color applied to its translated name, keys taken from
 * the lowercase enum name, and a case-insensitive lookup from key back to the constant.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Nation profession; its name and description are lang keys under
 * {@code trnightmare.nation.profession.<name>}.
 */
public enum NationProfession {
    SMITH(ChatFormatting.GRAY),
    ALCHEMIST(ChatFormatting.LIGHT_PURPLE),
    SCHOLAR(ChatFormatting.BLUE),
    WARDEN(ChatFormatting.DARK_GREEN),
    MERCHANT(ChatFormatting.GOLD);

    private final ChatFormatting color;

    NationProfession(ChatFormatting color) {
        this.color = color;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        // Only the name is colored; description returns an unstyled translatable line.
        return Component.translatable("trnightmare.nation.profession." + key()).withStyle(color);
    }

    public Component description() {
        return Component.translatable("trnightmare.nation.profession." + key() + ".description");
    }

    @Nullable
    public static NationProfession byKey(@Nullable String key) {
        // A null or empty key returns null, and so does an unknown one; matching ignores case, so
        // "Smith" finds SMITH.
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (NationProfession profession : values()) {
            if (profession.key().equalsIgnoreCase(key)) {
                return profession;
            }
        }
        return null;
    }
}
