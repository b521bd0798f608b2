// Stand-in for Tensura's SetRandomFlyAndWalkTarget: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.ai.behaviour.path;

public class SetRandomFlyAndWalkTarget {
}
