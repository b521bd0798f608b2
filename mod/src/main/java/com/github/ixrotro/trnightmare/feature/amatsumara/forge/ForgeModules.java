package com.github.ixrotro.trnightmare.feature.amatsumara.forge;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The amatsumara "Black Forge" module registry: the TRIGGERS / EFFECTS / MODIFIERS an engraved item can
 * combine. Each module has {@code trnightmare.forge.module.<id>} / {@code .desc} lang keys, and the dispatch
 * in {@link ForgeEvents} interprets the {@code id}s.
 *
 * <p>Ids are the keys stored in {@link ForgeEngravings} NBT. Effects are applied via
 * {@code addEffect(instance, holderEntity)} so the holder is the effect's source.
 */
public final class ForgeModules {

    // ── Trigger ids (when the engraved module goes off) ────────────────────────────────────────────
    public static final String ON_HIT = "on_hit";       // holder strikes an opponent (damages them)
    public static final String ON_STRUCK = "on_struck"; // holder is struck by an opponent (takes damage)
    public static final String ON_KILL = "on_kill";     // holder kills an opponent

    private ForgeModules() {
    }

    public enum Kind {TRIGGER, EFFECT, MODIFIER}

    /** Which side an effect lands on. ENEMY = the opponent, SELF = the holder. */
    public enum Side {ENEMY, SELF}

    /**
     * One module's definition.
     *
     * @param id      stable storage key
     * @param kind    TRIGGER / EFFECT / MODIFIER
     * @param costItem the item consumed to engrave this module
     * @param costCount how many of {@code costItem}
     * @param side    where an EFFECT applies (ignored for triggers/modifiers)
     */
    public record Module(String id, Kind kind, int bit, Item costItem, int costCount, Side side) {
        public String nameKey() {
            // Lang key for the module's display name, e.g. "trnightmare.forge.module.leech".
            return "trnightmare.forge.module." + this.id;
        }

        public String descKey() {
            return "trnightmare.forge.module." + this.id + ".desc";
        }
    }

    // ── Triggers ───────────────────────────────────────────────────────────────────────────────────
    public static final List<Module> TRIGGERS = List.of(
            new Module(ON_HIT, Kind.TRIGGER, 0, Items.IRON_INGOT, 16, Side.SELF),
            new Module(ON_STRUCK, Kind.TRIGGER, 1, Items.IRON_INGOT, 16, Side.SELF),
            new Module(ON_KILL, Kind.TRIGGER, 2, Items.GOLD_INGOT, 16, Side.SELF));

    // ── Effects ────────────────────────────────────────────────────────────────────────────────────
    public static final List<Module> EFFECTS = List.of(
            new Module("corrode", Kind.EFFECT, 3, Items.FERMENTED_SPIDER_EYE, 8, Side.ENEMY),
            new Module("fray", Kind.EFFECT, 4, Items.FLINT, 16, Side.ENEMY),
            new Module("terrify", Kind.EFFECT, 5, Items.PHANTOM_MEMBRANE, 4, Side.ENEMY),
            new Module("bind", Kind.EFFECT, 6, Items.COBWEB, 8, Side.ENEMY),
            new Module("ward", Kind.EFFECT, 7, Items.IRON_BLOCK, 2, Side.SELF),
            new Module("empower", Kind.EFFECT, 8, Items.BLAZE_POWDER, 16, Side.SELF),
            new Module("mend", Kind.EFFECT, 9, Items.GLISTERING_MELON_SLICE, 8, Side.SELF),
            new Module("leech", Kind.EFFECT, 10, Items.GHAST_TEAR, 2, Side.SELF));

    // ── Modifiers ──────────────────────────────────────────────────────────────────────────────────
    public static final List<Module> MODIFIERS = List.of(
            new Module("swift", Kind.MODIFIER, 11, Items.REDSTONE, 32, Side.SELF),
            new Module("potent", Kind.MODIFIER, 12, Items.DIAMOND, 2, Side.SELF),
            new Module("lasting", Kind.MODIFIER, 13, Items.CLOCK, 1, Side.SELF),
            new Module("reliable", Kind.MODIFIER, 14, Items.LAPIS_LAZULI, 16, Side.SELF));

    /**
     * Returns the shared List.of lists, which cannot be modified.
     */
    public static List<Module> of(Kind kind) {
        return switch (kind) {
            case TRIGGER -> TRIGGERS;
            case EFFECT -> EFFECTS;
            case MODIFIER -> MODIFIERS;
        };
    }

    /** Finds a module by id across all three lists, or null. */
    @Nullable
    public static Module find(String id) {
        // Searches triggers, then effects, then modifiers, and the first id match wins.
        // ForgeEvents looks up effects here, so a trigger or modifier id stored as an effect still
        // resolves and then reaches the ignored default case in apply.
        for (Module m : TRIGGERS) {
            // A null id matches nothing and falls through to null.
            if (m.id.equals(id)) return m;
        }
        for (Module m : EFFECTS) {
            if (m.id.equals(id)) return m;
        }
        for (Module m : MODIFIERS) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    /**
     * True if the module combo is usable: both modules present, and {@code on_kill} is not paired with an
     * ENEMY-side effect (the opponent is already dead when it fires). All other combos are valid.
     */
    public static boolean compatible(@Nullable Module trigger, @Nullable Module effect) {
        if (trigger == null || effect == null) {
            return false;
        }
        // Only on_kill paired with an ENEMY-side effect is rejected. on_kill with SELF-side
        // effects such as mend or empower stays allowed.
        if (ON_KILL.equals(trigger.id()) && effect.side() == Side.ENEMY) {
            // on_kill fires after the opponent died; an enemy-side effect would have no living target
            return false;
        }
        // Any trigger with any effect is otherwise accepted. The arguments are not checked to be
        // of the TRIGGER or EFFECT kind.
        return true;
    }
}
