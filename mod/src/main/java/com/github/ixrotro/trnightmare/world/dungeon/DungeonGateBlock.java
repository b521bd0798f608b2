/*
 * Defines a block that players can walk into and that hands each server-side, non-spectator player
 * inside it to DungeonManager.touchGate, together with the level and the block's position. Every
 * placed block also gets a DungeonGateBlockEntity through newBlockEntity.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The dungeon gate: an unbreakable, walk-through portal surface (rendered like an end portal by
 * {@link DungeonGateBlockEntity}). A player stepping into it is handed to
 * {@link DungeonManager#touchGate}, which enters the tower's dungeon or sends the player home.
 */
public class DungeonGateBlock extends Block implements EntityBlock {

    public DungeonGateBlock() {
        // A destroy strength of -1 makes the block unbreakable by mining, the huge explosion
        // resistance keeps blasts from removing it, and PushReaction.BLOCK stops pistons from
        // moving it.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .noCollission()
                .lightLevel(state -> 15)
                .strength(-1.0F, 3600000.0F)
                .noLootTable()
                .sound(SoundType.GLASS)
                .pushReaction(PushReaction.BLOCK));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty shape lets players walk into the block's space instead of standing on top of
        // it.
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // entityInside runs on each tick an entity overlaps the block, so touchGate can be called
        // repeatedly while the player stays inside.
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer player && !player.isSpectator()) {
            DungeonManager.touchGate(player, server, pos);
        }
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DungeonGateBlockEntity(pos, state);
    }
}
