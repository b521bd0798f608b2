/*
 * Implements a six-mode ultimate skill that a Lust holder can learn or evolve into, but only when
 * the Nightmare ultimates gamerule and the config switch both allow it. Its Asmodeus config
 * section is fetched once and cached. The key handlers split the modes: onPressed runs Rebirth,
 * Embracing Drain and Arousal, and onHeld runs Seduction and Death Blessing every tick. The damage
 * hook heals the owner while the skill is toggled and, when mode 5 is in the active slot, drains
 * the target's magicule and aura. Seduction keeps a flag in the instance tag between onHeld and
 * onRelease so that a cooldown starts only if damage actually landed. Learning and ticking on the
 * server also grant Godspeed Regeneration whenever the owner lacks it.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.field.DeathBlessingField;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.MenuHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

/**
 * The Lust ultimate skill.
 * Modes: Rebirth, Seduction, Embracing Drain, Arousal, Death Blessing, Memory End Requiem
 */
public class AsmodeusSkill extends UltimateSkill {
    /**
     * Zero mastery is granted on acquisition.
     */
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    /**
     * Key in the instance tag: set false on the first held tick, set true once a spiritual damage
     * pulse lands, then read and cleared by onRelease.
     */
    private static final String SEDUCTION_DID_APPLY_TAG = "trn_seduction_did_apply";

    /**
     * Starts null and is filled on the first getCfg call; DefaultConfig does not touch it.
     */
    private NightmareUltSkillConfig.Asmodeus cfg;
    /**
     * Reads the registry on every call rather than using the cached field; the return type is the
     * Default base while the value is the Asmodeus section.
     */
    public NightmareUltSkillConfig.Default DefaultConfig() {
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.Asmodeus;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/asmodeus.png");

    public AsmodeusSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Lazily caches the Asmodeus section, so later calls return the same reference without another
     * registry lookup.
     */
    private NightmareUltSkillConfig.Asmodeus getCfg() {
        if (this.cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            this.cfg = full.Asmodeus;
        }
        return this.cfg;
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    /**
     * Uses the shared sin-ultimate mastery cap rather than an Asmodeus-specific value, and reads
     * the registry on each call.
     */
    public int getMaxMastery() {
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    /**
     * The gamerule, the config switch and full ownership of Lust must all hold.
     */
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.LUST.get());
    }

    /**
     * Cheap gates run first: the automatic-evolution gamerule, not already knowing this skill, and
     * owning Lust. The helper then checks the Lust-to-Asmodeus conditions and performs the
     * evolution from Lust.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.LUST.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ASMODEUS.get(), EvolutionConditions.LUST_TO_ASMODEUS, Component.translatable("nightmare.evolution.asmodeus"), UniqueSkills.LUST.get());
    }

    /**
     * Any non-negative mastery allows toggling.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /**
     * Learning also tries to grant Godspeed Regeneration so the owner has it from the start.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        ensureGodspeedRegeneration(instance, entity);
    }

    /**
     * Keeps ticking while the grant is still pending, even if the parent class would not tick, so
     * onTick can retry it.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return shouldGrantGodspeedRegeneration(instance, entity) || super.canTick(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        ensureGodspeedRegeneration(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}

    @Override
    public int getModes(ManasSkillInstance instance) { return 6; }

    /**
     * Wraps around the mode count; with 6 modes, forward from 5 gives 0 and reverse from 0 gives
     * 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        final int max = instance.getModes();
        if (reverse) {
            return mode == 0 ? max - 1 : mode - 1;
        } else {
            return mode == max - 1 ? 0 : mode + 1;
        }
    }

    /**
     * Only mode 4 is learnable, which is why the Death Blessing hold calls learnMode on its first
     * tick.
     */
    public java.util.List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return java.util.List.of(4);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "rebirth";
            case 1 -> "seduction";
            case 2 -> "embracing_drain";
            case 3 -> "arousal";
            case 4 -> "death_blessing";
            case 5 -> "memory_end_requiem";
            default -> super.getModeId(instance, mode);
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.asmodeus.rebirth");
            case 1 -> Component.translatable("trnightmare.skill.mode.asmodeus.seduction");
            case 2 -> Component.translatable("trnightmare.skill.mode.asmodeus.embracing_drain");
            case 3 -> Component.translatable("trnightmare.skill.mode.asmodeus.arousal");
            case 4 -> Component.translatable("trnightmare.skill.mode.asmodeus.death_blessing");
            case 5 -> Component.translatable("trnightmare.skill.mode.asmodeus.memory_end_requiem");
            default -> super.getModeName(instance, mode);
        };
    }

    /**
     * Modes outside 0 to 5 cost a base of 0. The base cost then goes through the ego cost helper,
     * so the returned value can differ from the config figure.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareUltSkillConfig.Asmodeus cfg = getCfg();
        double baseCost = switch (mode) {
            case 0 -> cfg.magiculeCostRebirth;
            case 1 -> cfg.magiculeCostSeduction;
            case 2 -> cfg.magiculeCostEmbracingDrain;
            case 3 -> cfg.magiculeCostArousal;
            case 4 -> cfg.magiculeCostDeathBlessing;
            case 5 -> cfg.magiculeCostMemoryEndRequiem;
            default -> 0;
        };
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, baseCost);
    }

    /**
     * Both hooks can fire on the same hit, with lifesteal applied first. Every path returns true,
     * because the Requiem handler also returns true on all branches.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Consumption: lifesteal on physical hits while toggled
        if (instance.isToggled()) {
            handleConsumption(instance, owner, target, source, amount);
        }

        // Memory End Requiem: drains the target's magicule and aura based on relative EP
        if (isInSlot(owner, instance, 5)) {
            return handleMemoryEndRequiem(instance, owner, target, source, amount);
        }

        return true;
    }

    /**
     * Heal equals the incoming amount times the config percent; for example, 20 damage at 0.1
     * heals 2. Non-physical sources and zero or negative amounts heal nothing.
     */
    private void handleConsumption(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!TensuraDamageHelper.isPhysicalOrBattlewill(source, attacker)) return;
        float damage = amount.get();
        if (damage <= 0) return;
        NightmareUltSkillConfig.Asmodeus cfg = getCfg();
        double healAmount = (double)damage * cfg.consumptionHealPercent;
        attacker.heal((float)healAmount);
    }

    private boolean handleMemoryEndRequiem(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        int mode = 5;
        NightmareUltSkillConfig.Asmodeus cfg = getCfg();
        // Cooldown or lack of energy skips the drain and leaves the damage amount untouched.
        if (instance.onCoolDown(mode)) return true;
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return true;

        // Check if target EP is lower than owner's
        IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double ownerEP = ownerEx.getEP();
        double targetEP = targetEx.getEP();
        double drainPercent = 0;

        // Tiers are tested in order and the first match wins, so the thresholds are expected to
        // rise. For example, with owner EP 1000 and thresholds of 0.25, 0.5 and 0.75, a target at
        // 400 EP fails the first test and takes requiemDrain2.
        if (targetEP < ownerEP * cfg.requiemThreshold1) {
            drainPercent = cfg.requiemDrain1;
        } else if (targetEP < ownerEP * cfg.requiemThreshold2) {
            drainPercent = cfg.requiemDrain2;
        } else if (targetEP < ownerEP * cfg.requiemThreshold3) {
            drainPercent = cfg.requiemDrain3;
        }

        // No Ultimate Skills bonus
        boolean hasUltimate = TRNHelper.hasAnyUltimate(target);
        // A target below the second threshold that has no ultimate skill gets the no-ultimate
        // drain instead of its tier value. In the example, the 400 EP target would take
        // requiemNoUltimateDrain.
        if (targetEP < ownerEP * cfg.requiemThreshold2 && !hasUltimate) {
            drainPercent = cfg.requiemNoUltimateDrain;
        }

        // Targets at or above every threshold are left alone, and no cooldown or mastery is given.
        if (drainPercent <= 0) return true;

        // Drain the percentage from magicule and aura
        double mp = targetEx.getMagicule();
        double ap = targetEx.getAura();

        // Both pools lose the same fraction and are clamped at zero; for example, 500 magicule at
        // 0.3 drain leaves 350.
        targetEx.setMagicule(Math.max(0, mp - mp * drainPercent));
        targetEx.setAura(Math.max(0, ap - ap * drainPercent));
        targetEx.markDirty();

        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 1.0);
        // Cooldown and mastery are applied only after a drain actually happens.
        instance.setCoolDown(cfg.requiemCooldown, mode);
        instance.addMasteryPoint(owner);
        return true;
    }

    /**
     * Grants happen only on the server, never for temporary copies of the skill, and only while
     * the owner does not already have Godspeed Regeneration.
     */
    private boolean shouldGrantGodspeedRegeneration(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide()
                && instance.getMastery() >= 0.0
                && !instance.isTemporarySkill()
                && SkillAPI.getSkillsFrom(entity)
                .getSkill(ExtraSkills.GODSPEED_REGENERATION.get())
                .isEmpty();
    }

    private void ensureGodspeedRegeneration(ManasSkillInstance instance, LivingEntity entity) {
        if (!shouldGrantGodspeedRegeneration(instance, entity)) {
            return;
        }

        // The grant is free of cost; after it, shouldGrant becomes false, so later ticks do
        // nothing here.
        SoulSkillGrants.learnFree(entity, ExtraSkills.GODSPEED_REGENERATION.get());
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The animosity check runs before any mode, so a failure here blocks all three press
        // modes.
        if (EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return;

        NightmareUltSkillConfig.Asmodeus cfg = getCfg();

        switch (mode) {
            case 0: // Rebirth
                // Rebirth only checks energy and then sends a coming-soon message.
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
                MenuHelper.sendComingSoonMessage(entity, "Rebirth");
                break;

            case 2: { // Embracing Drain
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
                // The effect goes on both caster and target, so a caster who still carries it
                // cannot start a second embrace.
                if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT))) {
                    entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, cfg.embraceRange, 1.5, false, false, false);
                if (target == null) {
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), true);
                    }
                    return;
                }
                // Targets with infinite materials, such as creative players, are refused.
                if (target.hasInfiniteMaterials()) {
                    if (entity instanceof Player owner) {
                        owner.displayClientMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED), true);
                    }
                    return;
                }
                // Mastery raises the amplifier from 2 to 3, and the same effect instance is
                // applied to target and caster.
                int amplifier = instance.isMastered(entity) ? 3 : 2;
                MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT), cfg.embraceDuration, amplifier, false, false, false);
                TensuraMobEffect.addEffect(target, effect, entity, this, mode);
                TensuraMobEffect.addEffect(entity, effect, entity, this, mode);
                instance.addMasteryPoint(entity);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART);
                break;
            }

            case 3: { // Arousal - healing
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 12.0, 1.5, false, true, false);
                boolean success = false;
                // The caster heals themselves unless they are sneaking with a target in sight;
                // only sneaking with a target redirects the heal to that target.
                if (target == null || !entity.isShiftKeyDown()) {
                    Predicate<Holder<MobEffect>> predicate = (effect) -> !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
                    // Strips every effect not tagged as a skill effect, passing this mode's cost
                    // to the remover.
                    success = TensuraMobEffect.removePredicateEffect(entity, predicate, getMagiculeCost(entity, instance, mode));
                    double costPerHP = instance.isMastered(entity) ? cfg.magiculeCostArousalMastered : cfg.magiculeCostArousal;
                    float missingHP = entity.getMaxHealth() - entity.getHealth();
                    // Healing is paid per missing HP, truncated to int, and any shortfall shrinks
                    // the heal. For example, 10 missing HP at 50 per HP asks for 500; if 200 is
                    // lacking, the heal becomes 10 - 4 = 6.
                    double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int)(missingHP * costPerHP));
                    if (lackedMagicule > 0) {
                        missingHP -= (float)(lackedMagicule / costPerHP);
                    }
                    entity.heal(missingHP);
                    // The press counts as a success if either effects were removed or some HP was
                    // restored.
                    success = success || missingHP > 0;
                    if (success) {
                        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.COMPOSTER, 1.0);
                    }
                } else {
                    if (target instanceof Animal animal && entity instanceof Player player) {
                        // A full-health animal that is not a baby, and is targeted by a player,
                        // has its breeding age reset to 0 and enters love mode.
                        if (animal.getHealth() == animal.getMaxHealth() && animal.getAge() >= 0) {
                            animal.setAge(0);
                            animal.setInLove(player);
                        }
                    }
                    Predicate<Holder<MobEffect>> predicate = (effect) -> !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
                    success = TensuraMobEffect.removePredicateEffect(target, predicate, getMagiculeCost(entity, instance, mode));
                    double costPerHP = instance.isMastered(entity) ? cfg.magiculeCostArousalMastered : cfg.magiculeCostArousal;
                    float missingHP = target.getMaxHealth() - target.getHealth();
                    // The caster pays for the target's healing, using the same per-HP shortfall
                    // reduction as the self branch.
                    double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int)(missingHP * costPerHP));
                    if (lackedMagicule > 0) {
                        missingHP -= (float)(lackedMagicule / costPerHP);
                    }
                    target.heal(missingHP);
                    success = success || missingHP > 0;
                    if (success) {
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.COMPOSTER, 1.0);
                    }
                }
                // Mastery, the cooldown (the shorter mastered value if mastered), the arm swing
                // and the sound all happen only on success.
                if (success) {
                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(instance.isMastered(entity) ? cfg.cooldownArousalMastered : cfg.cooldownArousal, mode);
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_HEAL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                break;
            }

            // Cases 1 (Seduction) and 4 (Death Blessing) are hold skills - handled in onHeld

            default:
                break;
        }
    }

    /**
     * Handle hold-mode skills (Seduction and Death Blessing).
     * Called every tick while the activation key is held.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Modes other than 1 and 4 return false and end the hold at once.
        return switch (mode) {
            case 1 -> handleSeductionHold(instance, entity, heldTicks, mode);
            case 4 -> handleDeathBlessingHold(instance, entity, heldTicks, mode);
            default -> false;
        };
    }

    public boolean handleSeductionHold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != 1) return false;
        NightmareUltSkillConfig.Asmodeus cfg = getCfg();

        // The first tick only resets the applied flag and returns, so the first energy check and
        // damage pulse come at tick 20.
        if (heldTicks == 0) {
            instance.getOrCreateTag().putBoolean(SEDUCTION_DID_APPLY_TAG, false);
            instance.markDirty();
            return true;
        }

        // Energy is checked once per second; running out ends the hold without setting a cooldown.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;

        // Holding earns one mastery point every masteryHoldTick ticks.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }

        // Continuously find targeted entity
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 12.0, 1.5, false, false, false);
        // With no target, the tick ends here and skips the pulse, the hold cap check and the time
        // display below.
        if (target == null) return true; // Keep holding until released or cooldown

        // Apply spiritual damage every 20 ticks (1 second)
        if (heldTicks % 20 == 0) {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            double currentSHP = ex.getSpiritualHealth();
            // Damage is a percent of max spiritual health, not current. For example, with max 100,
            // a 0.1 percent and a 0.5 threshold, each pulse removes 10; a drop from 55 to 45
            // crosses 50 and applies mind control.
            double charmThreshold = maxSHP * cfg.seductionCharmThreshold;
            double damage = maxSHP * cfg.seductionPercentDamage;
            double newSHP = Math.max(0, currentSHP - damage);
            ex.setSpiritualHealth(newSHP);
            ex.markDirty();
            instance.getOrCreateTag().putBoolean(SEDUCTION_DID_APPLY_TAG, true);
            instance.markDirty();

            // Check threshold: grant Charm effect when crossing from above to below
            if (currentSHP > charmThreshold && newSHP <= charmThreshold) {
                // Charm is applied only on the pulse that crosses the threshold, so a target
                // already below it is not charmed again.
                MobEffectInstance charm = new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                        cfg.seductionCharmDuration, 0, false, false, false);
                TensuraMobEffect.addEffect(target, charm, entity, this, mode);
            }
        }

        // Check max hold time
        if (heldTicks > cfg.seductionMaxHoldTime) {
            // Passing the cap sets the cooldown here; onRelease then sees the cooldown and does
            // not set it a second time.
            instance.setCoolDown(cfg.cooldownSeduction, mode);
            return false; // Stop holding
        }

        // Show remaining time
        if (entity instanceof Player player) {
            // Whole seconds come from integer division, so held 39 ticks shows 1.
            int seconds = cfg.seductionMaxHoldTime / 20;
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max",
                String.valueOf(heldTicks / 20), String.valueOf(seconds)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }

        return true; // Keep holding
    }

    private boolean handleDeathBlessingHold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != 4) return false;
        NightmareUltSkillConfig.Asmodeus cfg = getCfg();

        // On the first tick, a true result from learnMode ends the hold, so that press is spent on
        // learning the mode.
        if (heldTicks == 0 && learnMode(instance, entity, mode)) return false;
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, 4)) return false;
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }

        // The sound plays once per second, while the field call below runs on every held tick to
        // keep the Death Blessing field going.
        if (heldTicks % 20 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // Continuously extend Death Blessing field while held
        DeathBlessingField.getBlessing(
                cfg.deathBlessRadius,
                cfg.deathBlessTime,
                cfg.deathBlessRange,
                entity,
                instance,
                this,
                4
        );

        // Check max hold time
        if (heldTicks > cfg.deathBlessTime) {
            // deathBlessTime serves both as the field's time and as the hold cap, so the hold
            // stops after that many ticks and the cooldown starts.
            instance.setCoolDown(cfg.cooldownDeathBlessing, 4);
            return false; // Stop holding
        }

        // Show remaining time
        if (entity instanceof Player player) {
            // Same whole-second display as Seduction, in gold.
            int seconds = cfg.deathBlessTime / 20;
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max",
                String.valueOf(heldTicks / 20), String.valueOf(seconds)).withStyle(ChatFormatting.GOLD), true);
        }

        return true; // Keep holding
    }

    /**
     * Starts the Seduction cooldown on release only if a pulse landed and no cooldown is running
     * yet, such as one set by hitting the hold cap.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // If the seduction hold actually applied its effect, start the mode cooldown on release.
        if (mode == 1 && heldTicks > 0 && !instance.onCoolDown(mode) &&
                instance.getOrCreateTag().getBoolean(SEDUCTION_DID_APPLY_TAG)) {
            NightmareUltSkillConfig.Asmodeus cfg = getCfg();
            instance.setCoolDown(cfg.cooldownSeduction, mode);
            // The flag is cleared so the next hold starts from false even before its first tick
            // resets it.
            instance.getOrCreateTag().putBoolean(SEDUCTION_DID_APPLY_TAG, false);
            instance.markDirty();
        }
    }
}
