/*
 * A global loot modifier that filters generated loot in place, dropping each stack that
 * ContentGroups.itemDisabled matches. Its conditions come from the shared LootModifier codec
 * fields, and codec() returns CODEC so the modifier can be decoded and encoded.
 */
package com.github.ixrotro.trnightmare.feature.content;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Strips disabled items out of generated loot.
 */
public class ContentLootModifier extends LootModifier {

    /**
     * Decodes only the base conditions via codecStart, so the modifier's data carries no fields of
     * its own.
     */
    public static final MapCodec<ContentLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(inst -> codecStart(inst).apply(inst, ContentLootModifier::new));

    public ContentLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Mutates and returns the same list; an empty list passes through unchanged.
        generatedLoot.removeIf(ContentGroups::itemDisabled);
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
