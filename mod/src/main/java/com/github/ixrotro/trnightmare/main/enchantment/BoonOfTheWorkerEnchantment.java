package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Boon of the Worker — inherent engravement that grants a chance to drop
 * one extra copy of the first non-empty harvest drop when a block is broken
 * with a pickaxe or axe.
 *
 * The extra drop is generated via Block.getDrops() and dropped alongside
 * the normal harvest drops. This enchantment does NOT use Fortune logic —
 * it simply rolls its own independent chance.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BoonOfTheWorkerEnchantment implements IInherentEngrave {

    // Chance (0.0–1.0) for an extra drop at each level (1–12).
    private static final float[] EXTRA_DROP_CHANCES = {
            0.01f, 0.04f, 0.07f, 0.10f, 0.13f, 0.15f,
            0.18f, 0.21f, 0.24f, 0.27f, 0.30f, 0.33f
    };

    private static final BoonOfTheWorkerEnchantment INSTANCE = new BoonOfTheWorkerEnchantment();

    private BoonOfTheWorkerEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "boon_of_the_worker");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("boon_of_the_worker",
                ItemTags.MINING_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    public int getMaxLevel(int level) {
        return 12;
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Client-side breaks return here, so the extra drop is spawned only on the server and the
        // ServerLevel cast below cannot fail.
        if (player == null || player.level().isClientSide) return;

        ItemStack tool = player.getMainHandItem();
        // Only pickaxes and axes qualify, even though create() admits any item in the
        // mining-enchantable tag.
        if (!(tool.getItem() instanceof PickaxeItem) && !(tool.getItem() instanceof AxeItem)) return;

        int level = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.BOON_OF_THE_WORKER, tool);
        // Level 0 means the tool lacks the engraving; levels above 12 are ignored so the table is
        // never indexed past its end.
        if (level <= 0 || level > EXTRA_DROP_CHANCES.length) return;

        // Chance rises with level: level 1 gives 0.01, level 12 gives 0.33.
        float chance = EXTRA_DROP_CHANCES[level - 1];
        // nextFloat is in [0, 1), so a roll above the chance skips; at level 3 (0.07) about 7% of
        // breaks pass.
        if (player.getRandom().nextFloat() > chance) return;

        ServerLevel levelWorld = (ServerLevel) player.level();
        BlockState state = event.getState();
        BlockPos pos = event.getPos();
        // A break that yields no normal drops gets no extra drop either.
        if (player.isCreative() || !state.canHarvestBlock(levelWorld, pos, player)) return;

        // Drops are rolled again here, independently of the normal harvest, so the extra stack can
        // differ from what actually fell.
        List<ItemStack> drops = Block.getDrops(state, levelWorld, pos, null, player, tool);
        for (ItemStack extraDrop : drops) {
            if (!extraDrop.isEmpty()) {
                // Only the first non-empty stack is spawned, with its whole count; the break stops
                // after one.
                Block.popResource(levelWorld, pos, extraDrop.copy());
                break;
            }
        }
    }
}
