// Stand-in for Tensura's PrayingPathBlockEntity: a block entity holding an amount of EP.
package io.github.manasmods.tensura.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PrayingPathBlockEntity extends BlockEntity {
    private double ep;

    public PrayingPathBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public double getEP() { return ep; }
    public void setEP(double ep) { this.ep = ep; setChanged(); }
}
