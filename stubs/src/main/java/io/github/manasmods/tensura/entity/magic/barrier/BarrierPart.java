// Stand-in for Tensura's BarrierPart: one piece of a barrier, pointing back at it.
package io.github.manasmods.tensura.entity.magic.barrier;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class BarrierPart extends TensuraProjectile {
    private @Nullable BarrierEntity barrier;

    public BarrierPart(EntityType<? extends BarrierPart> type, Level level) { super(type, level); }

    public @Nullable BarrierEntity getBarrier() { return barrier; }
    public void setBarrier(@Nullable BarrierEntity barrier) { this.barrier = barrier; }
}
