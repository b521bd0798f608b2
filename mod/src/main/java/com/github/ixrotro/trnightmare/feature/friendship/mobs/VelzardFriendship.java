/*
 * Defines the friendship requests for the Velzard boss and the effects behind them. Five base
 * requests change friendship and loyalty, some consume items, and each adds Velzard bond points
 * through DragonBondData. Five ASK requests, each gated by minimum friendship, loyalty or bond,
 * run the private methods below. Those methods share per-player state: a counter kept in the
 * inner-world tag, and skill swaps recorded in DragonBondData that applySkillChanges then copies
 * onto live Velzard clones. The jealous clone carries a persistent-data flag so that
 * isJealousFight can recognise it afterwards.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCloneSpawnHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.feature.friendship.DragonFriendshipSkillHelper;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Velzard friendship requests.
 * Base: chat, gifts and essences build the bond with the dragon.
 * Ask: summon your own Velzard, talk about others -> jealous clone,
 * hang out -> Cessation, analyze -> Velzard Lord of Frost, empower -> Cthulhu.
 */
public final class VelzardFriendship {
    /**
     * Entity id that the whole definition is keyed to; a request only reaches this code through an
     * entity of this type.
     */
    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velzard");

    /**
     * Inner-world tag key counting chat_about_others uses; chatAboutOthers resets it to 0 on the
     * tenth use.
     */
    private static final String TALK_OTHERS_COUNT_KEY = "trnightmare_velzard_talk_others_count";
    /**
     * EP deducted by empowerToCthulhu, and also passed to the missing-EP message, cast to long.
     */
    private static final double CTHULHU_EVOLUTION_EP = 3_000_000.0D;
    /** Marks a Velzard clone spawned as a jealous rival (skill changes come from bond data). */
    private static final String JEALOUS_FIGHT_KEY = "trnightmare_velzard_jealous_fight";

    /**
     * Static holder; create is the entry point.
     */
    private VelzardFriendship() {
    }

    /**
     * Builds a new definition on each call. The base requests add bond 1, 5, 5, 15 and 20. The ASK
     * requests add no bond and instead demand minimums: for example summon_velzard needs 100
     * friendship, loyalty and bond, while empower needs 500, 500 and 1000. hang_out_with asks for
     * only bond 80, so it can unlock before summon_velzard, which needs 100.
     */
    public static FriendableEntityDefinition create() {
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition.builder(
                        ENTITY_TYPE, "trnightmare.friendship.mob.velzard")
                .request(FriendshipRequest.builder("chat", "trnightmare.friendship.velzard.chat")
                        .description("trnightmare.friendship.velzard.chat.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(1)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELZARD, 1))
                        .build())
                .request(FriendshipRequest.builder("gift_flowers", "trnightmare.friendship.velzard.gift_flowers")
                        .description("trnightmare.friendship.velzard.gift_flowers.desc")
                        .friendshipDelta(15)
                        .loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flower"), 12)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELZARD, 5))
                        .build())
                .request(FriendshipRequest.builder("give_dinner", "trnightmare.friendship.velzard.give_dinner")
                        .description("trnightmare.friendship.velzard.give_dinner.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "golden_carrot"), 16)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELZARD, 5))
                        .build())
                .request(FriendshipRequest.builder("relax_with", "trnightmare.friendship.velzard.relax_with")
                        .description("trnightmare.friendship.velzard.relax_with.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(5)
                        .requireAnyOfItems(12,
                                ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"),
                                ResourceLocation.fromNamespaceAndPath("mysticism", "ice_essence"))
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELZARD, 15))
                        .build())
                .request(FriendshipRequest.builder("spend_time", "trnightmare.friendship.velzard.spend_time")
                        .description("trnightmare.friendship.velzard.spend_time.desc")
                        .friendshipDelta(20)
                        .loyaltyDelta(20)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flower"), 24)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "golden_carrot"), 32)
                        .requireAnyOfItems(24,
                                ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"),
                                ResourceLocation.fromNamespaceAndPath("mysticism", "ice_essence"))
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELZARD, 20))
                        .build())
                .request(FriendshipRequest.builder("summon_velzard", "trnightmare.friendship.velzard.summon_velzard")
                        .description("trnightmare.friendship.velzard.summon_velzard.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(100)
                        .minLoyalty(100)
                        .minBond(100)
                        .sideEffect((player, target) -> summonBondedVelzard(player))
                        .build())
                .request(FriendshipRequest.builder("chat_about_others", "trnightmare.friendship.velzard.chat_about_others")
                        .description("trnightmare.friendship.velzard.chat_about_others.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(125)
                        .minBond(125)
                        .sideEffect((player, target) -> chatAboutOthers(player))
                        .build())
                .request(FriendshipRequest.builder("hang_out_with", "trnightmare.friendship.velzard.hang_out_with")
                        .description("trnightmare.friendship.velzard.hang_out_with.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(200)
                        .minLoyalty(100)
                        .minBond(80)
                        .sideEffect((player, target) -> tryGrantCessation(player))
                        .build())
                .request(FriendshipRequest.builder("analyze_velzard", "trnightmare.friendship.velzard.analyze_velzard")
                        .description("trnightmare.friendship.velzard.analyze_velzard.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(300)
                        .minBond(850)
                        .sideEffect((player, target) -> tryGrantVelzardUltimate(player))
                        .build())
                .request(FriendshipRequest.builder("empower", "trnightmare.friendship.velzard.empower")
                        .description("trnightmare.friendship.velzard.empower.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .minBond(1000)
                        .sideEffect(VelzardFriendship::empowerToCthulhu)
                        .build());
        // The summoning method reads only the player, while the other ASK methods either ignore
        // the dialogue target or resolve it themselves.
        return builder.build();
    }

    /**
     * Summon your own bonded Velzard clone (needs Velzard's mental image in the inner world),
     * using your max health.
     */
    private static void summonBondedVelzard(ServerPlayer player) {
        // An absent inner world counts the same as a missing mental image, so both lead to the
        // no_bond refusal.
        boolean hasBondedVelzard = InnerWorldDragonData.innerWorld(player)
                .map(iw -> InnerWorldDragonData.hasMentalImage(iw, DragonType.VELZARD))
                .orElse(false);
        if (!hasBondedVelzard) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.summon.no_bond"), true);
            return;
        }
        // Clears this player's existing summoned Velzard, if there is one, before a new clone is
        // spawned.
        DragonCloneSpawnHelper.discardSummonedClone(player, DragonType.VELZARD);
        // Normalising the look vector puts the clone 2.5 blocks ahead whatever the vector's
        // length; the jealous spawn uses 4 blocks.
        Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(2.5));
        double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELZARD);
        // The only difference in arguments from the jealous spawn in chatAboutOthers is the first
        // boolean flag, which is true there and false here.
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(
                player.serverLevel(), player, DragonType.VELZARD, spawnPos, player.getYRot(), 0.0F,
                spawnEp, false, false);
        // If the spawn fails, no tags are written and no success message is sent.
        if (clone == null) {
            return;
        }
        // These tags mark the clone as a bond summon with an expiry 24,000 game ticks later, which
        // is one Minecraft day at 20 ticks per second.
        clone.getPersistentData().putBoolean("trnightmare_dragon_bond_summon", true);
        clone.getPersistentData().putLong("trnightmare_dragon_bond_expire_at",
                player.serverLevel().getGameTime() + 24_000L);
        // Bonded summon takes the owner's max health and current health.
        if (clone.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH) != null) {
            // Clamps to at least 1 so the clone never gets a zero max health.
            double ownerMaxHealth = Math.max(1.0, player.getMaxHealth());
            clone.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(ownerMaxHealth);
            // Current health is clamped to the range from 1 to the owner's max health. For
            // example, a player at 12 of 40 health gives a clone at 12 of 40, and a player at 0.5
            // health gives a clone at 1.
            clone.setHealth((float) Math.min(ownerMaxHealth, Math.max(1.0, player.getHealth())));
        }
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.summon.success"), true);
    }

    /**
     * Talk about others 10 times -> summon a jealous Velzard clone starting with Ultimate Skill: Leviathan.
     */
    private static void chatAboutOthers(ServerPlayer player) {
        // A player without an inner world gets neither progress nor a fight, and no message
        // either.
        InnerWorldDragonData.innerWorld(player).ifPresent(iw -> {
            // A missing key reads as 0, so the first use gives 1, and Math.max turns any negative
            // stored value into a fresh start.
            int talks = Math.max(0, iw.getOrCreateTag().getInt(TALK_OTHERS_COUNT_KEY)) + 1;
            // Uses 1 to 9 only store the count and show progress, for example 3/10; the tenth use
            // falls through to the fight.
            if (talks < 10) {
                iw.getOrCreateTag().putInt(TALK_OTHERS_COUNT_KEY, talks);
                iw.markDirty();
                player.displayClientMessage(
                        Component.translatable("trnightmare.dragon_bond.velzard.chat_others.progress", talks, 10), true);
                return;
            }
            // The counter is reset before the spawn is tried, so a failed spawn still starts a new
            // cycle of ten.
            iw.getOrCreateTag().putInt(TALK_OTHERS_COUNT_KEY, 0);
            iw.markDirty();

            // Spawns 4 blocks ahead along the look direction, further away than the 2.5 blocks
            // used for a bonded summon.
            Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(4.0));
            double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELZARD);
            AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(
                    player.serverLevel(), player, DragonType.VELZARD, spawnPos, player.getYRot(), 0.0F,
                    spawnEp, true, false);
            // Velzard's Envy is replaced by Leviathan.
            DragonBondData.recordSkillSwap(player, DragonType.VELZARD,
                    UltimateSkills.LEVIATHAN.get(), UniqueSkills.ENVY.get());
            // The Leviathan swap above is recorded whether or not the spawn succeeded, so it
            // persists in bond data even when the clone is null.
            if (clone != null) {
                // This is the flag that isJealousFight reads.
                clone.getPersistentData().putBoolean(JEALOUS_FIGHT_KEY, true);
                DragonBondData.applySkillChanges(player, DragonType.VELZARD, clone);
            }
            // An already summoned Velzard gets the same skill changes.
            AbstractTrDragonCloneEntity summoned = DragonCloneSpawnHelper.findSummonedClone(player, DragonType.VELZARD);
            // The identity check keeps the skill changes from being applied twice when the lookup
            // returns the jealous clone itself.
            if (summoned != null && summoned != clone) {
                DragonBondData.applySkillChanges(player, DragonType.VELZARD, summoned);
            }
            // This fight message is sent even if the spawn returned null.
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_bond.velzard.chat_others.fight"), true);
        });
    }

    /** True if this clone is the jealous rival from "Chat About Others". */
    public static boolean isJealousFight(LivingEntity entity) {
        // Both conditions must hold; an entity without the key reads false.
        return entity instanceof AbstractTrDragonCloneEntity
                && entity.getPersistentData().getBoolean(JEALOUS_FIGHT_KEY);
    }

    /**
     * Hang out with Velzard (friendship 200, loyalty 100, bond 80): chance to learn Cessation.
     */
    private static void tryGrantCessation(ServerPlayer player) {
        // If the player already owns Cessation, the method stops before rolling, so nothing is
        // rolled for that player.
        if (SkillUtils.hasSkill(player, com.github.ixrotro.trnightmare.registry.UniqueSkills.CESSATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cessation.owned"), true);
            return;
        }
        // The chance comes from integer division before scaling. For example, bond 80 gives 80/50
        // = 1, so 1%; bond 749 gives 14%; any bond of 750 or more reaches the 15% cap. A negative
        // bond gives a negative chance, which can never succeed.
        int bond = DragonBondData.getBond(player, DragonType.VELZARD);
        // 1% per full 50 bond, capped at 15%.
        double chance = Math.min(0.15, (bond / 50 / 100.0));
        if (bond >= 1000) {
            chance = 0.15;
        }
        // nextDouble returns a value in [0, 1), so a chance of 0 always fails and each call is an
        // independent roll.
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, com.github.ixrotro.trnightmare.registry.UniqueSkills.CESSATION.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cessation.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cessation.fail"), true);
        }
    }

    /**
     * Analyze Velzard: 10% chance to learn Velzard Lord of Frost, 30% at bond 1000.
     */
    private static void tryGrantVelzardUltimate(ServerPlayer player) {
        // Owning the skill already stops the request before any roll.
        if (SkillUtils.hasSkill(player, UltimateSkills.VELZARD_LORD_OF_FROST.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.analyze.owned"), true);
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELZARD);
        // The request itself needs bond 850, so bond from 850 to 999 rolls at 10% and bond of 1000
        // or more rolls at 30%.
        double chance = bond >= 1000 ? 0.30 : 0.10;
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UltimateSkills.VELZARD_LORD_OF_FROST.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.analyze.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.analyze.fail"), true);
        }
    }

    /**
     * Needs Alteration and 3,000,000 EP from the player: Velzard's Leviathan and Gabriel
     * are replaced by Ultimate Skill: Cthulhu.
     */
    private static void empowerToCthulhu(ServerPlayer player, LivingEntity dialogueTarget) {
        // May return null; in that case the checks and the update below rely on bond data and the
        // summoned clone alone.
        LivingEntity target = DragonFriendshipSkillHelper.resolveDragonTarget(dialogueTarget, DragonType.VELZARD);
        // Checks run in this order: Cthulhu already present, the player's Alteration, Leviathan
        // and Gabriel on the dragon, then EP. EP is deducted only after every check passes.
        if (DragonBondData.dragonHasSkill(player, DragonType.VELZARD, UltimateSkills.CTHULHU.get(), target)) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.already"), true);
            return;
        }
        if (!SkillUtils.hasSkill(player, ExtraSkills.ALTERATION.get())) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.missing_alteration"), true);
            return;
        }
        // Both skills are needed; chatAboutOthers' jealous fight is one path that records
        // Leviathan.
        if (!DragonBondData.dragonHasSkill(player, DragonType.VELZARD, UltimateSkills.LEVIATHAN.get(), target)
                || !DragonBondData.dragonHasSkill(player, DragonType.VELZARD, UltimateSkills.GABRIEL.get(), target)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.missing_prerequisites"), true);
            return;
        }
        // Exactly 3,000,000 EP passes and leaves 0; for example, 3,200,000 EP leaves 200,000.
        double ep = TensuraExistenceCompat.getEP(player);
        if (ep < CTHULHU_EVOLUTION_EP) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.missing_ep", (long) CTHULHU_EVOLUTION_EP), true);
            return;
        }
        TensuraExistenceCompat.setEP(player, ep - CTHULHU_EVOLUTION_EP);
        // Leviathan becomes Cthulhu; Gabriel is removed.
        DragonBondData.recordSkillSwap(player, DragonType.VELZARD,
                UltimateSkills.CTHULHU.get(), UltimateSkills.LEVIATHAN.get());
        // Passing null as the new skill records Gabriel's removal with nothing in its place.
        DragonBondData.recordSkillSwap(player, DragonType.VELZARD, null, UltimateSkills.GABRIEL.get());
        // The swaps are already recorded, so later applySkillChanges calls can still use them when
        // there is no target now.
        if (target != null) {
            DragonBondData.applySkillChanges(player, DragonType.VELZARD, target);
        }
        AbstractTrDragonCloneEntity summoned = DragonCloneSpawnHelper.findSummonedClone(player, DragonType.VELZARD);
        // The identity check avoids applying the changes a second time when the dialogue target is
        // itself the summoned clone.
        if (summoned != null && summoned != target) {
            DragonBondData.applySkillChanges(player, DragonType.VELZARD, summoned);
        }
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.success"), true);
    }
}
