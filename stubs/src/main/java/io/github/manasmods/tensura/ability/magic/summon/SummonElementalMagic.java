// Stand-in for Tensura's SummonElementalMagic: summons an elemental spirit of one level.
package io.github.manasmods.tensura.ability.magic.summon;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

public class SummonElementalMagic extends Magic {
    private final SpiritualMagic.SpiritLevel summonLevel;

    public SummonElementalMagic(SpiritualMagic.SpiritLevel summonLevel) { super(MagicType.SUMMONING); this.summonLevel = summonLevel; }
    public SummonElementalMagic() { this(SpiritualMagic.SpiritLevel.LESSER); }

    public SpiritualMagic.SpiritLevel getSummonLevel() { return summonLevel; }
}
