package com.github.ixrotro.trnightmare.client.dev.studio;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * A single placed element of a scene: a preset drawn with its own anchor,
 * aim direction, and parameter values. Each element carries its own copy of
 * the parameter map, so editing one never changes another.
 */
public final class DevElement {
    public final String id;
    /** id of the preset this element draws. */
    public final String preset;
    public Vec3 anchor;
    /** aim direction. */
    public Vec3 facing;
    public boolean visible = true;
    /** live parameter values, see {@link DevParams}. */
    public final Map<String, String> values;

    public DevElement(String id, String preset, Vec3 anchor, Vec3 facing, Map<String, String> values) {
        this.id = id;
        this.preset = preset;
        this.anchor = anchor;
        this.facing = facing;
        // Copies the map, so the caller's map and other elements stay independent. copy() relies
        // on this.
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * DevParams wraps this live map without copying it, so reads see later edits.
     */
    public DevParams params() {
        return new DevParams(values);
    }

    public DevElement copy(String newId) {
        // anchor and facing are shared, but Vec3 is immutable. Only values needs its own copy,
        // which the constructor makes.
        var c = new DevElement(newId, preset, anchor, facing, values);
        c.visible = visible;
        return c;
    }

    public DevElement copy() {
        return copy(id);
    }
}
