// Stand-in for Tensura's PossessionMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.aspectual.illusion;

public class PossessionMagic extends io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic {
    public PossessionMagic() { super(AspectualType.ILLUSION); }
}
