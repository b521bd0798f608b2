// Stand-in for Tensura's TensuraStats: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.registry;

public final class TensuraStats {
}
