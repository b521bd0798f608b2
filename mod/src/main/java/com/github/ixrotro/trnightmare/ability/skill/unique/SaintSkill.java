/*
 * A unique skill that builds spiritrons over time, adds holy damage to its owner's physical hits,
 * and in mode 0 drops a disintegration barrier on a targeted entity after a long held chant.
 * onTick refills spiritrons for players whose magicule is high enough. onDamageEntity handles the
 * on-hit effects: purify, melt, the Nun ego bonus and the toggled miracle buff. Mode 1 (melt) can
 * only be selected once the skill is mastered, and all tuning numbers come from the shared static
 * CONFIG.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NunEgo;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.text.DecimalFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SaintSkill extends Skill implements ISpiritronAbility {
    /**
     * Formats the held time with at most one decimal, so 130 ticks shows "6.5" and 200 shows "10".
     */
    protected final DecimalFormat roundDouble = new DecimalFormat("#.#");
    /**
     * Public and static, so every instance reads the same config section on each call.
     */
    public static NightmareUniqueSkillConfig.Saint CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Saint;

    protected static final ResourceLocation SAINT = ResourceLocation.fromNamespaceAndPath("trnightmare", "disintegration_chant");

    public SaintSkill() {
        // ADD_MULTIPLIED_TOTAL with -1 scales total speed by (1 - 1) = 0 while the skill is held.
        super(Skill.SkillType.UNIQUE);
        // The user cannot move while holding the chant
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, SAINT, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // Only players generate, and only if they also carry the Nightmare player capability.
        if ((living instanceof Player player)) {
            // Generation needs current magicule at or above spiritronReqPercent of base max, so 25
            // gives 0.25 of 1000, a 250 threshold.
            if(TensuraStorages.getExistenceFrom(living).getMagicule() >=  EnergyHelper.getBaseMaxMagicule(living) * (CONFIG.spiritronReqPercent / 100) && NightmarePlayerCapability.getFrom(player).isPresent()) {
                // Generation stops once current reaches the max; the check runs before adding, so
                // one step is added whenever current is below max.
                if (SpiritronHelper.currentSpiritrons(living) < SpiritronHelper.maxSpiritrons(living)) {
                    SpiritronHelper.increaseCurrent(living, instance.isMastered(living) ? CONFIG.spGenerationMastered : CONFIG.spGenerationDefault);
                }
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Hits on oneself skip every effect below, but the check flag is still reset.
        if(target != owner) {
            if (isInSlot(owner)) {
                // Purify only needs the spiritron count to reach the threshold; this method does
                // not spend any.
                if (SpiritronHelper.currentSpiritrons(owner) >= CONFIG.spPurifyRequirement) {
                    // Holy sources are excluded, so the holy hits dealt here do not set off purify
                    // or melt if they reach this hook again.
                    if (TensuraDamageHelper.isPhysicalAttack(source) && !TensuraDamageHelper.isHoly(source)) {
                        instance.addMasteryPoint(owner);
                        // Clears the target's hurt immunity so the extra holy hit right after the
                        // original one is not ignored.
                        target.invulnerableTime = 0;
                        // Mastery doubles the purify hit, so a purifyDamage of 10 deals 20.
                        float holyDamage = (float) (instance.isMastered(owner) ? CONFIG.purifyDamage * 2 : CONFIG.purifyDamage);
                        target.hurt(this.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1), holyDamage);
                        instance.getOrCreateTag().putBoolean("check", false);
                    }
                }

                // Melt is checked separately from purify, so one physical hit can trigger both.
                if (TensuraDamageHelper.isPhysicalAttack(source) && !TensuraDamageHelper.isHoly(source)) {
                    if (this.isInSlot(owner, instance, 1) && !instance.onCoolDown(1)) {
                        target.invulnerableTime = 0;
                        float holyDamage = (float) CONFIG.meltDamage;
                        target.hurt(this.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1), holyDamage);
                        // The cooldown is stored on mode index 1, which is the same index the
                        // check above reads.
                        instance.setCoolDown(CONFIG.meltCooldown, 1);
                        instance.getOrCreateTag().putBoolean("check", false);
                    }
                }
            }
            // The Nun bonus runs before the miracle buff is added, so with amount 8 and
            // miracleBuff 4 the bonus deals 8 and the hit becomes 12.
            if (source instanceof TensuraDamageSource tSource && tSource.tensura$getAbilityInstance() == instance && TensuraDamageHelper.isHoly(source)) {
                applyNunSpiritualBonus(instance, owner, target, amount.get(), 0);
            }
            if (instance.isToggled() && TensuraDamageHelper.isHoly(source)) {
                // Adds a flat amount to the holy hit and hurts the owner in return, with the
                // target as the source of that damage.
                amount.set((float) ((float) amount.get() + (instance.isMastered(owner) ? CONFIG.miracleBuffMastered : CONFIG.miracleBuff)));
                owner.hurt(this.createSource(instance, target, TensuraDamageTypes.HOLY_DAMAGE, 1), (float) (instance.isMastered(owner) ? CONFIG.miracleDebuffMastered : CONFIG.miracleDebuff));
            }
        }

        // Sets the flag back to true at the end of each call, after purify or melt may have
        // cleared it.
        if (!instance.getOrCreateTag().getBoolean("check")) {
            instance.getOrCreateTag().putBoolean("check", true);
        }

        return true;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Before mastery, cycling always returns mode 0. After mastery it flips between 0 and 1 in
        // either direction, since there are only two modes.
        if (!instance.isMastered(entity)) {
            return 0;
        } else {
            return mode == 1 ? 0 : 1;
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        // Modes outside 0 and 1 fall back to the parent's id.
        switch (mode) {
            case 0:
                modeId = "saint.disintegration";
                break;
            case 1:
                modeId = "saint.melt";
                break;
            default:
                modeId = super.getModeId(instance, mode);
        }
        return modeId;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost;
        // Only disintegration has a configured magicule cost; melt uses the parent's cost.
        switch (mode) {
            case 0:
                cost = CONFIG.mpDisintegrationRequirement;
                break;
            default:
                cost = super.getMagiculeCost(entity, instance, mode);
        }
        return cost;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        int cost;
        // Melt and any other mode cost no spiritrons.
        switch (mode) {
            case 0:
                cost = CONFIG.spDisintegrationRequirement;
                break;
            default:
                cost = 0;
        }
        return cost;
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/saint.png");
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        // Only the disintegration chant reacts to holding; other modes return false.
        if(mode == 0) {
            if(livingEntity instanceof Player player) {
                // Converts ticks to seconds at 20 per second and caps the display at 10, so
                // holding for 260 ticks still shows 10.
                double sec = (double) heldTicks / 20;
                if (sec >= 10) {
                    sec = 10;
                }
                player.displayClientMessage(Component.translatable("tensura.skill.power_scale", roundDouble.format(sec)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
            }
            return true;
        } else return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Looks for a target within 10 blocks at release time, whatever the held time was.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, false);
        // Needs more than 200 ticks, so releasing at exactly 10 seconds does nothing even though
        // the display already reads 10.
        if (heldTicks > 200) {
            // If there is no target or the magicule or spiritron check fails, the release does
            // nothing.
            if (target != null && !EnergyHelper.isOutOfEnergy(entity, instance, mode) && !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
                DisintegrationEntity dSummon = new DisintegrationEntity(entity.level(), entity);
                dSummon.setSkill(instance);
                dSummon.setSize(3.0F);
                dSummon.setHeight(50.0F);
                dSummon.setLife(310);
                // The barrier gets a third of the configured damage, so 30 becomes 10.
                dSummon.setDamage(CONFIG.disintegrationDamage / 3.0F);
                dSummon.setOwner(entity);
                dSummon.setMpCost(0.0D);
                // Centres the barrier on the target's position.
                dSummon.setPos(target.getX(), target.getY(), target.getZ());
                // Movement interference lasts 60 ticks (3 seconds) at amplifier 9, with no ambient
                // flag, no particles and no icon.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 60, 9, false, false, false));
                entity.level().addFreshEntity(dSummon);
                addMasteryPoint(instance, entity);
            }
        }
    }

    private void applyNunSpiritualBonus(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, float holyDamage, int mode) {
        // Requires a positive amount and Nun ego stage 4. The target then takes the same amount
        // again as spiritual damage from a holy source built with the given mode.
        if(holyDamage <= 0.0F || !NunEgo.hasNunStage(owner, 4)) return;
        TensuraDamageHelper.directSpiritualHurt(target, owner, this.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, mode), holyDamage);
    }
}
