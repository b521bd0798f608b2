// Stand-in for Tensura's DarkEightPalmsArt: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.battlewill.projectile;

public class DarkEightPalmsArt extends io.github.manasmods.tensura.ability.battlewill.Battlewill {
    public DarkEightPalmsArt() {}
}
