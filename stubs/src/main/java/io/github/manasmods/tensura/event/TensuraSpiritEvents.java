// Stand-in for Tensura's TensuraSpiritEvents: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.event;

public final class TensuraSpiritEvents {
}
