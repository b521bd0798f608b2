/*
 * Builds a fixed, ordered registry of spellcraft tree nodes once, during class initialization,
 * keyed by node id in insertion order. Each node sits in a display lane that has a colour and
 * translation keys, and it has a column position, a cost and a list of prerequisite ids. Schools,
 * forms, types, elements, power and capacity nodes are written out here, while shape, modifier and
 * path nodes are generated from SpellTechnique, SpellModifiers and SpellPath values. Callers look
 * a node up by id, walk every node in registration order, or fetch one lane sorted by column.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class SpellTree {

    public enum Lane {
        SCHOOLS("schools", 0xFF8A6BFF),
        FORMS("forms", 0xFF3FD1FF),
        SHAPES("shapes", 0xFF4FB8D8),
        TYPES("types", 0xFF6BFF9A),
        ELEMENTS("elements", 0xFFFF6A9A),
        POWER("power", 0xFFFFC85A),
        CAPACITY("capacity", 0xFFB0B8D0),
        ARCANE("arcane", 0xFFC86BFF),
        PROJECTILE("projectile", 0xFF6FD4FF),
        IMPACT("impact", 0xFFFF8A26),
        AFFLICTION("affliction", 0xFFFF5A6E),
        SUPPORT("support", 0xFF5FE38A),
        UTILITY("utility", 0xFFFFE35A),
        CELESTIAL("celestial", 0xFF9AB8FF),
        LOST_PAGES("lost_pages", 0xFFC8B48A),
        ANALYSIS("analysis", 0xFFD8A0FF),
        PATHS("paths", 0xFFE8C060);

        private final String id;
        private final int color;

        Lane(String id, int color) {
            this.id = id;
            this.color = color;
        }

        public int color() {
            return color;
        }

        /**
         * For example, SCHOOLS gives "trnightmare.spellcraft.lane.schools", and descKey() appends
         * ".desc" to that.
         */
        public String key() {
            return "trnightmare.spellcraft.lane." + id;
        }

        public String descKey() {
            return key() + ".desc";
        }
    }

    public enum Kind {
        ROOT,
        SCHOOL,
        FORM,
        TYPE,
        ELEMENT,
        POWER,
        SPELL_SLOTS,
        MODIFIER_SLOTS,
        MODIFIER,
        CAPSTONE
    }

    public static final String ROOT = "root";

    /**
     * amount carries a count only for power and capacity nodes: power_3, power_4 and power_5 carry
     * 3, 4 and 5, spell-slot nodes carry 2 and modifier-slot nodes carry 1. It is zero elsewhere,
     * and modifier is set only for MODIFIER nodes built from SpellModifiers.
     */
    public record Node(String id, Kind kind, @Nullable Lane lane, int column, int cost,
                       List<String> requires, int amount, @Nullable SpellModifier modifier) {

        /**
         * Modifier nodes reuse the modifier's own translation keys, so the tree and the modifier
         * show the same name and description text.
         */
        public String key() {
            return modifier != null
                    ? modifier.key()
                    : "trnightmare.spellcraft.node." + id;
        }

        public String descKey() {
            return modifier != null ? modifier.descKey() : key() + ".desc";
        }

        /**
         * An empty requires list on any non-root node means "hangs off root", so school_spiritual
         * resolves to [root]. The root keeps its empty list, which keeps it from requiring itself.
         */
        public List<String> prerequisites() {
            return requires.isEmpty() && kind != Kind.ROOT ? List.of(ROOT) : requires;
        }

        @Nullable
        public Lane lane() {
            return lane;
        }

        @Nullable
        public SpellModifier modifier() {
            return modifier;
        }
    }

    /**
     * LinkedHashMap keeps registration order for all(). Adding an id a second time replaces the
     * node but keeps the slot where that id was first added.
     */
    private static final Map<String, Node> NODES = new LinkedHashMap<>();

    static {

        // Root is registered first so it leads iteration order; its lane is null, so lane(...)
        // with a real lane never returns it.
        add(new Node(ROOT, Kind.ROOT, null, 0, 0, List.of(), 0, null));

        add(node("school_spiritual", Kind.SCHOOL, Lane.SCHOOLS, 1, 2, 0));
        add(node("school_holy",      Kind.SCHOOL, Lane.SCHOOLS, 2, 3, 0,
                "school_spiritual"));
        add(node("school_nuclear",   Kind.SCHOOL, Lane.SCHOOLS, 3, 5, 0,
                "school_holy"));
        add(node("school_true_dragon", Kind.SCHOOL, Lane.SCHOOLS, 4, 8, 0,
                "school_nuclear"));

        // These three list no prerequisite, so prerequisites() roots them directly even though
        // they sit in column 2.
        add(node("school_dragon_slayer", Kind.SCHOOL, Lane.SCHOOLS, 2, 4, 0));
        add(node("school_god_slayer",    Kind.SCHOOL, Lane.SCHOOLS, 2, 4, 0));
        add(node("school_devil_slayer",  Kind.SCHOOL, Lane.SCHOOLS, 2, 4, 0));

        add(node("form_beam", Kind.FORM, Lane.FORMS, 1, 2, 0));

        add(node("form_burst", Kind.FORM, Lane.FORMS, 2, 2, 0, "form_beam"));

        add(node("form_field", Kind.FORM, Lane.FORMS, 3, 3, 0, "form_burst"));

        add(node("form_sigil", Kind.FORM, Lane.FORMS, 3, 3, 0, "form_burst"));

        add(node("anchor_seek", Kind.FORM, Lane.FORMS, 2, 2, 0, "form_beam"));

        add(node("anchor_marked", Kind.FORM, Lane.FORMS, 3, 3, 0, "anchor_seek"));

        // Only techniques flagged for spellcraft become nodes; each supplies its own column, cost
        // and prerequisite ids, and all land in the SHAPES lane as FORM nodes.
        for (SpellTechnique shape : SpellTechnique.values()) {
            if (shape.spellcraft()) {
                add(node(shape.node(), Kind.FORM, Lane.SHAPES, shape.column(), shape.treeCost(), 0,
                        shape.requires()));
            }
        }

        add(node("type_defensive", Kind.TYPE, Lane.TYPES, 1, 1, 0));
        add(node("type_utility",   Kind.TYPE, Lane.TYPES, 2, 1, 0, "type_defensive"));

        add(node("element_lightning", Kind.ELEMENT, Lane.ELEMENTS, 1, 2, 0));
        add(node("element_ice",       Kind.ELEMENT, Lane.ELEMENTS, 1, 2, 0));
        add(node("element_corrosion", Kind.ELEMENT, Lane.ELEMENTS, 1, 2, 0));
        add(node("element_sound",     Kind.ELEMENT, Lane.ELEMENTS, 2, 3, 0, "element_lightning"));
        add(node("element_gravity",   Kind.ELEMENT, Lane.ELEMENTS, 2, 3, 0, "element_ice"));
        add(node("element_poison",    Kind.ELEMENT, Lane.ELEMENTS, 2, 2, 0, "element_corrosion"));

        add(node("element_holy", Kind.ELEMENT, Lane.ELEMENTS, 2, 4, 0));

        add(node("element_black_lightning", Kind.ELEMENT, Lane.ELEMENTS, 3, 5, 0,
                "element_lightning", "element_sound"));

        add(node("element_black_flame", Kind.ELEMENT, Lane.ELEMENTS, 3, 5, 0, "element_poison"));

        add(node("element_curse", Kind.ELEMENT, Lane.ELEMENTS, 4, 8, 0, "element_black_flame"));

        add(node("power_3", Kind.POWER, Lane.POWER, 1, 2, 3));
        add(node("power_4", Kind.POWER, Lane.POWER, 2, 4, 4, "power_3"));
        add(node("power_5", Kind.POWER, Lane.POWER, 3, 8, 5, "power_4"));

        add(node("slots_1", Kind.SPELL_SLOTS, Lane.CAPACITY, 1, 2, 2));
        add(node("modslot_1", Kind.MODIFIER_SLOTS, Lane.CAPACITY, 2, 3, 1, "slots_1"));
        add(node("slots_2", Kind.SPELL_SLOTS, Lane.CAPACITY, 3, 4, 2, "modslot_1"));
        add(node("modslot_2", Kind.MODIFIER_SLOTS, Lane.CAPACITY, 4, 6, 1, "slots_2"));

        // Modifier nodes take lane, column, cost and prerequisites from the modifier itself and
        // keep a reference to it for key lookup.
        for (SpellModifier modifier : SpellModifiers.all()) {
            add(new Node(modifier.nodeId(), Kind.MODIFIER, modifier.lane(), modifier.column(),
                    modifier.cost(), modifier.requires(), 0, modifier));
        }

        // column is shared by both loops: with N paths, capstones fill columns 1..N at cost 6, and
        // masteries fill N+1..2N at cost 10, each mastery requiring its own path's capstone.
        int column = 1;
        for (SpellPath path : SpellPath.values()) {
            add(node(path.capstone(), Kind.CAPSTONE, Lane.PATHS, column++, 6, 0,
                    path.requirement()));
        }

        for (SpellPath path : SpellPath.values()) {
            add(node(path.mastery(), Kind.CAPSTONE, Lane.PATHS, column++, 10, 0,
                    path.capstone()));
        }
    }

    /**
     * With no requires arguments this yields an empty list, which prerequisites() then turns into
     * the root.
     */
    private static Node node(String id, Kind kind, Lane lane, int column, int cost, int amount,
                             String... requires) {
        return new Node(id, kind, lane, column, cost, List.of(requires), amount, null);
    }

    private static void add(Node node) {
        NODES.put(node.id(), node);
    }

    @Nullable
    public static Node get(String id) {
        return NODES.get(id);
    }

    public static Collection<Node> all() {
        return Collections.unmodifiableCollection(NODES.values());
    }

    /**
     * Scans every node and builds a new mutable list on each call. List.sort is stable, so nodes
     * sharing a column keep registration order, e.g. element_lightning, element_ice,
     * element_corrosion in column 1.
     */
    public static List<Node> lane(Lane lane) {
        List<Node> nodes = new ArrayList<>();
        for (Node node : NODES.values()) {
            if (node.lane() == lane) {
                nodes.add(node);
            }
        }
        nodes.sort(Comparator.comparingInt(Node::column));
        return nodes;
    }

    private SpellTree() {}
}
