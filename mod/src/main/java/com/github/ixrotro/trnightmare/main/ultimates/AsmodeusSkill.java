/*
 * Implements an ultimate skill that a holder of the Lust unique skill can evolve into. It offers
 * six selectable modes plus a toggled passive, and costs, ranges, durations and cooldowns come
 * from one config section that getCfg loads on first use and then caches. Damage events feed the
 * toggled healing passive and, when mode 5 is in a slot, a cooldown-gated magicule and aura drain
 * scaled by the gap in EP between owner and victim. Key presses drive modes 0, 2 and 3. Held keys
 * drive modes 1 and 4, which tick once per second on multiples of 20 held ticks and start their
 * cooldown when held past a configured limit or, for mode 1, on release.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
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
 * Every handler reads its numbers through getCfg, so all modes share the single cached config
 * section.
 */
public class AsmodeusSkill extends Skill {
    public AsmodeusSkill() { super(Skill.SkillType.ULTIMATE); }

    /**
     * Stays null until the first getCfg call, then holds the Asmodeus section for every later
     * call.
     */
    private NightmareUltSkillConfig.Asmodeus cfg;

    /**
     * Lazily fetches the whole NightmareUltSkillConfig from the registry once and keeps only its
     * Asmodeus part; later calls reuse that cached reference without touching the registry.
     */
    private NightmareUltSkillConfig.Asmodeus getCfg() {
        if (cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            this.cfg = full.Asmodeus;
        }
        return this.cfg;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/asmodeus.png");

    @Override
    public ResourceLocation getSkillIcon() { return SKILL_ICON; }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return this.getCfg().mpAcquirement; }

    @Override
    public int getMaxMastery() {
        // Unlike the other settings, max mastery is read from the registry on every call and comes
        // from the shared ultimate mastery section, not the Asmodeus section.
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    @Override
    public void meetEPRequirement(ManasSkillInstance instance, LivingEntity entity) {
        // This hook acts only when it runs for a Lust instance. The four gates run in order
        // (source skill, gamerule, config flag, evolution conditions), and any failing one leaves
        // the entity unchanged.
        if (instance.getSkill() != UniqueSkills.LUST.get()) return;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return;
        if (!this.getCfg().enableAsmodeusEvolution) return;
        if (!EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.LUST_TO_ASMODEUS)) return;

        // The new instance starts at the mastery that getAcquirementMastery gives for this entity,
        // not at the default, before it is learned.
        TensuraSkillInstance asmodeus = UltimateSkills.ASMODEUS.get().createDefaultInstance();
        asmodeus.setMastery(UltimateSkills.ASMODEUS.get().getAcquirementMastery(entity));
        SkillHelper.learnSkill(entity, asmodeus);
        entity.sendSystemMessage(Component.translatable("nightmare.evolution.asmodeus"));
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any instance with non-negative mastery can toggle the consumption passive; a negative
        // mastery blocks toggling.
        return instance.getMastery() >= 0; //known ability
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    }
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {

    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 6; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around using the instance's mode count. With 6 modes, going forward from 5 gives 0
        // and going in reverse from 0 gives 5; otherwise it steps by one.
        int max = instance.getModes();
        if (reverse) return (mode == 0) ? max-1 : mode-1;
        else return (mode == max-1) ? 0 : mode+1;
    }
    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) { return List.of(4); }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The ids follow the same 0 to 5 order as getModeName and getMagiculeCost; keep all three
        // in step when modes change.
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

    @Override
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

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();
        return switch (mode) {
            case 0 -> cfg.magiculeCostRebirth;
            case 1 -> cfg.magiculeCostSeduction;
            case 2 -> cfg.magiculeCostEmbracingDrain;
            case 3 -> cfg.magiculeCostArousal;
            case 4 -> cfg.magiculeCostDeathBlessing;
            case 5 -> cfg.magiculeCostMemoryEndRequiem;
            // Modes outside 0 to 5 cost nothing.
            default -> 0.0;
        };
    }

    /*
     ------------------------------
     Toggled
     - Consumption - Heal % of Physical/Battlewill damage dealt
     ----------------------------
     ModifyDamage Mode
     5 - Memory End Requiem - Siphon with cooldown, based on victim EP
     ----------------------------
     Clickable Modes
     0 - Rebirth
     2 - Embracing Drain
     3 - Arousal - Cleanse and heal self, or the target while sneaking
     ----------------------------
     Held Modes
     1 - Seduction - Target SHP damaged each second. Charm below the SHP threshold
     4 - Death Blessing - Death Blessing field while held
     */

    //Consuming Attacks: heal a % of damage from physical/battlewill attacks
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Consumption runs before Memory End Requiem. Neither changes the amount, so the healing
        // always uses the incoming damage value.
        if (instance.isToggled()) handleConsumption(instance, owner, target, source, amount);
        // The requiem handler returns true on every path, so this method returns true in every
        // case.
        if(isInSlot(owner, instance, 5)) return handleMemoryEndRequiem(instance, owner, target, source, amount);
        return true;
    }

    private void handleConsumption(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only physical or battlewill damage heals, and zero or negative amounts are skipped. For
        // example, 20 damage with consumptionHealPercent 0.1 heals the attacker 2 HP.
        if (!TensuraDamageHelper.isPhysicalOrBattlewill(source, attacker)) return;
        float damage = amount.get();
        if (damage <= 0f) return;

        NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();

        double healAmount = damage * cfg.consumptionHealPercent;
        attacker.heal((float)healAmount);
    }

    private boolean handleMemoryEndRequiem(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        final int mode = 5;
        NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();
        // The cooldown and energy checks come first, so a hit during cooldown or without energy
        // drains nothing and does not restart the cooldown.
        if (instance.onCoolDown(mode)) return true;
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return true;

        IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double ownerEP = ownerEx.getEP();
        double targetEP = targetEx.getEP();

        // Bands are tested from the lowest threshold up, and the first band that matches wins.
        // With thresholds 0.25, 0.5 and 1.0 and an owner EP of 1000, a target at 400 EP falls in
        // the second band and gets requiemDrain2, while a target at 1000 EP or more gets 0 and is
        // left untouched.
        double drainPercent = 0.0D;
        if (targetEP < (ownerEP * cfg.requiemThreshold1)) {
            drainPercent = cfg.requiemDrain1;
        } else if (targetEP < (ownerEP * cfg.requiemThreshold2)) {
            drainPercent = cfg.requiemDrain2;
        } else if (targetEP < (ownerEP * cfg.requiemThreshold3)) {
            drainPercent = cfg.requiemDrain3;
        }
        // The no-ultimate drain overrides the band result for any target below the second
        // threshold, including those in the first band. The 400 EP target above would get
        // requiemNoUltimateDrain if it has no ultimate skill.
        boolean hasUltimate = TRNHelper.hasAnyUltimate(target);
        if (targetEP < (ownerEP * cfg.requiemThreshold2) && !hasUltimate) {
            drainPercent = cfg.requiemNoUltimateDrain;
        }
        if (drainPercent <= 0D) return true;

        double mp = targetEx.getMagicule();
        double ap = targetEx.getAura();
        // Magicule and aura both lose the same fraction and are clamped at zero. At a 0.1 drain,
        // 200 magicule becomes 180. markDirty follows so the changed values are flagged for saving
        // or syncing.
        targetEx.setMagicule(Math.max(0D, mp - (mp * drainPercent)));
        targetEx.setAura(Math.max(0D, ap - (ap * drainPercent)));
        targetEx.markDirty();
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 1D);
        // The cooldown and mastery point are applied only after a drain actually happened.
        instance.setCoolDown(cfg.requiemCooldown, mode);
        instance.addMasteryPoint(owner);
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        //Mode 0 - Rebirth
        //Mode 2 - Embracing Drain
        //Mode 3 - Arousal: Cleanse, Heal
        NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();
        switch (mode) {
            case 0 -> {
                // Each pressed mode checks energy first; break just leaves the switch, so an
                // out-of-energy press does nothing else.
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) break;
                MenuHelper.sendComingSoonMessage(entity, "Rebirth");
            }
            case 2 -> {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) break;
                // The caster cannot start a new embrace while still under Lust Embracement.
                if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT))) {
                    entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, cfg.embraceRange, 1.5, false, false, false);
                if (target == null) {
                    if (entity instanceof Player) ((Player) entity).displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), true);
                    return;
                }
                // Targets for which hasInfiniteMaterials is true are refused with a not-allowed
                // message.
                if (target.hasInfiniteMaterials()) {
                    if (entity instanceof Player owner) owner.displayClientMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED), true);
                    return;
                }

                // Mastery raises the amplifier from 2 to 3. The same effect instance is then
                // applied to both the target and the caster, so both share duration and strength.
                int amplifier = instance.isMastered(entity) ? 3 : 2;
                MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT), cfg.embraceDuration, amplifier, false, false, false);

                TensuraMobEffect.addEffect(target, effect, entity, this, mode);
                TensuraMobEffect.addEffect(entity, effect, entity, this, mode);
                instance.addMasteryPoint(entity);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART);
            }
            case 3 -> {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) break;
                // Arousal acts on the targeted entity only while the caster sneaks and a target is
                // found; otherwise it acts on the caster.
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 12.0, 1.5, false, true, false);
                boolean success = false;
                if (target != null && entity.isShiftKeyDown()) {
                    // As a side effect on a targeted adult animal at full health, a player caster
                    // puts it into love mode. The love timer is reset to 0 before setInLove.
                    if (target instanceof Animal animal && entity instanceof Player player
                            && animal.getHealth() == animal.getMaxHealth() && animal.getAge() >= 0) {
                        animal.setInLoveTime(0);
                        animal.setInLove(player);
                    }

                    // Every effect not tagged as a skill effect is removed, charged at this mode's
                    // magicule cost, and the result counts toward success.
                    Predicate<Holder<MobEffect>> predicate = (effect) -> !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
                    success = TensuraMobEffect.removePredicateEffect(target, predicate, getMagiculeCost(entity, instance, mode));
                    // Healing is paid per HP. If the caster lacks part of the cost, the heal
                    // shrinks by what was missing. For example, 10 missing HP at 5 magicule per HP
                    // asks for 50; lacking 20 cuts the heal to 10 - 20/5 = 6 HP.
                    double costPerHP = instance.isMastered(entity) ? cfg.magiculeCostArousalMastered : cfg.magiculeCostArousal;
                    float missingHP = target.getMaxHealth() - target.getHealth();
                    double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int) (missingHP * costPerHP));
                    if (lackedMagicule > 0) missingHP -= (float) (lackedMagicule / costPerHP);
                    target.heal(missingHP);
                    success = success || missingHP > 0;
                    if (success) TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.COMPOSTER, 1.0);
                }
                else {
                    // The self branch repeats the target branch exactly, with the caster in place
                    // of the target.
                    Predicate<Holder<MobEffect>> predicate = (effect) -> !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
                    success = TensuraMobEffect.removePredicateEffect(entity, predicate, getMagiculeCost(entity, instance, mode));
                    double costPerHP = instance.isMastered(entity) ? cfg.magiculeCostArousalMastered : cfg.magiculeCostArousal;
                    float missingHP = entity.getMaxHealth() - entity.getHealth();
                    double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int) (missingHP * costPerHP));
                    if (lackedMagicule > 0) missingHP -= (float) (lackedMagicule / costPerHP);
                    entity.heal(missingHP);
                    success = success || missingHP > 0;
                    if (success) TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.COMPOSTER, 1.0);
                }
                // Mastery, the cooldown (shorter or longer depending on mastery), the swing and
                // the sound happen only if an effect was removed or some HP was restored, so a
                // wasted press costs no cooldown.
                if (success) {
                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(instance.isMastered(entity) ? cfg.cooldownArousalMastered : cfg.cooldownArousal, mode);
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_HEAL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only modes 1 and 4 support holding; other modes end the hold at once.
        return switch (mode) {
            case 1 -> handleSeductionHold(instance, entity, heldTicks, mode);
            case 4 -> handleDeathBlessingHold(instance, entity, heldTicks, mode);
            default -> false;
        };
    }

    //-----------------------------------------------------------
    //Seduction:
    //Each second: damage a % of the target's max SHP. Then, at or below the SHP threshold: Charm the target
    //Cooldown applies once the max hold time is exceeded
    public boolean handleSeductionHold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The energy check runs on each multiple of 20 held ticks, including tick 0, so the first
        // check is at the moment of pressing. A mastery point is added every masteryHoldTick ticks
        // after the first.
        if (mode != 1) return false;
        NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();
        if (heldTicks%20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        if (heldTicks > 0 && heldTicks%BASE_CONFIG.Mastery.masteryHoldTick == 0)
            instance.addMasteryPoint(entity);

        // The target is looked up every tick within 12 blocks. Losing it ends the hold without
        // setting a cooldown here.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 12.0, 1.5, false, false, false);
        if (target == null) return false;

        // Once per second the target loses a fixed share of its max SHP, clamped at zero. With max
        // SHP 100, seductionPercentDamage 0.1 and current SHP 35, it drops to 25. With a charm
        // threshold of 0.3 that is at or below 30, so Mind Control is applied for
        // seductionCharmDuration.
        if (heldTicks%20 == 0) {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            double currentSHP = ex.getSpiritualHealth();
            double damage = maxSHP * cfg.seductionPercentDamage;
            double newSHP = Math.max(0D, currentSHP - damage);
            ex.setSpiritualHealth(newSHP);
            ex.markDirty();
            if (newSHP <= (maxSHP * cfg.seductionCharmThreshold)) {
                MobEffectInstance charm = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), cfg.seductionCharmDuration, 0, false, false, false);
                TensuraMobEffect.addEffect(target, charm, entity, this, mode);
            }
        }
        // Holding past seductionMaxHoldTime sets the cooldown and ends the hold. onRelease covers
        // the case where the key is let go earlier.
        if (heldTicks > cfg.seductionMaxHoldTime) {
            instance.setCoolDown(cfg.cooldownSeduction, mode);
            return false;
        }
        if (entity instanceof Player) {
            // The action bar shows whole held seconds against the maximum seconds, both by integer
            // division of ticks by 20.
            int seconds = cfg.seductionMaxHoldTime /20;
            ((Player) entity).displayClientMessage(
                     Component.translatable("tensura.skill.time_held.max", String.valueOf(heldTicks/20), String.valueOf(seconds)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        return true;
    }

    //Death Blessing: keeps the Death Blessing field active while held
    private boolean handleDeathBlessingHold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != 4) return false;
        NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();
        // On the first held tick learnMode is called; when it returns true the hold ends for this
        // press.
        if (heldTicks == 0 && learnMode(instance, entity, mode)) return false;
        // Energy is checked once per second starting at tick 0, and mastery is earned every
        // masteryHoldTick ticks after the first.
        if (heldTicks%20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, 4)) return false;
        if (heldTicks > 0 && heldTicks%BASE_CONFIG.Mastery.masteryHoldTick == 0)
            instance.addMasteryPoint(entity);

        if (heldTicks%20 == 0)
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.0F);
        // The field is refreshed on every held tick with the configured radius, time and range,
        // while the sonic boom sound plays only once per second.
        DeathBlessingField.getBlessing(cfg.deathBlessRadius, cfg.deathBlessTime, cfg.deathBlessRange, entity, instance, this, 4);

        // deathBlessTime serves both as the field time passed to getBlessing and as the hold
        // limit; exceeding it sets the Death Blessing cooldown and ends the hold.
        if (heldTicks > cfg.deathBlessTime) {
            instance.setCoolDown(cfg.cooldownDeathBlessing, 4);
            return false;
        }
        if (entity instanceof Player) {
            int seconds = cfg.deathBlessTime/20;
            ((Player) entity).displayClientMessage(
                    Component.translatable("tensura.skill.time_held.max", String.valueOf(heldTicks/20), String.valueOf(seconds)).withStyle(ChatFormatting.GOLD), true);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Only Seduction sets a cooldown on release, and only if one is not already running, so a
        // cooldown set by exceeding the hold limit is not overwritten.
        if (mode == 1 && !instance.onCoolDown(mode)) {
            NightmareUltSkillConfig.Asmodeus cfg = this.getCfg();
            instance.setCoolDown(cfg.cooldownSeduction, mode);
        }
    }
}
