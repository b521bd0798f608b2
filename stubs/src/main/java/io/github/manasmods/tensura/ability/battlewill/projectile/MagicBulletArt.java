// Stand-in for Tensura's MagicBulletArt: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.battlewill.projectile;

public class MagicBulletArt extends io.github.manasmods.tensura.ability.battlewill.Battlewill {
    public MagicBulletArt() {}
}
