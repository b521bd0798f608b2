// Stand-in for Tensura's MagicCircleVariant: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.variant;

public enum MagicCircleVariant {
    DEMON, EARTH, LIGHT, HOLY, FLAME, MISC, SPACE, WATER, DARK, NECROMANCY, ICE, LIGHTNING, WIND, EXPLOSION, GRAVITY, ENHANCEMENT, RECOVERY, MENTAL, ILLUSION, BARRIER;
}
