package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.ArcaneSlayerConfig;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The slayer categories. When exclusive categories are enabled in the config, an entity that holds one category may
 * not take up another.
 */
public enum SlayerCategory {
    DRAGON,
    GOD,
    DEVIL;

    /** The lowercase id used in lang keys. */
    public String id() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public MutableComponent displayName() {
        return Component.translatable("trnightmare.slayer.category." + this.id());
    }

    /** Every category this entity currently holds: dragon if it is a dragonslayer, plus those of its known arcane elements. */
    public static Set<SlayerCategory> held(LivingEntity entity) {
        Set<SlayerCategory> out = EnumSet.noneOf(SlayerCategory.class);
        // Several arcane elements may share a category; the set keeps each category once.
        if (DragonSlayerTraits.isSlayer(entity)) out.add(DRAGON);
        for (ArcaneSlayerElement element : ArcaneSlayerElement.values())
            if (ArcaneSlayerOrigin.knows(entity, element)) out.add(element.category());
        return out;
    }

    /**
     * A category {@code entity} holds other than {@code wanted}, or {@code null} if it may proceed or categories are
     * not exclusive.
     */
    @Nullable
    public static SlayerCategory conflict(LivingEntity entity, SlayerCategory wanted) {
        // With exclusivity off there is never a conflict, whatever is held.
        if (!ArcaneSlayerConfig.get().Origin.exclusiveCategories) return null;
        // The EnumSet iterates in declaration order, so with several other categories the first in
        // DRAGON, GOD, DEVIL order is reported. Holding only the wanted category is no conflict.
        for (SlayerCategory held : held(entity))
            if (held != wanted) return held;
        return null;
    }

    /** The refusal shown when {@code wanted} is blocked by an already held category. */
    public static Component refusal(SlayerCategory held, SlayerCategory wanted) {
        // The lang key follows the wanted category; the held category's name is passed as its
        // argument.
        return Component.translatable("trnightmare.slayer.category.refused." + wanted.id(), held.displayName());
    }
}
