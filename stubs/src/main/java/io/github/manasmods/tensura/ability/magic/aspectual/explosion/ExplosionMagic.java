// Stand-in for Tensura's ExplosionMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.aspectual.explosion;

public class ExplosionMagic extends io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic {
    public ExplosionMagic() { super(AspectualType.EXPLOSION); }
}
