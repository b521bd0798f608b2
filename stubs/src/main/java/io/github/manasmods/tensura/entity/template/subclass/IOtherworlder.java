// Stand-in for Tensura's IOtherworlder: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template.subclass;

public interface IOtherworlder {
}
