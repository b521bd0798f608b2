// Stand-in for Tensura's SummoningMagic: magic that summons an entity of type T.
package io.github.manasmods.tensura.ability.magic.summon;

import io.github.manasmods.tensura.ability.magic.Magic;
import net.minecraft.world.entity.LivingEntity;

public abstract class SummoningMagic<T extends LivingEntity> extends Magic {
    public SummoningMagic() { super(MagicType.SUMMONING); }
}
