/*
 * Turns the player's main-hand item into its smelted product at once, one item per key press. A
 * config chance can double the output. Each smelt adds a mastery point, and the result goes into
 * the inventory or drops at the player's feet. Learning and acquisition both require base max
 * magicule strictly above the configured EP requirement.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SmelterSkill extends Skill {

	/**
	 * Fetched once when the class initializes; every method reads through this one reference.
	 */
	public static final NightmareExtraSkillConfig.Smelter CONFIG =
			ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Smelter;

	public SmelterSkill() {
		super(SkillType.EXTRA);
	}

	@Override
	public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
		return CONFIG.mpAcquirement;
	}

	@Override
	public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
		// The comparison is strict: magicule equal to epRequirement fails the check.
		return EnergyHelper.getBaseMaxMagicule(entity) > CONFIG.epRequirement;
	}

	@Override
	public boolean checkAcquiringRequirement(Player entity, double newEP) {
		// Applies the same base-max-magicule test as canLearnSkill.
		return EnergyHelper.getBaseMaxMagicule(entity) > CONFIG.epRequirement;
	}

	@Override
	public void onPressed(ManasSkillInstance instance, LivingEntity living, int keyNumber, int mode) {
		// Presses by non-player entities do nothing.
		if (living instanceof Player) {
			Player player = (Player) living;
			ItemStack smeltingItem = player.getMainHandItem();
			// Rolls 1 to 100 inclusive. With doubleChance 25, rolls 1 to 25 double the output, a
			// 25% chance. A value of 0 never doubles and 100 always does. The roll happens even
			// when the held item cannot be smelted.
			int chance = living.getRandom().nextInt(100) + 1;
			int stackInt = 1;
			if (chance <= CONFIG.doubleChance) {
				stackInt = 2;
			}
			// The item sets in these blocks do not overlap, so at most one block runs per press.
			// An empty or unlisted item matches none, so nothing is consumed and no mastery is
			// added.
			if (smeltingItem.is(Items.IRON_ORE) || smeltingItem.is(Items.DEEPSLATE_IRON_ORE)
					|| smeltingItem.is(Items.RAW_IRON)) {
				// Only one item leaves the stack per press, whatever its size.
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.IRON_INGOT);
				stack.setCount(stackInt);
				// addItem returns false when the stack did not fully fit, and the part left over
				// is dropped at the player.
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.RAW_IRON_BLOCK)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.IRON_INGOT);
				// Raw blocks give stackInt plus 8: 9 ingots normally, 10 on a doubling roll (not
				// 18).
				stack.setCount(stackInt + 8);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.GOLD_ORE) || smeltingItem.is(Items.DEEPSLATE_GOLD_ORE)
					|| smeltingItem.is(Items.NETHER_GOLD_ORE) || smeltingItem.is(Items.RAW_GOLD)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.GOLD_INGOT);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.RAW_GOLD_BLOCK)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.GOLD_INGOT);
				stack.setCount(stackInt + 8);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			// Each remaining block follows the single-item pattern, producing stackInt units of
			// its output.
			if (smeltingItem.is(Items.COAL_ORE) || smeltingItem.is(Items.DEEPSLATE_COAL_ORE)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.COAL);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.DIAMOND_ORE) || smeltingItem.is(Items.DEEPSLATE_DIAMOND_ORE)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.DIAMOND);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.COPPER_ORE) || smeltingItem.is(Items.DEEPSLATE_COPPER_ORE)
					|| smeltingItem.is(Items.RAW_COPPER)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.COPPER_INGOT);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.RAW_COPPER_BLOCK)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.COPPER_INGOT);
				stack.setCount(stackInt + 8);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.EMERALD_ORE) || smeltingItem.is(Items.DEEPSLATE_EMERALD_ORE)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.EMERALD);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.NETHER_QUARTZ_ORE)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.QUARTZ);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.LAPIS_ORE) || smeltingItem.is(Items.DEEPSLATE_LAPIS_ORE)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.LAPIS_LAZULI);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			if (smeltingItem.is(Items.REDSTONE_ORE) || smeltingItem.is(Items.DEEPSLATE_REDSTONE_ORE)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.REDSTONE);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
			// Ancient debris gives netherite scrap, doubled by the same roll.
			if (smeltingItem.is(Items.ANCIENT_DEBRIS)) {
				smeltingItem.shrink(1);
				addMasteryPoint(instance, living);
				ItemStack stack = new ItemStack(Items.NETHERITE_SCRAP);
				stack.setCount(stackInt);
				if (!player.addItem(stack))
					player.drop(stack, false);
			}
		}
	}
}
