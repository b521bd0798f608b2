package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Arelkos: bare-hand mining while the skill is learned.
 *
 * <ul>
 *   <li><b>Bare-hand block breaking:</b> with an empty main hand, blocks break at a flat speed that
 *       steps up with EP (never slower than the original speed).</li>
 *   <li><b>Bare-handed harvesting:</b> blocks without a tool requirement and any other block
 *       that needs a tool always drop; stone/iron/diamond-tier blocks drop from hand tier
 *       1/2/3 on.</li>
 * </ul>
 *
 * Anything carried in the main hand turns the buff off.
 */
public final class ArelkosSkillHandler {

    private ArelkosSkillHandler() {}

    /** Bare-hand break speed: a flat base (the hand is the tool), stepping up with EP. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) UniqueSkills.ARELKOS.get()).orElse(null);
        if (instance == null) {
            return;
        }
        // Without Arelkos learned, the break speed computed elsewhere stands unchanged.
        if (!player.getMainHandItem().isEmpty()) return; // a carried tool governs its own speed
        int tier = handTier(TensuraEPCapability.getEP(player));
        // Tier speeds are 8, 12, 16 and 22. For example, EP 600000 is tier 2, so the speed is 16.
        float speed = (float) (tier == 0 ? 8.0 : tier == 1 ? 12.0 : tier == 2 ? 16.0 : 22.0);
        // Taking the max means the buff only ever raises the speed. An original speed above 22
        // passes through.
        event.setNewSpeed(Math.max(event.getOriginalSpeed(), speed));
    }

    /** Bare-handed harvesting: keep drops without a tool. */
    @SubscribeEvent
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        Player player = event.getEntity();
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) UniqueSkills.ARELKOS.get()).orElse(null);
        if (instance == null) {
            return;
        }
        ItemStack hand = player.getMainHandItem();
        if (!hand.isEmpty()) return;
        int tier = handTier(TensuraEPCapability.getEP(player));
        BlockState state = event.getTargetBlock();
        // A block with no tool requirement drops at every tier, even tier 0.
        if (!state.requiresCorrectToolForDrops()) { event.setCanHarvest(true); return; }
        // stone/iron/diamond-tier need tier 1/2/3. Below that, the event's existing verdict is left
        // as is.
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) {
            if (tier >= 3) event.setCanHarvest(true);
            return;
        }
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) {
            if (tier >= 2) event.setCanHarvest(true);
            return;
        }
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) {
            if (tier >= 1) event.setCanHarvest(true);
            return;
        }
        // Any other tool-gated block outside the three tags drops at every tier.
        event.setCanHarvest(true);
    }

    /** The hand's power tier from EP (0 … 3). */
    private static int handTier(double ep) {
        // Checked from the top down. Exactly 2,000,000 is tier 3, while 500,000 is still tier 1.
        if (ep >= 2.0e6)      return 3;
        if (ep >= 500001.0)   return 2;
        if (ep >= 20001.0)    return 1;
        return 0;
    }
}
