/*
 * Implements an ultimate skill with two modes that copy magic and resistance skills between the
 * user and a looked-at entity: Browse copies from the target to the user, and Share copies from
 * the user to the target. A key press in onPressed picks a target within five blocks, lists the
 * transferable skills the receiver still lacks, and opens an InvestigatorMenu on that list. The
 * static transfer method performs one copy, rechecks range and ownership, and applies the mode's
 * cooldown. In Share mode, a player target who qualifies for Necronomicon is evolved instead of
 * being shown the list.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.menu.InvestigatorMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class GrimoireSkill extends UltimateSkill {
    public static final int MODE_BROWSE = 0;
    public static final int MODE_SHARE = 1;

    /**
     * Radius in blocks for picking a target. transfer allows twice this distance.
     */
    private static final double TARGET_RANGE = 5.0;

    /**
     * A mastery of 0 is given on acquisition.
     */
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Grimoire;
    }

    /**
     * Both fields are read once when the class loads, whereas DefaultConfig looks the config up
     * again on every call.
     */
    public static final NightmareUltSkillConfig.Grimoire CONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Grimoire;
    public static final NightmareUltSkillConfig.UltMastery UCONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig;

    @Override
    public int getMaxMastery() {
        return UCONFIG.masteryGenericUlt;
    }

    public GrimoireSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/grimoire.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs both the NIGHTMARE_ULTS gamerule and the config flag. If either is off,
        // the skill cannot be learned.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        return CONFIG.enableUltimateEvolution;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The same call runs on every tick, so the grant is retried after learning as well.
        BookPassiveHelper.ensureCreationGranted(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Passes for any non-negative mastery, so onTick runs on practically every tick.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        BookPassiveHelper.ensureCreationGranted(instance, entity);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Flips between the two modes and ignores reverse. With only two modes, going forward or
        // backward reaches the same mode anyway.
        return mode == MODE_BROWSE ? MODE_SHARE : MODE_BROWSE;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BROWSE -> "grimoire.knowledge_browsing";
            case MODE_SHARE -> "grimoire.concept_sharing";
            // Any mode number other than 0 or 1 falls back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public static boolean isChantAnnulmentActive(LivingEntity entity) {
        // Returns true only if the entity has learned Grimoire and has it toggled on. It returns
        // false when the skill is absent.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.GRIMOIRE.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** Only magic and resistance skills can be browsed or shared. */
    public static boolean canTransfer(ManasSkill skill) {
        return skill instanceof Magic || skill instanceof ResistSkill;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs only for server-side players, because it opens a menu and sends messages.
        if (!(entity instanceof ServerPlayer player)) return;
        // Cooldown is tracked per mode, so Browse being on cooldown does not block Share.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, TARGET_RANGE, false);
        if (target == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.grimoire.no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Sharing with an eligible player hands over Necronomicon instead of opening the list.
        if (mode == MODE_SHARE && tryShareNecronomicon(instance, player, target)) return;

        // Browse takes from the target, Share gives the target your skills.
        LivingEntity source = mode == MODE_BROWSE ? target : player;
        // Only the receiver's skill list is fetched here. It is used to drop skills the receiver
        // already has.
        Skills receiver = SkillAPI.getSkillsFrom(mode == MODE_BROWSE ? player : target);
        // Example: the source knows magic A, resistance B and some other skill C, and the receiver
        // already has B. C fails canTransfer and B is filtered out, so the list is [A].
        List<ResourceLocation> list = SkillAPI.getSkillsFrom(source).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(GrimoireSkill::canTransfer)
                .filter(skill -> receiver.getSkill(skill).isEmpty())
                .map(ManasSkill::getRegistryName)
                .toList();
        if (list.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.grimoire.nothing")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The server-side menu is built from the same values that the buffer writes for the
        // client. The order of the writes (skill id, mode, target UUID, skill list) is the format
        // the client receives.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((i, inventory, p) ->
                        new InvestigatorMenu(i, instance.getSkill(), mode, target.getUUID(), list),
                instance.getDisplayName()), buf -> {
            buf.writeResourceLocation(instance.getSkillId());
            buf.writeInt(mode);
            buf.writeUUID(target.getUUID());
            buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
        });
        // The sound plays only when the menu actually opens, not on the early returns above.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    /**
     * Tries to evolve a player target without Necronomicon who has mastered Holy Demonic
     * Inversion. Returns true when the press was handled this way (whether the evolution
     * succeeded or was blocked), false when the caller should open the ordinary browser.
     */
    private boolean tryShareNecronomicon(ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        // A non-player target returns false, so the ordinary Share list opens instead.
        if (!(target instanceof Player dyed)) return false;
        if (SkillUtils.hasSkill(dyed, UltimateSkills.NECRONOMICON.get())) return false;
        ManasSkill inversion = ExtraSkills.HOLY_DEMONIC_INVERSION.get();
        // The target must have learned Holy Demonic Inversion and have it mastered. An unlearned
        // skill maps to false.
        if (!SkillAPI.getSkillsFrom(dyed)
                .getSkill(inversion)
                .map(i -> i.isMastered(dyed))
                .orElse(false)) return false;

        // Cooldown and mastery are applied only when the evolution succeeds. A blocked attempt
        // just shows a grey action-bar message.
        if (UltimateEvolutionHelper.completeEvolution(dyed, UltimateSkills.NECRONOMICON.get(),
                Component.translatable("trnightmare.skill.necronomicon.evolved")
                        .withStyle(ChatFormatting.DARK_PURPLE), inversion)) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.grimoire.necronomicon_shared", dyed.getDisplayName())
                    .withStyle(ChatFormatting.DARK_PURPLE), false);
            instance.setCoolDown(CONFIG.shareCooldown, MODE_SHARE);
            instance.addMasteryPoint(player);
            instance.markDirty();
        } else {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.grimoire.necronomicon_blocked", dyed.getDisplayName())
                    .withStyle(ChatFormatting.GRAY), true);
        }
        // Returns true in both branches, so a blocked evolution still stops the Share menu from
        // opening for this press.
        return true;
    }

    /**
     * Copies one skill from the source to the receiver (Browse: target to player, Share:
     * player to target) and puts the mode on cooldown. Returns false if nothing was learned.
     */
    public static boolean transfer(ManasSkillInstance instance, Player player,
                                   @Nullable LivingEntity target, ManasSkill skill, int mode) {
        // Range is checked against 10 blocks, twice the selection radius. A target that drifts
        // slightly while the menu is open still counts, but a dead or missing target fails at
        // once.
        if (target == null || !target.isAlive() || target.distanceTo(player) > TARGET_RANGE * 2.0) return false;
        if (!canTransfer(skill)) return false;

        LivingEntity source = mode == MODE_BROWSE ? target : player;
        LivingEntity receiver = mode == MODE_BROWSE ? player : target;
        // The source is checked again because it may have lost the skill after the list was built.
        if (SkillAPI.getSkillsFrom(source).getSkill(skill).isEmpty()) return false;

        // The receiver gets a fresh instance rather than the source's instance. The source keeps
        // its own copy.
        TensuraSkillInstance learned = new TensuraSkillInstance(skill);
        // Flag the copy so it carries no magicule cost.
        learned.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // If the receiver refuses the skill, nothing else happens: no cooldown, mastery or
        // message.
        if (!SkillAPI.getSkillsFrom(receiver).learnSkill(learned)) return false;

        // Browse and Share take separate cooldown lengths from the config, each stored on its own
        // mode.
        instance.setCoolDown(mode == MODE_BROWSE ? CONFIG.browseCooldown : CONFIG.shareCooldown, mode);
        instance.addMasteryPoint(player);
        instance.markDirty();
        player.displayClientMessage(Component.translatable(
                        mode == MODE_BROWSE ? "trnightmare.skill.grimoire.browsed"
                                : "trnightmare.skill.grimoire.shared",
                        learned.getDisplayName(), receiver.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE),
                false);
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Each check below returns false before the costlier evolution attempt. The order is the
        // automatic-evolution rule, not already owned, the nightmare rule and config, then the
        // requirements and the named check.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !CONFIG.enableUltimateEvolution) {
            return false;
        }
        if (EvolutionConditions.GRIMOIRE_REQUIREMENTS == null
                || !ManasLineRaceHelper.isNamed(entity)) {
            return false;
        }
        // The final answer is whatever the unique-skill evolution attempt reports.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.GRIMOIRE.get(),
                EvolutionConditions.GRIMOIRE_REQUIREMENTS, Component.translatable("trnightmare.evolution.grimoire"));
    }
}
