// Stand-in for Tensura's GluttonyMistModel: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.misc;

public class GluttonyMistModel {
}
