package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.gear.TwinBladeItem;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Kanshou & Bakuya: replace both hands with projected copies of the twin swords. Any projected
 * twins already in the inventory are removed first; the previous hand items are stowed in the
 * inventory, or dropped if they do not fit.
 */
public final class KanshouBakuya {

	private KanshouBakuya() {
	}

	public static boolean summon(ManasSkillInstance instance, Player player) {
		// Only the server summons; the client reports failure and changes nothing.
		if (player.level().isClientSide()) return false;
		var inventory = player.getInventory();
		// Clears earlier projections from every slot first, so repeated summons never pile up
		// twins.
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (projectedTwin(inventory.getItem(slot))) {
				inventory.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
			}
		}

		long now = player.level().getGameTime();
		// Both blades share one owner UUID and one timestamp.
		var kanshou = TraceProjection.project(new net.minecraft.world.item.ItemStack(NightmareTools.KANSHOU.get()), 4, player.getUUID(), now);
		var bakuya = TraceProjection.project(new net.minecraft.world.item.ItemStack(NightmareTools.BAKUYA.get()), 4, player.getUUID(), now);
		// Read before the hands are overwritten; these are the only references to the old items.
		var oldMain = player.getMainHandItem();
		var oldOff = player.getOffhandItem();

		player.setItemInHand(InteractionHand.MAIN_HAND, kanshou);
		player.setItemInHand(InteractionHand.OFF_HAND, bakuya);
		// Stowed only after both hands hold the twins, so add() cannot place an old item back into
		// the selected hotbar slot.
		stow(player, oldMain);
		stow(player, oldOff);
		inventory.setChanged();

		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.6F);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8F, 1.3F);
		player.displayClientMessage(Component.translatable("trnightmare.trace.kanshou_bakuya")
				.withStyle(ChatFormatting.GOLD), true);
		return true;
	}

	private static boolean projectedTwin(ItemStack stack) {
		return stack.getItem() instanceof TwinBladeItem && TraceProjection.projected(stack);
	}

	/** Keep what was wielded: inventory if it fits, ground if not. Empty stacks and projected
	 *  twins are not kept. */
	private static void stow(Player player, ItemStack stack) {
		// A projected twin is discarded, never kept.
		if (stack.isEmpty() || projectedTwin(stack)) return;
		// add() shrinks the stack by what fits; only the remainder is dropped.
		if (!player.getInventory().add(stack)) player.drop(stack, false);
	}
}
