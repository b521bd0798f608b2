// Stand-in for Tensura's AuraBulletRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.projectile.magic;

public class AuraBulletRenderer {
}
