/*
 * Ultimate skill bound to the VELIHILITY dragon type, whose modes come from DragonBreakHelper: the
 * break mode spends magicules and fires the VOID variant, and every other mode is a summon mode.
 * Learning needs both the NIGHTMARE_ULTS gamerule and the config's enableUltimateEvolution flag.
 * On the server, each tick applies the dragon's passives while the skill is slotted and removes
 * them otherwise. Holding in a summon mode passes the held tick count to TrueDragonHelper to
 * finish a human summon, shift-pressing recalls the clone, and releasing clears the shared summon
 * channel state.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonBreakHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonHelper;
import com.github.ixrotro.trnightmare.util.SkillHeldChannelHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class VelihilityLordOfVoidsSkill extends UltimateSkill {
    /**
     * Passed to every TrueDragonHelper call, so passives, summons and recalls all act on this one
     * dragon type.
     */
    private static final DragonType DRAGON_TYPE = DragonType.VELIHILITY;

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "textures/ability/skill/ultimate/velihility.png"
            );

    public VelihilityLordOfVoidsSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public int getAcquirementMastery(final LivingEntity livingEntity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Shares the TrueDragon defaults from the ultimate-skill config instead of keeping its own
        // section.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueDragon;
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return TrueDragonHelper.cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class)
                .ultMasteryConfig
                .masteryKingUlt;
    }

    @Override
    public boolean canLearnSkill(final ManasSkillInstance instance, final LivingEntity livingEntity) {
        // All three checks must pass; turning off the gamerule or the config flag blocks learning
        // even when the parent class would allow it.
        return super.canLearnSkill(instance, livingEntity)
                && livingEntity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && TrueDragonHelper.cfg().enableUltimateEvolution;
    }

    @Override
    public boolean checkAcquiringRequirement(final Player entity, final double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }

        // Compares skill objects, so it matches whether this skill is already among the learned
        // ones.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) {
            return false;
        }

        return false;
    }

    @Override
    public int getModes(final ManasSkillInstance instance) {
        return DragonBreakHelper.getModes();
    }

    @Override
    public int nextMode(final LivingEntity entity, final ManasSkillInstance instance, final int currentMode, final boolean reverse) {
        // The reverse flag and instance are not passed on, so DragonBreakHelper alone decides the
        // cycling order.
        return DragonBreakHelper.nextMode(entity, currentMode);
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        // Only the break mode costs magicules; summon modes cost 0.0.
        return mode == DragonBreakHelper.MODE_BREAK ? DragonBreakHelper.magiculeCost() : 0.0D;
    }

    @Override
    public Component getModeName(final ManasSkillInstance instance, final int mode) {
        if (mode == DragonBreakHelper.MODE_BREAK) {
            return DragonBreakHelper.modeName(DragonBreakHelper.Variant.VOID);
        }

        // Any mode other than break gets the summon label, filled with the dragon type's display
        // name.
        return Component.translatable("trnightmare.true_dragon.mode.summon", DRAGON_TYPE.displayName());
    }

    @Override
    public void onPressed(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        // Acts only on the server and only for server players, since the clone recall needs a
        // ServerPlayer.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }

        if (mode == DragonBreakHelper.MODE_BREAK) {
            DragonBreakHelper.fire(instance, entity, DragonBreakHelper.Variant.VOID);
            return;
        }

        // A summon-mode press does nothing unless the skill is slotted and the player is sneaking,
        // because summoning goes through onHeld instead.
        if (isInSlot(entity, instance) && entity.isShiftKeyDown()) {
            TrueDragonHelper.tryRecallHumanClone(player, DRAGON_TYPE);
        }
    }

    @Override
    public boolean canTick(final ManasSkillInstance instance, final LivingEntity entity) {
        // Mastery is checked against zero, so the skill ticks once its mastery is zero or higher.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onTick(final ManasSkillInstance instance, final LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Runs every server tick, so passives follow slot changes within one tick.
        if (isInSlot(entity, instance)) {
            TrueDragonHelper.applyInSlotPassives(entity, DRAGON_TYPE);
        } else {
            TrueDragonHelper.removeInSlotPassives(entity, DRAGON_TYPE);
        }
    }

    @Override
    public void onForgetSkill(final ManasSkillInstance instance, final LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Runs after the parent's cleanup so the in-slot passives do not remain once the skill is
        // gone.
        TrueDragonHelper.removeInSlotPassives(entity, DRAGON_TYPE);
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int mode) {
        // Break mode returns false so holding does not start a summon.
        if (mode == DragonBreakHelper.MODE_BREAK) {
            return false;
        }

        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            // The client and non-player holders return true with no action; only a server player
            // can complete the summon.
            return true;
        }

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }

        if (!isInSlot(entity, instance)) {
            return false;
        }

        // The helper's result becomes the hold's result, with heldTicks showing how long the key
        // has been down.
        return TrueDragonHelper.tryCompleteHumanSummonHold(player, instance, DRAGON_TYPE, heldTicks);
    }

    @Override
    public void onRelease(
            final ManasSkillInstance instance,
            final LivingEntity entity,
            final int heldTicks,
            final int keyNumber,
            final int mode
    ) {
        // Runs on every release whatever the mode, clearing the channel state kept under this key.
        SkillHeldChannelHelper.reset(instance, "true_dragon_summon_channel");
    }
}
