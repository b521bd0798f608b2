package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.entity.demon.DemonHeartEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * A demon's heart, dropped when a demon is slain. Used on a block it is set down as a
 * {@link DemonHeartEntity}; enough hearts gathered together summon Baruja.
 */
public class DemonHeartItem extends Item {
    public DemonHeartItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Vec3 at = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        DemonHeartEntity.place(level, at, context.getRotation(), context.getPlayer());
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
