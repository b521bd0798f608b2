// Stand-in for Tensura's TensuraCustomData: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.registry.data;

public final class TensuraCustomData {
}
