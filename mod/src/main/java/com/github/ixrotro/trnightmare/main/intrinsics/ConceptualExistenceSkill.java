/*
 * Intrinsic skill for players of a pre-Manas Line race with two modes. Unity (mode 0) acts on a
 * press, binding a targeted player as host or starting unity possession of another living target.
 * Host Management (mode 1) runs the helper's energy channel while held, then enters, exits or
 * opens host management on release. Host and unity state is read and changed through
 * ConceptualExistenceHelper, while this class routes input, checks ranges and awards mastery. On
 * the server, state ticks every tick and a ManasLineRaceHelper pass runs every 100 ticks.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Conceptual Existence — intrinsic for pre-Manas Line races.
 */
public class ConceptualExistenceSkill extends Skill {
    public static final int MODE_UNITY = 0;
    public static final int MODE_HOST_MANAGEMENT = 1;

    /**
     * A release at or below this many held ticks counts as a tap, so 8 ticks can open the menu and
     * 9 cannot by this rule alone.
     */
    private static final int MANAGEMENT_TAP_TICKS = 8;

    public ConceptualExistenceSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * Falls back to a fresh default settings object when the config or its ConceptualExistence
     * section is null, so callers can read ranges without null checks.
     */
    private static NightmareIntrinsicSkillConfig.ConceptualExistenceSettings cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.ConceptualExistence != null) ? root.ConceptualExistence : new NightmareIntrinsicSkillConfig.ConceptualExistenceSettings();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/divine_wisdom_core.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Only players whose race passes the pre-Manas Line check may learn it; any other entity
        // is refused.
        return livingEntity instanceof Player player && ManasLineRaceHelper.isPreManasLineRace(player);
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // While in host mode the base interaction rules are skipped and only non-negative mastery
        // is required.
        if (livingEntity instanceof Player player && ManasLineRaceHelper.isPreManasLineRace(player) && ConceptualExistenceHelper.isHostMode(player)) {
            return instance.getMastery() >= 0.0D;
        }
        return super.canInteractSkill(instance, livingEntity);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity livingEntity, int mode) {
        // In host mode, activation needs non-negative mastery and no blocking status; outside it
        // the base class decides.
        if (livingEntity instanceof Player player && ManasLineRaceHelper.isPreManasLineRace(player) && ConceptualExistenceHelper.isHostMode(player)) {
            if (instance.getMastery() < 0.0D) return false;
            return !isAffectedByStatus(instance, livingEntity, mode);
        }
        return super.canActivateSkill(instance, livingEntity, mode);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Base cleanup runs first, then the helper clears this skill's state, for server players
        // only.
        super.onForgetSkill(instance, livingEntity);
        if (livingEntity instanceof ServerPlayer serverPlayer) {
            ConceptualExistenceHelper.onSkillForgotten(serverPlayer, instance);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        return livingEntity instanceof ServerPlayer;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        if (!(livingEntity instanceof ServerPlayer player)) {
            return;
        }
        // The Manas Line skill pass runs once per 100 ticks, while tickState below runs every
        // tick.
        if (player.tickCount % 100 == 0) {
            ManasLineRaceHelper.tickManasLineSkills(player);
        }
        ConceptualExistenceHelper.tickState(player, instance);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps within the mode count: with 2 modes max is 1, so forward from 1 gives 0 and
        // reverse from 0 gives 1.
        int max = getModes(instance) - 1;
        return reverse ? (currentMode <= 0 ? max : currentMode - 1) : (currentMode >= max ? 0 : currentMode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.conceptual_existence.mode." + mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int key, int mode) {
        if (!(livingEntity instanceof ServerPlayer player) || !ManasLineRaceHelper.isPreManasLineRace(player)) {
            return;
        }
        // Only Unity reacts to a press; Host Management works through onHeld and onRelease.
        if (mode == MODE_UNITY) {
            handleUnityPress(instance, player);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld, int mode) {
        // Returns true with no effect on the client or outside Host Management; in that mode the
        // helper's result for this tick is returned.
        if (!(livingEntity instanceof ServerPlayer player) || livingEntity.level().isClientSide()) {
            return true;
        }
        if (mode != MODE_HOST_MANAGEMENT) {
            return true;
        }
        return ConceptualExistenceHelper.channelOptimizeEnergy(player, instance, ticksHeld);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld, int key, int mode) {
        if (!(livingEntity instanceof ServerPlayer player) || livingEntity.level().isClientSide()) {
            return;
        }
        if (!ManasLineRaceHelper.isPreManasLineRace(player) || mode != MODE_HOST_MANAGEMENT) {
            return;
        }

        boolean tapOpen = ticksHeld <= MANAGEMENT_TAP_TICKS;
        // Sneaking on release tries to leave host mode and returns whatever the hold time; success
        // gives 0.25 mastery.
        if (player.isShiftKeyDown()) {
            if (ConceptualExistenceHelper.exitHostMode(player, true)) {
                instance.addMasteryPoint(player, 0.25D);
            } else {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host_management.no_host").withStyle(ChatFormatting.RED));
            }
            return;
        }

        // Not yet hosting: enter the bound host, award 0.5 mastery, and open the menu only for a
        // tap, so a long hold just enters.
        if (!ConceptualExistenceHelper.isHostMode(player)) {
            if (!ConceptualExistenceHelper.tryEnterBoundHostMode(player)) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host_management.no_host").withStyle(ChatFormatting.RED));
                return;
            }
            instance.addMasteryPoint(player, 0.5D);
            if (tapOpen) {
                ConceptualExistenceHelper.openHostManagementMenu(player);
            }
            return;
        }

        // Already hosting: a tap opens the menu; a long hold opens it only when Optimize Energy is
        // not selected, so a long hold with it selected ends without a menu.
        if (tapOpen || !ConceptualExistenceHelper.isOptimizeEnergySelected(player)) {
            ConceptualExistenceHelper.openHostManagementMenu(player);
        }
    }

    private void handleUnityPress(ManasSkillInstance instance, ServerPlayer player) {
        // Sneak tries to end temporary unity first (0.5 mastery), then to leave host mode (0.25);
        // if neither succeeds the press falls through to targeting.
        if (player.isShiftKeyDown()) {
            if (ConceptualExistenceHelper.endTemporaryUnity(player, instance, true)) {
                instance.addMasteryPoint(player, 0.5D);
                return;
            }
            if (ConceptualExistenceHelper.exitHostMode(player, true)) {
                instance.addMasteryPoint(player, 0.25D);
                return;
            }
        }

        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings settings = cfg();
        // One ray uses the larger range so both target kinds can be found, and each branch
        // rechecks its own squared range; with hostRange 10 and unityRange 6 the ray reaches 10,
        // and a mob 8 blocks away fails because 64 exceeds 36.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, Math.max(settings.hostRange, settings.unityRange), false);
        if (target instanceof ServerPlayer targetPlayer && targetPlayer != player) {
            double rangeSq = settings.hostRange * settings.hostRange;
            if (player.distanceToSqr(targetPlayer) > rangeSq) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host.out_of_range").withStyle(ChatFormatting.RED));
                return;
            }
            if (ConceptualExistenceHelper.bindPlayerHost(player, targetPlayer)) {
                instance.addMasteryPoint(player);
            }
            return;
        }

        // Any other living target goes to unity possession instead of host binding.
        if (target != null && target != player) {
            double rangeSq = settings.unityRange * settings.unityRange;
            if (player.distanceToSqr(target) > rangeSq) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.unity.out_of_range").withStyle(ChatFormatting.RED));
                return;
            }
            if (ConceptualExistenceHelper.startUnityPossession(player, target)) {
                instance.addMasteryPoint(player);
            }
            return;
        }

        // With no target, a bound host gets a hint, an active host opens the menu, and otherwise
        // the player is told there is no target.
        if (ConceptualExistenceHelper.resolveBoundHostEntity(player) != null) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host_management.hint").withStyle(ChatFormatting.AQUA));
            return;
        }
        if (ConceptualExistenceHelper.resolveActiveHostEntity(player) != null) {
            ConceptualExistenceHelper.openHostManagementMenu(player);
            return;
        }

        player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.unity.no_target").withStyle(ChatFormatting.RED));
    }
}
