// Stand-in for Tensura's SubordinateHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util;

public final class SubordinateHelper {
}
