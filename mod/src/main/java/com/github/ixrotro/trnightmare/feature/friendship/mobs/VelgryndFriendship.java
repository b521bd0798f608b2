/*
 * Builds the friendship definition for the Velgrynd boss entity and implements the side effects
 * its requests run. Gift requests raise friendship and loyalty and add to the player's stored
 * Velgrynd bond, and the lava ones hand back empty buckets. Ask requests are gated by minimum
 * friendship, loyalty and bond. They can summon a clone backed by the player's Inner World data,
 * roll for a skill, or run a chained evolution check. That evolution spends EP and swaps skills
 * only after every check has passed.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCloneSpawnHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.feature.friendship.DragonFriendshipSkillHelper;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Static holder with a private constructor. Callers use ENTITY_TYPE and create() and never
 * instantiate it.
 */
public final class VelgryndFriendship {

    /**
     * Id of the entity type this friendship definition is keyed to.
     */
    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velgrynd");

    /**
     * EP cost of the help_grow evolution. It is deducted from the player and also shown as a whole
     * number (2400000) in the not-enough-EP message.
     */
    private static final double CTHUGHA_EVOLUTION_EP = 2_400_000.0;

    private VelgryndFriendship() {
    }

    /**
     * Builds a new definition on each call, with the requests added in the order written below.
     */
    public static FriendableEntityDefinition create() {
        // Every side effect except help_grow ignores the target argument. The bucket returns match
        // the lava counts consumed: gift_a_drink requires 4 lava buckets and returns 4 empty ones,
        // and spend_time requires 8 and returns 8. The four ask requests need no items, only
        // friendship, loyalty and bond thresholds.
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.velgrynd")
                .request(FriendshipRequest.builder("chat", "trnightmare.friendship.velgrynd.chat")
                        .description("trnightmare.friendship.velgrynd.chat.desc")
                        .friendshipDelta(5).loyaltyDelta(1)
                        .sideEffect((p, t) -> DragonBondData.addBond(p, DragonType.VELGRYND, 1))
                        .build())
                .request(FriendshipRequest.builder("gift_a_drink", "trnightmare.friendship.velgrynd.gift_a_drink")
                        .description("trnightmare.friendship.velgrynd.gift_a_drink.desc")
                        .friendshipDelta(15).loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "lava_bucket"), 4)
                        .sideEffect((p, t) -> { DragonBondData.addBond(p, DragonType.VELGRYND, 5); returnBuckets(p, 4); })
                        .build())
                .request(FriendshipRequest.builder("give_dinner", "trnightmare.friendship.velgrynd.give_dinner")
                        .description("trnightmare.friendship.velgrynd.give_dinner.desc")
                        .friendshipDelta(5).loyaltyDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cooked_chicken"), 64)
                        .sideEffect((p, t) -> DragonBondData.addBond(p, DragonType.VELGRYND, 5))
                        .build())
                .request(FriendshipRequest.builder("spoil", "trnightmare.friendship.velgrynd.spoil")
                        .description("trnightmare.friendship.velgrynd.spoil.desc")
                        .friendshipDelta(5).loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cake"), 4)
                        .sideEffect((p, t) -> DragonBondData.addBond(p, DragonType.VELGRYND, 15))
                        .build())
                .request(FriendshipRequest.builder("spend_time", "trnightmare.friendship.velgrynd.spend_time")
                        .description("trnightmare.friendship.velgrynd.spend_time.desc")
                        .friendshipDelta(20).loyaltyDelta(20)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "lava_bucket"), 8)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cooked_chicken"), 128)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cake"), 8)
                        .sideEffect((p, t) -> { DragonBondData.addBond(p, DragonType.VELGRYND, 20); returnBuckets(p, 8); })
                        .build())
                .request(FriendshipRequest.builder("summon_velgrynd", "trnightmare.friendship.velgrynd.summon_velgrynd")
                        .description("trnightmare.friendship.velgrynd.summon_velgrynd.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(100).minLoyalty(100).minBond(100)
                        .sideEffect((p, t) -> summonBondedVelgrynd(p))
                        .build())
                .request(FriendshipRequest.builder("hang_out_with", "trnightmare.friendship.velgrynd.hang_out_with")
                        .description("trnightmare.friendship.velgrynd.hang_out_with.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(200).minLoyalty(100).minBond(80)
                        .sideEffect((p, t) -> tryGrantAcceleration(p))
                        .build())
                .request(FriendshipRequest.builder("analyze_velgrynd", "trnightmare.friendship.velgrynd.analyze_velgrynd")
                        .description("trnightmare.friendship.velgrynd.analyze_velgrynd.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500).minLoyalty(300).minBond(850)
                        .sideEffect((p, t) -> tryGrantVelgryndUltimate(p))
                        .build())
                .request(FriendshipRequest.builder("help_grow", "trnightmare.friendship.velgrynd.help_grow")
                        .description("trnightmare.friendship.velgrynd.help_grow.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500).minLoyalty(500).minBond(1000)
                        .sideEffect((p, t) -> evolveRaguelToCthugha(p, t))
                        .build());
        return builder.build();
    }

    /**
     * Spawns a temporary Velgrynd clone for the player. It only does so when their Inner World
     * instance holds a Velgrynd mental image.
     */
    private static void summonBondedVelgrynd(ServerPlayer player) {
        // An absent Inner World instance maps to false, so players without one get the no_bond
        // message.
        boolean hasBondedVelgrynd = InnerWorldDragonData.innerWorld(player)
                .map(instance -> InnerWorldDragonData.hasMentalImage(instance, DragonType.VELGRYND))
                .orElse(false);
        if (!hasBondedVelgrynd) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.summon.no_bond"), true);
            return;
        }

        // Runs before the new spawn, so an earlier summoned Velgrynd clone is not left alongside
        // the new one.
        DragonCloneSpawnHelper.discardSummonedClone(player, DragonType.VELGRYND);

        // The look vector is normalized and scaled, so the clone appears 2.5 blocks along the view
        // direction, pitch included. Looking straight up places it 2.5 blocks above the player.
        Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(2.5));
        // EP for the clone is rolled from the Velgrynd definition for this level, not copied from
        // the player.
        double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELGRYND);
        var clone = DragonCloneSpawnHelper.spawnClone(
                player.serverLevel(),
                player,
                DragonType.VELGRYND,
                spawnPos,
                player.getYRot(),
                0.0f,
                spawnEp,
                false,
                false);
        // A failed spawn ends silently, with neither the success nor the failure message.
        if (clone == null) {
            return;
        }

        // These persistent tags mark the clone as a bond summon and store its absolute expiry
        // tick.
        clone.getPersistentData().putBoolean("trnightmare_dragon_bond_summon", true);
        // The summon expires one in-game day (24000 ticks) after spawning
        clone.getPersistentData().putLong(
                "trnightmare_dragon_bond_expire_at",
                player.serverLevel().getGameTime() + 24000L);
        // The clone's health is matched to the owner's health. Max health becomes the player's
        // max, and current health is clamped between 1 and that max. With a player at 7 of 20
        // health, the clone gets a max of 20 and a current value of 7. At 0 health the floor of 1
        // applies.
        if (clone.getAttribute(Attributes.MAX_HEALTH) != null) {
            double ownerMaxHealth = Math.max(1.0, player.getMaxHealth());
            clone.getAttribute(Attributes.MAX_HEALTH).setBaseValue(ownerMaxHealth);
            clone.setHealth((float) Math.min(ownerMaxHealth, Math.max(1.0, player.getHealth())));
        }
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.summon.success"), true);
    }

    /**
     * Gives back empty buckets after lava is consumed. Nothing is given while instabuild is set.
     */
    private static void returnBuckets(ServerPlayer player, int count) {
        if (player.getAbilities().instabuild) {
            return;
        }
        ItemStack buckets = new ItemStack(Items.BUCKET, count);
        // Whatever the inventory could not take is dropped at the player instead of being lost.
        if (!player.getInventory().add(buckets)) {
            player.drop(buckets, false);
        }
    }

    /**
     * Rolls once for the Acceleration unique skill. A player who already has it gets the owned
     * message and no roll.
     */
    private static void tryGrantAcceleration(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UniqueSkills.ACCELERATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.acceleration.owned"), true);
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELGRYND);
        // One percent per full 50 bond, capped at 15%
        double chance = Math.min(0.15, (bond / 50) / 100.0);
        // A bond of 1000 or more is fixed at the 15% cap.
        if (bond >= 1000) chance = 0.15;
        // nextDouble is in [0, 1), so a chance of 0.15 succeeds on 15% of rolls. A miss only shows
        // the fail message.
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UniqueSkills.ACCELERATION.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.acceleration.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.acceleration.fail"), true);
        }
    }

    /**
     * Rolls for the Velgrynd ultimate. The request requires a bond of 850, so bonds from 850 to
     * 999 roll at 10% and bonds of 1000 or more roll at 30%.
     */
    private static void tryGrantVelgryndUltimate(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UltimateSkills.VELGRYND_LORD_OF_SCORCH.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.analyze.owned"), true);
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELGRYND);
        double chance = bond >= 1000 ? 0.30 : 0.10;
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UltimateSkills.VELGRYND_LORD_OF_SCORCH.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.analyze.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.analyze.fail"), true);
        }
    }

    /**
     * Checks run in a fixed order: Alteration held, Cthugha not already on the dragon, an Uriel
     * skill held, Raguel on the dragon, enough EP. Each failure shows its own message and returns
     * before anything changes.
     */
    private static void evolveRaguelToCthugha(ServerPlayer player, LivingEntity target) {
        // May resolve to null. The dragon skill checks and the later skill changes still receive
        // it, and the live update is skipped when it is null.
        LivingEntity velgrynd = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELGRYND);
        if (!SkillUtils.hasSkill(player, ExtraSkills.ALTERATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_alteration"), true);
            return;
        }
        if (DragonBondData.dragonHasSkill(player, DragonType.VELGRYND, UltimateSkills.CTHUGHA.get(), velgrynd)) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.already"), true);
            return;
        }
        // Both Uriel variants count. When both are held, Oath is the one removed at the end.
        boolean hasUrielOath = DragonFriendshipSkillHelper.hasSkill(player, UltimateSkills.URIEL_LORD_OF_OATH.get());
        boolean hasUrielVow = DragonFriendshipSkillHelper.hasSkill(player, UltimateSkills.URIEL_LORD_OF_VOW.get());
        if (!hasUrielOath && !hasUrielVow) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_uriel"), true);
            return;
        }
        if (!DragonBondData.dragonHasSkill(player, DragonType.VELGRYND, UltimateSkills.RAGUEL.get(), velgrynd)) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_raguel"), true);
            return;
        }
        // EP is checked before being spent. A player with 3,000,000 EP is left with 600,000 after
        // the deduction.
        double ep = TensuraExistenceCompat.getEP(player);
        if (ep < CTHUGHA_EVOLUTION_EP) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_ep", (long) CTHUGHA_EVOLUTION_EP),
                    true);
            return;
        }
        TensuraExistenceCompat.setEP(player, ep - CTHUGHA_EVOLUTION_EP);

        // The Cthugha/Raguel swap is stored in the bond data first, then pushed onto the live
        // dragon entities.
        DragonBondData.recordSkillSwap(player, DragonType.VELGRYND, UltimateSkills.CTHUGHA.get(), UltimateSkills.RAGUEL.get());
        if (velgrynd != null) {
            DragonBondData.applySkillChanges(player, DragonType.VELGRYND, velgrynd);
        }
        // The summoned clone also gets the stored changes, unless it is the same entity as the
        // resolved target, which would apply them twice.
        var summoned = DragonCloneSpawnHelper.findSummonedClone(player, DragonType.VELGRYND);
        if (summoned != null && summoned != velgrynd) {
            DragonBondData.applySkillChanges(player, DragonType.VELGRYND, summoned);
        }
        // Exactly one Uriel skill is forgotten, Oath if held, otherwise Vow, before Shub Niggurath
        // is learned.
        DragonFriendshipSkillHelper.forgetSkill(player, hasUrielOath
                ? UltimateSkills.URIEL_LORD_OF_OATH.get()
                : UltimateSkills.URIEL_LORD_OF_VOW.get());
        SkillHelper.learnSkill(player, UltimateSkills.SHUB_NIGGURATH.get());
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.success"), true);
    }
}
