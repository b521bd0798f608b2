/*
 * Gives a Luck effect and extra ore drops to a player who has the Amatsumara skill in a slot.
 * isPrecisionMinerActive is the shared gate. tickPrecisionMiner calls it each time the skill
 * ticks, and onBlockBreak calls it from the event bus before working out the drops again and
 * spawning a doubled copy at the block's centre. The break event is never cancelled here, so these
 * items come on top of the block's normal drops.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.data.TensuraBlockTags;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Precision Miner: while Amatsumara is in a slot, grants Luck and spawns doubled extra drops from ores.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AmatsumaraHandler {

    /**
     * The Luck effect lasts 200 ticks, which is 10 seconds at 20 ticks per second. It is reapplied
     * every time tickPrecisionMiner runs while the skill is active.
     */
    private static final int LUCK_DURATION_TICKS = 200;

    private AmatsumaraHandler() {}

    /**
     * Returns true only when the player has the skill and its instance reports being in a slot. If
     * the instance lookup comes back empty, the result is false.
     */
    public static boolean isPrecisionMinerActive(Player player) {
        if (!SkillUtils.hasSkill(player, UltimateSkills.AMATSUMARA.get())) {
            return false;
        }
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.AMATSUMARA.get())
                .map(inst -> UltimateSkills.AMATSUMARA.get().isInSlot(player, inst))
                .orElse(false);
    }

    public static void tickPrecisionMiner(Player player) {
        if (!isPrecisionMinerActive(player)) {
            return;
        }
        // Amplifier 4 gives Luck V. The three flags make the effect ambient, hide its particles
        // and hide its icon.
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, LUCK_DURATION_TICKS, 4, true, false, false));
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // getPlayer can be null, so this check comes before any player access.
        if (player == null || !isPrecisionMinerActive(player)) {
            return;
        }
        Level level = player.level();
        // Block.getDrops below needs a ServerLevel, so nothing happens on the client.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        BlockState state = event.getState();
        if (!state.is(TensuraBlockTags.ORES)) {
            return;
        }
        // Creative players, and blocks the held tool cannot harvest, get no bonus, the same as the
        // normal drop rules.
        if (player.isCreative() || !state.canHarvestBlock(level, event.getPos(), player)) {
            return;
        }
        BlockEntity be = level.getBlockEntity(event.getPos());
        // The drops are rolled again with the main-hand tool, so enchantments such as Fortune
        // apply. Because of this separate roll, the bonus can differ from the normal drops.
        List<ItemStack> drops = Block.getDrops(state, server, event.getPos(), be, player, player.getMainHandItem());
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) {
                continue;
            }
            ItemStack bonus = drop.copy();
            // Each non-empty stack is doubled into a single entity. For example, 3 raw iron gives
            // one item entity holding 6.
            bonus.setCount(drop.getCount() * 2);
            ItemEntity item = new ItemEntity(level,
                    event.getPos().getX() + 0.5,
                    event.getPos().getY() + 0.5,
                    event.getPos().getZ() + 0.5,
                    bonus);
            level.addFreshEntity(item);
        }
    }
}
