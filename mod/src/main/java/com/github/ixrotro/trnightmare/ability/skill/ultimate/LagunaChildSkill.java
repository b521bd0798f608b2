/*
 * Turns a mastered Gift skill into this extra skill when the player has used enough holy and
 * elemental essence, and revokes it with a refund when another player already owns it in the
 * world's saved claims. A successful evolution removes the Gift, subtracts the essence costs from
 * the player's item-use statistics, records this player as owner and grants Phoenix and Sword
 * Saint for a limited time. Once learned, the skill has two modes. Pressing it opens either a self
 * menu or a give menu. Both menus receive the looked-at entity's UUID and the offered
 * divine-protection skill ids.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.menu.LagunaGiveMenu;
import com.github.ixrotro.trnightmare.menu.LagunaSelfMenu;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.NotNull;

/**
 * Extra-tier skill whose only route in is the Gift evolution inside onLearnSkill. The world's saved
 * claims record who evolved it.
 */
public class LagunaChildSkill extends Skill {

    /**
     * Length of the temporary Phoenix and Sword Saint grants, in ticks: 3 × 20 × 60 = 3600, which
     * is three minutes at 20 ticks per second.
     */
    private static final int BLESS_DURATION_TICKS = 3 * 20 * 60; // 3 minutes

    /**
     * Registers the skill in the EXTRA tier, which the class comment calls extra-tier.
     */
    public LagunaChildSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                "textures/ability/skill/extra/lagunac.png"
        );
    }
    /**
     * The same 2,500,000 figure is added back to base magicules in the revocation path of
     * onLearnSkill.
     */
    public double getObtainingEpCost() { return 2500000; }
    public double learningCost() { return 10000; }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // This skill is never granted via EP-overflow; it is reachable only
        // through {@link #onLearnSkill}.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        // Every path of this method returns false, whatever the gamerule or the learned list
        // holds.
        List<ManasSkill> learnedSkillList = SkillAPI.getSkillsFrom(entity).getLearnedSkills()
                .stream()
                .map(ManasSkillInstance::getSkill)
                .toList();

        // If player already has the skill, do not re-acquire
        if (learnedSkillList.contains(this)) return false;
        return false;
    }

    // === Divine-protection classification. ===
    public static boolean isDivineProtection(ManasSkill skill) {
        // Delegates to GiftSkill, so Gift and this skill share one rule for which skills count as
        // divine protection.
        return GiftSkill.countsAsDivineProtection(skill);
    }

    /**
     * Two outcomes. If a different owner is already recorded, the Gift and this skill are revoked
     * with a refund. Otherwise a mastered Gift plus essence use is turned into this skill.
     * Non-players, temporary instances and negative mastery exit first.
     */
    public void onLearnSkill(ManasSkillInstance instance,
                             @NotNull LivingEntity entity,
                             @NotNull SkillEvents.UnlockSkillEvent event) {
        // Non-players are ignored because storage, capabilities, statistics and messages below all
        // need a Player.
        if (!(entity instanceof Player player)) return;
        // A negative mastery or a temporary instance leaves the method before ownership is
        // checked, so neither can trigger a revocation or an evolution.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;

        // Both paths forget skills through this storage: the revocation path forgets Gift and this
        // skill, the evolution path forgets only Gift.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill prerequisiteGift = UniqueSkills.GIFT.get();

        // === REVOCATION PATH ===
        // If the skill is owned by a different player, revoke this player's Gift
        // and this skill, and refund the magicule cost.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // Forgets the Gift and this skill, then refunds 2,500,000 base magicules. The
            // capability is synced before EP is recomputed.
            storage.getSkill(prerequisiteGift).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            // The refund runs only if the capability is present; the two skills are forgotten
            // either way.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 2500000.0, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED),
                    false
            );
            return;
        }

        // === EVOLUTION PATH ===
        // Requires Gift mastery + the configured Holy/Elemental essence cost.
        if (!SkillUtils.isSkillMastered(player, prerequisiteGift)) return;

        // Costs are read from config on every call, so config changes apply to the next attempt.
        int holyCost = NightmareUltimateConfig.INSTANCE.LagunaHolyCost.get();
        int elementalCost = NightmareUltimateConfig.INSTANCE.LagunaElementalCost.get();
        int currentHoly = 0;
        int currentElemental = 0;
        Item holyEssence = NightmareMobDrops.HOLY_ESSENCE.get();
        Item elementalEssence = TensuraMobDropItems.ELEMENTAL_ESSENCE.get();
        // Counts are read only on the server; otherwise both stay 0, and the check below then
        // passes only if both configured costs are 0 or less.
        if (player instanceof ServerPlayer serverPlayer) {
            currentHoly = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(holyEssence));
            currentElemental = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(elementalEssence));
        }

        // Both counts must reach their cost. For example, holy 12 against a cost of 10 passes, but
        // elemental 4 against 5 fails with the evolution_failed message.
        if (!(currentHoly >= holyCost && currentElemental >= elementalCost)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED),
                    false
            );
            return;
        }

        // A false result stops here, before the Gift is forgotten or any essence is subtracted, so
        // nothing is taken from the player.
        if (!TRNHelper.ultimateEvolution(player, List.of(prerequisiteGift))) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED),
                    false
            );
            return;
        }

        player.displayClientMessage(
                Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD),
                false
        );

        // Remove the Gift prerequisite and deduct the essence cost.
        storage.getSkill(prerequisiteGift).ifPresent(storage::forgetSkill);
        // awardStat with a negative amount lowers the ITEM_USED counter. Holy 12 with a cost of 10
        // leaves 2, and the essence beyond the cost still counts toward a later attempt.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.awardStat(Stats.ITEM_USED.get(holyEssence), -holyCost);
            serverPlayer.awardStat(Stats.ITEM_USED.get(elementalEssence), -elementalCost);
        }

        player.displayClientMessage(
                Component.translatable("trnightmare.laguna_child.obtain",
                        prerequisiteGift.getName(), getName()).withStyle(ChatFormatting.LIGHT_PURPLE),
                false
        );

        // Pin ownership to this player.
        if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);

        // Ownership is claimed just above, so a later unlock by any other player takes the
        // revocation path. Each blessing message is sent only when its learnSkill call returns
        // true.
        if (LegacySkillHelper.learnSkill(player, UniqueSkills.PHOENIX.get(), BLESS_DURATION_TICKS)) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.laguna_child.grant.phoenix")
                    .withStyle(ChatFormatting.GOLD)
            );
        }

        if (LegacySkillHelper.learnSkill(player, UniqueSkills.SWORD_SAINT.get(), BLESS_DURATION_TICKS)) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.laguna_child.grant.sword_saint")
                    .withStyle(ChatFormatting.GOLD)
            );
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The skill always has two modes: 0 opens the self menu and 1 opens the give menu,
        // matching getModeName and onPressed.
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around in both directions. With 2 modes, forward goes 0→1 and 1→0, and reverse
        // goes 0→1 (0 wraps to getModes() − 1) and 1→0.
        if (reverse) {
            return (mode == 0) ? instance.getModes() - 1 : mode - 1;
        }
        return (mode == instance.getModes() - 1) ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.laguna_child.mode.choose");
            case 1 -> Component.translatable("trnightmare.skill.laguna_child.mode.give");
            // Any mode outside 0 and 1 shows an empty name.
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;

        // The menus use the looked-at entity as their target.
        LivingEntity target = TRNHelper.getLookedAtEntity(player);

        // Dispatches on the instance's active mode read through SkillInstanceCompat, not on the
        // mode parameter. Values other than 0 and 1 do nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> openLagunaSelfMenu(player, target, instance);

            case 1 -> openLagunaGiveMenu(player, target, instance);
        }
    }

    /**
     * The self menu accepts a null or dead target; openLagunaMenu then falls back to the player's
     * own UUID.
     */
    private void openLagunaSelfMenu(Player player, @Nullable LivingEntity target, ManasSkillInstance instance) {
        openLagunaMenu(player, target, instance, true);
    }

    private void openLagunaGiveMenu(Player player, @Nullable LivingEntity target, ManasSkillInstance instance) {
        // The give menu needs a living looked-at entity, so a missing or dead target only produces
        // a message.
        if (target == null || !target.isAlive()) {
            player.sendSystemMessage(Component.literal("§cInvalid target.").withStyle(ChatFormatting.RED));
            return;
        }
        openLagunaMenu(player, target, instance, false);
    }

    private void openLagunaMenu(Player player, @Nullable LivingEntity target,
                                ManasSkillInstance instance, boolean selfMode) {
        // Menus open only on the server, so mastery and cooldown below are applied once per press
        // on the server side.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Offer every divine-protection skill in the offered list.
        List<ResourceLocation> skillIds = GiftSkill.listOfferedDivineProtectionSkillIds();

        // A null target can come only from the self path, since the give path has already rejected
        // it; the player's own UUID is used instead.
        UUID targetUuid = target != null ? target.getUUID() : player.getUUID();

        SimpleMenuProvider provider = new SimpleMenuProvider(
                (id, inv, p) -> selfMode
                        ? new LagunaSelfMenu(id, inv, p)
                        : new LagunaGiveMenu(id, inv, p),
                Component.empty()
        );
        // The extra data is written as the target UUID followed by the id collection, and the
        // client menu must read it in that same order.
        serverPlayer.openMenu(provider, extraData -> {
            extraData.writeUUID(targetUuid);
            extraData.writeCollection(skillIds, FriendlyByteBuf::writeResourceLocation);
        });

        // Sound, mastery gain and cooldown apply only after a menu has been opened; an invalid
        // give target earns none of them.
        serverPlayer.playNotifySound(SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 1f, 1f);
        instance.addMasteryPoint(serverPlayer);
        // Sets the instance cooldown to 20 each time a menu opens.
        SkillInstanceCompat.setCooldownForInstance(instance, 20);
    }

}
