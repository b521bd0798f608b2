/*
 * Gives players who hold the Arelkos unique skill bare-handed mining. With an empty main hand,
 * break speed is raised to a floor set by their EP tier. The harvest check also grants drops for
 * blocks whose tool-tier tag that tier reaches. Both handlers share handTier, which maps EP to
 * tiers 0 to 3. Players without the skill, or holding any item, get the unchanged event result.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Arelkos bare-hand mining: EP-tiered break speed and harvest checks. */
@EventBusSubscriber(modid = "trnightmare")
public final class ArelkosSkillHandler {

    private ArelkosSkillHandler() {
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        // The skill instance serves only as a presence check, and its mastery and tag are not
        // read.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.ARELKOS.get()).orElse(null);
        if (instance == null) {
            return;
        }
        if (!player.getMainHandItem().isEmpty()) {
            return;
        }
        // Example: 600,000 EP is tier 2, giving a speed floor of 16.
        int tier = handTier(TensuraEPCapability.getEP(player));
        float speed = switch (tier) {
            case 0 -> 8.0F;
            case 1 -> 12.0F;
            case 2 -> 16.0F;
            default -> 22.0F;
        };
        // Taking the max keeps any higher original speed from being lowered.
        event.setNewSpeed(Math.max(event.getOriginalSpeed(), speed));
    }

    @SubscribeEvent
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        Player player = event.getEntity();
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.ARELKOS.get()).orElse(null);
        if (instance == null) {
            return;
        }
        ItemStack hand = player.getMainHandItem();
        if (!hand.isEmpty()) {
            return;
        }
        int tier = handTier(TensuraEPCapability.getEP(player));
        BlockState state = event.getTargetBlock();
        // Blocks that drop without a proper tool are harvestable bare-handed at every tier.
        if (!state.requiresCorrectToolForDrops()) {
            event.setCanHarvest(true);
            return;
        }
        // Blocks tagged as needing stone, iron or diamond tools require tier 1, 2 or 3; below it
        // the event's default stands.
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) {
            if (tier >= 3) {
                event.setCanHarvest(true);
            }
            return;
        }
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) {
            if (tier >= 2) {
                event.setCanHarvest(true);
            }
            return;
        }
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) {
            if (tier >= 1) {
                event.setCanHarvest(true);
            }
            return;
        }
        // Other blocks that need a correct tool are harvestable at any EP tier.
        event.setCanHarvest(true);
    }

    /**
     * Tier 1 starts at 20,001 EP, tier 2 at 500,001 and tier 3 at 2,000,000. So 20,000 EP is still
     * tier 0, while exactly 2,000,000 is tier 3.
     */
    private static int handTier(double ep) {
        if (ep >= 2_000_000D) {
            return 3;
        }
        if (ep >= 500_001D) {
            return 2;
        }
        if (ep >= 20_001D) {
            return 1;
        }
        return 0;
    }
}
