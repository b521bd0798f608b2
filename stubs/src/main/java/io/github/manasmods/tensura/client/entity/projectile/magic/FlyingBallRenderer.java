// Stand-in for Tensura's FlyingBallRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.projectile.magic;

public class FlyingBallRenderer {
}
