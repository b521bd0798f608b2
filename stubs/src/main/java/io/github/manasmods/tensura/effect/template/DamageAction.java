// Stand-in for Tensura's DamageAction: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.template;

public interface DamageAction {
}
