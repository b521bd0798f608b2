/*
 * Defines an ultimate skill whose learning event turns a mastered GIFT into this skill, once the
 * player has used enough holy and elemental essence items, as counted by their item-used
 * statistics. A successful learn forgets GIFT, subtracts the configured costs from those
 * statistics, records this player as the skill's holder and grants Phoenix and Sword Saint for a
 * limited time. Pressing the skill opens one of two server-side menus, chosen by the active mode,
 * that list the divine protection skills on offer. Each open adds a mastery point and puts the
 * instance on cooldown.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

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
import net.minecraft.network.chat.Component;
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
 * Ultimate skill evolved from GIFT. Learning it is gated by the world's saved owner, by GIFT
 * mastery and by how many holy and elemental essences the player has used.
 */
public class LagunaChildSkill extends Skill {

    /**
     * Passed as the duration when Phoenix and Sword Saint are granted after a successful
     * evolution.
     */
    private static final int BLESS_DURATION_TICKS = 3 * 20 * 60; // 3 minutes

    public LagunaChildSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/lagunac.png");
    }

    public double getObtainingEpCost() {
        return 2_500_000;
    }

    public double learningCost() {
        return 10_000;
    }

    public boolean meetEPRequirement(Player entity, double newEP) {
        // Never obtainable through EP alone.
        return false;
    }

    /**
     * Whether the given skill counts as one of the "Divine Protection" options.
     */
    public static boolean isDivineProtection(ManasSkill skill) {
        return GiftSkill.countsAsDivineProtection(skill);
    }

    /**
     * Runs the evolution when the skill is learned. Every failure returns before anything is
     * consumed, except the owner-mismatch branch, which removes GIFT and this skill.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Non-player entities are ignored, so nothing below runs for mobs.
        if (!(entity instanceof Player player)) {
            return;
        }

        // Skip temporary or negative-mastery instances.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill prerequisiteGift = UniqueSkills.GIFT.get();

        // When another player owns the skill, the learn is refused. GIFT and this skill are removed
        // and 2,500,000 base magicule is added back, the same amount as the obtaining EP cost.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            storage.getSkill(prerequisiteGift).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            // After raising base magicule, the capability is synced and EP recomputed so that the
            // client and the EP value both reflect the added amount.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 2_500_000.0D, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }

        // Require GIFT to actually be mastered.
        if (!SkillUtils.isSkillMastered(player, prerequisiteGift)) {
            return;
        }

        // Both costs are read from config on every learn, so a changed config applies to the next
        // attempt.
        int holyCost = NightmareUltimateConfig.INSTANCE.LagunaHolyCost.get();
        int elementalCost = NightmareUltimateConfig.INSTANCE.LagunaElementalCost.get();

        int holyEssence = 0;
        int elementalEssence = 0;

        Item holyItem = NightmareMobDrops.HOLY_ESSENCE.get();
        Item elementalItem = TensuraMobDropItems.ELEMENTAL_ESSENCE.get();

        // Item-used statistics are only read from a ServerPlayer; for any other Player both counts
        // stay 0, so any positive cost fails the check below.
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(holyItem));
            elementalEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(elementalItem));
        }

        // For example, with a holy cost of 5 and only 3 holy essences used, the evolution-failed
        // message is shown and nothing is consumed.
        if (holyEssence < holyCost || elementalEssence < elementalCost) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }

        // Ultimate Evolution: GIFT -> LAGUNA_CHILD
        if (!TRNHelper.ultimateEvolution(player, List.of(prerequisiteGift))) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed")
                    .withStyle(ChatFormatting.RED), false);
           return;
        }
        player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success")
                .withStyle(ChatFormatting.GOLD), false);

        // GIFT is only forgotten once the evolution has succeeded.
        storage.getSkill(prerequisiteGift).ifPresent(storage::forgetSkill);

        // Consume holy (negative amount) and elemental essences
        if (player instanceof ServerPlayer serverPlayer) {
            // Adding a negative amount lowers each used count by its cost, so the same uses cannot
            // pay for a second evolution; with 12 holy essences used and a cost of 10, the count
            // drops to 2.
            serverPlayer.awardStat(Stats.ITEM_USED.get(holyItem), -holyCost);
            serverPlayer.awardStat(Stats.ITEM_USED.get(elementalItem), -elementalCost);
        }

        player.displayClientMessage(Component.translatable("trnightmare.laguna_child.obtain", prerequisiteGift.getName(), this.getName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);

        // Records this player against the skill id that the ownership check at the start of this
        // method reads, so a later learn by another player takes the refusal branch.
        if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);

        // Also learn 2 temporary skills: Phoenix and Sword Saint.
        if (LegacySkillHelper.learnSkill(player, UniqueSkills.PHOENIX.get(), BLESS_DURATION_TICKS)) {
            player.sendSystemMessage(Component.translatable("trnightmare.laguna_child.grant.phoenix")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (LegacySkillHelper.learnSkill(player, UniqueSkills.SWORD_SAINT.get(), BLESS_DURATION_TICKS)) {
            player.sendSystemMessage(Component.translatable("trnightmare.laguna_child.grant.sword_saint")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Mode 0 opens the self menu and mode 1 the give menu.
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Cycling wraps at both ends; with 2 modes, going back from 0 gives 1 and going
            // forward from 1 gives 0.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        Component modeName;
        switch (mode) {
            case 0 -> modeName = Component.translatable("trnightmare.skill.laguna_child.mode.choose");
            case 1 -> modeName = Component.translatable("trnightmare.skill.laguna_child.mode.give");
            // Any mode outside 0 and 1 gets an empty name.
            default -> modeName = Component.empty();
        }
        return modeName;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;

        // The target may be null when the player is not looking at an entity; the self menu
        // accepts that, the give menu does not.
        LivingEntity target = TRNHelper.getLookedAtEntity(player);

        // Dispatch uses the instance's active mode as read through SkillInstanceCompat, not the
        // mode argument of this method.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> openLagunaSelfMenu(player, target, instance);
            case 1 -> openLagunaGiveMenu(player, target, instance);
            default -> {}
        }
    }

    private void openLagunaSelfMenu(Player player, @Nullable LivingEntity target, ManasSkillInstance instance) {
        openLagunaMenu(player, target, instance, true);
    }

    private void openLagunaGiveMenu(Player player, @Nullable LivingEntity target, ManasSkillInstance instance) {
        // Giving needs a living target, so a missing or dead entity ends the press with a message,
        // without mastery gain or cooldown.
        if (target == null || !target.isAlive()) {
            player.sendSystemMessage(Component.literal("§cInvalid target.").withStyle(ChatFormatting.RED));
            return;
        }

        openLagunaMenu(player, target, instance, false);
    }


    private void openLagunaMenu(Player player, @Nullable LivingEntity target, ManasSkillInstance instance, boolean self) {
        // Menus are only opened on the server; on the client the press returns without adding
        // mastery or setting a cooldown.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        List<ResourceLocation> skillList = GiftSkill.listOfferedDivineProtectionSkillIds();

        // With no target, the player's own UUID is sent, so the self menu then applies to the
        // player.
        UUID targetId = target != null ? target.getUUID() : player.getUUID();

        // The self flag alone decides which of the two menu classes the provider builds.
        SimpleMenuProvider menuProvider = new SimpleMenuProvider(
                (id, inv, buf) -> self ? new LagunaSelfMenu(id, inv, buf) : new LagunaGiveMenu(id, inv, buf),
                Component.empty()
        );

        // Send target UUID + offered divine protection skill ids to the client so it can display the screen
        serverPlayer.openMenu(menuProvider, buf -> {
            // The UUID is written before the collection of skill ids, so whatever reads this
            // buffer must read them in the same order.
            buf.writeUUID(targetId);
            buf.writeCollection(skillList, (b, id) -> b.writeResourceLocation(id));
        });

        serverPlayer.playNotifySound(SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 1.0F, 1.0F);

        // Mastery and cooldown are applied only after the menu has been opened, so the early
        // returns above skip both.
        instance.addMasteryPoint(serverPlayer);

        SkillInstanceCompat.setCooldownForInstance(instance, 20);
    }

}
