/*
 * Declares one item handler per dye colour, plus calls that sync a chosen set of colours, or every
 * colour, to a ServerPlayer.
 */
package com.github.ixrotro.trnightmare.emc.pe.api.capabilities;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;

public interface IAlchBagProvider {

    /**
     * Marked NotNull, so callers need no null check on the handler.
     */
    @NotNull
    IItemHandler getBag(@NotNull DyeColor color);

    void sync(@NotNull ServerPlayer player, @NotNull Set<DyeColor> colors);

    void syncAllBags(@NotNull ServerPlayer player);
}
