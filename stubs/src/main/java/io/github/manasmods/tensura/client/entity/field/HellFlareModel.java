// Stand-in for Tensura's HellFlareModel: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.field;

public class HellFlareModel {
}
