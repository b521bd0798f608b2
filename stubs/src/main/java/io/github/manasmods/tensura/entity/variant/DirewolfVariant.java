// Stand-in for Tensura's DirewolfVariant: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.variant;

public enum DirewolfVariant {
    TEMPEST_STAR_WOLF, TEMPEST_WOLF, DIREWOLF, STAR_WOLF;
}
