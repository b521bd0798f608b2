// Stand-in for Tensura's SummonElementalMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.summon;

public class SummonElementalMagic extends io.github.manasmods.tensura.ability.magic.Magic {
    public SummonElementalMagic() { super(MagicType.SUMMONING); }
}
