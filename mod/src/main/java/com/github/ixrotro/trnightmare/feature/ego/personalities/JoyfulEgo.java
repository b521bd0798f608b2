/*
 * Gives the Joyful personality its reactions to what the player does. On each tick it turns new
 * villager trades into Admiration, checks the nearby blocks for flowers and wither roses, and
 * slowly builds Animosity while the user is in the Nether or End. It keeps its trade and dimension
 * counters in the ego instance's tag between calls. Eating a sweet item satisfies the treats
 * desire and grants Admiration. The static helpers work out a stage from the entity's Joyful egos.
 * Stage 2 unlocks a regen discount and stage 4 a stockpile multiplier.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.storage.api.StorageHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class JoyfulEgo extends Ego {

    public static final NightmarePersonalityConfig.Joyful CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Joyful;

    /**
     * Holds the villager-trade statistic as it was on the previous call, so that only the
     * difference is counted each time.
     */
    private static final String TAG_LAST_TRADES = "joyfulLastTrades";
    /**
     * Counts up toward the next Animosity point while the user is in the Nether or End, and is
     * reset to zero in any other dimension.
     */
    private static final String TAG_NETHER_END_TICKS = "joyfulNetherEndTicks";

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() { return CONFIG; }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        if (!(user instanceof ServerPlayer player)) return;

        // Trading triggers Admiration (+ carry current trade surplus)
        int currentTrades = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER));
        // getInt returns 0 when the key is absent, so on the first call the player's whole
        // lifetime trade count is granted as Admiration.
        int lastTrades = egoInstance.getOrCreateTag().getInt(TAG_LAST_TRADES);
        // This must be read before the putInt below writes the key. It only withholds the TRADE
        // desire credit for that first backlog. For example, a stat of 12 on the first call gives
        // +12 Admiration and no desire; a stat of 13 on the next call gives +1 Admiration and
        // satisfies TRADE by 1.
        boolean firstTickObservation = !egoInstance.getOrCreateTag().contains(TAG_LAST_TRADES);
        if (currentTrades > lastTrades) {
            egoInstance.gainAdmiration(currentTrades - lastTrades);

            if (!firstTickObservation) EgoDesires.satisfy(egoInstance, user, EgoDesires.TRADE, currentTrades - lastTrades);
        }
        // Written on every call so that the next call compares against this one. If the stat
        // falls, nothing is granted and the baseline simply moves down.
        egoInstance.getOrCreateTag().putInt(TAG_LAST_TRADES, currentTrades);

        // Wither roses trigger animosity
        if (isNearBlock(user, Blocks.WITHER_ROSE)) egoInstance.gainAnimosity(10);

        // Flowers satisfy desire
        if (isNearFlower(user)) EgoDesires.satisfy(egoInstance, user, EgoDesires.FLOWERS);

        // Time spent in the Nether / End triggers Animosity
        if (user.level().dimension() == Level.NETHER || user.level().dimension() == Level.END) {
            int ticks = egoInstance.getOrCreateTag().getInt(TAG_NETHER_END_TICKS);
            // Each call adds a flat 100, so 60 calls spent in these dimensions earn one Animosity
            // point.
            ticks = ticks + 100;
            // The loop drains whole blocks of 6000 and keeps the remainder. For example, 5950 +
            // 100 = 6050 gives one Animosity point and stores 50.
            while (ticks >= 6000) {
                egoInstance.gainAnimosity();
                ticks = ticks - 6000;
            }
            egoInstance.getOrCreateTag().putInt(TAG_NETHER_END_TICKS, ticks);
        } else if (egoInstance.getOrCreateTag().getInt(TAG_NETHER_END_TICKS) != 0) {
            // Leaving these dimensions throws away partial progress. The write is skipped when the
            // counter is already zero.
            egoInstance.getOrCreateTag().putInt(TAG_NETHER_END_TICKS, 0);
        }

        // Always marked dirty, because the trade baseline is rewritten on every call.
        egoInstance.markDirty();
    }

    @Override
    public void onConsumeItem(ItemStack item, EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onConsumeItem(item, egoInstance, instance, user);

        // Uses the sweet-item test from EndearingEgo, so both personalities agree on what counts
        // as a treat.
        if (EndearingEgo.isSweet(item)) {
            EgoDesires.satisfy(egoInstance, user, EgoDesires.TREATS);
            egoInstance.gainAdmiration(user);
        }
    }

    public static boolean hasStageAtLeast(LivingEntity entity, int stage) {
        return getStage(entity) >= stage;
    }

    /**
     * Entities that are not a StorageHolder get 0 before EgoAPI is queried. Otherwise the stage is
     * the highest egoThreshold + 1 among the Joyful egos, or 0 if there are none. For example, a
     * threshold of 3 gives stage 4, which unlocks both the regen discount and the stockpile bonus.
     */
    public static int getStage(LivingEntity entity) {
        if (!(entity instanceof StorageHolder)) return 0;
        return EgoAPI.getFrom(entity).getEgos().stream()
                .filter(ego -> ego.getEgo() instanceof JoyfulEgo)
                .mapToInt(ego -> ego.getEgo().egoThreshold(ego, entity) + 1)
                .max()
                .orElse(0);
    }

    public static boolean hasRegenDiscount(LivingEntity entity) {
        return hasStageAtLeast(entity, 2);
    }

    public static double stockpileBonusMultiplier(LivingEntity entity) {
        // Multiplies stockpile gains by 1.15 from stage 4 on, and leaves them unchanged below it.
        return hasStageAtLeast(entity, 4) ? 1.15 : 1.0;
    }

    /**
     * Scans an 11×5×11 box (605 positions) around the block position and returns on the first
     * match. Wither roses are excluded here so that, in onTick, they only cause Animosity.
     */
    private static boolean isNearFlower(LivingEntity entity) {
        BlockPos pos = entity.blockPosition();

        for(BlockPos newPos : BlockPos.betweenClosed(pos.offset(-5, -2, -5), pos.offset(5, 2, 5))) {
            if (entity.level().getBlockState(newPos).is(BlockTags.FLOWERS) && !entity.level().getBlockState(newPos).is(Blocks.WITHER_ROSE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same 11×5×11 box as isNearFlower, but matches one exact block.
     */
    private static boolean isNearBlock(LivingEntity entity, Block block) {
        BlockPos pos = entity.blockPosition();

        for(BlockPos newPos : BlockPos.betweenClosed(pos.offset(-5, -2, -5), pos.offset(5, 2, 5))) {
            if (entity.level().getBlockState(newPos).is(block)) {
                return true;
            }
        }

        return false;
    }
}
