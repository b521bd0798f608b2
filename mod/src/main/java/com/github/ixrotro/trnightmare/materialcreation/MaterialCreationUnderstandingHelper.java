/*
 * Lets a server player research an item that has EMC until it is learned into ProjectE knowledge,
 * keeping per-item progress in the skill instance's tag. attemptUnderstanding takes its sample
 * from an unbound main-hand item, or else from the block in reach. It rejects the sample if it has
 * no EMC or is already known, and otherwise may destroy it by the configured chance. Progress then
 * grows by the floored learning-gain attribute; reaching researchHitsToLearn adds knowledge, marks
 * a matching held stack bound and resets progress to zero.
 */
package com.github.ixrotro.trnightmare.materialcreation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.emc.pe.api.proxy.IEMCProxy;
import com.github.ixrotro.trnightmare.emc.pe.compat.ProjectECompat;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Research progress for Material Creation (NBT on skill instance) and knowledge granting.
 */
public final class MaterialCreationUnderstandingHelper {
    /**
     * Key of the compound inside the skill tag that maps item registry ids, as strings, to
     * research counts.
     */
    public static final String TAG_RESEARCH = "MaterialCreationResearch";

    private MaterialCreationUnderstandingHelper() {
    }

    /**
     * Falls back to a new default settings object when the config or its MaterialCreation section
     * is null, so callers never receive null.
     */
    public static NightmareIntrinsicSkillConfig.MaterialCreationSettings settings() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.MaterialCreation != null
                ? root.MaterialCreation
                : new NightmareIntrinsicSkillConfig.MaterialCreationSettings();
    }

    public static void attemptUnderstanding(ServerPlayer player, ManasSkillInstance instance) {
        attemptUnderstanding(player, instance, settings());
    }

    public static void attemptUnderstanding(ServerPlayer player, ManasSkillInstance instance,
            NightmareIntrinsicSkillConfig.MaterialCreationSettings c) {
        // Each rejection before the destroy roll returns without touching progress or marking
        // anything dirty.
        Optional<ItemStack> focus = resolveResearchFocus(player, c.reachDistance);
        if (focus.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.no_target"), false);
            return;
        }
        ItemStack sample = focus.get();
        if (!IEMCProxy.INSTANCE.hasValue(sample)) {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.no_emc"), false);
            return;
        }
        if (ProjectECompat.hasKnowledge(player, sample)) {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.already_learned"), false);
            return;
        }
        // The registry id keys the research counter, so all stacks of the same item share progress
        // whatever their components.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(sample.getItem());
        if (sample.getItem() == Items.AIR) {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.no_emc"), false);
            return;
        }
        // With destroyChance 0.25, a roll below 0.25 consumes the sample and ends the attempt
        // without adding progress, though the instance is still marked dirty.
        if (player.getRandom().nextDouble() < c.destroyChance) {
            destroyFocus(player, sample, c.reachDistance);
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.destroyed"), false);
            player.level().playSound(null, player.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 0.8f, 0.6f);
            instance.markDirty();
            return;
        }
        // The attribute is floored: 2.9 gives 2, and any value below 1 gives 0 and aborts the
        // attempt.
        int delta = (int) Math.floor(player.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN));
        if (delta <= 0) {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.no_learning_gain"), false);
            return;
        }
        // Example: a stored count of 3, a gain of 2 and researchHitsToLearn of 5 give next = 5, so
        // the item is learned on this call.
        int next = getResearch(instance, itemId) + delta;
        putResearch(instance, itemId, next);
        if (next >= c.researchHitsToLearn) {
            // Knowledge sync and binding happen only when addKnowledge reports success, but
            // progress is reset and the learned message is sent either way.
            if (ProjectECompat.addKnowledge(player, sample)) {
                ProjectECompat.syncKnowledge(player);
                ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
                // Binding the held stack keeps it from being picked as a research focus again and
                // lets the transmutation deposit rules accept it for burning.
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, sample)) {
                    DaemonMaterialHelper.markBound(held);
                }
            }
            putResearch(instance, itemId, 0);
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.learned",
                    Component.literal(itemId.toString())), false);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.progress",
                    next, c.researchHitsToLearn), false);
        }
        // Both the player's skill storage and the instance are marked dirty after any progress
        // change or learn, so the edited research tag is flagged as changed.
        Skills skills = SkillAPI.getSkillsFrom(player);
        skills.markDirty();
        instance.markDirty();
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.7f, 1.1f);
    }

    private static int getResearch(ManasSkillInstance instance, ResourceLocation itemId) {
        // getCompound and getInt return an empty compound and 0 for missing keys, so an item never
        // researched reads as 0.
        CompoundTag c = instance.getOrCreateTag().getCompound(TAG_RESEARCH);
        return c.getInt(itemId.toString());
    }

    private static void putResearch(ManasSkillInstance instance, ResourceLocation itemId, int v) {
        // The compound is put back explicitly, so the edit is stored even when getCompound
        // returned a new empty compound rather than the stored one.
        CompoundTag c = instance.getOrCreateTag().getCompound(TAG_RESEARCH);
        c.putInt(itemId.toString(), v);
        instance.getOrCreateTag().put(TAG_RESEARCH, c);
    }

    private static Optional<ItemStack> resolveResearchFocus(ServerPlayer player, double reach) {
        // A non-empty, unbound main hand wins. A one-item copy is returned so the real stack is
        // not altered by the caller.
        ItemStack hand = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!hand.isEmpty() && !DaemonMaterialHelper.isBound(hand)) {
            return Optional.of(hand.copyWithCount(1));
        }
        HitResult hr = pickBlock(player, reach);
        // Only a block hit counts. The pick-block clone stack is preferred, and the block's plain
        // item is tried when the clone is empty or bound.
        if (hr instanceof BlockHitResult br && hr.getType() != HitResult.Type.MISS) {
            Level level = player.level();
            BlockPos pos = br.getBlockPos();
            BlockState state = level.getBlockState(pos);
            ItemStack pick = state.getCloneItemStack(br, level, pos, player);
            if (!pick.isEmpty() && !DaemonMaterialHelper.isBound(pick)) {
                return Optional.of(pick);
            }
            ItemStack legacy = new ItemStack(state.getBlock().asItem());
            if (!legacy.isEmpty() && !DaemonMaterialHelper.isBound(legacy)) {
                return Optional.of(legacy);
            }
        }
        return Optional.empty();
    }

    private static HitResult pickBlock(Player player, double reach) {
        // Casts a ray from the eye along the look direction for reach blocks; it stops at block
        // outlines and passes through fluids.
        Vec3 eye = player.getEyePosition(1f);
        Vec3 view = player.getViewVector(1f).scale(reach);
        Vec3 end = eye.add(view);
        return player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    /**
     * Removes one item from an unbound main hand if it has the sample's item type, ignoring
     * components. Otherwise the block in view is broken without drops.
     */
    private static void destroyFocus(ServerPlayer player, ItemStack sample, double reach) {
        // When the sample came from the hand, this shrinks the real stack by one. An empty or
        // bound hand falls through to breaking the block.
        ItemStack hand = player.getItemInHand(InteractionHand.MAIN_HAND);
        ResourceLocation sid = BuiltInRegistries.ITEM.getKey(sample.getItem());
        ResourceLocation hid = BuiltInRegistries.ITEM.getKey(hand.getItem());
        if (!hand.isEmpty() && !DaemonMaterialHelper.isBound(hand) && sid != null && sid.equals(hid)) {
            hand.shrink(1);
            return;
        }
        HitResult hr = pickBlock(player, reach);
        if (hr instanceof BlockHitResult br) {
            BlockPos pos = br.getBlockPos();
            // Drops are disabled, so the broken block yields nothing.
            player.level().destroyBlock(pos, false, player);
        }
    }
}
