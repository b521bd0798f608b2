// Stand-in for Tensura's ScreenHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util.client;

public final class ScreenHelper {
}
