/*
 * Defines the labyrinth floor modifiers and converts between an int mask and the modifiers it
 * names. Each constant's bit is one shifted left by its ordinal. The static of decodes a mask by
 * testing every constant in declaration order, and the static severity sums the weights of that
 * decoded list. title and description build translation keys from the id.
 */
package com.github.ixrotro.trnightmare.world.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Labyrinth floor modifiers. A set of modifiers is stored as a bitmask, one
 * bit per constant by ordinal; each modifier carries a severity weight and a
 * display color.
 */
public enum LabyrinthModifier {
    MAGICULE_DROUGHT("magicule_drought", 1, ChatFormatting.AQUA),
    BATTLEWILL_LOCK("battlewill_lock", 2, ChatFormatting.GOLD),
    MAGIC_LOCK("magic_lock", 2, ChatFormatting.LIGHT_PURPLE),
    SKILL_LOCK("skill_lock", 2, ChatFormatting.YELLOW),
    ENGRAVE_LOCK("engrave_lock", 2, ChatFormatting.DARK_AQUA),
    SEALED_SKILLS("sealed_skills", 1, ChatFormatting.DARK_PURPLE),
    HUNTED("hunted", 2, ChatFormatting.DARK_RED),
    TIME_LIMIT("time_limit", 1, ChatFormatting.RED);

    /**
     * Cached once so that of does not copy the values() array on every call.
     */
    private static final LabyrinthModifier[] ALL = values();

    private final String id;
    private final int severity;
    private final ChatFormatting color;

    LabyrinthModifier(String id, int severity, ChatFormatting color) {
        this.id = id;
        this.severity = severity;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public int severity() {
        return severity;
    }

    public ChatFormatting color() {
        return color;
    }

    /**
     * The bit position follows declaration order, so reordering or inserting constants changes the
     * meaning of any stored mask; TIME_LIMIT, eighth, is 1 << 7 = 128.
     */
    public int bit() {
        return 1 << ordinal();
    }

    public boolean in(int mask) {
        return (mask & bit()) != 0;
    }

    /** Battlewill, magic and skill locks count as lock modifiers. */
    public boolean isLock() {
        return this == BATTLEWILL_LOCK || this == MAGIC_LOCK || this == SKILL_LOCK;
    }

    public MutableComponent title() {
        // For HUNTED the key is "trnightmare.labyrinth.modifier.hunted", colored dark red.
        return Component.translatable("trnightmare.labyrinth.modifier." + id).withStyle(color);
    }

    public MutableComponent description() {
        return Component.translatable("trnightmare.labyrinth.modifier." + id + ".desc").withStyle(ChatFormatting.GRAY);
    }

    /**
     * Bits above the last ordinal are ignored and mask 0 gives an empty list; mask 5 (bits 0 and
     * 2) gives MAGICULE_DROUGHT, MAGIC_LOCK.
     */
    public static List<LabyrinthModifier> of(int mask) {
        final var out = new ArrayList<LabyrinthModifier>();
        for (final var modifier : ALL) {
            if (modifier.in(mask)) out.add(modifier);
        }
        return out;
    }

    /**
     * Mask 5 sums 1 + 2 = 3; an empty mask gives 0.
     */
    public static int severity(int mask) {
        int total = 0;
        for (final var modifier : of(mask)) total += modifier.severity;
        return total;
    }
}
