// Stand-in for Tensura's TensuraBehaviourHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.ai.behaviour;

public final class TensuraBehaviourHelper {
}
