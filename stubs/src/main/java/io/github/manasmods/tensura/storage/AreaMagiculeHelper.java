// Stand-in for Tensura's AreaMagiculeHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.storage;

public final class AreaMagiculeHelper {
}
