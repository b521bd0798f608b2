// Stand-in for Tensura's MagicCircleRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.circle;

public class MagicCircleRenderer {
}
