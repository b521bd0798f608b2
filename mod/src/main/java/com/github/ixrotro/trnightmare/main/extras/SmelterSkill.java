/*
 * Turns one ore or raw-metal item from the player's main hand into its smelted product when the
 * skill key is pressed, with a random chance of a doubled yield. Learning or acquiring the skill
 * needs the entity's base maximum magicules to exceed the configured EP threshold, and acquiring
 * it costs the configured magicule amount. Each press that matches a listed item consumes one of
 * it and adds one mastery point. The product goes into the inventory, or is dropped at the player
 * if it does not fit.
 */
package com.github.ixrotro.trnightmare.main.extras;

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
     * The config object is fetched from the registry once, at class initialisation, and shared by
     * every instance of the skill; its fields are read on each call below.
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
        // The comparison is strict, so an entity whose base maximum magicules equal epRequirement
        // exactly cannot learn the skill.
        return EnergyHelper.getBaseMaxMagicule(entity) > CONFIG.epRequirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Same test as canLearnSkill; the newEP argument is not used, so only the entity's current
        // base maximum counts.
        return EnergyHelper.getBaseMaxMagicule(entity) > CONFIG.epRequirement;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity living, int keyNumber, int mode) {
        // Only players are handled, since the code reads the main hand and inserts the result into
        // the player's inventory.
        if (!(living instanceof Player player)) return;

        ItemStack smeltingItem = player.getMainHandItem();
        // The roll is uniform over 1 to 100 inclusive.
        int chance = living.getRandom().nextInt(100) + 1;
        int stackInt = 1;

        // The yield doubles when the roll is above doubleChance, so the odds of two items are (100
        // - doubleChance) in 100. For example, doubleChance 70 doubles on rolls 71 to 100, which
        // is 30 rolls out of 100. A value of 100 or more never doubles, and 0 or less always does.
        if (chance > CONFIG.doubleChance) stackInt = 2;

        // Base yield of 1 or 2, used by every branch below.
        int finalStackInt = stackInt;
        // The branches are separate if statements, not else-if, but their item sets do not
        // overlap. At most one branch matches a given main-hand stack, so one press consumes at
        // most one item. An unlisted item is left untouched and earns no mastery.
        if (smeltingItem.is(Items.IRON_ORE) || smeltingItem.is(Items.DEEPSLATE_IRON_ORE) || smeltingItem.is(Items.RAW_IRON)) {
            // Shrinking the held stack itself removes the consumed item from the player's hand.
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.IRON_INGOT);
            stack.setCount(finalStackInt);
            // When addItem reports the stack could not be placed, it is dropped in the world at
            // the player instead of being lost.
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.RAW_IRON_BLOCK)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.IRON_INGOT);
            // A raw block yields the base 1 or 2 plus 8, giving 9 ingots normally and 10 on a
            // doubled roll.
            stack.setCount(finalStackInt + 8);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.GOLD_ORE) || smeltingItem.is(Items.DEEPSLATE_GOLD_ORE) || smeltingItem.is(Items.NETHER_GOLD_ORE) || smeltingItem.is(Items.RAW_GOLD)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.GOLD_INGOT);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.RAW_GOLD_BLOCK)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.GOLD_INGOT);
            stack.setCount(finalStackInt + 8);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.COAL_ORE) || smeltingItem.is(Items.DEEPSLATE_COAL_ORE)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.COAL);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.DIAMOND_ORE) || smeltingItem.is(Items.DEEPSLATE_DIAMOND_ORE)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.DIAMOND);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.COPPER_ORE) || smeltingItem.is(Items.DEEPSLATE_COPPER_ORE) || smeltingItem.is(Items.RAW_COPPER)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.COPPER_INGOT);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.RAW_COPPER_BLOCK)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.COPPER_INGOT);
            stack.setCount(finalStackInt + 8);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.EMERALD_ORE) || smeltingItem.is(Items.DEEPSLATE_EMERALD_ORE)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.EMERALD);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.NETHER_QUARTZ_ORE)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.QUARTZ);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.LAPIS_ORE) || smeltingItem.is(Items.DEEPSLATE_LAPIS_ORE)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.LAPIS_LAZULI);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        if (smeltingItem.is(Items.REDSTONE_ORE) || smeltingItem.is(Items.DEEPSLATE_REDSTONE_ORE)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.REDSTONE);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        // Ancient debris yields scrap rather than an ingot, with the same single or doubled count
        // as the ores.
        if (smeltingItem.is(Items.ANCIENT_DEBRIS)) {
            smeltingItem.shrink(1);
            addMasteryPoint(instance, living);
            ItemStack stack = new ItemStack(Items.NETHERITE_SCRAP);
            stack.setCount(finalStackInt);
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }
    }
}
