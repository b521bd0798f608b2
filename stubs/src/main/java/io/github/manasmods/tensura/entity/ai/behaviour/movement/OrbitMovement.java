// Stand-in for Tensura's OrbitMovement: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.ai.behaviour.movement;

public class OrbitMovement {
}
