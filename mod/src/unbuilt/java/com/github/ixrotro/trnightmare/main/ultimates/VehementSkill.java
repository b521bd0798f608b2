/*
 * Defines an ultimate skill that, while toggled on, filters incoming damage and blocks abnormal
 * effects, and on each press switches three EP-scaled attribute boosts. onPressed adds or removes
 * modifiers sharing the BERSERKER UUID on armor, attack and speed. canTick lets onTick run only
 * while the attack modifier exists, and onToggleOff clears all three modifiers. onTakenDamage also
 * totals the damage a player takes inside a rolling window kept in the instance tag. When that
 * damage, EP, the prerequisite skills and the spent essences all suffice, it removes Survivor and
 * Berserker and makes this instance permanent.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class VehementSkill extends Skill {
    /**
     * Set true by onToggleOn, and set back to false by onToggleOff only when that method removes
     * the regeneration effect.
     */
    private boolean isVehementBoosted = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/vehement.png");
    }

    public VehementSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Unlocking needs the ULTIMATED_SKILLS gamerule on and both Survivor and Berserker held and
     * mastered. A skill that is not held maps to false through the empty Optional.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS))
            return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        ManasSkill survivorSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.SURVIVOR.getId());
        ManasSkill berserkerSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.BERSERKER.getId());

        return storage.getSkill(survivorSkill).map(instance -> instance.isMastered(entity)).orElse(false)
                && storage.getSkill(berserkerSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public double getObtainingEpCost() {
        // 9.5E06 is 9,500,000 EP.
        return 9.5E06;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    /**
     * Shared modifier id: onPressed, onToggleOff and canTick all find the armor, attack and speed
     * boosts by this UUID. onPressed checks for it before adding, so it never stacks a second
     * boost on the same attribute.
     */
    public static final UUID BERSERKER = UUID.fromString("8465ec3c-4e31-11ee-be56-0242ac120002");
    /**
     * Both this and skillOwner are set after a successful evolution in onTakenDamage.
     */
    private boolean messageSent = false;
    private UUID skillOwner = null;

    @Override
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent e) {
        // Damage filtering below runs only while the skill is toggled on; the evolution tracking
        // further down runs either way.
        if (instance.isToggled()) {
            DamageSource source = e.getSource();
            // Sources whose attacker holds Anti-Skill, or whose ignore-resistance is 2 or more,
            // skip the poison and natural-effect reductions but still get the multiplier below.
            if (!this.isNullificationBypass(source)) {
                if (DamageSourceHelper.isPoison(source))
                    e.setAmount(0.0F);
                LivingEntity entity = e.getEntity();
                // Natural-effect damage is halved when it exceeds half of the m_21223_ value and
                // zeroed otherwise. With m_21223_ at 8, a hit of 10 becomes 5 and a hit of 3
                // becomes 0. isResistanceBypass only needs to catch ignore-resistance of 1 here,
                // because 2 or more was already excluded above.
                if (DamageSourceHelper.isNaturalEffects(source) && !this.isResistanceBypass(source))
                    if (e.getAmount() > entity.m_21223_() / 2.0F) {
                        e.setAmount(e.getAmount() / 2.0F);
                    } else {
                        e.setAmount(0.0F);
                    }
            }
            // These four kinds are multiplied after any reduction, so a 6-point physical hit
            // arrives as 24; a hit already zeroed stays 0.
            if (DamageSourceHelper.isPhysicalAttack(e.getSource()) || DamageSourceHelper.isSpiritual(e.getSource()) || DamageSourceHelper.isFireDamage(e.getSource()) || DamageSourceHelper.isSpatialDamage(e.getSource())) {
                e.setAmount(e.getAmount() * 4.0F);
                // When isInSlot holds, a living attacker's main-hand item loses 25 durability, and
                // the break callback is given the main hand.
                if (isInSlot(e.getEntity())) {
                    Entity attacker = e.getSource().m_7639_();
                    if (attacker instanceof LivingEntity) {
                        LivingEntity attackerEntity = (LivingEntity) attacker;
                        attackerEntity.m_21120_(InteractionHand.MAIN_HAND).m_41622_(25, attackerEntity, holder -> holder.m_21190_(InteractionHand.MAIN_HAND));
                    }
                }
            }
        }

        // Runs for every player hit, toggled or not, and uses the amount after the adjustments
        // above, so the multiplier makes the damage total grow faster.
        if (e.getEntity() instanceof Player player) {
            // Evolution check: damage taken is accumulated within a 1200-tick window
            CompoundTag tag = instance.getOrCreateTag();
            long currentTime = player.m_9236_().m_46467_();
            long firstHitTime = tag.m_128454_("vehement_first_hit_time");
            float accumulatedDamage = tag.m_128457_("vehement_accumulated_damage");

            // A missing tag reads as 0 and opens a new window. For example, if the first hit was
            // at time 5000 and the next comes at 6300, the gap is 1300, so the window restarts and
            // the total becomes that hit alone.
            if (currentTime - firstHitTime > 1200 || firstHitTime == 0) {
                tag.m_128356_("vehement_first_hit_time", currentTime);
                accumulatedDamage = 0;
            }

            accumulatedDamage += e.getAmount();
            tag.m_128350_("vehement_accumulated_damage", accumulatedDamage);

            // The damage and EP thresholds are fixed here; the essence costs come from config.
            boolean enoughDamage = accumulatedDamage >= 25000;

            double currentEP = TensuraEPCapability.getEP(player);
            boolean enoughEP = currentEP >= 2500000;

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill survivor = UniqueSkills.SURVIVOR.get();
            Skill berserker = UniqueSkills.BERSERKER.get();

            List<TensuraSkill> requiredSkills = List.of(survivor, berserker);
            // TRNHelper.ultimateEvolution decides whether the player qualifies through Survivor
            // and Berserker.
            boolean hasRequiredSkills = TRNHelper.ultimateEvolution(player, requiredSkills);

            boolean alreadyEvolved = SkillUtils.fullyHasSkill(player, this);

            int soulUsed = 0;
            int elderUsed = 0;
            int lifeUsed = 0;

            // Essence use counts come from the player's stats and are read only for a
            // ServerPlayer. For any other player they stay 0, and the check passes only if every
            // configured cost is 0 or less.
            if (player instanceof ServerPlayer) {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                soulUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
                elderUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                lifeUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
            }

            int soulCost = NightmareUltimateConfig.INSTANCE.VehementSoulCost.get();
            int elderCost = NightmareUltimateConfig.INSTANCE.VehementElderCost.get();
            int lifeCost = NightmareUltimateConfig.INSTANCE.VehementLifeCost.get();

            boolean hasEssences = soulUsed >= soulCost && elderUsed >= elderCost && lifeUsed >= lifeCost;

            // All five conditions must hold on the same hit. Resetting both tag values first means
            // any later total starts again from zero.
            if (enoughDamage && enoughEP && hasRequiredSkills && hasEssences && !alreadyEvolved) {
                tag.m_128350_("vehement_accumulated_damage", 0);
                tag.m_128356_("vehement_first_hit_time", 0L);

                // Each prerequisite is removed from storage if present; an absent one is skipped.
                storage.getSkill(survivor).ifPresent(storage::forgetSkill);
                storage.getSkill(berserker).ifPresent(storage::forgetSkill);

                // The held instance becomes a fully learned, permanent skill.
                if (instance.getMastery() < 0)
                    instance.setMastery(0);
                instance.setRemoveTime(-1);
                storage.syncChanges();

                // The configured costs are taken back by awarding their negative to the same stats
                // that hasEssences read.
                if (player instanceof ServerPlayer) {
                    ServerPlayer serverPlayer = (ServerPlayer) player;
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), -soulCost);
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()), -elderCost);
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()), -lifeCost);
                }

                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);
                this.skillOwner = player.m_20148_();
                this.messageSent = false;
            }
        }
    }

    /**
     * Counts calls in activatedTimes and grants a mastery point on counts 0, 6, 12 and so on, so
     * the very first call already grants one. Players also get COSTLESS reapplied at duration 240
     * and amplifier 4 with all three flags false. Particles appear for any entity.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            CompoundTag tag = instance.getOrCreateTag();
            int time = tag.m_128451_("activatedTimes");
            if (time % 6 == 0)
                addMasteryPoint(instance, entity);
            tag.m_128405_("activatedTimes", time + 1);
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.COSTLESS.get(), 240, 4, false, false, false));
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
    }

    /**
     * Clears Chill and every abnormal effect that is already active; getImmuneEffects lists these
     * same effects, plus others, while the skill is toggled on.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        SkillHelper.removePredicateEffect(entity, effect -> (effect == TensuraMobEffects.CHILL.get() || AbnormalConditionNullification.getAbnormalEffects().contains(effect)));

        this.isVehementBoosted = true;
    }

    /**
     * Instant Regeneration is removed only when its m_19564_ value is below 1, and only then is
     * isVehementBoosted cleared. All three BERSERKER modifiers are then removed, which also makes
     * canTick return false. The sound plays only when an armor boost was present.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        MobEffectInstance effectInstance = entity.m_21124_((MobEffect) TensuraMobEffects.INSTANT_REGENERATION.get());
        if (effectInstance != null && effectInstance.m_19564_() < 1) {
            entity.m_21195_((MobEffect) TensuraMobEffects.INSTANT_REGENERATION.get());
            this.isVehementBoosted = false;
        }

        AttributeInstance damage = entity.m_21051_(Attributes.f_22281_);
        if (damage != null && damage.m_22111_(BERSERKER) != null)
            damage.m_22127_(BERSERKER);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(BERSERKER) != null)
            speed.m_22127_(BERSERKER);
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor != null && armor.m_22111_(BERSERKER) != null) {
            armor.m_22127_(BERSERKER);
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Each attribute flips on its own: if its BERSERKER modifier exists it is removed, otherwise
     * one is added, so a press normally turns all three on or all three off together. EP is read
     * once and fed to the three static curves.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        double EP = TensuraEPCapability.getEP(entity);
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor != null)
            if (armor.m_22111_(BERSERKER) != null) {
                armor.m_22127_(BERSERKER);
                entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                // For example, 300,000 EP gives 30 armor. The mastery point, the cooldown of 10,
                // the sounds and the particles happen only on this adding branch.
                armor.m_22125_(new AttributeModifier(BERSERKER, "BerserkerArmor", VehementSkill.getArmor(EP), AttributeModifier.Operation.ADDITION));
                addMasteryPoint(instance, entity);
                instance.setCoolDown(10);
                entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.0F);
                entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.SOLAR_FLASH.get(), 2.0D);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), 3.0D);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), 2.0D);
                TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.PURPLE_LIGHTNING_SPARK.get(), entity.m_20185_(), (entity.m_20186_() + (entity.m_20206_() / 2.0F)), entity.m_20189_(), 100, 0.08D, 0.08D, 0.08D, 0.2D, true);
            }
        AttributeInstance damage = entity.m_21051_(Attributes.f_22281_);
        if (damage != null)
            if (damage.m_22111_(BERSERKER) != null) {
                damage.m_22127_(BERSERKER);
            } else {
                // Mastery doubles the curve: at 300,000 EP the attack boost is 100 + 15 = 115, or
                // 230 when mastered.
                double attackBoost = instance.isMastered(entity) ? (VehementSkill.getAttack(EP) * 2.0D) : VehementSkill.getAttack(EP);
                damage.m_22125_(new AttributeModifier(BERSERKER, "BerserkerAttack", attackBoost, AttributeModifier.Operation.ADDITION));
            }
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed != null)
            if (speed.m_22111_(BERSERKER) != null) {
                speed.m_22127_(BERSERKER);
            } else {
                // The curve value is divided by 100, so 300,000 EP gives 12 and a modifier of
                // 0.12.
                speed.m_22125_(new AttributeModifier(BERSERKER, "BerserkerSpeed", VehementSkill.getSpeed(EP) / 100.0D, AttributeModifier.Operation.ADDITION));
            }
    }

    /**
     * Ticking is tied to the attack boost from onPressed; an entity without an attack attribute
     * never ticks.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
        if (attack == null)
            return false;
        return (attack.m_22111_(BERSERKER) != null);
    }

    /**
     * Only physical hits whose m_7640_ is the skill holder wear down the target's gear, and only
     * while isInSlot holds.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
        if (isInSlot(entity) && e.getSource().m_7640_() == entity)
            if (DamageSourceHelper.isPhysicalAttack(e.getSource())) {
                LivingEntity target = e.getEntity();
                // Durability loss is a quarter of the damage, cut to an int and at least 1: 10
                // damage gives 2, and 2 damage gives 1.
                int durabilityBreak = (int) Math.max(1.0F, e.getAmount() / 4.0F);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // Every non-hand slot is damaged, and a hand slot only when its item can
                    // shield-block; the break callback receives the slot being damaged.
                    if (!slot.m_20743_().equals(EquipmentSlot.Type.HAND) || target.m_6844_(slot).canPerformAction(ToolActions.SHIELD_BLOCK)) {
                        ItemStack slotStack = target.m_6844_(slot);
                        slotStack.m_41622_(durabilityBreak, target, living -> living.m_21166_(slot));
                    }
                }
            }
    }

    /**
     * Returns an empty list when the skill is off. When it is on, the list holds the abnormal set
     * from AbnormalConditionNullification plus six named effects.
     */
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled())
            return list;
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        list.add((MobEffect) TensuraMobEffects.CHILL.get());
        list.add((MobEffect) TensuraMobEffects.BLACK_BURN.get());
        list.add((MobEffect) TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add((MobEffect) TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add((MobEffect) TensuraMobEffects.TRUE_BLINDNESS.get());
        list.add((MobEffect) TensuraMobEffects.ANTI_SKILL.get());
        return list;
    }

    /**
     * True when the attacker holds Anti-Skill in a slot, or when the source is a
     * TensuraDamageSource with ignore-resistance of 2 or more. A source without a living attacker
     * returns false.
     */
    public boolean isNullificationBypass(DamageSource damageSource) {
        Entity entity = damageSource.m_7639_();
        if (entity instanceof LivingEntity) {
            LivingEntity living = (LivingEntity) entity;
            if (TensuraSkillCapability.isSkillInSlot(living, (ManasSkill) UniqueSkills.ANTI_SKILL.get()))
                return true;
            if (damageSource instanceof TensuraDamageSource) {
                TensuraDamageSource source = (TensuraDamageSource) damageSource;
                return (source.getIgnoreResistance() >= 2.0F);
            }
        }
        return false;
    }

    /**
     * True for ignore-resistance of exactly 1; otherwise the result comes from
     * SkillUtils.reducingResistances on the living attacker. No living attacker means false.
     */
    public boolean isResistanceBypass(DamageSource damageSource) {
        Entity entity = damageSource.m_7639_();
        if (entity instanceof LivingEntity) {
            LivingEntity living = (LivingEntity) entity;
            if (damageSource instanceof TensuraDamageSource) {
                TensuraDamageSource source = (TensuraDamageSource) damageSource;
                if (source.getIgnoreResistance() == 1.0F)
                    return true;
            }
            return SkillUtils.reducingResistances(living);
        }
        return false;
    }

    /**
     * Linear at EP / 10,000 below 5,000,000, so 2,000,000 EP gives 200, then fixed at 500. Just
     * below the cap it gives almost 500, so the cap joins without a jump.
     */
    public static double getArmor(double EP) {
        return (EP >= 5000000.0D) ? 500.0D : (EP / 10000.0D);
    }

    /**
     * Example: 1,000,000 EP gives 150. At 40,000 EP or below it is 100, and from 5,000,000 EP
     * upward it is 350.
     */
    public static double getAttack(double EP) {
        // At 40,000 EP the linear part would give 102, so the floor of 100 makes the result jump
        // to just above 102 right after 40,000. At 5,000,000 the linear part reaches exactly 350,
        // so the cap joins smoothly.
        if (EP <= 40000.0D)
            return 100.0D;
        return (EP >= 5000000.0D) ? 350.0D : (100.0D + EP / 20000.0D);
    }

    /**
     * Example: 500,000 EP gives 20. From 2,000,000 EP upward it is 80.
     */
    public static double getSpeed(double EP) {
        // Linear at EP / 25,000 reaches 80 exactly at 2,000,000, so the cap joins without a jump;
        // 0 EP gives 0.
        return (EP >= 2000000.0D) ? 80.0D : (EP / 25000.0D);
    }
}
