/*
 * Defines the four method categories, each with an id, an icon item id and an RGB colour, plus a
 * translation key built from the id. methods() scans FlameMethod.values() and keeps those whose
 * ring() is this category, so membership comes only from FlameMethod's constructor arguments.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import java.util.ArrayList;
import java.util.List;

/**
 * Flame Alchemist's method categories, each with an icon and a colour.
 */
public enum FlameRing {
    //          id          icon                         colour
    IGNITE("ignite", "minecraft:flint_and_steel", 0xFF8A2A),
    CONTROL("control", "minecraft:campfire", 0xFFB347),
    OXYGEN("oxygen", "minecraft:glass_bottle", 0xBFE6FF),
    MASS("mass", "minecraft:fire_charge", 0xFF4A1A);

    private final String id;
    private final String icon;
    private final int color;

    FlameRing(String id, String icon, int color) {
        this.id = id;
        this.icon = icon;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public String icon() {
        return icon;
    }

    public int color() {
        return color;
    }

    public String langKey() {
        return "trnightmare.flame_alchemist.ring." + id;
    }

    /** The methods in this category, in declaration order. */
    public List<FlameMethod> methods() {
        // A fresh mutable list is built on each call, so callers can change it without affecting
        // the enum. It is empty if no method names this ring.
        List<FlameMethod> out = new ArrayList<>();
        for (FlameMethod method : FlameMethod.values()) {
            if (method.ring() == this) {
                out.add(method);
            }
        }
        return out;
    }
}
