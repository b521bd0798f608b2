package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The seven magic-core metals. The tier parameterizes the shared {@link GolemCoreItem}
 * (color / chat color) and sets the capacities derived from config: the EP a core can hold,
 * the stat multiplier, the charge capacity and the creation cost.
 */
public enum GolemCoreTier {
    /**
     * Tier numbers must be unique. byTier looks them up, and the formulas use tier - 1, so tier 1
     * gets the base values.
     */
    LOW_MAGISTEEL(1, 0x7C8592, ChatFormatting.GRAY),
    HIGH_MAGISTEEL(2, 0x9AA8C0, ChatFormatting.WHITE),
    MITHRIL(3, 0x8FE0E8, ChatFormatting.AQUA),
    PURE_MAGISTEEL(4, 0xD8E4F4, ChatFormatting.BLUE),
    ORICHALCUM(5, 0xE8B048, ChatFormatting.GOLD),
    ADAMANTITE(6, 0x8E5AD8, ChatFormatting.LIGHT_PURPLE),
    HIHIIROKANE(7, 0xE84A3A, ChatFormatting.RED);

    private final int tier;
    private final int rgb;
    private final ChatFormatting style;

    GolemCoreTier(int tier, int rgb, ChatFormatting style) {
        this.tier = tier;
        this.rgb = rgb;
        this.style = style;
    }

    public int tier() {
        return tier;
    }

    public int rgb() {
        return rgb;
    }

    public ChatFormatting style() {
        return style;
    }

    /** Lang/registry id: {@code "hihiirokane"}. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("trnightmare.golemancy.tier." + id()).withStyle(style);
    }

    /** EP this tier's core can hold — the base EP grown geometrically per tier. */
    public double maxEp() {
        GolemancyConfig cfg = GolemancyConfig.get();
        // Growth is clamped to at least 1, so capacity never shrinks as tier rises; for example
        // base 1000 with growth 2 gives tier 3 a capacity of 4000.
        return cfg.coreBaseEp * Math.pow(Math.max(1.0, cfg.coreEpGrowth), tier - 1);
    }

    /** Stat multiplier: 1.0 at tier 1, growing linearly by the configured per-tier step. */
    public double statScale() {
        // A negative step counts as 0. With a step of 0.25, tier 5 gives 2.0.
        return 1.0 + Math.max(0.0, GolemancyConfig.get().statScalePerTier) * (tier - 1);
    }

    /** Max charge stored for this tier. */
    public double chargeCapacity() {
        // At least 1, for example 500 per tier gives tier 4 a capacity of 2000.
        return Math.max(1.0, GolemancyConfig.get().chargePerTier * tier);
    }

    /** Charge a construct costs to create at this tier. */
    public double creationCost() {
        // Floored at 0, so creating a construct never adds charge.
        return Math.max(0.0, GolemancyConfig.get().creationCostPerTier * tier);
    }

    /** Only the apex metal "awakens" (the foil shimmer); the lesser tiers stay plain. */
    public boolean canAwaken() {
        return this == HIHIIROKANE;
    }

    public static GolemCoreTier byTier(int tier) {
        for (GolemCoreTier t : values()) {
            if (t.tier == tier) return t;
        }
        // An unknown tier number falls back to the lowest tier, unlike byId, which returns null.
        return LOW_MAGISTEEL;
    }

    @Nullable
    public static GolemCoreTier byId(String id) {
        for (GolemCoreTier t : values()) {
            if (t.id().equals(id)) return t;
        }
        return null;
    }
}
