// Stand-in for Tensura's OverlayHandler: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.handler.client;

public final class OverlayHandler {
}
