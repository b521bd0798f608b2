/*
 * Implements an ultimate skill that keeps a spiritron pool, gained by evolution from a holder of
 * the fully learned METATRON skill, and spends or checks it across three cycling modes. The tick
 * handler refills the pool while the player's magicules stay above a configured share of their
 * base maximum. Mode 0 is a held cast that summons a disintegration column on release, mode 1 adds
 * a melt strike to physical hits, and mode 2 toggles a coat that soaks incoming damage. The damage
 * hooks share the instance tag keys "Coated" and "check", and every extra disintegration hit goes
 * through applyNunSpiritualBonus.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NunEgo;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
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

import java.lang.reflect.Method;
import java.text.DecimalFormat;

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

public class SuryaSkill extends UltimateSkill implements ISpiritronAbility {
    /**
     * Read once when the class loads; every tuning value used below comes from this section or the
     * mastery section after it.
     */
    public static final NightmareUltSkillConfig.Surya CONFIG =
        ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Surya;

    public static final NightmareUltSkillConfig.UltMastery UCONFIG =
        ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig;

    @Override
    public int getMaxMastery() {
        return UCONFIG.masteryKingUlt;
    }

    public SuryaSkill() {
        super(Skill.SkillType.ULTIMATE);
        // The -1.0 total multiplier scales movement speed by zero, so the owner stands still while
        // the skill is held; SAINT is static, so it is already set when this constructor runs.
        this.addHeldAttributeModifier(
            Attributes.MOVEMENT_SPEED,
            SAINT,
            -1.00,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/surya.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs the nightmare-ultimates gamerule, the evolution switch in config and the
        // fully learned METATRON skill, checked in that order.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!CONFIG.enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UltimateSkills.METATRON.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution is refused when the gamerule is off, when this skill is already
        // among the learned skills, or when any of the same requirements as canLearnSkill fails.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills()
            .stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UltimateSkills.METATRON.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!CONFIG.enableUltimateEvolution) return false;
        // Without a registered METATRON-to-SURYA condition there is nothing to test, so evolution
        // is refused instead of passing null on.
        if (EvolutionConditions.METATRON_TO_SURYA == null) return false;

        // The helper receives the target skill, the condition, the announcement text and METATRON
        // as the skill being evolved from, and its result is returned unchanged.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
            entity, UltimateSkills.SURYA.get(), EvolutionConditions.METATRON_TO_SURYA,
            Component.translatable("trnightmare.evolution.surya"),
            UltimateSkills.METATRON.get()
        );
    }

    protected final DecimalFormat roundDouble = new DecimalFormat("#.#");

    protected static final ResourceLocation SAINT = ResourceLocation.fromNamespaceAndPath("trnightmare", "disintegration_chant");

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking, and toggling further down, need a mastery of zero or more.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Temporary copies never reset the owner's spiritron base; learned copies start at the
        // unmastered maximum.
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0.0)
            SpiritronHelper.setBase(entity, CONFIG.spMax);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Mastering raises the base to the larger mastered maximum, again only for non-temporary
        // copies.
        if (!instance.isTemporarySkill())
            SpiritronHelper.setBase(entity, CONFIG.spMaxMastered);
    }

    /**
     * Self-inflicted damage, or any hit while the coat is off, passes untouched and returns true.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() != owner && instance.getOrCreateTag().getBoolean("Coated")) {
            // The coat absorbs five damage per spiritron: with 40 spiritrons it covers 200, so a
            // 250 hit is cut to 50, the attacker takes 40 disintegration damage and the coat
            // breaks.
            if(amount.get() > SpiritronHelper.currentSpiritrons(owner) * 5) {
                amount.set(amount.get() - SpiritronHelper.currentSpiritrons(owner) * 5);
                if (source.getEntity() instanceof LivingEntity target) {

                    // Clearing invulnerability frames lets the retaliation land even if the
                    // attacker was hit a moment earlier.
                    target.invulnerableTime = 0;
                    float disDamage = (float) SpiritronHelper.currentSpiritrons(owner);
                    target.hurt(this.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, 3), disDamage);
                    this.applyNunSpiritualBonus(instance, owner, target, disDamage, 3);
                }
                instance.getOrCreateTag().putBoolean("Coated", false);
                // A broken coat empties the whole pool and clears "Coated", so mode 2 must be
                // pressed again to reapply it.
                SpiritronHelper.setCurrent(owner, 0);
                return true;
            }

            // For a hit within capacity, e.g. 100 against 40 spiritrons, the attacker takes
            // round(100/5) = 20 and the pool drops to 20; amount is left as it was and false is
            // returned.
            if (source.getEntity() instanceof LivingEntity target) {
                target.invulnerableTime = 0;
                float disDamage = (float) Math.round(amount.get() / 5);
                target.hurt(this.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, 3), disDamage);
                this.applyNunSpiritualBonus(instance, owner, target, disDamage, 3);
            }
            SpiritronHelper.setCurrent(owner, SpiritronHelper.currentSpiritrons(owner) - Math.round(amount.get() / 5));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // Only players regenerate; a maximum of zero or below is first restored from the mastered
        // or unmastered config value.
        if (living instanceof Player player) {
            if (SpiritronHelper.maxSpiritrons(living) <= 0) {
                SpiritronHelper.setBase(living, instance.isMastered(living) ? CONFIG.spMaxMastered : CONFIG.spMax);
            }
            // With a base maximum of 10000 magicules and a requirement of 50 percent, regeneration
            // needs at least 5000 magicules and a present nightmare player capability.
            if (TensuraStorages.getExistenceFrom(living).getMagicule() >= EnergyHelper.getBaseMaxMagicule(living) * CONFIG.spiritronReqPercent / 100.0
                    && (NightmarePlayerCapability.getFrom(player).isPresent())) {
                // The pool grows by the mastered or default rate each tick until it reaches its
                // maximum.
                if (SpiritronHelper.currentSpiritrons(living) < SpiritronHelper.maxSpiritrons(living)) {
                    instance.getOrCreateTag();
                    SpiritronHelper.increaseCurrent(living, instance.isMastered(living) ? CONFIG.spGenerationMastered : CONFIG.spGenerationDefault);
                }
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Hits on the owner skip every bonus but still reach the "check" reset at the end.
        if (target != owner) {
            if (source instanceof TensuraDamageSource tSource) {
                // A bypass level under 1 gains one level; hits made by this same instance gain two
                // more, so level 0 becomes 3, while level 0.5 from another source becomes 1.5.
                if (tSource.tensura$getResistanceBypassLevel() < 1.0F) {
                    tSource.tensura$setResistanceBypassLevel(tSource.tensura$getResistanceBypassLevel() + 1.0F);
                }
                if (tSource.tensura$getAbilityInstance() == instance) {
                    tSource.tensura$setResistanceBypassLevel(tSource.tensura$getResistanceBypassLevel() + 2.0F);
                }
            }

            if (this.isInSlot(owner)) {
                // Physical, non-holy hits add a disintegration strike of purifyDamage, doubled
                // once mastered, when the pool meets the requirement; the pool is only checked
                // here.
                if (SpiritronHelper.currentSpiritrons(owner) >= CONFIG.spPurifyRequirement &&
                    (TensuraDamageHelper.isPhysicalAttack(source) && !TensuraDamageHelper.isHoly(source))) {

                    instance.addMasteryPoint(owner);
                    target.invulnerableTime = 0;
                    float disDamage = (float) (instance.isMastered(owner) ? CONFIG.purifyDamage * 2.0 : CONFIG.purifyDamage);
                    target.hurt(this.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, 1), disDamage);
                    this.applyNunSpiritualBonus(instance, owner, target, disDamage, 1);
                    // Setting "check" to false keeps the magic purify below from firing in the
                    // same call as this one.
                    instance.getOrCreateTag().putBoolean("check", false);
                }

                // The magic purify runs only if "check" is absent or true, i.e. no physical purify
                // has fired in this call.
                if (SpiritronHelper.currentSpiritrons(owner) >= CONFIG.spPurifyRequirementMagic && TensuraDamageHelper.isTensuraMagic(source)
                        && (!instance.getOrCreateTag().contains("check") || instance.getOrCreateTag().getBoolean("check"))) {

                    instance.addMasteryPoint(owner);
                    target.invulnerableTime = 0;
                    float disDamage = (float) CONFIG.purifyDamageMagic;
                    target.hurt(this.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, 1), disDamage);
                    this.applyNunSpiritualBonus(instance, owner, target, disDamage, 1);
                    instance.getOrCreateTag().putBoolean("check", false);
                }

                // The melt block needs mode 1's slot and that slot's cooldown to have ended.
                if ((TensuraDamageHelper.isPhysicalAttack(source) && !TensuraDamageHelper.isHoly(source)) && isInSlot(owner, instance, 1) && !instance.onCoolDown(1)) {
                    if (SpiritronHelper.currentSpiritrons(owner) >= CONFIG.disCoatReq && !instance.isMastered(owner)) {
                        // Below mastery with enough spiritrons, health is cut directly: 30 health
                        // minus a 20 coat damage leaves 10, while 15 health is set to zero and the
                        // target dies.
                        if (target.getHealth() >= CONFIG.disCoatDamage) {
                            target.setHealth(target.getHealth() - CONFIG.disCoatDamage);
                            this.applyNunSpiritualBonus(instance, owner, target, CONFIG.disCoatDamage, 2);
                        } else {
                            target.setHealth(0.0F);
                            target.die(source);
                        }
                    } else {
                        // Once mastered, or with too few spiritrons for the direct cut, the skill
                        // deals meltDamage as disintegration damage instead.
                        instance.addMasteryPoint(owner);
                        target.invulnerableTime = 0;

                        float disDamage = (float) CONFIG.meltDamage;
                        DamageSource meltSource = this.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, 1);
                        if (target.hurt(meltSource, disDamage)) {
                            // The spiritual bonus follows only when the melt hit was accepted.
                            this.applyNunSpiritualBonus(instance, owner, target, disDamage, 1);
                        }

                        // Mastered owners with at least spMax spiritrons also lose the same amount
                        // of health directly, or die if it would take them to zero or below.
                        if (instance.isMastered(owner) && SpiritronHelper.currentSpiritrons(owner) >= CONFIG.spMax) {
                            if (target.getHealth() <= disDamage)
                                target.die(source);
                            else
                                target.setHealth(target.getHealth() - disDamage);
                        }

                        // The cooldown is set on slot 1, which is the slot the block's entry
                        // condition tests.
                        instance.setCoolDown(CONFIG.meltCooldown, 1);
                        instance.getOrCreateTag().putBoolean("check", false);
                    }
                }
            }

            // Disintegration damage made by this instance, such as the summoned column or the
            // extra strikes above, adds the spiritual bonus at mode 0.
            if (source instanceof TensuraDamageSource tSource && tSource.tensura$getAbilityInstance() == instance) {
                if (source.is(TensuraDamageTypes.DISINTEGRATION)) {
                    this.applyNunSpiritualBonus(instance, owner, target, amount.get(), 0);
                }
            }

            if (instance.isToggled() && TensuraDamageHelper.isHoly(source)) {
                // While toggled, holy damage gains a flat bonus, larger once mastered.
                amount.set((float) (amount.get() + (instance.isMastered(owner) ? CONFIG.miracleBuffMastered : CONFIG.miracleBuff)));
            }
        }

        // "check" is true again after every call, so the magic purify is open at the start of the
        // next hit.
        if (!instance.getOrCreateTag().getBoolean("check")) instance.getOrCreateTag().putBoolean("check", true);
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        Holder<MobEffect> incomingEffect = effect.get().getEffect();
        // Returns false for magic interference and anti-magic, and true for any other incoming
        // effect.
        return !(incomingEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE)) ||
                incomingEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC)));
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (!reverse) {
            // Modes wrap in a loop of three: forward 2 goes to 0, and reverse 0 goes to 2.
            return mode == 2 ? 0 : mode + 1;
        } else {
            return mode == 0 ? 2 : mode - 1;
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    };

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "saint.disintegration"; // MAGIC ATTACK
            case 1 -> "saint.melt"; // PHYSICAL ATTACK
            case 2 -> "metatron.coat"; // COAT
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double baseCost = switch (mode) {
            case 0 -> CONFIG.mpDisintegrationRequirement;
            default -> super.getMagiculeCost(entity, instance, mode);
        };
        // Mode 0 uses its own config cost and other modes fall back to the parent; either value is
        // then passed through the ego adjustment.
        return this.applyEgoUltimateCost(entity, baseCost);
    }

    private double applyEgoUltimateCost(LivingEntity entity, double baseCost) {
        // The ego helper is found by name at runtime, so this class still works when that helper
        // cannot be loaded.
        try {
            Class<?> helperClass = Class.forName(
                    "com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper"
            );
            Method method = helperClass.getMethod(
                    "applyEgoUltimateCost",
                    LivingEntity.class,
                    Class.forName("io.github.manasmods.tensura.ability.skill.Skill"),
                    double.class
            );

            // The helper method is static, so the receiver is null; a non-Double result leaves the
            // base cost as it was.
            Object result = method.invoke(null, entity, this, baseCost);
            if (result instanceof Double cost) {
                return cost;
            }
            return baseCost;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return baseCost;
        }
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only the disintegration mode costs spiritrons; the melt and coat modes cost none here.
        return switch (mode) {
            case 0 -> CONFIG.spDisintegrationRequirement;
            default -> 0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode == 2) {
            // Each press in mode 2 flips "Coated", which onTakenDamage reads.
            instance.getOrCreateTag().putBoolean("Coated", !instance.getOrCreateTag().getBoolean("Coated"));
            // With a null player the sound is sent to all nearby players, including the owner, and
            // picks activate or deactivate from the new flag.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), instance.getOrCreateTag().getBoolean("Coated") ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        if (mode == 0) {
            if (living instanceof Player player) {
                // The cast-time bar updates every four ticks, and every tick from 100 onward; 8
                // held ticks show 0.4 of a 1.0 second maximum, and 20 or more show the maximum.
                if(heldTicks % 4 == 0 || heldTicks >= 100) {
                    String max = SkillUtils.ROUND_DOUBLE.format(1.0);
                    String sec = heldTicks >= 20 ? max : SkillUtils.ROUND_DOUBLE.format(heldTicks / 20.0F);
                    player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", sec, max).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                }
                // The holy circle is cast every held tick and shows mode 0's current magicule
                // cost.
                MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.HOLY, player, instance.getOrCreateTag(), 1.0F, 20.0F, new Vec3(0.0, 0.0, 0.0), instance, mode, Pair.of(0.0, this.getMagiculeCost(player, instance, mode)));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The column fires only after more than 20 held ticks with an entity targeted within 20
        // blocks, and only when both magicules and spiritrons cover the mode.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20.0, false);
        if (heldTicks > 20 && target != null) {
            if (!EnergyHelper.isOutOfEnergy(entity, instance, mode) && !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
                DisintegrationEntity dSummon = new DisintegrationEntity(entity.level(), entity);
                dSummon.setSkill(instance);
                dSummon.setSize(3.0F);
                dSummon.setHeight(50.0F);
                dSummon.setLife(310);
                // The configured damage is divided by three, so 90 configured damage becomes 30 on
                // the entity.
                dSummon.setDamage((instance.isMastered(entity) ? CONFIG.disintegrationDamageMastered : CONFIG.disintegrationDamage) / 3.0F);
                dSummon.setOwner(entity);
                dSummon.setMpCost(0.0);
                dSummon.setPos(target.getX(), target.getY(), target.getZ());
                // Movement interference at amplifier 9 holds the target for 60 ticks, with no
                // particles or icon.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 60, 9, false, false, false));
                entity.level().addFreshEntity(dSummon);
                this.addMasteryPoint(instance, entity);
            }
        }
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Surya;
    }

    private void applyNunSpiritualBonus(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, float damage, int mode) {
        // The bonus applies only for positive damage and an owner at nun stage 4, and repeats the
        // same amount as direct spiritual damage.
        if (damage <= 0.0F || !NunEgo.hasNunStage(owner, 4)) {
            return;
        }

        TensuraDamageHelper.directSpiritualHurt(target, owner, this.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, mode), damage);
    }
}
