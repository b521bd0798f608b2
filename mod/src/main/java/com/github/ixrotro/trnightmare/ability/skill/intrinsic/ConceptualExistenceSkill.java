/*
 * Intrinsic skill for players that ManasLineRaceHelper.isPreManasLineRace accepts, with two modes
 * that wrap around. In unity mode a press targets the entity in view: a player within host range
 * is bound as host, and any other living entity within unity range is possessed. Shift-press
 * instead tries to end unity or leave host mode. Host-management mode works on hold and release:
 * while the key is held it channels through the helper, and on release it enters the bound host,
 * leaves it on shift, or opens the management menu. Each state change goes through
 * ConceptualExistenceHelper, which this class also ticks for server players and notifies when the
 * skill is forgotten.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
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

public class ConceptualExistenceSkill extends Skill {
    /**
     * onPressed reacts only to MODE_UNITY, and onHeld and onRelease react only to
     * MODE_HOST_MANAGEMENT.
     */
    public static final int MODE_UNITY = 0;
    public static final int MODE_HOST_MANAGEMENT = 1;
    /**
     * On release, 8 ticks or fewer count as a tap and 9 or more as a hold.
     */
    private static final int MANAGEMENT_TAP_TICKS = 8;

    public ConceptualExistenceSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * When the config or its section is missing, a new default settings object is built on each
     * call rather than cached.
     */
    private static NightmareIntrinsicSkillConfig.ConceptualExistenceSettings cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.ConceptualExistence != null
                ? root.ConceptualExistence
                : new NightmareIntrinsicSkillConfig.ConceptualExistenceSettings();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/divine_wisdom_core.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return entity instanceof Player player && ManasLineRaceHelper.isPreManasLineRace(player);
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        // In host mode any non-negative mastery is enough to interact, and the base class checks
        // are skipped; outside host mode the base rules apply.
        if (entity instanceof Player player && ManasLineRaceHelper.isPreManasLineRace(player) && ConceptualExistenceHelper.isHostMode(player)) {
            return instance.getMastery() >= 0D;
        }
        return super.canInteractSkill(instance, entity);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (entity instanceof Player player && ManasLineRaceHelper.isPreManasLineRace(player) && ConceptualExistenceHelper.isHostMode(player)) {
            // Same host-mode override as for interaction, but the base status check still applies.
            if (instance.getMastery() < 0D) {
                return false;
            }
            return !this.isAffectedByStatus(instance, entity, mode);
        }
        return super.canActivateSkill(instance, entity, mode);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Base cleanup runs first; the helper is told only for server-side players.
        super.onForgetSkill(instance, entity);
        if (entity instanceof ServerPlayer player) {
            ConceptualExistenceHelper.onSkillForgotten(player, instance);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks for every server player whatever the toggle or mode, because the helper's upkeep
        // runs from here.
        return entity instanceof ServerPlayer;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            ManasLineRaceHelper.tickManasLineSkills(player);
            ConceptualExistenceHelper.tickState(player, instance);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends: forward from 1 gives 0, and backward from 0 gives 1.
        int max = this.getModes(instance) - 1;
        return reverse
                ? (mode <= 0 ? max : mode - 1)
                : (mode >= max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The mode index is added to the key, giving keys that end in .0 and .1.
        return Component.translatable("trnightmare.skill.conceptual_existence.mode." + mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || !ManasLineRaceHelper.isPreManasLineRace(player)) {
            return;
        }
        // A press in host-management mode does nothing; that mode's work happens in onHeld and
        // onRelease.
        if (mode == MODE_UNITY) {
            this.handleUnityPress(instance, player);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) {
            return true;
        }
        // Other modes and client-side calls return true without doing anything; for host
        // management the helper's channelling result is passed back as the hold result.
        if (mode != MODE_HOST_MANAGEMENT) {
            return true;
        }
        return ConceptualExistenceHelper.channelOptimizeEnergy(player, instance, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) {
            return;
        }
        if (!ManasLineRaceHelper.isPreManasLineRace(player) || mode != MODE_HOST_MANAGEMENT) {
            return;
        }

        // A short press opens the management menu; a longer hold is used for channelling
        boolean tapped = heldTicks <= MANAGEMENT_TAP_TICKS;
        // Shift wins over tap or hold: leaving host mode earns 0.25 mastery, and a failure shows
        // the no-host message.
        if (player.isShiftKeyDown()) {
            if (ConceptualExistenceHelper.exitHostMode(player, true)) {
                instance.addMasteryPoint(player, 0.25D);
            } else {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host_management.no_host")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }

        // Not yet in host mode: entering the bound host earns 0.5 mastery, and only a tap also
        // opens the menu.
        if (!ConceptualExistenceHelper.isHostMode(player)) {
            if (ConceptualExistenceHelper.tryEnterBoundHostMode(player)) {
                instance.addMasteryPoint(player, 0.5D);
                if (tapped) {
                    ConceptualExistenceHelper.openHostManagementMenu(player);
                }
            } else {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host_management.no_host")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }

        // Already in host mode: a hold with optimize energy selected opens nothing, because that
        // hold went to channelling in onHeld; a tap, or a hold with another option selected, opens
        // the menu.
        if (tapped || !ConceptualExistenceHelper.isOptimizeEnergySelected(player)) {
            ConceptualExistenceHelper.openHostManagementMenu(player);
        }
    }

    private void handleUnityPress(ManasSkillInstance instance, ServerPlayer player) {
        // Shift first tries to end temporary unity for 0.5 mastery, then to leave host mode for
        // 0.25; if neither applies, the press falls through to normal targeting.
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
        // The ray uses the larger range so either kind of target can be found, and each branch
        // then checks its own range. Example: host range 10 and unity range 6 reach 10 blocks, but
        // a mob 8 blocks away gives 64 > 36 and is out of range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, Math.max(settings.hostRange, settings.unityRange), false);
        // Another player always takes the host path, never unity possession.
        if (target instanceof ServerPlayer targetPlayer && targetPlayer != player) {
            // Compares squared ranges with distanceToSqr, so no square root is needed.
            double maxDistance = settings.hostRange * settings.hostRange;
            if (player.distanceToSqr(targetPlayer) > maxDistance) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host.out_of_range")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (ConceptualExistenceHelper.bindPlayerHost(player, targetPlayer)) {
                instance.addMasteryPoint(player);
            }
            return;
        }

        if (target != null && target != player) {
            double maxDistance = settings.unityRange * settings.unityRange;
            if (player.distanceToSqr(target) > maxDistance) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.unity.out_of_range")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (ConceptualExistenceHelper.startUnityPossession(player, target)) {
                instance.addMasteryPoint(player);
            }
            return;
        }

        // With no usable target, a bound host only gets a hint, an active host opens the menu, and
        // otherwise the no-target message is shown.
        if (ConceptualExistenceHelper.resolveBoundHostEntity(player) != null) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.host_management.hint")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }

        if (ConceptualExistenceHelper.resolveActiveHostEntity(player) != null) {
            ConceptualExistenceHelper.openHostManagementMenu(player);
            return;
        }

        player.sendSystemMessage(Component.translatable("trnightmare.skill.conceptual_existence.unity.no_target")
                .withStyle(ChatFormatting.RED));
    }
}
