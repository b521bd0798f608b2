package com.github.ixrotro.trnightmare.emc.pe.api.capabilities;

import com.github.ixrotro.trnightmare.emc.pe.api.ItemInfo;

import java.math.BigInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A player's transmutation knowledge: the items learned and the EMC stored. */
public interface IKnowledgeProvider {

    boolean hasKnowledge(ItemInfo info);

    /** False when the item was already known. */
    boolean addKnowledge(ItemInfo info);

    BigInteger getEmc();

    void sync(ServerPlayer player);

    /** Empty stacks are never known. */
    default boolean hasKnowledge(ItemStack stack) {
        return !stack.isEmpty() && hasKnowledge(ItemInfo.fromStack(stack));
    }

    default boolean addKnowledge(ItemStack stack) {
        return !stack.isEmpty() && addKnowledge(ItemInfo.fromStack(stack));
    }
}
