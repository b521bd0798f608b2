/*
 * Implements an ultimate skill with three modes that the player cycles through, and it acts only
 * on the server when pressed. In gamble mode it reads deal data from a contract item held in the
 * main hand and checks that the data contains a casino_gamble component. It then writes the
 * configured house cut into the fine print, raycasts for a target, and hands the data to
 * DealManager.createDeal, using up one contract if the deal is created. House mode reports deal
 * counts from DealWorldData, and end-deal mode lists the player's active deals. Settings are read
 * through cfg() on every use, and resolveGamble is a static odds roll for stored gamble data.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.item.DealContractItem;
import com.github.ixrotro.trnightmare.world.DealWorldData;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public class TheCasinoSkill extends Skill {
    public static final int MODE_GAMBLE = 0;
    public static final int MODE_HOUSE = 1;
    public static final int MODE_END_DEAL = 2;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/skill/ultimate/the_casino.png");

    /**
     * Default settings, used when the registry returns no config or its TheCasino section is null.
     */
    private static final NightmareUltSkillConfig.TheCasino FALLBACK = new NightmareUltSkillConfig.TheCasino();

    /**
     * One generator shared by every resolveGamble call, across all instances of the skill.
     */
    private static final Random RANDOM = new Random();

    public TheCasinoSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Nothing is cached, so each cost, limit or house-cut lookup sees the config as it is at call
     * time.
     */
    private static NightmareUltSkillConfig.TheCasino cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.TheCasino != null) ? root.TheCasino : FALLBACK;
    }

    @Override @Nullable public ResourceLocation getSkillIcon() { return ICON; }
    /**
     * Always false, so this check never lets the skill be acquired.
     */
    @Override public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    /**
     * All three modes cost the same amount.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    /**
     * Must stay at 3 to match the wrap-around in nextMode and the three mode constants.
     */
    @Override public int getModes(ManasSkillInstance instance) { return 3; }

    /**
     * Cycles through the modes with wrap-around: forward from END_DEAL (2) returns to GAMBLE (0),
     * and reverse from GAMBLE (0) goes to END_DEAL (2). For example, reverse from HOUSE (1) gives
     * 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) return mode == MODE_GAMBLE ? MODE_END_DEAL : mode - 1;
        return mode == MODE_END_DEAL ? MODE_GAMBLE : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_GAMBLE -> Component.translatable("trnightmare.skill.mode.the_casino.gamble");
            case MODE_HOUSE -> Component.translatable("trnightmare.skill.mode.the_casino.house");
            case MODE_END_DEAL -> Component.translatable("trnightmare.skill.mode.the_casino.end_deal");
            // A mode outside 0 to 2 gets an empty name instead of an error.
            default -> Component.empty();
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_GAMBLE -> "the_casino.gamble";
            case MODE_HOUSE -> "the_casino.house";
            case MODE_END_DEAL -> "the_casino.end_deal";
            // Unknown modes use the parent class's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The client returns at once, so deal creation, messages and item changes happen only on
        // the server.
        if (entity.level().isClientSide()) return;

        // Other living entities do nothing, and a mode with no case falls through silently.
        if (entity instanceof ServerPlayer player) {
            switch (mode) {
                case MODE_GAMBLE -> handleGambleMode(player, instance);
                case MODE_HOUSE -> handleHouseMode(player, instance);
                case MODE_END_DEAL -> handleEndDealMode(player, instance);
            }
        }
    }

    private void handleGambleMode(ServerPlayer player, ManasSkillInstance instance) {
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        // The deal limit is checked before the held item. With maxActiveDeals at 3 and 3 active
        // deals, the press is refused even when a valid contract is held.
        int activeCount = worldData.getActiveDealCount(player.getUUID());

        if (activeCount >= cfg().maxActiveDeals) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.max_deals")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        ItemStack mainHand = player.getMainHandItem();
        if (!(mainHand.getItem() instanceof DealContractItem)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.need_contract")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // A stack without custom data gives an empty tag, which then fails the deal_data check
        // below and gets the same need_contract message as a wrong item.
        CompoundTag tag = mainHand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag == null || !tag.contains("deal_data")) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.need_contract")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        CompoundTag dealData = tag.getCompound("deal_data");

        boolean hasGamble = false;
        // Type 10 is the NBT compound id, so only compound entries are read. The offer side is
        // searched first and the receive side only if no match was found, so a casino_gamble
        // component on either side qualifies.
        ListTag offerComponents = dealData.getList("offer_components", 10);
        for (int i = 0; i < offerComponents.size(); i++) {
            if ("casino_gamble".equals(offerComponents.getCompound(i).getString("type"))) {
                hasGamble = true;
                break;
            }
        }
        if (!hasGamble) {
            ListTag receiveComponents = dealData.getList("receive_components", 10);
            for (int i = 0; i < receiveComponents.size(); i++) {
                if ("casino_gamble".equals(receiveComponents.getCompound(i).getString("type"))) {
                    hasGamble = true;
                    break;
                }
            }
        }
        if (!hasGamble) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.not_gamble")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // Set house cut
        CompoundTag finePrint = dealData.getCompound("fine_print");
        // The house cut is put into the deal data before createDeal receives it, and the same
        // value is shown in the success message.
        double houseCut = cfg().houseCutPercentage;
        finePrint.putDouble("house_cut", houseCut);

        // Find target entity
        LivingEntity target = findTargetEntity(player);
        // A missing target stops the press before any deal is created, and the contract stays in
        // the hand.
        if (target == null) {
            player.sendSystemMessage(Component.literal("§c[Deal Error] No target entity found. Look at a player to gamble with.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        // Create the deal
        boolean success = DealManager.createDeal(
                player.serverLevel(),
                dealData,
                player.getUUID(),
                target.getUUID()
        );

        if (success) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.gamble_created",
                    houseCut)
                    .withStyle(net.minecraft.ChatFormatting.GREEN));

            if (target instanceof ServerPlayer targetPlayer) {
                targetPlayer.sendSystemMessage(Component.literal(
                        "§6[The Casino] §f" + player.getName().getString() +
                        " §ehas started a gamble with you.")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }

            // One contract is used up only after a successful creation, so a failed attempt keeps
            // the item.
            mainHand.shrink(1);
        } else {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.gamble_failed")
                    .withStyle(net.minecraft.ChatFormatting.RED));
        }
    }

    /**
     * Casts a 10-block segment from the eyes along the look direction. Candidates come from the
     * player's box swept along that direction and inflated by 1, excluding the player and dead
     * entities. Each candidate's box is clipped against the segment, and the nearest hit point
     * wins. closestDist starts at 11, so any real hit, which is at most 10 away, can replace it;
     * null means no box crossed the segment.
     */
    private static @Nullable LivingEntity findTargetEntity(ServerPlayer player) {
        double range = 10.0;
        net.minecraft.world.level.Level level = player.level();

        net.minecraft.world.phys.Vec3 lookVec = player.getLookAngle();
        net.minecraft.world.phys.Vec3 start = player.getEyePosition();
        net.minecraft.world.phys.Vec3 end = start.add(
                lookVec.x * range, lookVec.y * range, lookVec.z * range);

        List<LivingEntity> entities = level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().expandTowards(lookVec.x * range, lookVec.y * range, lookVec.z * range).inflate(1.0),
                e -> e != player && e.isAlive()
        );

        LivingEntity closest = null;
        double closestDist = range + 1;
        for (LivingEntity entity : entities) {
            net.minecraft.world.phys.Vec3 entityHit = entity.getBoundingBox().clip(start, end).orElse(null);
            if (entityHit != null) {
                double dist = start.distanceTo(entityHit);
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }
        return closest;
    }

    /**
     * Rolls an integer from 0 up to the denominator minus one and wins when the roll is below the
     * numerator. With odds 1/4 the roll is 0 to 3 and only 0 wins, which gives 25%. A denominator
     * of 0 or less becomes 1, so the roll is always 0 and the result depends only on whether the
     * numerator is positive. Missing odds read as 0/0 and always lose, and a numerator at or above
     * the denominator always wins.
     */
    public static boolean resolveGamble(CompoundTag gambleData) {
        CompoundTag odds = gambleData.getCompound("odds");
        int numerator = odds.getInt("numerator");
        int denominator = odds.getInt("denominator");
        if (denominator <= 0) denominator = 1;
        int roll = RANDOM.nextInt(denominator);
        return roll < numerator;
    }

    private void handleHouseMode(ServerPlayer player, ManasSkillInstance instance) {
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> activeDeals = worldData.getActiveDealsForPlayer(player.getUUID());

        // Counts entries whose offer compound has type "gamble". Deals without that key count as
        // non-gamble.
        long gambleCount = activeDeals.stream()
                .filter(e -> {
                    String type = e.dealData().getCompound("offer").getString("type");
                    return "gamble".equals(type);
                })
                .count();

        // The message takes three arguments in this order: total active deals, gamble deals, and
        // the configured house cut.
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.the_casino.house_status",
                activeDeals.size(),
                gambleCount,
                cfg().houseCutPercentage)
                .withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    private void handleEndDealMode(ServerPlayer player, ManasSkillInstance instance) {
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> activeDeals = worldData.getActiveDealsForPlayer(player.getUUID());

        // With no deals the player gets a yellow notice and no header is sent.
        if (activeDeals.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.the_casino.no_active_deals")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return;
        }

        player.sendSystemMessage(Component.literal("§6[The Casino] Active Deals:")
                .withStyle(net.minecraft.ChatFormatting.GOLD));

        // The list is numbered from 1 for display, in the order getActiveDealsForPlayer returns
        // it.
        for (int i = 0; i < activeDeals.size(); i++) {
            DealWorldData.DealEntry entry = activeDeals.get(i);
            CompoundTag data = entry.dealData();
            CompoundTag parties = data.getCompound("parties");
            // Both UUIDs are read from the parties compound, and only their first 8 characters are
            // shown. For a standard 36-character UUID that is the group before the first hyphen.
            UUID offerer = parties.getUUID("offerer");
            UUID receiver = parties.getUUID("receiver");

            player.sendSystemMessage(
                    Component.literal("§e" + (i + 1) + ". §f" + entry.dealUuid().toString().substring(0, 8) + "...")
                            .append(Component.literal(" §7[O:" + offerer.toString().substring(0, 8) + "...]"))
                            .append(Component.literal(" §7[R:" + receiver.toString().substring(0, 8) + "...]"))
            );
        }

        // This mode only lists deals and ends none of them itself; the message points the player
        // to the command instead.
        player.sendSystemMessage(Component.literal("§7Use /trnightmare deal <uuid> to view or end a deal")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }
}
