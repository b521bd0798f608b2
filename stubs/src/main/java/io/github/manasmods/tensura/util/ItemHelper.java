// Stand-in for Tensura's ItemHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util;

public final class ItemHelper {
}
