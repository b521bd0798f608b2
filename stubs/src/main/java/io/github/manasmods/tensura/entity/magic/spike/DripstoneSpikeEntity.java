// Stand-in for Tensura's DripstoneSpikeEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.spike;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DripstoneSpikeEntity extends io.github.manasmods.tensura.entity.magic.spike.PillarEntity {
    public DripstoneSpikeEntity(EntityType<? extends DripstoneSpikeEntity> type, Level level) { super(type, level); }

    public DripstoneSpikeEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DRIPSTONE_SPIKE.get(), level);
        setOwner(owner);
    }

    private int extendingTick;
    public void setExtendingTick(int ticks) { extendingTick = ticks; }
}
