// Stand-in for Tensura's INameEvolution: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template.subclass;

public interface INameEvolution {
}
