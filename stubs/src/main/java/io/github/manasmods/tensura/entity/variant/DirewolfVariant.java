// Stand-in for Tensura's DirewolfVariant: the direwolf kinds with their ids.
package io.github.manasmods.tensura.entity.variant;

public enum DirewolfVariant {
    DIREWOLF, STAR_WOLF, TEMPEST_WOLF, TEMPEST_STAR_WOLF;

    public int getId() { return ordinal(); }
    public static DirewolfVariant byId(int id) { DirewolfVariant[] v = values(); return v[Math.floorMod(id, v.length)]; }
}
