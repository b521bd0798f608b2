/*
 * Multiplies drops for a main-hand weapon carrying the greedy engraving. When a mob dies to a
 * player, or a player breaks a block, each drop is duplicated once per engraving level. Both
 * static event handlers read that level through getGreedyLevel, and the static initializer
 * registers a foil behavior under the greedy id. Mob copies are added to the event's own drop
 * list, while block copies are recomputed and popped into the world beside the normal drops.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Enchantment of Greedy
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GreedyEnchantment implements IInherentEngrave {
    private static final GreedyEnchantment INSTANCE = new GreedyEnchantment();

    private GreedyEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("greedy", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    /**
     * Returns 0 when the stack lacks the engraving, which both handlers treat as no effect.
     */
    public static int getGreedyLevel(ItemStack stack) {
        return EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GREEDY, stack);
    }

    @SubscribeEvent
    public static void onMobDrops(LivingDropsEvent event) {
        // Uses the causing entity rather than the direct one, so a kill by a player's projectile
        // also counts. The bonus still follows whatever the player holds in the main hand.
        if (!(event.getSource().getEntity() instanceof Player player))
            return; // Must be killed by a player

        ItemStack weapon = player.getMainHandItem();
        int level = getGreedyLevel(weapon);
        if (level <= 0) return;

        // Snapshot the drops first, because the loop below adds to the live list and would
        // otherwise also duplicate its own copies.
        List<ItemEntity> originalDrops = new ArrayList<>(event.getDrops());

        // Example: at level 2, one drop of 3 items gains two more entities of 3, leaving 9 items
        // in total.
        for (int i = 0; i < level; i++) {
            for (ItemEntity drop : originalDrops) {
                ItemStack copy = drop.getItem().copy();
                if (!copy.isEmpty()) {
                    event.getDrops().add(new ItemEntity(
                            event.getEntity().level(),
                            drop.getX(), drop.getY(), drop.getZ(),
                            copy
                    ));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        var player = event.getPlayer();
        // Client-side breaks stop here, which the ServerLevel cast below relies on.
        if (player == null || player.level().isClientSide) return;

        var tool = player.getMainHandItem();
        int level = getGreedyLevel(tool);
        if (level <= 0) return;

        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        var world = event.getLevel();

        // A break that yields no normal drops gets no extra drops either.
        if (player.isCreative() || !state.canHarvestBlock(world, pos, player)) return;

        // ServerLevel cast required
        List<ItemStack> drops = Block.getDrops(state, (ServerLevel) world, pos, null, player, tool);

        // The extra drops come from a separate loot roll, so random yields may differ from the
        // normal break's drops. That one roll is popped level times as separate copies.
        for (int i = 0; i < level; i++) {
            for (ItemStack drop : drops) {
                if (!drop.isEmpty()) {
                    Block.popResource((Level) world, pos, drop.copy());
                }
            }
        }
    }

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "greedy");
        // Registered under trnightmare:greedy so the engraving always renders with glint.
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }
}
