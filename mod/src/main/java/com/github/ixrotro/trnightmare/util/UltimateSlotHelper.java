/*
 * Tracks and checks how many distinct ultimate skills a player may hold on the server while the
 * ultimate-slot gamerule is on. The slot count lives in the player's soul data, where a negative
 * value means it has not been rolled yet; getSlotCount and the add/remove methods roll it from
 * config on first use and persist it. An ultimate that finds no room is recorded by skill id in a
 * compound in the player's persistent data until clearPendingUltimate removes it. Extra slots come
 * from once-only grants, a counter of resets and a chance roll when a player kills a configured
 * boss, and onCharacterReset returns all of this to the unrolled state.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.config.mechanic.UltimateSlotConfig;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenuHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Registered on the event bus so that onLivingDeath runs for each living death.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class UltimateSlotHelper {

    /**
     * Keys inside the player's persistent data: two once-only grant flags, the reset counter, the
     * total slots earned from resets, and the compound of queued ultimate ids.
     */
    private static final String SELF_NAMING_GRANT_TAG = "trnightmare:ultimate_slot_self_naming";
    private static final String AWAKENING_GRANT_TAG = "trnightmare:ultimate_slot_awakening";
    private static final String RESET_PROGRESS_TAG = "trnightmare:ultimate_slot_reset_progress";
    private static final String RESET_EARNED_TAG = "trnightmare:ultimate_slot_reset_earned";
    private static final String PENDING_ULTIMATES_TAG = "trnightmare:pending_ultimate_evolutions";

    private UltimateSlotHelper() {
    }

    /**
     * Only the logical server enforces the limit; on the client or with the gamerule off this is
     * false, which makes hasRoom report room and queueIfBlocked do nothing.
     */
    public static boolean isEnabled(Player player) {
        return player != null
                && player.level() != null
                && !player.level().isClientSide()
                && player.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATE_SLOTS);
    }

    public static int getSlotCount(Player player) {
        if (player == null) return 0;
        SoulData data = SoulCapabilityProvider.resolve(player);
        // A negative stored count means unrolled, as after onCharacterReset; it is rolled once
        // here and persisted so later calls read the same value.
        if (data.getUltimateSlots() < 0) {
            initializeSlots(player, data);
            SoulCapabilityProvider.persist(player, data);
        }
        return Math.max(0, data.getUltimateSlots());
    }

    /**
     * Counts distinct registry ids, so two learned instances of one skill count once, and skills
     * without an id are left out.
     */
    public static int getCurrentUltimateCount(Player player) {
        if (player == null) return 0;
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(UltimateSlotHelper::isUltimateSkill)
                .map(SkillAPI.getSkillRegistry()::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet())
                .size();
    }

    /**
     * With the limit off every player has room; otherwise a player with 2 ultimates and 2 slots
     * has none.
     */
    public static boolean hasRoom(Player player) {
        if (!isEnabled(player)) return true;
        return getCurrentUltimateCount(player) < getSlotCount(player);
    }

    /**
     * Returns true when the caller must not grant the ultimate now, because it was queued here or
     * was already queued; the message is sent only on the first queue. False means the limit is
     * off or there is room.
     */
    public static boolean queueIfBlocked(Player player, ManasSkill ultimate) {
        if (player == null || ultimate == null || !isEnabled(player)) return false;
        if (hasRoom(player)) return false;

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(ultimate);
        if (skillId == null) return false;
        if (isPendingUltimate(player, skillId)) return true;

        enqueuePendingUltimate(player, skillId);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(
                    Component.translatable(
                            "trnightmare.evolution.slot_queued",
                            ultimate.getName(),
                            UltimateEvolutionMenuHelper.openMenuPrompt())
                            .withStyle(ChatFormatting.YELLOW));
        }

        return true;
    }
    public static boolean hasPendingUltimate(Player player, ResourceLocation skillId) {
        if (player == null || skillId == null) return false;
        // getCompound yields an empty tag when the key is missing, so a player with no queue
        // reports nothing pending.
        CompoundTag tag = player.getPersistentData().getCompound(PENDING_ULTIMATES_TAG);
        return tag.contains(skillId.toString());
    }

    /**
     * Same check as hasPendingUltimate; queueIfBlocked calls it under this name.
     */
    public static boolean isPendingUltimate(Player player, ResourceLocation skillId) {
        return hasPendingUltimate(player, skillId);
    }

    public static void clearPendingUltimate(Player player, ResourceLocation skillId) {
        if (player == null || skillId == null) return;

        CompoundTag tag = player.getPersistentData().getCompound(PENDING_ULTIMATES_TAG);
        if (!tag.contains(skillId.toString())) return;

        tag.remove(skillId.toString());
        player.getPersistentData().put(PENDING_ULTIMATES_TAG, tag);
    }

    public static void addSlots(Player player, int amount) {
        if (player == null || amount <= 0) return;
        SoulData data = SoulCapabilityProvider.resolve(player);
        // Rolls the count first if unset, so the amount adds to the rolled value rather than to
        // -1.
        if (data.getUltimateSlots() < 0) initializeSlots(player, data);
        // For example, 2 slots plus 3 gives 5; the result never drops below 0.
        int next = Math.max(0, data.getUltimateSlots() + amount);
        data.setUltimateSlots(next);
        SoulCapabilityProvider.persist(player, data);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(
                    Component.literal("Ultimate slots increased to " + next + ".")
                            .withStyle(ChatFormatting.GREEN));
        }
    }

    public static void removeSlots(Player player, int amount) {
        if (player == null || amount <= 0) return;
        SoulData data = SoulCapabilityProvider.resolve(player);
        if (data.getUltimateSlots() < 0) initializeSlots(player, data);
        // Removing more than is held stops at 0: 1 slot minus 3 leaves 0.
        int next = Math.max(0, data.getUltimateSlots() - amount);
        data.setUltimateSlots(next);
        SoulCapabilityProvider.persist(player, data);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(
                    Component.literal("Ultimate slots reduced to " + next + ".")
                            .withStyle(ChatFormatting.YELLOW));
        }
    }

    public static void grantSelfNamingSlot(Player player) {
        if (player == null) return;
        if (!UltimateSlotConfig.INSTANCE.EnableSelfNamingSlot.get()) return;

        CompoundTag persistentData = player.getPersistentData();
        // The flag makes this grant once per character; it is set even when the configured amount
        // is zero or less and addSlots adds nothing.
        if (persistentData.getBoolean(SELF_NAMING_GRANT_TAG)) return;

        addSlots(player, UltimateSlotConfig.INSTANCE.SelfNamingSlotAmount.get());
        persistentData.putBoolean(SELF_NAMING_GRANT_TAG, true);
    }

    public static void grantAwakeningSlot(Player player) {
        if (player == null) return;
        if (!UltimateSlotConfig.INSTANCE.EnableAwakeningSlot.get()) return;

        CompoundTag persistentData = player.getPersistentData();
        // Same once-only rule as the self-naming grant, with its own flag and amount.
        if (persistentData.getBoolean(AWAKENING_GRANT_TAG)) return;

        addSlots(player, UltimateSlotConfig.INSTANCE.AwakeningSlotAmount.get());
        persistentData.putBoolean(AWAKENING_GRANT_TAG, true);
    }

    /**
     * Counts calls; every resetRate-th call grants up to UltimateSlotResetEarn slots, never
     * letting the total earned this way pass UltimateSlotResetMaxEarned.
     */
    public static void onResetCounter(Player player) {
        if (player == null) return;
        if (!UltimateSlotConfig.INSTANCE.UltimateSlotResetGain.get()) return;

        CompoundTag persistentData = player.getPersistentData();
        int progress = persistentData.getInt(RESET_PROGRESS_TAG) + 1;
        // A configured rate below 1 is treated as 1, so a grant is attempted on every call.
        int resetRate = Math.max(1, UltimateSlotConfig.INSTANCE.UltimateSlotResetEarnRate.get());
        int earned = persistentData.getInt(RESET_EARNED_TAG);
        int maxEarned = Math.max(0, UltimateSlotConfig.INSTANCE.UltimateSlotResetMaxEarned.get());

        if (progress >= resetRate) {
            // Example: rate 3, earn 1, max 2, so the third call adds 1 and records earned 1; once
            // earned reaches 2 the amount is 0 and nothing is added, but progress still resets to
            // 0.
            int amount = Math.max(0, Math.min(UltimateSlotConfig.INSTANCE.UltimateSlotResetEarn.get(), maxEarned - earned));
            if (amount > 0) {
                addSlots(player, amount);
                persistentData.putInt(RESET_EARNED_TAG, earned + amount);
            }
            progress = 0;
        }

        persistentData.putInt(RESET_PROGRESS_TAG, progress);
    }

    public static void onCharacterReset(Player player) {
        if (player == null) return;
        SoulData data = SoulCapabilityProvider.resolve(player);
        // Setting -1 makes the next getSlotCount or addSlots roll fresh; removing the tags below
        // lets the once-only grants and reset earnings happen again and drops every queued
        // ultimate.
        data.setUltimateSlots(-1);
        SoulCapabilityProvider.persist(player, data);

        CompoundTag persistentData = player.getPersistentData();
        persistentData.remove(SELF_NAMING_GRANT_TAG);
        persistentData.remove(AWAKENING_GRANT_TAG);
        persistentData.remove(RESET_PROGRESS_TAG);
        persistentData.remove(RESET_EARNED_TAG);
        persistentData.remove(PENDING_ULTIMATES_TAG);
    }

    public static void grantBossRewardSlot(Player player, ResourceLocation bossId) {
        if (player == null || bossId == null) return;
        if (!UltimateSlotConfig.INSTANCE.EnableUltimateSlotRewards.get()) return;

        Set<String> rewardBosses = UltimateSlotConfig.INSTANCE.UltimateSlotRewardBosses.get().stream().collect(Collectors.toSet());
        // Config entries must match the killed entity's type id in namespace:path form.
        if (!rewardBosses.contains(bossId.toString())) return;

        // nextDouble lies in [0,1), so a chance of 0.25 grants on about a quarter of kills, 1 or
        // more on every kill, and 0 or less never.
        if (player.getRandom().nextDouble() >= UltimateSlotConfig.INSTANCE.UltimateSlotRewardChance.get()) return;
        addSlots(player, 1);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only a kill whose damage source entity is a server player can earn a reward; the killed
        // entity's type key serves as the boss id.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        ResourceLocation bossId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        grantBossRewardSlot(player, bossId);
    }

    /**
     * Only sets the value on the given data; callers persist it.
     */
    private static void initializeSlots(Player player, SoulData data) {
        int defaultSlots = Math.max(0, UltimateSlotConfig.INSTANCE.DefaultUltimateSlots.get());
        if (UltimateSlotConfig.INSTANCE.UltimateSlotRandomizer.get()) {
            int maxValue = Math.max(1, UltimateSlotConfig.INSTANCE.UltimateSlotRandomizerMaxValue.get());
            // The randomizer ignores DefaultUltimateSlots and gives 1 to maxValue inclusive: with
            // max 3, nextInt(3) is 0 to 2, so the result is 1 to 3.
            defaultSlots = 1 + player.getRandom().nextInt(maxValue);
        }
        data.setUltimateSlots(Math.max(0, defaultSlots));
    }

    private static void enqueuePendingUltimate(Player player, ResourceLocation skillId) {
        if (player == null || skillId == null) return;
        CompoundTag tag = player.getPersistentData().getCompound(PENDING_ULTIMATES_TAG);
        if (!tag.contains(skillId.toString())) {
            tag.putBoolean(skillId.toString(), true);
            // getCompound returns a detached empty tag when the key is absent, so the tag must be
            // put back for a first entry to be stored.
            player.getPersistentData().put(PENDING_ULTIMATES_TAG, tag);
        }
    }

    /**
     * Counts both this mod's UltimateSkill class and any TensuRA Skill typed ULTIMATE.
     */
    private static boolean isUltimateSkill(ManasSkill skill) {
        if (skill == null) return false;
        if (skill instanceof UltimateSkill) return true;
        return skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.ULTIMATE;
    }
}
