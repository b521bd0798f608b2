// Stand-in for Tensura's TensuraDataComponents: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.registry.item.misc;

public final class TensuraDataComponents {
}
