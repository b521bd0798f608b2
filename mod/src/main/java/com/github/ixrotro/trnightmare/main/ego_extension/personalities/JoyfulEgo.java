/*
 * Defines a joyful ego that reacts each tick to a server player's surroundings. New villager
 * trades add admiration, a nearby wither rose adds animosity, other nearby flowers add social
 * points, and time spent in the Nether or End slowly builds animosity. Two counters kept in the
 * ego instance's tag carry state between ticks. The static stage helpers let other code check for
 * a regeneration discount or a stockpile bonus.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.storage.api.StorageHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class JoyfulEgo extends Ego {
    public static final NightmarePersonalityConfig.Joyful CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Joyful;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }
    private static final String TAG_LAST_TRADES = "joyfulLastTrades";
    private static final String TAG_NETHER_END_TICKS = "joyfulNetherEndTicks";

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);

        // Non-player entities still get the base tick, but none of the joyful rules apply to them.
        if (!(user instanceof ServerPlayer player)) return;

        int trades = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER));
        // With no stored value the count reads as 0, so the first tick credits every trade already
        // on the player's statistic. Storing the current total afterwards means later ticks count
        // only new trades.
        int lastTrades = egoInstance.getOrCreateTag().getInt(TAG_LAST_TRADES);
        if (trades > lastTrades) {
            egoInstance.gainAdmiration(trades - lastTrades);
        }
        egoInstance.getOrCreateTag().putInt(TAG_LAST_TRADES, trades);

        if (isNearBlock(user, Blocks.WITHER_ROSE)) {
            // This adds 10 on every tick that a wither rose stays within range.
            egoInstance.gainAnimosity(10);
        }

        if (isNearFlower(user)) {
            egoInstance.increaseSocialPoints();
        }

        if (user.level().dimension() == Level.NETHER || user.level().dimension() == Level.END) {
            // Each call adds 100, and every full 6000 costs one animosity while the remainder is
            // kept. For example, 5950 becomes 6050, which gives one gain and stores 50. Leaving
            // both dimensions resets the counter.
            int ticks = egoInstance.getOrCreateTag().getInt(TAG_NETHER_END_TICKS) + 100;
            while (ticks >= 6000) {
                egoInstance.gainAnimosity();
                ticks -= 6000;
            }
            egoInstance.getOrCreateTag().putInt(TAG_NETHER_END_TICKS, ticks);
        } else if (egoInstance.getOrCreateTag().getInt(TAG_NETHER_END_TICKS) != 0) {
            egoInstance.getOrCreateTag().putInt(TAG_NETHER_END_TICKS, 0);
        }
        egoInstance.markDirty();
    }

    public static boolean hasStageAtLeast(LivingEntity entity, int stage) {
        return getStage(entity) >= stage;
    }

    /**
     * Uses the same stage rule as the hopeful ego: the highest threshold plus one among joyful
     * egos, or 0.
     */
    public static int getStage(LivingEntity entity) {
        if (!(entity instanceof StorageHolder)) return 0;
        return EgoAPI.getFrom(entity).getEgos().stream()
                .filter(ego -> ego.getEgo() instanceof JoyfulEgo)
                .mapToInt(ego -> ego.getEgo().egoThreshold(ego, entity) + 1)
                .max().orElse(0);
    }

    public static boolean hasRegenDiscount(LivingEntity entity) {
        return hasStageAtLeast(entity, 2);
    }

    /**
     * Stage 4, meaning a threshold of at least 3, raises the multiplier to 1.15.
     */
    public static double stockpileBonusMultiplier(LivingEntity entity) {
        return hasStageAtLeast(entity, 4) ? 1.15 : 1.0;
    }

    private static boolean isNearFlower(LivingEntity entity) {
        BlockPos center = entity.blockPosition();
        // The inclusive box spans 11 by 5 by 11 blocks around the entity's block. Wither roses are
        // excluded here, so a wither rose alone never adds social points.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-5, -2, -5), center.offset(5, 2, 5))) {
            if (entity.level().getBlockState(pos).is(BlockTags.FLOWERS)
                    && !entity.level().getBlockState(pos).is(Blocks.WITHER_ROSE)) return true;
        }
        return false;
    }

    private static boolean isNearBlock(LivingEntity entity, Block block) {
        BlockPos center = entity.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-5, -2, -5), center.offset(5, 2, 5))) {
            if (entity.level().getBlockState(pos).is(block)) return true;
        }
        return false;
    }
}
