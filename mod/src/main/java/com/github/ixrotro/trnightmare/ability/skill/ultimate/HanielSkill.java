/*
 * Defines an ultimate skill that a player gains by evolving from the GLORIOUS unique skill, gated
 * by two gamerules and a config switch. While it is toggled on, each tick refreshes a hidden
 * regeneration effect, and toggle-on adds modifiers under one shared id to several combat and
 * learning attributes plus presence sense. Toggle-off removes them by that id, and forgetting the
 * skill runs toggle-off. Damage taken is scaled and stored in the instance tag, and the next hit
 * dealt consumes it. Being targeted by a mob that was not already targeting the player can grant
 * mastery.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class HanielSkill extends UltimateSkill {
    /**
     * Needs zero mastery to acquire, whatever the entity.
     */
    public int getAcquirementMastery(LivingEntity entity){
        return 0;
    }

    /**
     * Returns the same Haniel section that CONFIG holds, typed as the Default section.
     */
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Haniel;
    }

    /**
     * Read once when the class initializes; every tuning value in this class except maximum
     * mastery comes from this section.
     */
    public static final NightmareUltSkillConfig.Haniel CONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Haniel;
    public static final NightmareUltSkillConfig.UltMastery UCONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig;

    /**
     * Shared by every attribute modifier this skill adds, so toggle-off can remove each one by
     * this id alone. Because each add uses addOrReplace with this id, toggling on twice replaces
     * the bonuses rather than stacking them.
     */
    protected static final ResourceLocation HANIEL;


    public HanielSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    /**
     * Uses the maximum mastery that the config defines for angelic ultimates.
     */
    public int getMaxMastery(){return UCONFIG.masteryAngelicUlt;}

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/ultimate/haniel.png");
    }

    /**
     * All three checks must pass: the NIGHTMARE_ULTS gamerule, the config's evolution switch, and
     * GLORIOUS held fully.
     */
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)){return false;}
        if (!CONFIG.enableUltimateEvolution){return false;}
        return SkillUtils.hasSkillFully(entity, UniqueSkills.GLORIOUS.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)){return false;}
        // Scans every learned skill, so a player who already has Haniel never triggers the
        // evolution again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)){return false;}
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GLORIOUS.get())){return false;}
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)){return false;}
        if (!CONFIG.enableUltimateEvolution){return false;}
        // Evolves the player from GLORIOUS into Haniel under its evolution conditions, and passes
        // along the message key that is shown for it.
        return  UltimateEvolutionHelper.tryEvolveFromUnique(entity,UltimateSkills.HANIEL.get(),EvolutionConditions.GLORIOUS_TO_HANIEL, Component.translatable("trnightmare.evolution.haniel"),UniqueSkills.GLORIOUS.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Allows toggling at any mastery of zero or more.
        return instance.getMastery() >= (double)(0);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks only while toggled on, so the regeneration stops being renewed once the skill is
        // off.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // Removes any existing instance first, so the new one is added fresh rather than merged
        // with whatever duration or amplifier remains.
        if (living.hasEffect(NightmareMobEffects.GLORIOUS_REGEN)) {
            living.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
        }

        // Lasts 240 ticks at amplifier 1 (level II), and is not ambient, shows no particles and
        // has no icon.
        MobEffectInstance regeneration = new MobEffectInstance(NightmareMobEffects.GLORIOUS_REGEN, 240, 1, false, false, false);
        TensuraMobEffect.addEffect(living, regeneration, living, this);
    }

    /**
     * Acts only when the skill is on, the owner is a server player and the attacker is a mob. The
     * method returns true on every path.
     */
    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> owner, LivingEntity attacker) {
        if (instance.isToggled()) {
            LivingEntity ownerEntity = owner.get();
            if (ownerEntity instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer)ownerEntity;
                if (attacker instanceof Mob) {
                    Mob mob = (Mob)attacker;
                    // Rewards only a mob that has no target or is targeting someone else. A mob
                    // already locked on this player gives nothing.
                    if (mob.getTarget() == null || player != mob.getTarget()) {
                        // Gives a mastery point on roughly half of these events.
                        if (player.getRandom().nextBoolean()) {
                            instance.addMasteryPoint(player);
                        }

                        try {
                            // A null player means the sound plays at the mob's position for every
                            // nearby listener, the owner included.
                            mob.level().playSound((Player)null, mob.blockPosition(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Each attribute is looked up separately and skipped when the entity lacks it, so an
        // entity with only some of these attributes still gets the others.
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null) {
            degrade.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, (double) CONFIG.resistanceDegradation, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null) {
            melee.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, CONFIG.dodgeChance, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (projectile != null) {
            // The projectile dodge value is chosen only at toggle-on. An entity that becomes
            // mastered while the skill is on keeps the unmastered value until it toggles the skill
            // again.
            projectile.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, instance.isMastered(entity) ? CONFIG.dodgeChanceProjectile : CONFIG.dodgeChance, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodgeNegate != null) {
            dodgeNegate.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, CONFIG.dodgeChanceIgnore, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            learning.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, CONFIG.learningPoint, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) {
            mastery.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, CONFIG.masteryPoint, AttributeModifier.Operation.ADD_VALUE));
        }

        // Switches the presence sense mode to TRAPS for server players only.
        if (entity instanceof ServerPlayer player) {
            TensuraStorages.getPlayerDataFrom(player).setPresenceSenseMode(TensuraPlayerStorage.PresenceSenseMode.TRAPS.getId());
        }

        AttributeInstance critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null) {
            critical.addOrReplacePermanentModifier(new AttributeModifier(HANIEL, CONFIG.critChance, AttributeModifier.Operation.ADD_VALUE));
        }

        // Adds presence sense through the helper rather than by modifier id, so toggle-off must
        // pass the same CONFIG amount to undo it.
        AttributeHelper.addPresenceSense(entity, (double)CONFIG.presenceSense);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Mirrors toggle-on attribute by attribute, removing by the shared id.
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null) {
            degrade.removeModifier(HANIEL);
        }

        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null) {
            melee.removeModifier(HANIEL);
        }

        AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (projectile != null) {
            projectile.removeModifier(HANIEL);
        }

        AttributeInstance negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate != null) {
            negate.removeModifier(HANIEL);
        }

        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            learning.removeModifier(HANIEL);
        }

        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) {
            mastery.removeModifier(HANIEL);
        }

        AttributeInstance critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null) {
            critical.removeModifier(HANIEL);
        }

        AttributeHelper.removePresenceSense(entity, (double)CONFIG.presenceSense);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the parent's forget handling before any bonuses are stripped.
        super.onForgetSkill(instance, entity);
        // Strips every bonus if the skill was on, so none outlive the skill.
        if (instance.isToggled()) {
            this.onToggleOff(instance, entity);
        }
    }

    // Stores a scaled copy of the damage taken, to be added to the next hit dealt.
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Overwrites the stored value rather than adding to it. With swapMultiplier 0.5, taking 10
        // and then 6 damage leaves 3 stored, not 8.
        if (amount.get() != null) {
            instance.getOrCreateTag().putFloat("Stored_Damage", amount.get() * CONFIG.swapMultiplier);
            instance.markDirty();
        }

        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (amount.get() != null) {
            // A missing key reads as 0, so a hit with nothing stored is unchanged. With 5 stored,
            // a hit of 4 becomes 9 and the store resets to 0, which means each stored amount is
            // spent on a single hit.
            amount.set(instance.getOrCreateTag().getFloat("Stored_Damage") + amount.get());
            instance.getOrCreateTag().putFloat("Stored_Damage", 0.0F);
            instance.markDirty();
        }

        return true;
    }

    static {
        // Sets the modifier id used by every bonus in this skill; it runs after the CONFIG and
        // UCONFIG fields have been initialized.
        HANIEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "haniel_att");
    }
}
