// Stand-in for Tensura's SubordinateFollowOwner: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.ai.behaviour.path;

public class SubordinateFollowOwner {
}
