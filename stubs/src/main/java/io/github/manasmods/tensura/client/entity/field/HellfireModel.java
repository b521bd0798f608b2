// Stand-in for Tensura's HellfireModel: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.field;

public class HellfireModel {
}
