// Stand-in for Tensura's ReinforcedBarrierMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.aspectual.barrier;

public class ReinforcedBarrierMagic extends io.github.manasmods.tensura.ability.magic.aspectual.barrier.BarrierMagic {
    public ReinforcedBarrierMagic() { super(); }
}
