/*
 * Defines an abstract ultimate skill bound to one DragonType. Each subclass supplies the type and
 * an icon file name through the constructor. On every server tick the dragon's in-slot passives
 * are applied while the instance sits in an active slot and removed otherwise, and forgetting the
 * skill removes them as well. A shift-press from an in-slot server player recalls the human clone.
 * Holding the key passes the held tick count to TrueDragonHelper to complete the human summon, and
 * releasing the key resets the summon channel stored under true_dragon_summon_channel.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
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

/**
 * Dragon-bound ultimate: held in an active slot, it provides passives; shift-press recalls the
 * human clone and holding completes the human summon.
 */
public abstract class TrueDragonSkill extends UltimateSkill {
    /**
     * The dragon type every helper call in this class is made for; it is fixed at construction.
     */
    private final DragonType dragonType;
    private final ResourceLocation icon;

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueDragon;
    }

    /**
     * The icon path is built under the trnightmare namespace, so iconFile must include its
     * extension: "x.png" becomes trnightmare:textures/ability/skill/ultimate/x.png.
     */
    protected TrueDragonSkill(DragonType dragonType, String iconFile) {
        super(Skill.SkillType.ULTIMATE);
        this.dragonType = dragonType;
        this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/" + iconFile);
    }

    protected DragonType dragonType() {
        return dragonType;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return icon;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return TrueDragonHelper.cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryKingUlt;
    }

    /**
     * Learning needs all three checks to pass: the superclass rules, the NIGHTMARE_ULTS gamerule
     * in the entity's level, and the enableUltimateEvolution flag in the TrueDragon config.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return super.canLearnSkill(instance, entity)
                && entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && TrueDragonHelper.cfg().enableUltimateEvolution;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.true_dragon.mode.summon", dragonType.displayName());
    }

    /**
     * Only a shift-press does anything here; a plain press falls through without effect, and the
     * human summon is driven by onHeld instead.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!isInSlot(entity, instance)) {
            return;
        }
        // The shift branch returns straight after the recall attempt, so a press never also starts
        // summon logic.
        if (entity.isShiftKeyDown()) {
            TrueDragonHelper.tryRecallHumanClone(player, dragonType);
            return;
        }
    }

    /**
     * Both branches run on every server tick, so moving the skill out of an active slot removes
     * the passives on the very next tick.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (isInSlot(entity, instance)) {
            TrueDragonHelper.applyInSlotPassives(entity, dragonType);
        } else {
            TrueDragonHelper.removeInSlotPassives(entity, dragonType);
        }
    }

    /**
     * The superclass forget logic runs first, and then any in-slot passives for this dragon type
     * are cleared so they do not stay on the entity.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        TrueDragonHelper.removeInSlotPassives(entity, dragonType);
    }

    /**
     * On the client, or for an entity that is not a server player, this returns true without
     * acting. On the server it returns false when the NIGHTMARE_ULTS gamerule is off or the skill
     * is out of slot; otherwise the helper's result decides.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return true;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!isInSlot(entity, instance)) {
            return false;
        }
        return TrueDragonHelper.tryCompleteHumanSummonHold(player, instance, dragonType, heldTicks);
    }

    /**
     * Release always clears the held-channel progress under this key, whatever the mode or held
     * time, so the next hold starts from zero.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        SkillHeldChannelHelper.reset(instance, "true_dragon_summon_channel");
    }
}
