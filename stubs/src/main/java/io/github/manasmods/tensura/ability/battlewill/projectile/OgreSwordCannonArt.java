// Stand-in for Tensura's OgreSwordCannonArt: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.battlewill.projectile;

public class OgreSwordCannonArt extends io.github.manasmods.tensura.ability.battlewill.Battlewill {
    public OgreSwordCannonArt() {}
}
