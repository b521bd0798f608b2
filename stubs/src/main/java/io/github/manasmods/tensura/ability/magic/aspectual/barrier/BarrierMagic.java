// Stand-in for Tensura's BarrierMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.aspectual.barrier;

public class BarrierMagic extends io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic {
    public BarrierMagic() { super(AspectualType.BARRIER); }
}
