// Stand-in for Tensura's RenderHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util.client;

public final class RenderHelper {
}
