/*
 * Lists the seven Alchemist method groups, each with an id for lookup and language keys, an icon
 * item id and a colour. methods() derives a group's members by scanning AlchemyMethod, so the list
 * order follows that enum's declaration order. For example, RECONSTRUCT yields REPAIR, REBUILD,
 * FORTIFY, INSCRIBE. byId returns null when no id matches.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import java.util.ArrayList;
import java.util.List;

/** Every Alchemist type. */
public enum AlchemyType {
    EARTH("earth", "minecraft:mossy_cobblestone", 0xB58A5A),
    BODY("body", "minecraft:iron_ingot", 0xC8D2DC),
    DECONSTRUCT("deconstruct", "minecraft:tnt", 0xE0604C),
    RECONSTRUCT("reconstruct", "minecraft:anvil", 0x6FD48A),
    MATERIAL("material", "minecraft:amethyst_shard", 0xB98CFF),
    FORBIDDEN("forbidden", "minecraft:ender_eye", 0x7FD4FF),
    BUILD("build", "minecraft:bricks", 0xE0B060);

    private final String id;

    private final String icon;

    /**
     * A 0xRRGGBB value with no alpha byte, for example 0xE0604C for DECONSTRUCT.
     */
    private final int color;

    AlchemyType(String id, String icon, int color) {
        this.id = id;
        this.icon = icon;
        this.color = color;
    }

    public String id() { return id; }

    public String icon() { return icon; }

    public int color() { return color; }

    public String langKey() {
        return "trnightmare.alchemist.type." + id;
    }

    /** The type's methods in ordinal order. */
    public List<AlchemyMethod> methods() {
        List<AlchemyMethod> out = new ArrayList<>();
        // Builds a new list on each call, so callers can change it without affecting the enum.
        for (AlchemyMethod m : AlchemyMethod.values()) if (m.type() == this) out.add(m);
        return out;
    }

    public static AlchemyType byId(String id) {
        for (AlchemyType t : values()) if (t.id.equals(id)) return t;
        return null;
    }
}
