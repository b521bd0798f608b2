// Stand-in for Tensura's AttributeHandler: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.handler;

public final class AttributeHandler {
}
