// Stand-in for Tensura's IFlying: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template.subclass;

public interface IFlying {
}
