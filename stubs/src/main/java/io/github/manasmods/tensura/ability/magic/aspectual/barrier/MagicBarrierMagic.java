// Stand-in for Tensura's MagicBarrierMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.aspectual.barrier;

public class MagicBarrierMagic extends io.github.manasmods.tensura.ability.magic.aspectual.barrier.BarrierMagic {
    public MagicBarrierMagic() { super(); }
}
