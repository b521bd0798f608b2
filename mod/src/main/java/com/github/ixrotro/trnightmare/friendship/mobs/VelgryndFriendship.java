/*
 * Builds the friendship definition for the Velgrynd sentient boss and holds the side effects its
 * requests run. Gift requests take items and add friendship, loyalty and the player's Velgrynd
 * bond through DragonBondData. ASK requests are gated by minimum friendship, loyalty and bond, and
 * each calls one of the private helpers with the requesting ServerPlayer. Those helpers read the
 * same per-player bond value to set success chances. The Cthugha helper checks every precondition
 * first and changes skills or EP only after all of them pass.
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
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the private constructor keeps it from being instantiated, and callers use
 * create() and ENTITY_TYPE.
 */
public final class VelgryndFriendship {
    /**
     * Entity type id the definition is keyed to; it is also passed as the first builder argument
     * in create().
     */
    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velgrynd");

    /**
     * EP threshold for the help_grow evolution; the same amount is deducted on success and shown,
     * cast to long, in the missing-EP message.
     */
    private static final double CTHUGHA_EVOLUTION_EP = 2_400_000.0;

    private VelgryndFriendship() {
    }

    /**
     * Returns a freshly built definition on every call; nothing is cached here.
     */
    public static FriendableEntityDefinition create() {
        // Four gift requests plus spend_time add bond of 1, 5, 5, 15 and 20; spend_time needs 8
        // lava buckets, 128 cooked chicken and 8 cakes at once. The ASK requests need
        // friendship/loyalty/bond of 100/100/100 (summon), 200/100/80 (hang out), 500/300/850
        // (analyze) and 500/500/1000 (help grow).
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition.builder(ENTITY_TYPE,
                        "trnightmare.friendship.mob.velgrynd")
                .request(FriendshipRequest.builder("chat", "trnightmare.friendship.velgrynd.chat")
                        .description("trnightmare.friendship.velgrynd.chat.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(1)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELGRYND, 1))
                        .build())
                .request(FriendshipRequest.builder("gift_a_drink", "trnightmare.friendship.velgrynd.gift_a_drink")
                        .description("trnightmare.friendship.velgrynd.gift_a_drink.desc")
                        .friendshipDelta(15)
                        .loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "lava_bucket"), 4)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELGRYND, 5))
                        .build())
                .request(FriendshipRequest.builder("give_dinner", "trnightmare.friendship.velgrynd.give_dinner")
                        .description("trnightmare.friendship.velgrynd.give_dinner.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cooked_chicken"), 64)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELGRYND, 5))
                        .build())
                .request(FriendshipRequest.builder("spoil", "trnightmare.friendship.velgrynd.spoil")
                        .description("trnightmare.friendship.velgrynd.spoil.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cake"), 4)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELGRYND, 15))
                        .build())
                .request(FriendshipRequest.builder("spend_time", "trnightmare.friendship.velgrynd.spend_time")
                        .description("trnightmare.friendship.velgrynd.spend_time.desc")
                        .friendshipDelta(20)
                        .loyaltyDelta(20)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "lava_bucket"), 8)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cooked_chicken"), 128)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cake"), 8)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELGRYND, 20))
                        .build())
                .request(FriendshipRequest.builder("summon_velgrynd", "trnightmare.friendship.velgrynd.summon_velgrynd")
                        .description("trnightmare.friendship.velgrynd.summon_velgrynd.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(100)
                        .minLoyalty(100)
                        .minBond(100)
                        .sideEffect((player, target) -> summonBondedVelgrynd(player))
                        .build())
                .request(FriendshipRequest.builder("hang_out_with", "trnightmare.friendship.velgrynd.hang_out_with")
                        .description("trnightmare.friendship.velgrynd.hang_out_with.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(200)
                        .minLoyalty(100)
                        .minBond(80)
                        .sideEffect((player, target) -> tryGrantAcceleration(player))
                        .build())
                .request(FriendshipRequest.builder("analyze_velgrynd", "trnightmare.friendship.velgrynd.analyze_velgrynd")
                        .description("trnightmare.friendship.velgrynd.analyze_velgrynd.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(300)
                        .minBond(850)
                        .sideEffect((player, target) -> tryGrantVelgryndUltimate(player))
                        .build())
                .request(FriendshipRequest.builder("help_grow", "trnightmare.friendship.velgrynd.help_grow")
                        .description("trnightmare.friendship.velgrynd.help_grow.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .minBond(1000)
                        .sideEffect((player, target) -> evolveRaguelToCthugha(player, target))
                        .build());

        return builder.build();
    }

    /**
     * Summons a temporary Velgrynd clone for the player, but only if the player's inner world
     * holds a Velgrynd mental image.
     */
    private static void summonBondedVelgrynd(ServerPlayer player) {
        // If the player has no inner world, the empty Optional counts as no bond, so the no-bond
        // message is shown.
        boolean hasBondedVelgrynd = InnerWorldDragonData.innerWorld(player)
                .map(instance -> InnerWorldDragonData.hasMentalImage(instance, DragonType.VELGRYND))
                .orElse(false);
        if (!hasBondedVelgrynd) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.summon.no_bond"), true);
            return;
        }

        // Asks the spawn helper to discard the player's previously summoned Velgrynd clone before
        // a new one is spawned.
        DragonCloneSpawnHelper.discardSummonedClone(player, DragonType.VELGRYND);

        // Spawn point is 2.5 blocks ahead along the player's look direction; below, the clone
        // takes the player's yaw and a pitch of zero.
        Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(2.5));
        // EP is rolled anew for each summon rather than carried over from an earlier clone.
        double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELGRYND);
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(player.serverLevel(), player, DragonType.VELGRYND,
                spawnPos, player.getYRot(), 0.0F, spawnEp,
                false, false);
        // A failed spawn returns quietly, with no success message and no tags written.
        if (clone == null) {
            return;
        }

        // Marks the clone as a bond summon. The expiry is the current game time plus 24000 ticks,
        // for example 100000 becomes 124000.
        clone.getPersistentData().putBoolean("trnightmare_dragon_bond_summon", true);
        clone.getPersistentData().putLong("trnightmare_dragon_bond_expire_at", player.serverLevel().getGameTime() + 24000L);
        // Matches the clone's max health to the player's, with a floor of 1, and clamps current
        // health into 1..max. For example, a player at 12 of 40 health gives a clone with 40 max
        // and 12 current.
        if (clone.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH) != null) {
            double ownerMaxHealth = Math.max(1.0D, player.getMaxHealth());
            clone.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(ownerMaxHealth);
            clone.setHealth((float) Math.min(ownerMaxHealth, Math.max(1.0D, player.getHealth())));
        }
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.summon.success"), true);
    }

    /**
     * Rolls once for the Acceleration unique skill. A player who already has it gets no roll and
     * no message.
     */
    private static void tryGrantAcceleration(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UniqueSkills.ACCELERATION.get())) {
            return;
        }

        int bond = DragonBondData.getBond(player, DragonType.VELGRYND);
        // Integer division gives one percent per full 50 bond. Bond 480 gives 9, so 0.09. Bond
        // 1000 gives 0.20, plus the 0.15 bonus, so 0.35. The request's minimum bond of 80 yields
        // only 0.01.
        double chance = (bond / 50) / 100.0;
        if (bond >= 1000) {
            chance += 0.15;
        }
        // Caps the chance at 1.0, which is reached at bond 4250 including the bonus.
        chance = Math.min(1.0, chance);

        // nextDouble is in [0,1), so a capped chance of 1.0 always succeeds. The bond is read, not
        // spent, whether the roll wins or loses.
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UniqueSkills.ACCELERATION.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.acceleration.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.acceleration.fail"), true);
        }
    }

    /**
     * Rolls once for the Velgrynd ultimate skill, skipped silently if the player already has it.
     */
    private static void tryGrantVelgryndUltimate(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UltimateSkills.VELGRYND_LORD_OF_SCORCH.get())) {
            return;
        }

        int bond = DragonBondData.getBond(player, DragonType.VELGRYND);
        // Flat 10% chance, 40% at bond 1000 or more. Since the request needs bond 850, bonds of
        // 850 to 999 get only 10%.
        double chance = 0.10;
        if (bond >= 1000) {
            chance += 0.30;
        }

        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UltimateSkills.VELGRYND_LORD_OF_SCORCH.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.analyze.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.analyze.fail"), true);
        }
    }

    /**
     * Evolves Velgrynd's Raguel into Cthugha. Each check below sends its own message and returns
     * before anything changes. The order is Alteration on the player, then Uriel on either side,
     * then Raguel on Velgrynd, then EP.
     */
    private static void evolveRaguelToCthugha(ServerPlayer player, LivingEntity target) {
        LivingEntity velgrynd = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELGRYND);

        if (!SkillUtils.hasSkill(player, ExtraSkills.ALTERATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_alteration"), true);
            return;
        }

        // Either Uriel variant counts, held by the player or by the resolved Velgrynd target.
        boolean hasUrielOath = DragonFriendshipSkillHelper.hasSkill(player, UltimateSkills.URIEL_LORD_OF_OATH.get())
                || DragonFriendshipSkillHelper.hasSkill(velgrynd, UltimateSkills.URIEL_LORD_OF_OATH.get());
        boolean hasUrielVow = DragonFriendshipSkillHelper.hasSkill(player, UltimateSkills.URIEL_LORD_OF_VOW.get())
                || DragonFriendshipSkillHelper.hasSkill(velgrynd, UltimateSkills.URIEL_LORD_OF_VOW.get());
        if (!hasUrielOath && !hasUrielVow) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_uriel"), true);
            return;
        }

        if (!DragonFriendshipSkillHelper.hasSkill(velgrynd, UltimateSkills.RAGUEL.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.velgrynd.cthugha.missing_raguel"), true);
            return;
        }

        // The player's own EP pays the cost, not the dragon's.
        double ep = TensuraExistenceCompat.getEP(player);
        if (ep < CTHUGHA_EVOLUTION_EP) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.dragon_bond.velgrynd.cthugha.missing_ep",
                    (long) CTHUGHA_EVOLUTION_EP), true);
            return;
        }

        // On success Velgrynd learns Cthugha, the player learns Shub-Niggurath, and the cost is
        // subtracted: 3,000,000 EP leaves 600,000.
        DragonFriendshipSkillHelper.learnSkill(velgrynd, UltimateSkills.CTHUGHA.get());
        SkillHelper.learnSkill(player, UltimateSkills.SHUB_NIGGURATH.get());
        TensuraExistenceCompat.setEP(player, ep - CTHUGHA_EVOLUTION_EP);

        // Raguel is removed from Velgrynd and at most one Uriel with it, Oath first. If the Uriel
        // was only on the player, the player keeps it.
        DragonFriendshipSkillHelper.forgetSkill(velgrynd, UltimateSkills.RAGUEL.get());
        if (DragonFriendshipSkillHelper.hasSkill(velgrynd, UltimateSkills.URIEL_LORD_OF_OATH.get())) {
            DragonFriendshipSkillHelper.forgetSkill(velgrynd, UltimateSkills.URIEL_LORD_OF_OATH.get());
        } else if (DragonFriendshipSkillHelper.hasSkill(velgrynd, UltimateSkills.URIEL_LORD_OF_VOW.get())) {
            DragonFriendshipSkillHelper.forgetSkill(velgrynd, UltimateSkills.URIEL_LORD_OF_VOW.get());
        }

    }
}
