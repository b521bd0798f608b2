// Stand-in for Tensura's CloneRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.human;

public class CloneRenderer {
}
