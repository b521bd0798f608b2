/*
 * Defines the item rewards for each raid type and grants them to a player. grant rolls each
 * ItemReward on its own: it is skipped when a random float exceeds its chance, and otherwise a
 * stack of min to max items is placed in the inventory or dropped. The daemon table alone adds one
 * magic tome, chosen uniformly from whichever ids in a fixed list resolve to registered skills.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Reward loot tables for each raid type. */
final class RaidRewardTables {

    /**
     * Ids are resolved on each grant; one that fails to parse or is not registered is skipped
     * without error.
     */
    private static final List<String> DAEMON_TOME_POOL = List.of(
            "tensura:fire_storm",
            "tensura:icicle_rain",
            "tensura:thunder_orb",
            "tensura:tornado_blade",
            "tensura:recovery",
            "tensura:sleep_mist",
            "tensura:freeze",
            "tensura:ice_breaker",
            "tensura:dimensional_cutter",
            "tensura:full_recovery",
            "tensura:fire_lance",
            "tensura:ice_blizzard",
            "tensura:thunder_rain",
            "tensura:wind_gust",
            "tensura:summon_daemon"
    );

    /**
     * Each entry is item, min, max and a chance from 0 to 1; 0.0015 is a 0.15% roll.
     */
    static final RewardTable DAEMON_RAID = new RewardTable(List.of(
            new ItemReward(() -> TensuraMobDropItems.DAEMON_ESSENCE.get(), 1, 4, 0.90F),
            new ItemReward(() -> NightmareMobDrops.SOUL_ESSENCE.get(), 1, 2, 0.50F),
            new ItemReward(() -> NightmareMobDrops.ELDER_ESSENCE.get(), 1, 1, 0.0015F)));

    static final RewardTable HUMAN_RAID = new RewardTable(List.of(
            new ItemReward(() -> NightmareMobDrops.HOLY_ESSENCE.get(), 2, 5, 0.75F)));

    static final RewardTable DIREWOLF_RAID = new RewardTable(List.of(
            new ItemReward(() -> NightmareMobDrops.SOUL_ESSENCE.get(), 1, 3, 1.00F),
            new ItemReward(() -> NightmareMobDrops.LIFE_ESSENCE.get(), 1, 2, 0.65F),
            new ItemReward(() -> NightmareMobDrops.HOLY_ESSENCE.get(), 2, 5, 0.75F)));

    static final RewardTable MONSTER_RAID = new RewardTable(List.of(
            new ItemReward(() -> NightmareMobDrops.SOUL_ESSENCE.get(), 1, 2, 0.85F),
            new ItemReward(() -> NightmareMobDrops.LIFE_ESSENCE.get(), 1, 2, 0.60F),
            new ItemReward(() -> NightmareMobDrops.HOLY_ESSENCE.get(), 1, 3, 0.70F),
            new ItemReward(() -> TensuraMobDropItems.CHARYBDIS_CORE.get(), 1, 1, 0.04F)));

    private RaidRewardTables() {
    }

    static void grant(ServerPlayer player, RewardTable table, RandomSource random) {
        for (ItemReward reward : table.items()) {
            // nextFloat is in [0, 1), so a chance of 1.00 always passes and 0.90 passes about 90%
            // of rolls.
            if (random.nextFloat() > reward.chance()) {
                continue;
            }
            // Both bounds are inclusive: min 2 and max 5 give nextInt(4), which is 0 to 3, so 2 to
            // 5 items. The range requires max >= min; equal bounds always yield min.
            int count = reward.min() + random.nextInt(reward.max() - reward.min() + 1);
            ItemStack stack = new ItemStack(reward.item().get(), count);
            // If the stack doesn't fit in the inventory, drop it at the player's feet.
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
        }

        // An identity comparison, so only this exact DAEMON_RAID constant earns a tome, not a
        // table with equal contents.
        if (table == DAEMON_RAID) {
            ItemStack tome = randomDaemonTomeItem(random);
            // An empty stack, returned when no pool id resolves, is neither added nor dropped.
            if (!tome.isEmpty() && !player.addItem(tome)) {
                player.drop(tome, false);
            }
        }
    }

    private static ItemStack randomDaemonTomeItem(RandomSource random) {
        List<ManasSkill> magic = new ArrayList<>();
        for (String id : DAEMON_TOME_POOL) {
            ResourceLocation skillId = ResourceLocation.tryParse(id);
            if (skillId == null) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) {
                magic.add(skill);
            }
        }
        if (magic.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Each resolved skill has equal odds regardless of its place in the pool.
        ManasSkill randomMagic = magic.get(random.nextInt(magic.size()));
        return MagicTomeItem.createForMagic(randomMagic);
    }

    record ItemReward(Supplier<Item> item, int min, int max, float chance) {
    }

    record RewardTable(List<ItemReward> items) {
    }
}
