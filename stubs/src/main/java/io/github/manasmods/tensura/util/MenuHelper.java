// Stand-in for Tensura's MenuHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util;

public final class MenuHelper {
}
