// Stand-in for Tensura's PlayerLikeModel: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.human;

public class PlayerLikeModel {
}
