/*
 * Grants the mod's dragon slayer advancements, under the trnightmare:dragon_slayer/ path, by
 * awarding their criteria from code. Callers pass a short name from the constants, and id() turns
 * it into a full id. award always grants ROOT before the named advancement, so the tab's root
 * entry is in place first. has counts an unloaded advancement as done, so checking has before
 * award skips ids the server doesn't know. syncOrigin reads the player's DragonSlayerOrigin state
 * and awards the origin-based entries the player qualifies for.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Dragon-slayer progression advancements ({@code trnightmare:dragon_slayer/…}), granted
 * here from code.
 */
public final class DragonSlayerAdvancements {
    /**
     * A static utility; it is never instantiated.
     */
    private DragonSlayerAdvancements() {}

    /**
     * Each constant is a path suffix for id(), not a full id.
     */
    public static final String ROOT = "root";
    public static final String RAISED_BY_A_DRAGON = "raised_by_a_dragon";
    public static final String IMPLANTED = "implanted";
    public static final String THIRD_GENERATION = "third_generation";
    public static final String DRAGON_SLAYER = "dragon_slayer";
    public static final String UNISON_RAID = "unison_raid";
    public static final String SECOND_ELEMENT = "second_element";
    public static final String DRAGON_FORCE = "dragon_force";
    public static final String SECRET_ART = "secret_art";
    public static final String EAT_YOUR_ELEMENT = "eat_your_element";
    public static final String GOD_SLAYER = "god_slayer";
    public static final String DEVIL_SLAYER = "devil_slayer";
    public static final String DIVINE_AURA = "divine_aura";
    public static final String DEVIL_SLAYER_MODE = "devil_slayer_mode";

    /**
     * For example, id(GOD_SLAYER) gives trnightmare:dragon_slayer/god_slayer.
     */
    public static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_slayer/" + name);
    }

    /** Server-side; no-op for non-players. Auto-grants the tab's root entry first. */
    public static void award(Entity entity, String name) {
        // Entities that aren't server players are ignored.
        if (entity instanceof ServerPlayer player) award(player, name);
    }

    public static void award(ServerPlayer player, String name) {
        // The root is skipped when it is itself the target, so it isn't granted twice.
        if (!ROOT.equals(name)) grant(player, ROOT);
        grant(player, name);
    }

    /** Whether the player has completed the advancement; also true when it isn't loaded. */
    public static boolean has(ServerPlayer player, String name) {
        AdvancementHolder holder = player.server.getAdvancements().get(id(name));
        // A missing holder returns true rather than false, so guards of the form "if has, return"
        // never try to award an unloaded advancement.
        return holder == null || player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Awards the origin-derived advancements the player qualifies for: root, second element,
     * and, per known element, raised by a dragon, implanted and third generation.
     */
    public static void syncOrigin(ServerPlayer player) {
        DragonElement primary = DragonSlayerOrigin.primary(player);
        // A player without a primary element gets none of these awards, not even the root.
        if (primary == null) return;
        if (!has(player, ROOT)) award(player, ROOT);
        if (DragonSlayerOrigin.secondary(player) != null && !has(player, SECOND_ELEMENT)) {
            award(player, SECOND_ELEMENT);
        }
        // Every element is scanned, but each advancement is given at most once: after the first
        // award, has returns true for the later elements.
        for (DragonElement element : DragonElement.values()) {
            if (!DragonSlayerOrigin.knows(player, element)) continue;
            if (DragonSlayerOrigin.hasSource(player, element, DragonSlayerOrigin.Source.KINSHIP)
                    && !has(player, RAISED_BY_A_DRAGON)) {
                award(player, RAISED_BY_A_DRAGON);
            }
            if (DragonSlayerOrigin.hasSource(player, element, DragonSlayerOrigin.Source.LACRIMA)
                    && !has(player, IMPLANTED)) {
                award(player, IMPLANTED);
            }
            if (DragonSlayerOrigin.generation(player, element) == DragonSlayerOrigin.Generation.THIRD
                    && !has(player, THIRD_GENERATION)) {
                award(player, THIRD_GENERATION);
            }
        }
    }

    /** Grants every remaining criterion of one advancement (silently; no-op if already done). */
    private static void grant(ServerPlayer player, String name) {
        AdvancementHolder holder = player.server.getAdvancements().get(id(name));
        if (holder == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        if (progress.isDone()) return;
        // The remaining criteria are copied first, so the loop does not walk the progress object
        // while award changes it.
        List<String> remaining = new ArrayList<>();
        progress.getRemainingCriteria().forEach(remaining::add);
        for (String criterion : remaining) {
            // The advancement completes once its last remaining criterion is awarded.
            player.getAdvancements().award(holder, criterion);
        }
    }

}
