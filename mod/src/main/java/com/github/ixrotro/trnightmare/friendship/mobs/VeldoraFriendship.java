/*
 * Builds the friendship profile for the sentient Veldora boss as a fixed list of requests. Most
 * requests raise friendship and loyalty and add Veldora bond points. The ASK requests instead
 * require friendship, loyalty and bond thresholds, and their side effects summon a clone or grant,
 * replace and evolve skills. Each side-effect lambda receives the requesting player and the target
 * entity and hands off to one private helper below. The helpers read bond totals from
 * DragonBondData, act on the Veldora entity resolved through DragonFriendshipSkillHelper, and
 * report results as action-bar messages.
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
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class VeldoraFriendship {
    /**
     * Entity type id that the definition built by create() is keyed to.
     */
    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_veldora");

    /**
     * EP charged from the player in evolveFaust; it is also passed, cast to long, as the argument
     * of the missing-EP message.
     */
    private static final double NYARLATHOTEP_EVOLUTION_EP = 1_550_000.0;

    private VeldoraFriendship() {
    }

    /**
     * The first five requests each add bond when used: 1, 5, 5, 15 and 20 points in order. The ASK
     * requests add no friendship or loyalty, only check thresholds. ask_to_grow_stronger and
     * evolve_faust share identical thresholds, but evolve_faust needs Faust on the dragon, which
     * only the earlier request can supply.
     */
    public static FriendableEntityDefinition create() {
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.veldora")
                .request(FriendshipRequest.builder("chat", "trnightmare.friendship.veldora.chat")
                        .description("trnightmare.friendship.veldora.chat.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(1)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELDORA, 1))
                        .build())
                .request(FriendshipRequest.builder("read_manga", "trnightmare.friendship.veldora.read_manga")
                        .description("trnightmare.friendship.veldora.read_manga.desc")
                        .friendshipDelta(15)
                        .loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "book"), 12)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELDORA, 5))
                        .build())
                .request(FriendshipRequest.builder("give_treat", "trnightmare.friendship.veldora.give_treat")
                        .description("trnightmare.friendship.veldora.give_treat.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cookie"), 16)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELDORA, 5))
                        .build())
                .request(FriendshipRequest.builder("investigate", "trnightmare.friendship.veldora.investigate")
                        .description("trnightmare.friendship.veldora.investigate.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(5)
                        .minLevels(25)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELDORA, 15))
                        .build())
                .request(FriendshipRequest.builder("nerd_out_with", "trnightmare.friendship.veldora.nerd_out_with")
                        .description("trnightmare.friendship.veldora.nerd_out_with.desc")
                        .friendshipDelta(20)
                        .loyaltyDelta(20)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "book"), 24)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cookie"), 32)
                        .minLevels(50)
                        .sideEffect((player, target) -> DragonBondData.addBond(player, DragonType.VELDORA, 20))
                        .build())
                .request(FriendshipRequest.builder("summon_veldora", "trnightmare.friendship.veldora.summon_veldora")
                        .description("trnightmare.friendship.veldora.summon_veldora.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(100)
                        .minLoyalty(100)
                        .minBond(100)
                        .sideEffect((player, target) -> summonBondedVeldora(player))
                        .build())
                .request(FriendshipRequest.builder("ask_about_past", "trnightmare.friendship.veldora.ask_about_past")
                        .description("trnightmare.friendship.veldora.ask_about_past.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(125)
                        .minBond(125)
                        .sideEffect((player, target) -> grantInvestigator(target))
                        .build())
                .request(FriendshipRequest.builder("ask_for_training", "trnightmare.friendship.veldora.ask_for_training")
                        .description("trnightmare.friendship.veldora.ask_for_training.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(50)
                        .minBond(90)
                        .sideEffect((player, target) -> grantBlackLightning(target))
                        .build())
                .request(FriendshipRequest.builder("hang_out_with", "trnightmare.friendship.veldora.hang_out_with")
                        .description("trnightmare.friendship.veldora.hang_out_with.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(200)
                        .minLoyalty(100)
                        .minBond(80)
                        .sideEffect((player, target) -> tryGrantDivide(player))
                        .build())
                .request(FriendshipRequest.builder("analyze_veldora", "trnightmare.friendship.veldora.analyze_veldora")
                        .description("trnightmare.friendship.veldora.analyze_veldora.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(300)
                        .minBond(850)
                        .sideEffect((player, target) -> tryGrantVeldoraUltimate(player))
                        .build())
                .request(FriendshipRequest.builder("ask_to_grow_stronger", "trnightmare.friendship.veldora.ask_to_grow_stronger")
                        .description("trnightmare.friendship.veldora.ask_to_grow_stronger.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .minBond(1_000)
                        .sideEffect((player, target) -> grantFaustReplacingInvestigator(player, target))
                        .build())
                .request(FriendshipRequest.builder("evolve_faust", "trnightmare.friendship.veldora.evolve_faust")
                        .description("trnightmare.friendship.veldora.evolve_faust.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .minBond(1_000)
                        .sideEffect((player, target) -> evolveFaust(player, target))
                        .build());

        return builder.build();
    }

    private static void summonBondedVeldora(ServerPlayer player) {
        // An absent inner world is treated the same as having no Veldora mental image, via
        // orElse(false).
        boolean hasBondedVeldora = InnerWorldDragonData.innerWorld(player)
                .map(instance -> InnerWorldDragonData.hasMentalImage(instance, DragonType.VELDORA))
                .orElse(false);
        if (!hasBondedVeldora) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.summon.no_bond"), true);
            return;
        }

        // Runs before the new spawn, so any Veldora clone the helper already holds for this player
        // is discarded before another one is created.
        DragonCloneSpawnHelper.discardSummonedClone(player, DragonType.VELDORA);
        // Spawns 2.5 blocks along the look direction: a player at (0, 64, 0) looking along +X gets
        // a clone at (2.5, 64, 0).
        Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(2.5D));
        double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELDORA);
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(
                player.serverLevel(),
                player,
                DragonType.VELDORA,
                spawnPos,
                player.getYRot(),
                0.0F,
                spawnEp,
                false,
                false);
        // A failed spawn returns quietly, without the success message.
        if (clone == null) {
            return;
        }

        // Summoned clone lasts one in-game day
        clone.getPersistentData().putBoolean("trnightmare_dragon_bond_summon", true);
        // Expiry is stored as an absolute game time: a summon at tick 100000 gets 124000.
        clone.getPersistentData().putLong(
                "trnightmare_dragon_bond_expire_at",
                player.serverLevel().getGameTime() + 24000L);

        // The clone copies the owner's health. Max health is at least 1, and current health is
        // clamped between 1 and that maximum. For example, a player with 40 max and 0.5 current
        // health gives a clone with 40 max and 1 current.
        if (clone.getAttribute(Attributes.MAX_HEALTH) != null) {
            double ownerMaxHealth = Math.max(1.0D, player.getMaxHealth());
            clone.getAttribute(Attributes.MAX_HEALTH).setBaseValue(ownerMaxHealth);
            clone.setHealth((float) Math.min(ownerMaxHealth, Math.max(1.0D, player.getHealth())));
        }

        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.summon.success"), true);
    }

    private static void grantInvestigator(LivingEntity target) {
        // A Veldora clone as the target learns the skill directly. Any other target goes through
        // resolveDragonTarget first.
        if (target instanceof AbstractTrDragonCloneEntity clone && clone.dragonType() == DragonType.VELDORA) {
            DragonFriendshipSkillHelper.learnSkill(clone, UniqueSkills.INVESTIGATOR.get());
            return;
        }
        LivingEntity veldora = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELDORA);
        DragonFriendshipSkillHelper.learnSkill(veldora, UniqueSkills.INVESTIGATOR.get());
    }

    private static void grantBlackLightning(LivingEntity target) {
        LivingEntity veldora = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELDORA);
        DragonFriendshipSkillHelper.learnSkill(veldora, ExtraSkills.BLACK_LIGHTNING.get());
    }

    /**
     * Does nothing if the player already has Divide, so bond is never read and no message is
     * shown.
     */
    private static void tryGrantDivide(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UniqueSkills.DIVIDE.get())) {
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELDORA);
        // One percent per full 50 bond points
        double chance = (bond / 50) / 100.0D;
        // With the bonus, bond 1,049 gives 20 full steps, so 0.20 plus 0.15 is 0.35. The cap of
        // 1.0 is first reached at bond 4,250 (0.85 plus 0.15).
        if (bond >= 1_000) {
            chance += 0.15D;
        }
        chance = Math.min(1.0D, chance);
        // nextDouble is in [0, 1), so a chance of 1.0 always succeeds and a chance of 0 never
        // does. The request's minimum bond of 80 still rolls at 1%.
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UniqueSkills.DIVIDE.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.divide.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.divide.fail"), true);
        }
    }

    /**
     * The chance is a flat 10%, rising to 40% at bond 1,000 or more. The request admits bonds from
     * 850, and those below 1,000 roll at 10%.
     */
    private static void tryGrantVeldoraUltimate(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UltimateSkills.VELDORA_LORD_OF_STORMS.get())) {
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELDORA);
        double chance = 0.10D;
        if (bond >= 1_000) {
            chance += 0.30D;
        }
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UltimateSkills.VELDORA_LORD_OF_STORMS.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.analyze.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.analyze.fail"), true);
        }
    }

    /**
     * Faust replaces Investigator on the dragon, so ask_about_past must have granted Investigator
     * first. Otherwise the player only gets the missing-Investigator message.
     */
    private static void grantFaustReplacingInvestigator(ServerPlayer player, LivingEntity target) {
        LivingEntity veldora = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELDORA);
        if (!DragonFriendshipSkillHelper.hasSkill(veldora, UniqueSkills.INVESTIGATOR.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.faust.missing_investigator"), true);
            return;
        }

        DragonFriendshipSkillHelper.replaceSkill(veldora, UniqueSkills.INVESTIGATOR.get(), UltimateSkills.FAUST.get());
    }

    private static void evolveFaust(ServerPlayer player, LivingEntity target) {
        LivingEntity veldora = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELDORA);
        // Fully qualified because the imported Tensura ExtraSkills has the same simple name.
        // Alteration is checked on the player, not the dragon.
        if (!SkillUtils.hasSkill(player, com.github.ixrotro.trnightmare.registry.ExtraSkills.ALTERATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.nyarlathotep.missing_alteration"), true);
            return;
        }
        if (!DragonFriendshipSkillHelper.hasSkill(veldora, UltimateSkills.FAUST.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.nyarlathotep.missing_faust"), true);
            return;
        }
        // Checked after the Faust check, so a dragon that already evolved hits the missing-Faust
        // message on a repeat, because Faust is forgotten below.
        if (DragonFriendshipSkillHelper.hasSkill(veldora, UltimateSkills.NYARLATHOTEP.get())) {
            return;
        }

        // The EP check runs only after both skill checks pass, so no EP is read or spent on a
        // request that would fail anyway.
        double ep = TensuraExistenceCompat.getEP(player);
        if (ep < NYARLATHOTEP_EVOLUTION_EP) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_bond.nyarlathotep.missing_ep", (long) NYARLATHOTEP_EVOLUTION_EP),
                    true);
            return;
        }

        // Deducts the fixed cost before the skill changes: a player with 2,000,000 EP is left with
        // 450,000.
        TensuraExistenceCompat.setEP(player, ep - NYARLATHOTEP_EVOLUTION_EP);
        DragonFriendshipSkillHelper.learnSkill(veldora, UltimateSkills.NYARLATHOTEP.get());
        // Removing Faust after adding Nyarlathotep leaves the dragon with Nyarlathotep and without
        // Faust.
        DragonFriendshipSkillHelper.forgetSkill(veldora, UltimateSkills.FAUST.get());
    }
}
