/*
 * Defines the godly engraving and three effects for it. A behavior registered under
 * trnightmare:godly gives foil and adds a fixed 20-damage hit when a sword or axe with the
 * engraving attacks. A server tick handler scans every equipment slot of every living entity and
 * marks damageable godly stacks unbreakable. A block-break handler replaces a player's normal
 * break with manual removal. Drops are then rolled as if the main-hand tool had Fortune 10.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.NotNull;

@EventBusSubscriber(modid = "trnightmare")
public final class GodlyEnchantment implements IInherentEngrave {

    static {

        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "godly");
        // As with the other engravings, INSTANCE is read only when the behavior is invoked, after
        // initialization.
        EngravingBehaviors.register(_id, new EngravingBehavior() {

            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                GodlyEnchantment.INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }

            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return GodlyEnchantment.INSTANCE.shouldHasFoilImpl(stack);
            }

        });

    }

    //Used for the static initializer block
    private static final GodlyEnchantment INSTANCE = new GodlyEnchantment();
    private GodlyEnchantment() {
    }

    ///
    /// Methods
    ///

    public static Enchantment create() {
        return EngravingEnchantment.create("godly", net.minecraft.tags.ItemTags.DURABILITY_ENCHANTABLE, 10,
                EquipmentSlotGroup.ANY);
    }

    ///
    /// Impl
    ///

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    /**
     * The extra hit needs a living target, a positive level, and a sword or axe. Its damage is a
     * flat 20, independent of level and base damage.
     */
    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        if (!(target instanceof LivingEntity livingTarget)) return;
        if (level <= 0) return;
        if (!(stack.getItem() instanceof SwordItem) && !(stack.getItem() instanceof AxeItem)) return;
        // A player attacker gets a player-attack source so the hit is credited to the player.
        // Other attackers get a mob-attack source.
        if (attacker instanceof Player player) {
            livingTarget.hurt(attacker.damageSources().playerAttack(player), 20.0F);
        }
        else {
            livingTarget.hurt(attacker.damageSources().mobAttack(attacker), 20.0F);
        }

    }

    /**
     * Empty or non-damageable stacks are skipped. Others get both unbreakable marks rewritten
     * every tick they are held or worn.
     */
    public void onTick(@NotNull LivingEntity entity, @NotNull ItemStack stack, @NotNull EquipmentSlot slot, int level) {
        if (!stack.isEmpty() && stack.isDamageableItem()) {
            CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
            tag.putBoolean("Unbreakable", true);
            ItemStackDataCompat.applyTag(stack, tag);
            stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        }
    }

    /**
     * Forwards each tick to {@link #onTick} for every held or worn stack with the engraving.
     */
    @SubscribeEvent
    public static void onHolderTick(EntityTickEvent.Post event) {
        // Runs only on the server and only for living entities.
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()) return;
        // Covers both hands and every armor slot. Each engraved stack is handled on its own.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            int level = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GODLY, stack);
            if (level > 0) INSTANCE.onTick(entity, stack, slot, level);
        }
    }

    @SubscribeEvent
    public static void onBreakWithGodly(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // A null player is guarded against before anything else.
        if (player == null || player.level().isClientSide()) return;

        ItemStack tool = player.getMainHandItem();
        if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GODLY, tool) <= 0) {
            return;
        }

        // The client side has already returned, so the level is a server level here.
        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        // A break that yields no normal drops is left to go on as it is.
        if (player.isCreative() || !state.canHarvestBlock(level, pos, player)) return;

        // Cancelling stops the normal break. The block is then removed, and its drops produced, by
        // the steps below.
        event.setCanceled(true);

        // The block entity is read before removal. After setBlock it would already be gone.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // UPDATE_SUPPRESS_DROPS keeps the removal from dropping items, so only the drops rolled
        // below appear.
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);

        level.levelEvent(2001, pos, Block.getId(state));

        // Fortune goes on a copy, so the player's real tool is not enchanted.
        ItemStack simulatedTool = tool.copy();
        Holder<Enchantment> fortune = level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(net.minecraft.world.item.enchantment.Enchantments.FORTUNE);

        // Fortune matters only for blocks whose loot tables use it.
        simulatedTool.enchant(fortune, 10);

        // The block entity captured before removal is passed, so its contents enter the loot roll.
        List<ItemStack> drops = Block.getDrops(state, level, pos, blockEntity, player, simulatedTool);

        for (ItemStack drop : drops) {
            // Each drop is copied before it is spawned at the block's position.
            Block.popResource(level, pos, drop.copy());
        }

        // Runs the block's after-break hook with an empty tool. The false argument keeps
        // experience from being dropped.
        state.spawnAfterBreak(level, pos, ItemStack.EMPTY, false);
    }

}
