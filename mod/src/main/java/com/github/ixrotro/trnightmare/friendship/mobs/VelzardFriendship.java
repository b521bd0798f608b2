/*
 * Builds the friendship definition for the sentient Velzard boss and holds the side effects that
 * its requests trigger. Five plain requests raise friendship and loyalty and add Velzard bond
 * through DragonBondData, some of them for an item cost. Five ASK requests have no item cost but
 * need friendship, loyalty or bond minimums, and each calls one private helper here. The helpers
 * summon a bonded clone, count chats in the player's inner-world tag until a fight clone spawns,
 * roll chance-based skill grants from the bond value, or spend player EP to give Velzard the
 * Cthulhu skill.
 */
package com.github.ixrotro.trnightmare.friendship.mobs;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCloneSpawnHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.friendship.DragonFriendshipSkillHelper;
import com.github.ixrotro.trnightmare.friendship.FriendableEntityDefinition;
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
import net.minecraft.world.phys.Vec3;

public final class VelzardFriendship {
    /**
     * Id of the entity type that this definition is keyed to in the builder.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "sentient_boss_velzard");
    /**
     * Key in the inner-world instance tag holding how many chat_about_others requests have run
     * since the last spawned fight; it wraps back to 0 on the tenth.
     */
    private static final String TALK_OTHERS_COUNT_KEY = "trnightmare_velzard_talk_others_count";
    /**
     * EP the player must hold for the empower request, and the amount that is subtracted when it
     * succeeds.
     */
    private static final double CTHULHU_EVOLUTION_EP = 3_000_000.0D;

    private VelzardFriendship() {
    }

    /**
     * Returns a newly built definition on each call, with the requests added in the order shown.
     */
    public static FriendableEntityDefinition create() {
        // The first argument of requireAnyOfItems and the second of requireItem are item counts.
        // spend_time stacks three requirements, so it needs 24 flowers, 32 golden carrots and 24
        // essences at once. Bond gains go from 1 for chat up to 20 for spend_time.
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition.builder(ENTITY_TYPE,
                        "trnightmare.friendship.mob.velzard")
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
                        .requireAnyOfItems(12, ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flower"),
                                ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flowers"))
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
                        .requireAnyOfItems(12, ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"),
                                ResourceLocation.fromNamespaceAndPath("mysticism", "ice_essence"))
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELZARD, 15))
                        .build())
                .request(FriendshipRequest.builder("spend_time", "trnightmare.friendship.velzard.spend_time")
                        .description("trnightmare.friendship.velzard.spend_time.desc")
                        .friendshipDelta(20)
                        .loyaltyDelta(20)
                        .requireAnyOfItems(24, ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flower"),
                                ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flowers"))
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "golden_carrot"), 32)
                        .requireAnyOfItems(24, ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"),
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
                        .sideEffect((player, target) -> empowerToCthulhu(player, target))
                        .build());
        return builder.build();
    }

    /**
     * Works only when the player's inner world holds a Velzard mental image. A missing inner world
     * counts as no bond, and the player gets the no_bond message.
     */
    private static void summonBondedVelzard(ServerPlayer player) {
        boolean hasBondedVelzard = InnerWorldDragonData.innerWorld(player)
                .map(instance -> InnerWorldDragonData.hasMentalImage(instance, DragonType.VELZARD))
                .orElse(false);
        if (!hasBondedVelzard) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.summon.no_bond"), true);
            return;
        }

        // Runs before the spawn so that any Velzard clone this player summoned earlier is
        // discarded first.
        DragonCloneSpawnHelper.discardSummonedClone(player, DragonType.VELZARD);
        // The look vector is normalized, so the clone always appears 2.5 blocks in front of the
        // player along the view direction, whatever the vector's length.
        Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(2.5D));
        double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELZARD);
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(player.serverLevel(), player,
                DragonType.VELZARD, spawnPos, player.getYRot(), 0F, spawnEp, false, false);
        // spawnClone may return null. The method then stops without tagging anything and without
        // the success message.
        if (clone == null) {
            return;
        }
        clone.getPersistentData().putBoolean("trnightmare_dragon_bond_summon", true);
        // The expiry is the current game time plus 24000 ticks. At game time 100000 the stored
        // value is 124000.
        clone.getPersistentData().putLong("trnightmare_dragon_bond_expire_at", player.serverLevel().getGameTime() + 24_000L);
        // The clone copies the player's health. Its max health is the player's max, at least 1,
        // and its current health is the player's health clamped into 1..max. A player at 7 of 20
        // gives a clone at 7 of 20.
        if (clone.getAttribute(Attributes.MAX_HEALTH) != null) {
            double ownerMaxHealth = Math.max(1.0D, player.getMaxHealth());
            clone.getAttribute(Attributes.MAX_HEALTH).setBaseValue(ownerMaxHealth);
            clone.setHealth((float) Math.min(ownerMaxHealth, Math.max(1.0D, player.getHealth())));
        }
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.summon.success"), true);
    }

    /**
     * Does nothing if the player has no inner world, so the counter only exists on a present
     * instance.
     */
    private static void chatAboutOthers(ServerPlayer player) {
        InnerWorldDragonData.innerWorld(player).ifPresent(instance -> {
            // A missing key reads as 0, so the first call yields 1, and a stored negative is
            // clamped to 0 before the increment. A stored 9 becomes 10 and takes the fight branch
            // below.
            int count = Math.max(0, instance.getOrCreateTag().getInt(TALK_OTHERS_COUNT_KEY)) + 1;
            // Calls one to nine only store the new count, mark the instance dirty so it is saved,
            // and show count out of 10.
            if (count < 10) {
                instance.getOrCreateTag().putInt(TALK_OTHERS_COUNT_KEY, count);
                instance.markDirty();
                player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.chat_others.progress", count, 10), true);
                return;
            }

            // On the tenth call the counter is reset to 0 before the spawn, so the next cycle
            // starts again at 1 even if the spawn fails.
            instance.getOrCreateTag().putInt(TALK_OTHERS_COUNT_KEY, 0);
            instance.markDirty();
            // This clone spawns 4 blocks ahead and passes true as the first boolean flag, where
            // the bonded summon passes false.
            Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(4.0D));
            double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELZARD);
            AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(player.serverLevel(), player,
                    DragonType.VELZARD, spawnPos, player.getYRot(), 0F, spawnEp, true, false);
            // The null check covers a failed spawn. Leviathan is learned only if the clone does
            // not already have it.
            if (clone != null && !SkillUtils.hasSkill(clone, UltimateSkills.LEVIATHAN.get())) {
                SkillHelper.learnSkill(clone, UltimateSkills.LEVIATHAN.get());
            }
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.chat_others.fight"), true);
        });
    }

    /**
     * Returns without a message if the player already has Cessation, so repeating the request
     * cannot grant it twice.
     */
    private static void tryGrantCessation(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UniqueSkills.CESSATION.get())) {
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELZARD);
        // bond / 50 is integer division that truncates before scaling, so each full 50 bond adds 1
        // percent. Bond 420 gives 8, so 0.08. Bond 1000 gives 0.20, plus 0.15 below, so 0.35.
        double chance = bond / 50 / 100.0D;
        if (bond >= 1000) {
            chance += 0.15D;
        }
        // Caps the chance at 1.0. Bond 5000 gives 100 / 100.0 = 1.0 before the bonus, so the cap
        // applies from there on.
        chance = Math.min(1.0D, chance);
        // nextDouble lies in [0, 1), so a chance of 1.0 always succeeds.
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UniqueSkills.CESSATION.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cessation.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cessation.fail"), true);
        }
    }

    /**
     * Returns with no message if the player already has Lord of Frost.
     */
    private static void tryGrantVelzardUltimate(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UltimateSkills.VELZARD_LORD_OF_FROST.get())) {
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELZARD);
        // The chance is a flat 10 percent, or 40 percent from bond 1000 upward. The request needs
        // bond 850, so bonds from 850 to 999 roll at 10 percent.
        double chance = 0.10D;
        if (bond >= 1000) {
            chance += 0.30D;
        }
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UltimateSkills.VELZARD_LORD_OF_FROST.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.analyze.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.analyze.fail"), true);
        }
    }

    /**
     * Acts on the Velzard entity that DragonFriendshipSkillHelper resolves from the clicked
     * target. It stops silently if that entity already has Cthulhu.
     */
    private static void empowerToCthulhu(ServerPlayer player, LivingEntity target) {
        LivingEntity velzard = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELZARD);
        if (DragonFriendshipSkillHelper.hasSkill(velzard, UltimateSkills.CTHULHU.get())) {
            return;
        }
        // The player must own Alteration. This check runs before any skill change on Velzard, so
        // without it nothing is modified.
        if (!SkillUtils.hasSkill(player, ExtraSkills.ALTERATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.missing_alteration"), true);
            return;
        }
        // If Leviathan is missing, Envy is replaced with Leviathan. The check is repeated below,
        // because the replacement may not leave Velzard holding Leviathan.
        if (!DragonFriendshipSkillHelper.hasSkill(velzard, UltimateSkills.LEVIATHAN.get())) {
            DragonFriendshipSkillHelper.replaceSkill(velzard,
                    io.github.manasmods.tensura.registry.skill.UniqueSkills.ENVY.get(),
                    UltimateSkills.LEVIATHAN.get());
        }
        // Velzard needs both Leviathan and Gabriel. Otherwise the player gets the
        // missing_prerequisites message and no EP is spent.
        if (!DragonFriendshipSkillHelper.hasSkill(velzard, UltimateSkills.LEVIATHAN.get())
                || !DragonFriendshipSkillHelper.hasSkill(velzard, UltimateSkills.GABRIEL.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.missing_prerequisites"), true);
            return;
        }
        // EP is checked only after every skill condition holds, so each failure path above leaves
        // the player's EP untouched.
        double ep = TensuraExistenceCompat.getEP(player);
        if (ep < CTHULHU_EVOLUTION_EP) {
            // The threshold is passed as a long, so the message shows 3000000 with no decimal
            // part.
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velzard.cthulhu.missing_ep", (long) CTHULHU_EVOLUTION_EP), true);
            return;
        }
        // The evolution consumes both inputs. Velzard learns Cthulhu, the player loses 3,000,000
        // EP (3,500,000 becomes 500,000), and Velzard forgets Leviathan and Gabriel.
        DragonFriendshipSkillHelper.learnSkill(velzard, UltimateSkills.CTHULHU.get());
        TensuraExistenceCompat.setEP(player, ep - CTHULHU_EVOLUTION_EP);
        DragonFriendshipSkillHelper.forgetSkill(velzard, UltimateSkills.LEVIATHAN.get());
        DragonFriendshipSkillHelper.forgetSkill(velzard, UltimateSkills.GABRIEL.get());
    }
}
