/*
 * Implements an ultimate skill gained by evolving from a permanently held Sloth, with four modes
 * plus a toggle and two on-hit passives. Every hit deals extra spiritual damage and may stack
 * Drowsiness. With Fallen Strike in the slot, hits also deal more damage and can execute weakened
 * targets. Fallen Catastrophe is a single press whose severity depends on how many conditions
 * BelphegorHelper counts. Fallen Thanatos and True Sleep are held modes charged once per second
 * inside onHeld. They keep state in the instance tag under "thanatosLastStack" and "tempMP", which
 * onRelease and the shift-held ally transfer later read or clear.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.network.play2client.BelphegorFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SlothDrowsinessHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BelphegorSkill extends UltimateSkill {

    /**
     * Mode numbers match the cycling order used by nextMode and the switches in getModeId,
     * getModeName and getMagiculeCost; getModes reports four, so 0 to 3 are the valid values.
     */
    public static final int MODE_FALLEN_CATASTROPHE = 0;
    public static final int MODE_FALLEN_THANATOS = 1;
    public static final int MODE_FALLEN_STRIKE = 2;
    public static final int MODE_TRUE_SLEEP = 3;

    /**
     * Zero mastery is required for acquisition, so nothing beyond the checks in canLearnSkill and
     * checkAcquiringRequirement gates learning.
     */
    @Override    public int getAcquirementMastery(LivingEntity entity) { return 0; }

    public NightmareUltSkillConfig.Default DefaultConfig() {  return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Belphegor;  }

    /**
     * All tuning values come from BelphegorHelper, so this class and that helper read the same
     * config section.
     */
    private static NightmareUltSkillConfig.Belphegor cfg() { return BelphegorHelper.cfg(); }
    /**
     * Passed to applyDeepHypnoDrowsiness together with heldTicks; 200 ticks is ten seconds of
     * holding at the standard 20 ticks per second.
     */
    private static final int THANATOS_INCREASE_TICK = 200;
    /**
     * Holds the last announced stack count plus one, so the Thanatos message is sent only when the
     * count changes; onRelease removes it.
     */
    private static final String TAG_THANATOS_LAST_STACK = "thanatosLastStack";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/belphegor.png");

    public BelphegorSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masterySinUlt;
    }

    /**
     * Only the config switch and the game rule decide the result; the mastery branch returns true
     * either way.
     */
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (instance.getMastery() < 0.0) return true;
        return true;
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Temporary copies and instances with negative mastery do not grant the resistance; only a
        // real learn does.
        if (instance.getMastery() < 0.0 || instance.isTemporarySkill()) return;
        LegacySkillHelper.learnSkill(entity, (ManasSkill)ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
    }

    /**
     * The cheap checks come first, in order: automatic evolution rule, not already learned, config
     * switch, permanent Sloth, ultimates rule. Only if all pass does the evolution helper run, and
     * its result is returned.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Maps each learned instance to its skill so an owner who already has this skill is never
        // evolved again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!SkillUtils.hasSkillPermanently(entity, (ManasSkill) UniqueSkills.SLOTH.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                (ManasSkill) UltimateSkills.BELPHEGOR.get(),
                EvolutionConditions.SLOTH_TO_BELPHEGOR,
                Component.translatable("trnightmare.evolution.belphegor"),
                (ManasSkill) UniqueSkills.SLOTH.get()
        );
    }


    public int getModes(ManasSkillInstance instance) { return 4; }

    /**
     * Wraps at both ends; with four modes max is 3, so forward from 3 goes to 0 and reverse from 0
     * goes to 3.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        if (reverse) return mode == 0 ? max : mode - 1;
        else return mode == max ? 0 : mode + 1;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only Fallen Strike, mode 2, is on the mode learning list.
        return List.of(2);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FALLEN_CATASTROPHE -> "belphegor.fallen_catastrophe";
            case MODE_FALLEN_THANATOS -> "belphegor.fallen_thanatos";
            case MODE_FALLEN_STRIKE -> "belphegor.fallen_strike";
            case MODE_TRUE_SLEEP -> "belphegor.true_sleep";
            default -> super.getModeId(instance, mode);
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FALLEN_CATASTROPHE -> Component.translatable("trnightmare.skill.mode.belphegor.fallen_catastrophe");
            case MODE_FALLEN_THANATOS -> Component.translatable("trnightmare.skill.mode.belphegor.fallen_thanatos");
            case MODE_FALLEN_STRIKE -> Component.translatable("trnightmare.skill.mode.belphegor.fallen_strike");
            case MODE_TRUE_SLEEP -> Component.translatable("trnightmare.skill.mode.belphegor.true_sleep");
            default -> super.getModeName(instance, mode);
        };
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The two held modes must not fire a release when the hold is interrupted; their cleanup
        // and cooldown live in onRelease.
        if (mode == MODE_FALLEN_THANATOS || mode == MODE_TRUE_SLEEP) return false;
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    /**
     * 72000 ticks is one hour at 20 ticks per second, so holds in practice end only when onHeld
     * returns false or the key is let go.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareUltSkillConfig.Belphegor c = cfg();
        // Held modes cost nothing up front because onHeld charges them once per second; unknown
        // modes also cost zero.
        double baseCost = switch (mode) {
            case MODE_FALLEN_CATASTROPHE -> c.magiculeCostFallenCatastrophe;
            case MODE_FALLEN_THANATOS -> 0.0;
            case MODE_FALLEN_STRIKE -> c.magiculeCostFallenStrike;
            case MODE_TRUE_SLEEP -> 0.0;
            default -> 0.0;
        };
        // The mode's base cost goes through the Ego cost adjustment before it is returned.
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, baseCost);
    }

    // Shadow Step blocks this skill unless the race limit allows the mode.
    protected boolean isAffectedByAbility(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP)) && !canActivateInRaceLimit(instance, mode);
    }

    // === Phantasmal Style (on hit) ===

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The Phantasmal passive runs whenever the skill sits in any slot; Fallen Strike needs
        // that mode in the slot as well. The method always returns true.
        if (isInSlot(owner, instance)) applyPhantasmalStyle(instance, owner, target);
        if (isInSlot(owner, instance, MODE_FALLEN_STRIKE)) applyFallenStrikeOnHit(instance, owner, target);
        return true;
    }

    private void applyPhantasmalStyle(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        // Dead targets get no damage, no effect and no visual packet.
        if (!target.isAlive()) return;

        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double currentSHP = targetEx.getSpiritualHealth();

        NightmareUltSkillConfig.Belphegor c = cfg();
        double percent = instance.isMastered(owner) ? c.phantasmalPercentMastered : c.phantasmalPercent;
        // Damage scales with the target's current spiritual health; for example 1000 SHP and a
        // percent of 0.05 give 50 extra.
        double extra = currentSHP * percent;
        DamageSource ds = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, 1);
        TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) extra);

        // Caps Drowsiness at level 8, which is amplifier 7.
        int maxLevel = 8;
        double chance = instance.isMastered(owner) ? c.phantasmalDrowsinessChanceMastered : c.phantasmalDrowsinessChance;
        // On a successful roll, a target at level 3 (amplifier 2) gets newLevel 4 and is stored as
        // amplifier 3; at level 8 it stays at 8.
        if (owner.getRandom().nextDouble() < chance) {
            MobEffectInstance existing = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
            // Current level is amplifier + 1, so the next level is amplifier + 2
            int newLevel = existing == null ? 1 : Math.min(maxLevel, existing.getAmplifier() + 2);
            MobEffectInstance d = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.phantasmalDrowsinessDuration, newLevel - 1, false, false, true);
            TensuraMobEffect.addEffect(target, d, owner, this, 1);
        }

        // Re-reads the effect after the roll so the bonus uses the level just applied. The bonus
        // also applies when the roll failed but the target was already drowsy.
        MobEffectInstance drows = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        if (drows != null) {
            int level = drows.getAmplifier() + 1;
            // Each level adds 50 flat spiritual damage; level 4 gives 200.
            float bonus = 50.0F * level;
            DamageSource ds2 = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, 1);
            TensuraDamageHelper.directSpiritualHurt(target, owner, ds2, bonus);
        }
        // Packet kind 0 carries the current Drowsiness level and remaining duration, or zeros when
        // the target has none.
        BelphegorFxPacket.send(target, 0, owner, drows == null ? 0 : drows.getAmplifier() + 1, drows == null ? 0 : drows.getDuration());
    }

    // === Fallen Strike (on hit) ===

    private void applyFallenStrikeOnHit(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (!target.isAlive()) return;

        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double currentSHP = targetEx.getSpiritualHealth();
        double percent = instance.isMastered(owner) ? cfg().fallenStrikePercentMastered : cfg().fallenStrikePercent;
        // Same current-SHP scaling as the passive, with separate Fallen Strike percentages.
        double extra = currentSHP * percent;
        DamageSource ds = createSource(instance, owner, TensuraDamageTypes.DROWSY_DEATH, 4);
        TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) extra);

        // Reads spiritual health again after the extra damage, so that hit can push the target
        // under the threshold.
        double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        boolean hasUltimate = BelphegorHelper.targetHasUltimate(target);
        // Executes only targets without an ultimate whose SHP is at or below 30% of max; with max
        // 1000 the cutoff is 300.
        boolean execute = !hasUltimate && targetEx.getSpiritualHealth() <= maxSHP * 0.3;
        // Kind 2 marks an execute and kind 1 a plain strike; the packet goes out before the
        // execute damage lands.
        BelphegorFxPacket.send(target, execute ? 2 : 1, owner, 0, 0);
        if (execute) {
            // Deals a thousand times the target's max SHP so the execute cannot be survived
            // through remaining health.
            TensuraDamageHelper.directSpiritualHurt(target, owner, ds, (float) (maxSHP * 1000.0));
        }
    }

    // === Fallen Catastrophe (pressed) ===

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The Animosity check runs before the mode filter, so every mode's press passes through
        // it.
        if (EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return;

        // Only Catastrophe acts on press; the other modes work through onHeld or the on-hit
        // passives.
        if (mode != MODE_FALLEN_CATASTROPHE) return;

        // Fails with a message while the owner has the Rest effect, before any energy check or
        // targeting.
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.REST))) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        NightmareUltSkillConfig.Belphegor c = cfg();
        // The target must be under the owner's aim within the configured range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.fallenCatastropheRange, false);
        if (target == null) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // Fewer conditions mean a harsher result: 0 or 1 gives a spiritual kill, exactly 2 gives
        // Drowsiness amplifier 3 (level 4), and 3 or more gives amplifier 2 (level 3).
        int met = BelphegorHelper.countFallenCatastropheConditions(entity, target);
        DamageSource ds = createSource(instance, entity, TensuraDamageTypes.DROWSY_DEATH, MODE_FALLEN_CATASTROPHE);
        if (met < 2) {
            // 1.0E12 spiritual damage works as a kill against any realistic spiritual health.
            TensuraDamageHelper.directSpiritualHurt(target, entity, ds, 1.0E12F);
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.belphegor.fallen_catastrophe.kill", met)
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
        } else if (met == 2) {
            MobEffectInstance d = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.fallenCatastropheDrowsinessDuration, 3, false, false, true);
            TensuraMobEffect.addEffect(target, d, entity, this, MODE_FALLEN_CATASTROPHE);
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.belphegor.fallen_catastrophe.drowsy", met)
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        } else {
            MobEffectInstance d = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                    c.fallenCatastropheDrowsinessDuration, 2, false, false, true);
            TensuraMobEffect.addEffect(target, d, entity, this, MODE_FALLEN_CATASTROPHE);
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.belphegor.fallen_catastrophe.drowsy", met)
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }
        // Mastery, cooldown, sound and smoke follow every outcome that gets here, but none of the
        // early returns.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.fallenCatastropheCooldown, mode);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 1.0);
    }

    // === Fallen Thanatos / True Sleep (held) ===

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        Level level = entity.level();
        if (mode == MODE_FALLEN_THANATOS) {
            // Charges once per second, skipping tick 0; returning false ends the hold when energy
            // runs out.
            if (heldTicks > 0 && heldTicks % 20 == 0) {
                double cost = cfg().magiculeCostThanatosPerTick;
                if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) return false;
            }
            // Mastery grows once per configured hold interval while the key stays down.
            if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
                instance.addMasteryPoint(entity);
            }

            // The target is looked up every tick, so aiming elsewhere switches who is drowsed.
            LivingEntity target = SlothDrowsinessHelper.getDeepHypnoTarget(entity, cfg().fallenThanatosRange);
            if (target != null && target.isAlive()) {
                int baseDuration = cfg().fallenThanatosDrowsinessDuration;
                SlothDrowsinessHelper.tickDeepHypnoParticles(level, entity, target, heldTicks);
                int amp = SlothDrowsinessHelper.applyDeepHypnoDrowsiness(entity, this, MODE_FALLEN_THANATOS, target, heldTicks, baseDuration, THANATOS_INCREASE_TICK);
                CompoundTag thanatosTag = instance.getOrCreateTag();
                // getInt gives 0 when the key is absent, so on the first tick stored minus one is
                // -1 and amplifier 0 is announced as 1 and stored as 1. Later ticks at amplifier 0
                // stay silent until it rises to 1, which stores and shows 2. Non-players never
                // write the key.
                if (entity instanceof Player p && amp != thanatosTag.getInt(TAG_THANATOS_LAST_STACK) - 1) {
                    thanatosTag.putInt(TAG_THANATOS_LAST_STACK, amp + 1);
                    p.displayClientMessage(Component.translatable("trnightmare.skill.belphegor.fallen_thanatos.hit", Math.max(0, amp + 1))
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                }
                // Amplifier 9 is level 10; from there every tick of holding deals the kill damage
                // again.
                if (amp >= 9) {
                    DamageSource ds = createSource(instance, entity, TensuraDamageTypes.DROWSY_DEATH, MODE_FALLEN_THANATOS);
                    TensuraDamageHelper.directSpiritualHurt(target, entity, ds, 1.0E12F);
                    if (entity instanceof Player p) {
                        p.displayClientMessage(Component.translatable("trnightmare.skill.belphegor.fallen_thanatos.execute")
                                .withStyle(ChatFormatting.DARK_RED), true);
                    }
                }
            } else if (heldTicks > 0 && heldTicks % 20 == 0 && entity instanceof Player p) {
                // The missing-target message repeats once per second rather than every tick.
                p.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), true);
            }
            // The hold continues even with no target, so energy keeps draining.
            return true;
        }

        if (mode == MODE_TRUE_SLEEP) {
            if (heldTicks > 0 && heldTicks % 20 == 0) {
                double cost = cfg().magiculeCostTrueSleepPerTick;
                if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) return false;
            }
            if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
                instance.addMasteryPoint(entity);
            }

            // Rest is applied every tick of the hold.
            SlothDrowsinessHelper.applyHeldRest(entity);

            // There is no heldTicks > 0 check here, so the heal and magicule gain also happen on
            // tick 0. When mastered, a percentage of the owner's own max HP and max SHP is added
            // to the flat amounts.
            if (heldTicks % 20 == 0) {
                double healHP = cfg().trueSleepHealHP;
                double healSHP = cfg().trueSleepHealSHP;
                if (instance.isMastered(entity)) {
                    healHP += entity.getMaxHealth() * cfg().trueSleepHealHPMasteryPercent;
                    healSHP += entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * cfg().trueSleepHealSHPMasteryPercent;
                }
                entity.heal((float) healHP);
                IExistence ex = TensuraStorages.getExistenceFrom(entity);
                // Spiritual healing is clamped at max SHP; HP overflow is left to heal.
                ex.setSpiritualHealth(Math.min(ex.getSpiritualHealth() + healSHP, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
                ex.markDirty();

                CompoundTag tag = instance.getOrCreateTag();
                // Stored magicules build up in the instance tag and start from 0 when absent.
                // onRelease does not clear them, so they carry over between holds.
                double temp = tag.getDouble("tempMP");
                double gain = cfg().trueSleepMPPerSecond;
                tag.putDouble("tempMP", temp + gain);
                instance.markDirty();
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.CAMPFIRE_COSY_SMOKE, 1.0);
            }

            if (entity instanceof Player p && heldTicks % 20 == 0) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.belphegor.true_sleep.stored_magicules",
                                SkillUtils.ROUND_DOUBLE.format(instance.getOrCreateTag().getDouble("tempMP")))
                        .withStyle(ChatFormatting.GOLD), true);
            }

            // Holding shift spends stored magicules on allies once per second.
            if (entity.isShiftKeyDown() && heldTicks % 20 == 0) {
                CompoundTag tag = instance.getOrCreateTag();
                double stored = tag.getDouble("tempMP");
                int allies = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(cfg().trueSleepAllyRadius),
                        l -> isTrueSleepAlly(entity, l)).size();
                // Returns early when no allies are near, so nothing is spent.
                if (allies <= 0) return true;
                // All or nothing: three allies at a per-ally cost of 100 need 300 stored,
                // otherwise no one is helped.
                double cost = cfg().trueSleepAllyCostPerAlly * allies;
                if (stored >= cost) {
                    // The same area and filter are queried again for the actual list, so each ally
                    // found here gets HP, clamped SHP, aura and magicules.
                    for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(cfg().trueSleepAllyRadius),
                            l -> isTrueSleepAlly(entity, l))) {
                        ally.heal((float) cfg().trueSleepAllyHealHP);
                        IExistence aex = TensuraStorages.getExistenceFrom(ally);
                        aex.setSpiritualHealth(Math.min(aex.getSpiritualHealth() + cfg().trueSleepAllyHealSHP, ally.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
                        aex.markDirty();
                        EnergyHelper.gainAura(ally, cfg().trueSleepAllyGainAP, EnergyHelper.GainType.NORMAL);
                        EnergyHelper.gainMagicule(ally, cfg().trueSleepAllyGainMP, EnergyHelper.GainType.NORMAL);
                        TensuraParticleHelper.addServerParticlesAroundSelf(ally, ParticleTypes.HEART, 1.0);
                    }
                    // Only the total cost is deducted; any remainder stays for later seconds.
                    tag.putDouble("tempMP", stored - cost);
                    instance.markDirty();
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                } else if (entity instanceof Player p) {
                    p.displayClientMessage(Component.translatable("tensura.skill.true_sleep.not_enough_temp_mp")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True Sleep's cooldown starts only on release, and clearing the Thanatos key makes the next
     * hold announce from the first stack.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == MODE_TRUE_SLEEP) {
            instance.setCoolDown(cfg().trueSleepCooldown, mode);
        }
        if (mode == MODE_FALLEN_THANATOS) {
            instance.getOrCreateTag().remove(TAG_THANATOS_LAST_STACK);
        }
    }

    /**
     * The sleeper and dead entities are excluded; others count if team-allied, a subordinate, or
     * marked as an ally.
     */
    private static boolean isTrueSleepAlly(LivingEntity sleeper, LivingEntity other) {
        return other != sleeper && other.isAlive() && (other.isAlliedTo(sleeper)
                || SubordinateHelper.isSubordinate(sleeper, other) || SubordinateHelper.isAlly(sleeper, other));
    }

    // === Thought Acceleration (toggle auto-buff) ===

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed once mastery is zero or higher.
        return instance.getMastery() >= 0.0;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Thought acceleration is switched on here and off in onToggleOff with the same helper
        // call.
        BelphegorHelper.applyThoughtAcceleration(instance, entity, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        BelphegorHelper.applyThoughtAcceleration(instance, entity, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the buff when the skill is forgotten while toggled, so it does not outlive the
        // skill.
        if (instance.isToggled()) {
            BelphegorHelper.applyThoughtAcceleration(instance, entity, false);
        }
    }
}
