// Stand-in for Tensura's MagicUtils: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic;

public final class MagicUtils {
}
