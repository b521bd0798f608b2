package com.github.ixrotro.trnightmare.feature.nation;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * How two nations stand towards each other.
 */
public enum NationRelation {

    NEUTRAL(ChatFormatting.GRAY),
    TRADE(ChatFormatting.AQUA),
    ALLY(ChatFormatting.GREEN),
    WAR(ChatFormatting.RED);

    private final ChatFormatting color;

    NationRelation(ChatFormatting color) {
        this.color = color;
    }

    public String key() {
        // Locale.ROOT keeps translation keys stable whatever the server's default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translated relation name in the relation's colour. */
    public Component displayName() {
        return Component.translatable("trnightmare.nation.relation." + key()).withStyle(color);
    }

    /** Translated proposal text for this relation. */
    public Component proposalName() {
        return Component.translatable("trnightmare.nation.proposal." + key());
    }

    /** True for trade and alliance. */
    public boolean friendly() {
        return this == TRADE || this == ALLY;
    }

    /**
     * Matching ignores case. A null or unknown name gives NEUTRAL rather than failing.
     */
    public static NationRelation byName(String name) {
        for (NationRelation relation : values()) {
            if (relation.name().equalsIgnoreCase(name)) {
                return relation;
            }
        }
        return NEUTRAL;
    }
}
