// Stand-in for Tensura's MaximumMagicBulletArt: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.battlewill.projectile;

public class MaximumMagicBulletArt extends io.github.manasmods.tensura.ability.battlewill.Battlewill {
    public MaximumMagicBulletArt() {}
}
