/*
 * Gives items to a raid participant by rolling reward tables and returns how many items were
 * handed over. `grant` repeats a roll of the shared table plus the faction's table, found through
 * `table`. Daemon raids may add a random magic tome on each roll, and champions get a crystal
 * bonus and one more faction roll. `rollTable` filters each entry by tier window and chance, picks
 * a count and scales it by tier. Every stack goes through `give`, which skips empty or disabled
 * items and drops what the inventory won't accept.
 */
package com.github.ixrotro.trnightmare.feature.worldraid;

import com.github.ixrotro.trnightmare.feature.content.ContentGroups;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Item rewards handed out to world raid participants, rolled from a common table
 * and a per-faction table.
 */
final class WorldRaidRewards {
    private WorldRaidRewards() {
    }

    /**
     * `min`/`max` are the inclusive count range before tier scaling, `chance` is checked against a
     * float in [0, 1), and an entry applies only when the tier is within [minTier, maxTier]. The
     * supplier is resolved only when the entry is rolled.
     */
    record ItemReward(Supplier<Item> item, int min, int max, float chance, int minTier, int maxTier) {
        ItemReward(Supplier<Item> item, int min, int max, float chance, int minTier) {
            // Leaves the upper tier open at 5, so at tier 6 or above, entries built this way never
            // pay out.
            this(item, min, max, chance, minTier, 5);
        }
    }

    private static final List<String> TOME_POOL = List.of(
            "tensura:fire_storm", "tensura:icicle_rain", "tensura:thunder_orb", "tensura:tornado_blade",
            "tensura:recovery", "tensura:sleep_mist", "tensura:freeze", "tensura:ice_breaker",
            "tensura:dimensional_cutter", "tensura:full_recovery", "tensura:fire_lance",
            "tensura:ice_blizzard", "tensura:thunder_rain", "tensura:wind_gust", "tensura:summon_daemon");

    private static final List<ItemReward> COMMON = List.of(
            new ItemReward(() -> TensuraMaterialItems.BRONZE_COIN.get(), 3, 8, 0.9F, 1, 2),
            new ItemReward(() -> TensuraMaterialItems.SILVER_COIN.get(), 1, 4, 0.8F, 2),
            new ItemReward(() -> TensuraMaterialItems.GOLD_COIN.get(), 1, 2, 0.5F, 4),
            new ItemReward(() -> TensuraMaterialItems.STELLAR_GOLD_COIN.get(), 1, 1, 0.08F, 5),
            new ItemReward(() -> TensuraMobDropItems.LOW_QUALITY_MAGIC_CRYSTAL.get(), 1, 3, 0.7F, 1, 3),
            new ItemReward(() -> TensuraMobDropItems.MEDIUM_QUALITY_MAGIC_CRYSTAL.get(), 1, 2, 0.5F, 3),
            new ItemReward(() -> TensuraMobDropItems.HIGH_QUALITY_MAGIC_CRYSTAL.get(), 1, 1, 0.25F, 4));

    private static final List<ItemReward> ORC = List.of(
            new ItemReward(() -> TensuraMobDropItems.MONSTER_LEATHER_C.get(), 1, 3, 0.6F, 1),
            new ItemReward(() -> TensuraMobDropItems.MONSTER_LEATHER_B.get(), 1, 2, 0.4F, 3),
            new ItemReward(() -> TensuraMaterialItems.SILVER_INGOT.get(), 1, 3, 0.5F, 1),
            new ItemReward(() -> TensuraMaterialItems.LOW_MAGISTEEL_INGOT.get(), 1, 2, 0.35F, 2),
            new ItemReward(() -> TensuraMaterialItems.HIGH_MAGISTEEL_INGOT.get(), 1, 1, 0.25F, 4),
            new ItemReward(() -> NightmareMobDrops.SOUL_ESSENCE.get(), 1, 2, 0.5F, 1));

    private static final List<ItemReward> DAEMON = List.of(
            new ItemReward(() -> TensuraMobDropItems.DAEMON_ESSENCE.get(), 1, 4, 0.9F, 1),
            new ItemReward(() -> NightmareMobDrops.SOUL_ESSENCE.get(), 1, 2, 0.5F, 1),
            new ItemReward(() -> TensuraMaterialItems.DAEMON_CORE.get(), 1, 1, 0.2F, 3),
            new ItemReward(() -> NightmareMobDrops.ELDER_ESSENCE.get(), 1, 1, 0.01F, 4));

    private static final List<ItemReward> HOLY = List.of(
            new ItemReward(() -> NightmareMobDrops.HOLY_ESSENCE.get(), 2, 5, 0.8F, 1),
            new ItemReward(() -> NightmareMobDrops.LIFE_ESSENCE.get(), 1, 2, 0.4F, 2),
            new ItemReward(() -> TensuraMaterialItems.SILVER_INGOT.get(), 2, 4, 0.6F, 1),
            new ItemReward(() -> TensuraMaterialItems.MITHRIL_INGOT.get(), 1, 1, 0.25F, 3),
            new ItemReward(() -> TensuraMaterialItems.ORICHALCUM_INGOT.get(), 1, 1, 0.15F, 5));

    private static final List<ItemReward> CALAMITY = List.of(
            new ItemReward(() -> TensuraMobDropItems.CHARYBDIS_SCALE.get(), 1, 3, 0.5F, 1),
            new ItemReward(() -> TensuraMobDropItems.SERPENT_SCALE.get(), 1, 2, 0.4F, 1),
            new ItemReward(() -> TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), 1, 2, 0.4F, 2),
            new ItemReward(() -> TensuraMobDropItems.DRAGON_ESSENCE.get(), 1, 1, 0.2F, 4),
            new ItemReward(() -> TensuraMaterialItems.ADAMANTITE_INGOT.get(), 1, 1, 0.1F, 5),
            new ItemReward(() -> TensuraMobDropItems.CHARYBDIS_CORE.get(), 1, 1, 0.03F, 4));

    private static List<ItemReward> table(WorldRaidFaction faction) {
        // A switch with no default; adding a faction constant requires a new case here.
        return switch (faction) {
            case ORC -> ORC;
            case DAEMON -> DAEMON;
            case HOLY -> HOLY;
            case CALAMITY -> CALAMITY;
        };
    }

    /**
     * Pay out to one player: each roll draws the common and faction tables, and daemon
     * raids from tier 2 may add a magic tome. A champion also receives high-quality
     * crystals and one extra faction roll. Returns the number of items handed over.
     */
    static int grant(ServerPlayer player, WorldRaidFaction faction, int tier, int rolls, boolean champion, RandomSource random) {
        int given = 0;
        // Tier 1 gives ×1.0, tier 3 ×1.5 and tier 5 ×2.0; it applies to table rolls only, not to
        // tomes or the champion crystals.
        double countScale = 1.0 + 0.25 * (tier - 1);
        // Zero or negative `rolls` skips this loop, but a champion still gets the bonus below.
        for (int roll = 0; roll < rolls; roll++) {
            given += rollTable(player, COMMON, tier, countScale, random);
            given += rollTable(player, table(faction), tier, countScale, random);
            // Rolled after both tables on each pass, with a 35% chance per roll from tier 2.
            if (faction == WorldRaidFaction.DAEMON && tier >= 2 && random.nextFloat() < 0.35F) {
                given += give(player, randomTome(random));
            }
        }
        if (champion) {
            // The crystal count is tier − 2 with a floor of 1: tier 5 gives 3, and tiers 1–3 give
            // 1.
            given += give(player, new ItemStack(TensuraMobDropItems.HIGH_QUALITY_MAGIC_CRYSTAL.get(), Math.max(1, tier - 2)));
            given += rollTable(player, table(faction), tier, countScale, random);
        }
        return given;
    }

    private static int rollTable(ServerPlayer player, List<ItemReward> table, int tier, double countScale, RandomSource random) {
        int given = 0;
        for (ItemReward reward : table) {
            // Each entry is rolled separately, so one call can pay out any number of entries,
            // including none.
            if (tier < reward.minTier() || tier > reward.maxTier() || random.nextFloat() > reward.chance()) continue;
            // Bronze coins roll 3 + nextInt(6), which is 3 to 8; at tier 2 (×1.25) a roll of 8
            // becomes 10.
            int count = reward.min() + random.nextInt(reward.max() - reward.min() + 1);
            count = Math.max(1, (int) Math.round(count * countScale));
            given += give(player, new ItemStack(reward.item().get(), count));
        }
        return given;
    }

    /** Hands a stack to the player, dropping what doesn't fit; returns its count, or 0 for empty or disabled items. */
    private static int give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || ContentGroups.itemDisabled(stack)) return 0;
        // Read before `addItem`, because adding can use up the stack and leave it empty.
        int count = stack.getCount();
        // If the inventory can't take all of it, what remains is dropped at the player.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
        return count;
    }

    private static ItemStack randomTome(RandomSource random) {
        List<ManasSkill> pool = new ArrayList<>();
        for (String id : TOME_POOL) {
            // Ids that don't parse or that have no registered skill are skipped, so the tome is
            // drawn evenly from the skills that exist.
            ResourceLocation skillId = ResourceLocation.tryParse(id);
            if (skillId == null) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) pool.add(skill);
        }
        // With no usable skill the result is empty, and `give` then counts it as 0.
        if (pool.isEmpty()) return ItemStack.EMPTY;
        return MagicTomeItem.createForMagic(pool.get(random.nextInt(pool.size())));
    }
}
