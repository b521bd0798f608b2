/*
 * Defines an ultimate skill for the Velzard dragon type whose modes are the FROST variant of
 * Dragon Break and a summon mode for the human clone. A press in break mode fires Dragon Break
 * through DragonBreakHelper. Otherwise a slotted shift-press recalls the clone, and a slotted hold
 * runs TrueDragonHelper's summon hold, which each release resets. Every server tick keeps the
 * in-slot passives in step with slot state, and forgetting the skill removes them.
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

public class VelzardLordOfFrostSkill extends UltimateSkill {

    /**
     * Ties the passives, recall, summon and summon mode name to Velzard through every
     * TrueDragonHelper call.
     */
    private static final DragonType DRAGON_TYPE = DragonType.VELZARD;
    /**
     * The texture returned by getSkillIcon.
     */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/velzard_lord_of_frost.png");

    public VelzardLordOfFrostSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Reads the TrueDragon section of the registered NightmareUltSkillConfig each time it is
        // called.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueDragon;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The acquisition cost follows the true dragon config's mpAcquirement rather than a value
        // in this class.
        return TrueDragonHelper.cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // The mastery cap is masteryKingUlt from the ultimate mastery config, fetched on every
        // call.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryKingUlt;
    }

    // ── Requirements ──────────────────────────────────────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs the parent check, the NIGHTMARE_ULTS game rule and
        // enableUltimateEvolution all true; evaluation stops at the first one that fails.
        return super.canLearnSkill(instance, entity)
                && entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && TrueDragonHelper.cfg().enableUltimateEvolution;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!(entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))) { return false; } //If players cannot acquire automatically, do nothing
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) { return false; } //If already acquired, do nothing
        return false;
    }

    // ── Modes ─────────────────────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) { return DragonBreakHelper.getModes(); }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The next mode is chosen by DragonBreakHelper from the entity and current mode only;
        // reverse is dropped, so both directions give the same result.
        return DragonBreakHelper.nextMode(entity, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only break mode has a magicule cost, supplied by DragonBreakHelper; the summon mode and
        // any other value report 0.
        return mode == DragonBreakHelper.MODE_BREAK ? DragonBreakHelper.magiculeCost() : 0;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == DragonBreakHelper.MODE_BREAK) return DragonBreakHelper.modeName(DragonBreakHelper.Variant.FROST);
        // Any mode that is not MODE_BREAK is labelled as summon, using Velzard's display name.
        return Component.translatable("trnightmare.true_dragon.mode.summon", DRAGON_TYPE.displayName());
    }

    // ── Press ─────────────────────────────────────────────────────────────────

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses act only on the server and only for a ServerPlayer; other entities trigger
        // nothing, Dragon Break included.
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        // FROST Dragon Break fires before any slot or shift check and then returns, so slot state
        // does not matter in this mode.
        if (mode == DragonBreakHelper.MODE_BREAK) {
            DragonBreakHelper.fire(instance, entity, DragonBreakHelper.Variant.FROST);
            return;
        }
        // The summon mode reacts to a press only when slotted and sneaking, by recalling the
        // clone; summoning itself is left to onHeld.
        if (isInSlot(entity, instance)) {
            if (entity.isShiftKeyDown()) {
                TrueDragonHelper.tryRecallHumanClone(player, DRAGON_TYPE);
            }
        }

    }

    // ── In-slot passives ──────────────────────────────────────────────────────

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0; // Always tick
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // On the server each tick either applies the passives while slotted or calls removal, so
        // removal recurs every tick the skill is out of a slot.
        if (entity.level().isClientSide()) return;
        if (isInSlot(entity, instance)) {
            TrueDragonHelper.applyInSlotPassives(entity, DRAGON_TYPE);
        } else {
            TrueDragonHelper.removeInSlotPassives(entity, DRAGON_TYPE);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removing the passives directly after parent cleanup keeps them from persisting once the
        // skill is forgotten.
        super.onForgetSkill(instance, entity);
        TrueDragonHelper.removeInSlotPassives(entity, DRAGON_TYPE);
    }

    // ── Held: hold to summon human clone ──────────────────────────────────────

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == DragonBreakHelper.MODE_BREAK) return false; // Dragon Break fires via press, not hold
        // Client calls and non-ServerPlayer holders return true with no effect. On the server,
        // false comes back early if NIGHTMARE_ULTS is off or the skill is unslotted.
        if (entity.level().isClientSide()) return true;
        if (!(entity instanceof ServerPlayer player)) return true;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!isInSlot(entity, instance)) return false;
        // The helper is given the held tick count and this dragon type, and its answer becomes the
        // return value.
        return TrueDragonHelper.tryCompleteHumanSummonHold(player, instance, DRAGON_TYPE, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Each release, in any mode and after any hold length, clears this instance's entry under
        // the summon channel key.
        SkillHeldChannelHelper.reset(instance, "true_dragon_summon_channel");
    }
}
