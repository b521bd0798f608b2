/*
 * Implements an ultimate skill that evolves from the Saint unique skill and draws on a spiritron
 * pool. The pool refills on ticks while magicules are high enough, and it is spent or checked by
 * three modes: a charged disintegration cast (0), melt (1) and a toggled protective coat (2). Hits
 * the owner deals can trigger extra holy "purify" or "melt" damage, and hits the owner takes can
 * be soaked by the coat. Two flags in the instance tag, "Coated" and "check", plus the
 * nunBonusDepth counter, are shared between handlers. Every extra holy hit runs through hurtHoly
 * and then applyNunSpiritualBonus, so the Nun stage-4 spiritual bonus lands once per hit.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NunEgo;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Config comes from two static sections, so every instance reads the same values at call time, and
 * the held modifier is registered once in the constructor.
 */
public class MetatronSkill extends UltimateSkill implements ISpiritronAbility {
    public static final NightmareUltSkillConfig.Metatron CONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Metatron;
    public static final NightmareUltSkillConfig.UltMastery UCONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig;
    /**
     * Caps mastery with the shared virtue-ultimate value, not a Metatron-specific setting.
     */
    public int getMaxMastery() {
        return UCONFIG.masteryVirtueUlt;
    }
    /**
     * ADD_MULTIPLIED_TOTAL with -1 multiplies final movement speed by (1 + -1) = 0, so the owner
     * stands still while holding the skill; SAINT is static, so it is set before this runs.
     */
    public MetatronSkill() {
        super(Skill.SkillType.ULTIMATE);
        addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, SAINT, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/metatron.png");
    }
    /**
     * All three gates must pass: the NIGHTMARE_ULTS gamerule, the evolution config switch, and
     * Saint held fully.
     */
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!CONFIG.enableUltimateEvolution) {
            return false;
        } else {
            return SkillUtils.hasSkillFully(entity, (ManasSkill) UniqueSkills.SAINT.get());
        }
    }
    /**
     * The guards run in order and any one of them returns false; only when all pass does the
     * evolution helper decide, using the SAINT_TO_METATRON conditions with Saint as the skill
     * evolved from.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        } else if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else if (!SkillUtils.hasSkillFully(entity, (ManasSkill) UniqueSkills.SAINT.get())) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!CONFIG.enableUltimateEvolution) {
            return false;
        } else {
            return UltimateEvolutionHelper.tryEvolveFromUnique(
                    entity,
                    (ManasSkill) UltimateSkills.METATRON.get(),
                    EvolutionConditions.SAINT_TO_METATRON,
                    Component.translatable("trnightmare.evolution.metatron"),
                    (ManasSkill) UniqueSkills.SAINT.get()
            );
        }
    }
    protected final DecimalFormat roundDouble = new DecimalFormat("#.#");
    // Above 0 while a hit that already applies its own Nun spiritual bonus is being dealt.
    private int nunBonusDepth = 0;
    /**
     * Key for the zero-speed held modifier added in the constructor.
     */
    protected final static ResourceLocation SAINT = ResourceLocation.fromNamespaceAndPath("trnightmare", "disintegration_chant");
    /**
     * A negative mastery value stops both ticking and toggling (see canBeToggled).
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }
    /**
     * Temporary copies and negative-mastery instances leave the owner's spiritron base untouched.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0) {
            SpiritronHelper.setBase(entity, CONFIG.spMax);
        }
    }
    /**
     * Mastering raises the spiritron base from spMax to spMaxMastered, again only for permanent
     * instances.
     */
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isTemporarySkill()) {
            SpiritronHelper.setBase(entity, CONFIG.spMaxMastered);
        }
    }
    /**
     * Only hits from some other source entity while the coat is on are handled; self-damage and
     * uncoated hits return true unchanged.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() != owner && instance.getOrCreateTag().getBoolean("Coated")) {
            // Each spiritron soaks 5 damage: with 40 spiritrons the coat holds 200, so a 250 hit
            // becomes 50.
            if (amount.get() > SpiritronHelper.currentSpiritrons(owner) * 5) {
                amount.set(amount.get() - (float)(SpiritronHelper.currentSpiritrons(owner) * 5));
                if (source.getEntity() instanceof LivingEntity target) {
                    // Clearing invulnerableTime keeps the attacker's hurt cooldown from swallowing
                    // the counter-hit.
                    target.invulnerableTime = 0;
                    // On overflow the attacker takes one holy point per spiritron held, then the
                    // coat drops and the pool empties.
                    float holyDamage = (float) SpiritronHelper.currentSpiritrons(owner);
                    hurtHoly(target, createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 3), holyDamage);
                    applyNunSpiritualBonus(instance, owner, target, holyDamage, 3);
                }
                instance.getOrCreateTag().putBoolean("Coated", false);
                SpiritronHelper.setCurrent(owner, 0);
                return true;
            } else {
                if (source.getEntity() instanceof LivingEntity target) {
                    target.invulnerableTime = 0;
                    // Within capacity, damage is divided by 5 and rounded to both the counter
                    // damage and the spiritron cost: 12 gives 2.4, so 2; 13 gives 2.6, so 3.
                    float holyDamage = (float) Math.round(amount.get() / 5);
                    hurtHoly(target, createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 3), holyDamage);
                    applyNunSpiritualBonus(instance, owner, target, holyDamage, 3);
                }
                SpiritronHelper.setCurrent(owner, SpiritronHelper.currentSpiritrons(owner) - Math.round(amount.get() / 5));
                // Unlike the other branches this returns false, and the amount is left as it came
                // in.
                return false;
            }
        } else {
            return true;
        }
    }
    /**
     * Only players are handled; other living owners get neither regeneration nor the aura.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (!(living instanceof Player player)) {
            return;
        }

        // Regeneration needs magicules at or above spiritronReqPercent of base max (e.g. 20 of
        // 10000 means 2000), a Nightmare player capability, and a pool below its max.
        if (TensuraStorages.getExistenceFrom(living).getMagicule() >= EnergyHelper.getBaseMaxMagicule(living) * CONFIG.spiritronReqPercent / 100.0D &&
                NightmarePlayerCapability.getFrom(player).isPresent() &&
                    SpiritronHelper.currentSpiritrons(living) < SpiritronHelper.maxSpiritrons(living)) {


            SpiritronHelper.increaseCurrent(living, instance.isMastered(living) ? CONFIG.spGenerationMastered : CONFIG.spGenerationDefault);

        }
        // Aura: when isInSlot for 1 holds, cooldown 1 is clear and spiritrons reach spMaxMastered,
        // every other living entity within 10 blocks of the owner's box takes 20 holy damage on
        // each call, with no spiritron cost and no cooldown set here.
        if (isInSlot(living, instance, 1) && !instance.onCoolDown(1) && SpiritronHelper.currentSpiritrons(living) >= CONFIG.spMaxMastered) {
            List<LivingEntity> targets = living.level().getEntitiesOfClass(LivingEntity.class, living.getBoundingBox().inflate(10), (entity) -> {
                return !living.is(entity) && entity.isAlive();
            });
            Iterator targetIterator = targets.iterator();

            while(targetIterator.hasNext()) {
                LivingEntity tget = (LivingEntity)targetIterator.next();
                tget.invulnerableTime = 0;
                hurtHoly(tget, createSource(instance, living, TensuraDamageTypes.HOLY_DAMAGE, 1), 20.0F);
                applyNunSpiritualBonus(instance, living, tget, 20.0F, 1);
            }
        }

    }
    /**
     * Returns true on every path; its effects come from the holy side-hits and from changing the
     * amount.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Adds one level only when the bypass is below 1, so 0 becomes 1 and 0.5 becomes 1.5,
        // while 1 or more is left alone.
        if (source instanceof TensuraDamageSource tSource && tSource.tensura$getResistanceBypassLevel() < 1.0F) {
            tSource.tensura$setResistanceBypassLevel(tSource.tensura$getResistanceBypassLevel() + 1);
        }

        if (target != owner) {
            if (isInSlot(owner)) {
                float holyDamage;

                // Physical purify: a non-holy physical hit with at least spPurifyRequirement
                // spiritrons adds purifyDamage, times 1.5 once mastered, and does not spend
                // spiritrons.
                if (SpiritronHelper.currentSpiritrons(owner) >= CONFIG.spPurifyRequirement && TensuraDamageHelper.isPhysicalAttack(source) && !TensuraDamageHelper.isHoly(source)) {
                    instance.addMasteryPoint(owner);
                    target.invulnerableTime = 0;
                    holyDamage = (float) (instance.isMastered(owner) ? CONFIG.purifyDamage * 1.5 : CONFIG.purifyDamage);

                    hurtHoly(target, createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1), holyDamage);
                    applyNunSpiritualBonus(instance, owner, target, holyDamage, 1);
                    // Clearing "check" stops the magic purify below from also firing in this same
                    // call.
                    instance.getOrCreateTag().putBoolean("check", false);
                }

                // Magic purify fires only while "check" is still true, i.e. when neither purify
                // has already run since the last reset.
                if (SpiritronHelper.currentSpiritrons(owner) >= CONFIG.spPurifyRequirementMagic && TensuraDamageHelper.isTensuraMagic(source) && instance.getOrCreateTag().getBoolean("check")) {

                    instance.addMasteryPoint(owner);
                    target.invulnerableTime = 0;
                    holyDamage = (float) CONFIG.purifyDamageMagic;
                    hurtHoly(target, createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1), holyDamage);
                    applyNunSpiritualBonus(instance, owner, target, holyDamage, 1);
                    instance.getOrCreateTag().putBoolean("check", false);
                }

                // Melt applies to non-holy physical hits while isInSlot for 1 holds and cooldown 1
                // is clear.
                if (TensuraDamageHelper.isPhysicalAttack(source) && !TensuraDamageHelper.isHoly(source) && isInSlot(owner, instance, 1) && !instance.onCoolDown(1)) {

                    // Below spMaxMastered spiritrons melt is a normal holy hit that starts
                    // cooldown 1; at or above it no cooldown is set, and the target instead loses
                    // health directly.
                    if (SpiritronHelper.currentSpiritrons(owner) < CONFIG.spMaxMastered) {

                        instance.addMasteryPoint(owner);
                        target.invulnerableTime = 0;
                        holyDamage = (float) CONFIG.meltDamage;
                        hurtHoly(target, createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1), holyDamage);
                        applyNunSpiritualBonus(instance, owner, target, holyDamage, 1);
                        instance.setCoolDown(CONFIG.meltCooldown, 1);
                        instance.getOrCreateTag().putBoolean("check", false);
                    } else if (target.getHealth() >= CONFIG.meltDamage) {
                        // setHealth skips hurt entirely, so armour, resistances and the
                        // invulnerability window do not apply to these 50 points.
                        target.setHealth(target.getHealth() - 50.0F);
                    } else {
                        // Targets with less health than meltDamage are killed outright with the
                        // triggering source.
                        target.die(source);
                    }
                }
            }

            // Holy hits from this skill's own source that do not apply the Nun spiritual bonus
            // themselves get it here.
            if (source instanceof TensuraDamageSource tSource
                    && tSource.tensura$getAbilityInstance() == instance
                    && TensuraDamageHelper.isHoly(source)
                    && nunBonusDepth == 0) {
                // Uses amount as it stands here, before the miracle bonus below is added.
                applyNunSpiritualBonus(instance, owner, target, amount.get(), 0);
            }

            // Miracle: while toggled, every holy hit on another entity gains a flat bonus and
            // costs the owner a self-hit of set size.
            if (instance.isToggled() && TensuraDamageHelper.isHoly(source)) {
                amount.set((float) (amount.get() + (instance.isMastered(owner) ? CONFIG.miracleBuffMastered : CONFIG.miracleBuff)));
                // The self-hit is built from this instance's holy source with barrier bypass 3 and
                // dodge bypass, so barriers and dodging do not stop it.
                DamageSource nSource = ((TensuraDamageSource) ((TensuraDamageSource)createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1)).tensura$setBarrierBypassLevel(3.0F)).tensura$setDodgeBypass();
                owner.hurt(nSource, (float) (instance.isMastered(owner) ? CONFIG.miracleDebuffMastered : CONFIG.miracleDebuff));
            }
        }

        // Restores "check" at the end of every call, so it stays false only for the rest of the
        // call that cleared it.
        if (!instance.getOrCreateTag().getBoolean("check")) {
            instance.getOrCreateTag().putBoolean("check", true);
        }

        return true;

    }
    /**
     * Returns false for Magic Interference and Anti-Magic and true for any other effect.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        Holder<MobEffect> incomingEffect = effect.get().getEffect();
        return !incomingEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))
                && !incomingEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC));
    }
    /**
     * Unmastered, the skill flips between modes 0 and 1 and ignores reverse; mastered, it cycles
     * 0→1→2→0, or 0→2→1→0 in reverse.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (!instance.isMastered(entity)) {
            return mode == 1 ? 0 : 1;
        } else if (!reverse) {
            return mode == 2 ? 0 : mode + 1;
        } else {
            return mode == 0 ? 2 : mode - 1;
        }

    }
    /**
     * Always reports 3, though mode 2 is only reached through nextMode after mastery.
     */
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }
    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    /**
     * Returns translation-key ids; modes 0 and 1 reuse Saint keys, and other values fall back to
     * the parent.
     */
    public String getModeId(ManasSkillInstance instance, int mode) {
        String s;
        switch (mode) {
            case 0: {
                s = "saint.disintegration";
                break;
            }
            case 1: {
                s = "saint.melt";
                break;
            }
            case 2: {
                s = "metatron.coat";
                break;
            }
            default: {
                s = super.getModeId(instance, mode);
            }
        }

        return s;
    }
    /**
     * Only mode 0 has a Metatron-specific magicule cost; other modes take the parent's cost, and
     * both pass through the ego adjustment.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double mpDisintegrationRequirement;
        switch (mode) {
            case 0 -> mpDisintegrationRequirement = CONFIG.mpDisintegrationRequirement;
            default -> mpDisintegrationRequirement = super.getMagiculeCost(entity, instance, mode);
        }
        double baseCost = mpDisintegrationRequirement;
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, baseCost);
    }
    /**
     * Only disintegration (mode 0) costs spiritrons; melt and coat report 0.
     */
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        int spDisintegrationRequirement;
        switch (mode) {
            case 0 -> spDisintegrationRequirement = CONFIG.spDisintegrationRequirement;
            default -> spDisintegrationRequirement = 0;
        }
        return spDisintegrationRequirement;
    }
    /**
     * Only mode 2 reacts to a press, flipping "Coated"; the sound is picked after the flip, so it
     * matches the new state.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode == 2) {
            instance.getOrCreateTag().putBoolean("Coated", !instance.getOrCreateTag().getBoolean("Coated"));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), instance.getOrCreateTag().getBoolean("Coated") ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }

    }

    /**
     * Only mode 0 charges on hold; other modes return false here.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        if (mode == 0) {
            if (living instanceof Player player) {
                // Updates the cast-time bar every 4 ticks, then on every tick from 100 on; at 20
                // ticks per second, 40 held ticks show 2 of 5 seconds.
                if (heldTicks % 4 == 0 || heldTicks >= 100) {
                    String max = SkillUtils.ROUND_DOUBLE.format(5.0D);
                    String sec = heldTicks >= 100 ? max : SkillUtils.ROUND_DOUBLE.format((double)((float)heldTicks / 20.0F));
                    player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", sec, max).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                }

                // The holy magic circle is cast again on every held tick with this mode's magicule
                // cost.
                MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.HOLY, player, instance.getOrCreateTag(), 1.0F, 20.0F, new Vec3(0.0, 0.0, 0.0), instance, mode, Pair.of(0.0, this.getMagiculeCost(player, instance, mode)));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires only after more than 100 held ticks (101 or more), with a target within 20 blocks and
     * enough magicules and spiritrons.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20.0D, false);
        if (heldTicks > 100 && target != null && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            if (!SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
                // The first list holds entities within 10 blocks of the caster; the second holds
                // those within 10 blocks of the target, minus any already in the first, so no one
                // is hit twice.
                List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0D), (living) -> {
                    // The chosen target is left out of both splash lists; it is hit by the
                    // disintegration pillar instead.
                    return !target.is(living) && !entity.is(living) && living.isAlive();
                });
                List<LivingEntity> targets2 = entity.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(10.0D), (living) -> {
                    return !target.is(living) && !entity.is(living) && living.isAlive();
                }).stream().filter((targ) -> {
                    return !targets.contains(targ);
                }).toList();
                Iterator targetIterator = targets.iterator();

                LivingEntity tget;
                float holyDamage;
                while (targetIterator.hasNext()) {
                    tget = (LivingEntity) targetIterator.next();
                    tget.invulnerableTime = 0;
                    holyDamage = instance.isMastered(entity) ?
                            CONFIG.disintegrationAreaMastered : CONFIG.disintegrationArea;
                    hurtHoly(tget, createSource(instance, entity, TensuraDamageTypes.HOLY_DAMAGE, 0), holyDamage);
                    applyNunSpiritualBonus(instance, entity, tget, holyDamage, 0);
                }

                targetIterator = targets2.iterator();

                while (targetIterator.hasNext()) {
                    tget = (LivingEntity) targetIterator.next();
                    tget.invulnerableTime = 0;
                    holyDamage = instance.isMastered(entity) ?
                            CONFIG.disintegrationAreaMastered : CONFIG.disintegrationArea;
                    hurtHoly(tget, createSource(instance, entity, TensuraDamageTypes.HOLY_DAMAGE, 0), holyDamage);
                    applyNunSpiritualBonus(instance, entity, tget, holyDamage, 0);
                }

                DisintegrationEntity dSummon = new DisintegrationEntity(entity.level(), entity);
                dSummon.setSkill(instance);
                dSummon.setSize(3.0F);
                dSummon.setHeight(50.0F);
                dSummon.setLife(310);
                dSummon.setDamage((instance.isMastered(entity) ?
                        CONFIG.disintegrationDamageMastered : CONFIG.disintegrationDamage) / 3.0F);
                dSummon.setOwner(entity);
                dSummon.setMpCost(0.0D);
                dSummon.setPos(target.getX(), target.getY(), target.getZ());
                // Movement Interference at amplifier 9 for 60 ticks, with no particles or icon,
                // holds the target inside the pillar as it spawns.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 60, 9, false, false, false));
                entity.level().addFreshEntity(dSummon);
                this.addMasteryPoint(instance, entity);
            }
        }
    }

    /**
     * Acquiring Metatron starts it at 0 mastery.
     */
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Metatron;
    }

    /**
     * Skips zero or negative damage and owners below Nun stage 4; otherwise it deals the same
     * amount again as direct spiritual damage.
     */
    private void applyNunSpiritualBonus(ManasSkillInstance instance,
                                        LivingEntity owner,
                                        LivingEntity target,
                                        float holyDamage,
                                        int mode) {
        if (holyDamage <= 0.0F || !NunEgo.hasNunStage(owner, 4)) {
            return;
        }

        // Raising the depth keeps onDamageEntity from adding another bonus for this spiritual hit;
        // finally lowers it even if the hurt throws.
        nunBonusDepth++;
        try {
            TensuraDamageHelper.directSpiritualHurt(
                    target,
                    owner,
                    createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, mode),
                    holyDamage
            );
        } finally {
            nunBonusDepth--;
        }
    }

    /**
     * Deals a holy hit whose caller applies the Nun spiritual bonus itself.
     */
    private void hurtHoly(LivingEntity target, DamageSource source, float amount) {
        // While the depth is above 0, onDamageEntity skips its own Nun bonus; finally restores the
        // counter even if hurt throws.
        nunBonusDepth++;
        try {
            target.hurt(source, amount);
        } finally {
            nunBonusDepth--;
        }
    }
}
