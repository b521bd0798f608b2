/*
 * Defines how the Veldora boss responds to friendship requests, as a definition of requests built
 * by create(). Each request carries its gates and a side effect that runs when the request
 * succeeds. The plain requests change friendship and loyalty and add dragon bond. The ASK requests
 * are gated by friendship, loyalty and bond thresholds, and then do one of three things: summon a
 * temporary Veldora clone, grant a skill to the player, or change the skills of the player's
 * bonded Veldora. Changes to Veldora's skills are first recorded against the player in
 * DragonBondData and then applied to the live dragon entities. Investigator, Faust and
 * Nyarlathotep form a chain, and each later stage needs the one before it.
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
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class VeldoraFriendship {
    /**
     * Registry id of the Veldora boss entity, used as the key of the friendship definition.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "sentient_boss_veldora"
    );

    /**
     * EP the player must hold to evolve Faust into Nyarlathotep; exactly this amount is deducted
     * when the evolution goes ahead.
     */
    private static final double NYARLATHOTEP_EVOLUTION_EP = 1_550_000D;

    private VeldoraFriendship() {
    }

    /**
     * Builds a new definition on every call. Non-ASK requests add fixed friendship and loyalty
     * deltas and call DragonBondData.addBond with their own amount. That amount is 1 for chat, 5
     * for read_manga and give_treat, 15 for investigate and 20 for nerd_out_with. Item and level
     * requirements are declared on the request builder and are not checked in this class.
     */
    public static FriendableEntityDefinition create() {
        // nerd_out_with calls requireItem twice, so it needs both 24 books and 32 cookies as well
        // as 50 levels. The ASK requests declare no deltas and only set minimum friendship,
        // loyalty and bond. A request that sets no minimum loyalty, such as ask_about_past, adds
        // no loyalty gate here.
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition
                .builder(ENTITY_TYPE, "trnightmare.friendship.mob.veldora")
                // Friend requests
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
                        .sideEffect(VeldoraFriendship::grantInvestigator)
                        .build())
                .request(FriendshipRequest.builder("ask_for_training", "trnightmare.friendship.veldora.ask_for_training")
                        .description("trnightmare.friendship.veldora.ask_for_training.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(50)
                        .minBond(90)
                        .sideEffect((player, target) -> grantBlackLightning(player))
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
                        .minBond(1000)
                        .sideEffect((player, target) -> grantFaustReplacingInvestigator(player, target))
                        .build())
                .request(FriendshipRequest.builder("evolve_faust", "trnightmare.friendship.veldora.evolve_faust")
                        .description("trnightmare.friendship.veldora.evolve_faust.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .minBond(1000)
                        .sideEffect((player, target) -> evolveFaust(player, target))
                        .build());
        // The builder is kept in a local and built only after every request has been chained on.
        return builder.build();
    }

    /** Summon the player's bonded Veldora from their inner-world mental image. */
    private static void summonBondedVeldora(ServerPlayer player) {
        // innerWorld returns an Optional, so a player with no inner world counts as having no
        // bonded Veldora rather than causing an error.
        boolean hasBondedVeldora = InnerWorldDragonData.innerWorld(player)
                .map(instance -> InnerWorldDragonData.hasMentalImage(instance, DragonType.VELDORA))
                .orElse(false);
        if (!hasBondedVeldora) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.summon.no_bond"), true);
            return;
        }

        // Runs before the spawn so that a new summon does not leave a previously summoned Veldora
        // clone alongside it.
        DragonCloneSpawnHelper.discardSummonedClone(player, DragonType.VELDORA);

        // The look vector is normalized and then scaled, so the clone appears 2.5 blocks along the
        // player's view direction. That includes the vertical part, so looking up places it above
        // the player.
        Vec3 spawnPos = player.position().add(player.getLookAngle().normalize().scale(2.5D));
        // The clone's EP is rolled from the level and dragon type instead of being taken from the
        // player.
        double spawnEp = DragonCloneSpawnHelper.rollDefinitionEp(player.serverLevel(), DragonType.VELDORA);
        // The yaw copies the player's facing and the pitch is level. If spawning fails the method
        // returns null, which is handled just below.
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(
                player.serverLevel(),
                player,
                DragonType.VELDORA,
                spawnPos,
                player.getYRot(),
                0.0F,
                spawnEp,
                false,
                false
        );
        // A failed spawn ends the method silently, with no success or failure message to the
        // player.
        if (clone == null) {
            return;
        }

        // Mark it as a temporary bonded summon so it expires after a day cycle.
        clone.getPersistentData().putBoolean("trnightmare_dragon_bond_summon", true);
        // The expiry is stored as an absolute game tick, not a countdown. For example, at game
        // time 100000 it is stored as 124000, because 24000 ticks is one in-game day.
        clone.getPersistentData().putLong(
                "trnightmare_dragon_bond_expire_at",
                player.serverLevel().getGameTime() + 24000L
        );

        // Only scales the clone if it has a max-health attribute. The clone's max health becomes
        // the player's max health with a floor of 1. Its current health is the player's health
        // clamped to the range 1 to that maximum. For example, a player with a maximum of 40 and
        // 0.5 health gives a clone with a maximum of 40 and 1 health.
        if (clone.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH) != null) {
            double ownerMaxHealth = Math.max(1.0D, player.getMaxHealth());
            clone.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(ownerMaxHealth);
            clone.setHealth((float) Math.min(ownerMaxHealth, Math.max(1.0D, player.getHealth())));
        }

        // The success message is shown only after the clone exists and its persistent data has
        // been tagged.
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.summon.success"), true);
    }

    /** True when the player's bonded Veldora already owns the given skill. */
    private static boolean veldoraHas(ServerPlayer player, LivingEntity target, ManasSkill skill) {
        // Passes both the player and the resolved dragon entity, which may be null, so
        // DragonBondData can answer from stored bond data as well as from the entity itself.
        return DragonBondData.dragonHasSkill(player, DragonType.VELDORA, skill,
                DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELDORA));
    }

    /**
     * Swap a skill on the player's bonded Veldora. The swap is stored against the player and then
     * applied to the resolved target and to the summoned clone, if that is a different entity.
     */
    private static void swapVeldoraSkill(ServerPlayer player, LivingEntity target, ManasSkill gained,
                                         @Nullable ManasSkill lost) {
        // Recording comes first, so the change persists on the player even when no Veldora entity
        // is currently loaded or resolvable.
        DragonBondData.recordSkillSwap(player, DragonType.VELDORA, gained, lost);
        LivingEntity here = DragonFriendshipSkillHelper.resolveDragonTarget(target, DragonType.VELDORA);
        // A null resolution skips the target and goes straight on to the summoned clone.
        if (here != null) {
            DragonBondData.applySkillChanges(player, DragonType.VELDORA, here);
        }
        AbstractTrDragonCloneEntity summoned = DragonCloneSpawnHelper.findSummonedClone(player, DragonType.VELDORA);
        // The identity check stops the changes from being applied twice when the request target is
        // itself the summoned clone.
        if (summoned != null && summoned != here) {
            DragonBondData.applySkillChanges(player, DragonType.VELDORA, summoned);
        }
    }

    // ---------- ASK grants ----------

    private static void grantInvestigator(ServerPlayer player, LivingEntity target) {
        // Refuses if Veldora already holds Investigator or either later stage, so this grant can
        // never add Investigator back after it has been evolved.
        if (veldoraHas(player, target, UniqueSkills.INVESTIGATOR.get())
                || veldoraHas(player, target, UltimateSkills.FAUST.get())
                || veldoraHas(player, target, UltimateSkills.NYARLATHOTEP.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.veldora.investigator.already"), true);
            return;
        }
        // A null lost skill makes this a pure addition with nothing removed.
        swapVeldoraSkill(player, target, UniqueSkills.INVESTIGATOR.get(), null);
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.veldora.investigator.success"), true);
    }

    /**
     * Unlike the chain grants, this one teaches the player directly and does not touch Veldora's
     * skills.
     */
    private static void grantBlackLightning(ServerPlayer player) {
        ManasSkill blackLightning = ExtraSkills.BLACK_LIGHTNING.get();
        if (SkillUtils.hasSkill(player, blackLightning)) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.veldora.black_lightning.owned"), true);
            return;
        }
        // Reached only when the player lacks Black Lightning, so the skill is learned at most once
        // through this path.
        SkillHelper.learnSkill(player, blackLightning);
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.veldora.black_lightning.success"), true);
    }

    /**
     * Gives the player a bond-scaled random chance at Divide and reports success or failure each
     * time it runs.
     */
    private static void tryGrantDivide(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UniqueSkills.DIVIDE.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.divide.owned"), true);
            return;
        }
        // Reads the Veldora bond value that the non-ASK requests add to.
        int bond = DragonBondData.getBond(player, DragonType.VELDORA);
        // 1% per full 50 bond, capped at 15%.
        double chance = Math.min(0.15D, bond / 50 / 100.0D);
        // For a bond of 1000 or more this assigns the same 0.15 the cap already gives.
        if (bond >= 1000) chance = 0.15D;
        // nextDouble returns a value in the range 0 inclusive to 1 exclusive, so the chance of
        // success equals chance, and a chance of 0 can never succeed.
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UniqueSkills.DIVIDE.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.divide.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.divide.fail"), true);
        }
    }

    /**
     * Gives the player a chance at Veldora's ultimate skill, with no change to Veldora itself.
     */
    private static void tryGrantVeldoraUltimate(ServerPlayer player) {
        if (SkillUtils.hasSkill(player, UltimateSkills.VELDORA_LORD_OF_STORMS.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.analyze.owned"), true);
            return;
        }
        int bond = DragonBondData.getBond(player, DragonType.VELDORA);
        // The chance is a flat step, not scaled by bond: a bond of 999 gives 10% and a bond of
        // 1000 gives 30%.
        double chance = bond >= 1000 ? 0.30D : 0.10D;
        if (player.getRandom().nextDouble() < chance) {
            SkillHelper.learnSkill(player, UltimateSkills.VELDORA_LORD_OF_STORMS.get());
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.analyze.success"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.analyze.fail"), true);
        }
    }

    /**
     * First checks for a later stage, which reports the skill as already gained, and then checks
     * for the prerequisite. A Veldora holding Nyarlathotep is therefore told the skill is already
     * gained, not that Investigator is missing.
     */
    private static void grantFaustReplacingInvestigator(ServerPlayer player, LivingEntity target) {
        if (veldoraHas(player, target, UltimateSkills.FAUST.get())
                || veldoraHas(player, target, UltimateSkills.NYARLATHOTEP.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.faust.already"), true);
            return;
        }
        if (!veldoraHas(player, target, UniqueSkills.INVESTIGATOR.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.faust.missing_investigator"), true);
            return;
        }
        // Investigator is passed as the lost skill, so Faust takes its place rather than being
        // added beside it.
        swapVeldoraSkill(player, target, UltimateSkills.FAUST.get(), UniqueSkills.INVESTIGATOR.get());
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.faust.success"), true);
    }

    /**
     * The checks run in a fixed order: Alteration on the player, then Nyarlathotep on Veldora,
     * then Faust on Veldora, then the player's EP. Nothing changes unless every check passes. For
     * example, a player with 2,000,000 EP who passes all four checks is left with 450,000 EP.
     */
    private static void evolveFaust(ServerPlayer player, LivingEntity target) {
        if (!SkillUtils.hasSkill(player, com.github.ixrotro.trnightmare.registry.ExtraSkills.ALTERATION.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.nyarlathotep.missing_alteration"), true);
            return;
        }
        if (veldoraHas(player, target, UltimateSkills.NYARLATHOTEP.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.nyarlathotep.already"), true);
            return;
        }
        if (!veldoraHas(player, target, UltimateSkills.FAUST.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.nyarlathotep.missing_faust"), true);
            return;
        }
        double ep = TensuraExistenceCompat.getEP(player);
        if (ep < NYARLATHOTEP_EVOLUTION_EP) {
            // The cost is cast to long so the message shows a whole number instead of a double.
            player.displayClientMessage(Component.translatable(
                    "trnightmare.dragon_bond.nyarlathotep.missing_ep", (long) NYARLATHOTEP_EVOLUTION_EP), true);
            return;
        }
        // EP is deducted before the swap, and the swap replaces Faust with Nyarlathotep.
        TensuraExistenceCompat.setEP(player, ep - NYARLATHOTEP_EVOLUTION_EP);
        swapVeldoraSkill(player, target, UltimateSkills.NYARLATHOTEP.get(), UltimateSkills.FAUST.get());
        player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.nyarlathotep.success"), true);
    }
}
