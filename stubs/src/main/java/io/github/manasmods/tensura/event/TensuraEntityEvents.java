// Stand-in for Tensura's TensuraEntityEvents: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.event;

public final class TensuraEntityEvents {
}
