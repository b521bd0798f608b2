/*
 * Drives three Alchemist actions tied to the Material Creation skill: a timed analysis, the
 * manifestation screen, and refining ores by smelting. A running analysis is tracked per player
 * UUID in a static map. analyze seeds it at 0, tick raises it by one per call and passes the count
 * to MaterialCreationHelper, and stop removes the entry and cancels the analysis on the skill.
 * refine looks up the smelting recipe for the held item or an aimed ore block. It charges
 * magicules through EquivalentExchange before changing anything, then hands out the result,
 * dropping whatever does not fit.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.feature.materialcreation.DaemonMaterialHelper;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class AlchemistMaterial {

    /**
     * Tick counts of running analyses, keyed by player UUID; a key being present means an analysis
     * is in progress. Entries are added only by analyze, advanced only by tick and removed only by
     * stop.
     */
    private static final Map<UUID, Integer> ANALYSIS = new HashMap<>();

    private AlchemistMaterial() {
    }

    /**
     * Every public entry point here returns or stops early when this is empty, that is, when the
     * player lacks Material Creation.
     */
    private static Optional<ManasSkillInstance> materialCreation(final Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) IntrinsicSkills.MATERIAL_CREATION.get());
    }

    /**
     * Starts a Material Creation analysis for the player, unless the skill is cooling down. It is then
     * advanced by {@link #tick(ServerPlayer)} until it completes or is broken off.
     */
    public static boolean analyze(final AlchemistCasting.Ctx ctx) {
        final ServerPlayer player = ctx.player();
        final Optional<ManasSkillInstance> mc = materialCreation(player);
        if (mc.isEmpty()) return false;
        // A cooldown refuses the cast with a red chat line; calling analyze while an analysis
        // already runs just resets its counter to 0.
        if (mc.get().onCoolDown(0)) {
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.analyze.cooldown")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ANALYSIS.put(player.getUUID(), 0);
        return true;
    }

    /** Opens the manifestation screen bound to Material Creation. */
    public static boolean manifest(final AlchemistCasting.Ctx ctx) {
        if (materialCreation(ctx.player()).isEmpty()) return false;
        MaterialCreationHelper.openManifestation(ctx.player(), MaterialCreationHelper.Source.MATERIAL_CREATION);
        return true;
    }

    /** Advances any in-progress analysis a tick, called from the host's regular tick loop. */
    public static void tick(final ServerPlayer player) {
        // Null means no analysis is running for this player, so idle ticks cost one map lookup.
        final Integer ticks = ANALYSIS.get(player.getUUID());
        if (ticks == null) return;
        final Optional<ManasSkillInstance> mc = materialCreation(player);
        final int next = ticks + 1;
        // The run ends when the skill is gone or the count passes the cap, which is floored at 20
        // ticks; with analyzeMaxTicks 5 the cap is still 20, so ticks 1 to 20 reach tickAnalysis
        // and the 21st call stops.
        if (mc.isEmpty() || next > Math.max(20, AlchemistConfig.get().analyzeMaxTicks)) {
            stop(player);
            return;
        }
        // tickAnalysis receives the 1-based tick number; a false result ends the analysis through
        // stop, which also cancels it on the skill.
        final boolean going = MaterialCreationHelper.tickAnalysis(player, mc.get(), MaterialCreationHelper.Source.MATERIAL_CREATION, next);
        if (!going) {
            stop(player);
            return;
        }
        // The counter is stored only after a successful tick, so a stopped analysis leaves no
        // entry behind.
        ANALYSIS.put(player.getUUID(), next);
    }

    /** Breaks off any in-progress analysis. */
    public static void stop(final Player player) {
        // Cancels only when an entry existed, so stop with nothing running leaves the skill
        // untouched.
        if (ANALYSIS.remove(player.getUUID()) != null) {
            materialCreation(player).ifPresent(MaterialCreationHelper::cancelAnalysis);
        }
    }

    /**
     * Resolves the matching furnace recipe for the given input and returns its result; an empty
     * result counts as no recipe. Both callers copy the returned stack before handing it out.
     */
    private static Optional<ItemStack> smelt(final ServerLevel level, final ItemStack input) {
        final Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level);
        return recipe.map(holder -> holder.value().getResultItem(level.registryAccess()))
                .filter(stack -> !stack.isEmpty());
    }

    /** Whether an item is something Alchemy Refine will smelt down. */
    public static boolean refinable(final ItemStack stack) {
        return !stack.isEmpty() && (stack.is(Tags.Items.ORES) || stack.is(Tags.Items.RAW_MATERIALS))
                && !DaemonMaterialHelper.isBound(stack);
    }

    /**
     * Smelts the held ore in place, or a targeted ore block in the world, into its smelting result,
     * charged per item, and only when a smelting result exists.
     */
    public static boolean refine(final AlchemistCasting.Ctx ctx) {
        final ServerPlayer player = ctx.player();
        final ServerLevel level = ctx.level();
        final AlchemistConfig cfg = ctx.cfg();

        final ItemStack hand = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (refinable(hand)) {
            // The recipe is resolved for a single item and its output is multiplied by the
            // processed count below, so a 1-ingot recipe on 16 ores gives 16 ingots.
            final Optional<ItemStack> result = smelt(level, hand.copyWithCount(1));
            if (result.isEmpty()) {
                AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.refine.nothing")
                        .withStyle(ChatFormatting.GRAY));
                return false;
            }
            // At most refineMaxItems per cast, at least 1; with 64 raw iron and refineMaxItems 16,
            // the cost is 16 × refineMagiculesPerItem and 48 stay in hand.
            final int count = Math.min(hand.getCount(), Math.max(1, cfg.refineMaxItems));
            // Payment comes before the stack shrinks, so a refused payment leaves the held items
            // untouched.
            if (!EquivalentExchange.pay(player, EquivalentExchange.mp(player, ctx.instance(),
                    cfg.refineMagiculesPerItem * count))) {
                return false;
            }
            hand.shrink(count);
            give(player, result.get().copyWithCount(result.get().getCount() * count));
            AlchemistFxPacket.send(level, player.getId(), 8, AlchemistCasting.hands(player),
                    player.getViewVector(1f), 0.5f, 18, 3);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLASTFURNACE_FIRE_CRACKLE,
                    SoundSource.PLAYERS, 1f, 1.2f);
            return true;
        }

        // The block branch runs only when the main hand holds nothing refinable.
        final BlockPos pos = ctx.aim().block();
        final BlockState state = pos == null ? null : level.getBlockState(pos);
        // A null aim short-circuits to the message; otherwise the block must carry the ore tag and
        // its centre must lie within refineRange of the eyes, compared as squared distances.
        if (state == null || !state.is(Tags.Blocks.ORES)
                || pos.distToCenterSqr(player.getEyePosition()) > cfg.refineRange * cfg.refineRange) {
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.refine.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The recipe is looked up from the block's item form, and this branch always charges the
        // cost of a single item.
        final Optional<ItemStack> result = smelt(level, new ItemStack(state.getBlock().asItem()));
        if (result.isEmpty() || !AlchemistTerrain.movable(level, pos, state)
                || !AlchemistTerrain.mayEditSingle(level, pos, player)) {
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.refine.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!EquivalentExchange.pay(player, EquivalentExchange.mp(player, ctx.instance(), cfg.refineMagiculesPerItem))) {
            return false;
        }
        // The ore is replaced by its host stone rather than air; flag 3 updates neighbours and
        // sends the change to clients.
        level.setBlock(pos, host(state), 3);
        give(player, result.get().copy());
        AlchemistFxPacket.send(level, player.getId(), 8, Vec3.atCenterOf(pos),
                player.getViewVector(1f), 0.6f, 18, 3);
        level.playSound(null, pos, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    /**
     * Chooses the replacement from the block's registry path, testing deepslate, then nether, then
     * end, and falling back to stone; deepslate_iron_ore yields deepslate.
     */
    private static BlockState host(final BlockState ore) {
        final String path = BuiltInRegistries.BLOCK.getKey(ore.getBlock()).getPath();
        if (path.contains("deepslate")) return Blocks.DEEPSLATE.defaultBlockState();
        if (path.contains("nether")) return Blocks.NETHERRACK.defaultBlockState();
        if (path.contains("end")) return Blocks.END_STONE.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Splits the stack into pieces of at most the maximum stack size; Inventory.add shrinks each
     * piece by what fit, and any remainder is dropped at the player. The max(1, …) keeps each
     * split taking at least one item.
     */
    private static void give(final ServerPlayer player, ItemStack stack) {
        while (!stack.isEmpty()) {
            final ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            player.getInventory().add(part);
            if (!part.isEmpty()) player.drop(part, false);
        }
    }
}
