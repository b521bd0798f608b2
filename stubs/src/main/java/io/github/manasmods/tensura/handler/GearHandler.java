// Stand-in for Tensura's GearHandler: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.handler;

public final class GearHandler {
}
