// Stand-in for Tensura's InvalidateNeutralAttackTarget: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.ai.behaviour.attack;

public class InvalidateNeutralAttackTarget {
}
