/*
 * Implements an ultimate skill that grants its benefits while toggled on. onToggleOn adds one
 * modifier, all sharing the id HANIEL, to each of several combat and learning attributes, adds
 * presence sense, and sets a player's presence-sense mode. onToggleOff and onForgetSkill take
 * those modifiers back off by the same id. While toggled, each tick reapplies a regeneration
 * effect. Damage the owner takes is scaled and stored in the instance tag, and it is added to the
 * next damage the owner deals. Several effects are refused, and automatic evolution never grants
 * the skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class HamielSkill extends UltimateSkill {
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Hamiel;
    }

    /**
     * Read once at class load. DefaultConfig, by contrast, looks the config up on each call.
     */
    public static final NightmareUltSkillConfig.Hamiel CONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Hamiel;
    public static final NightmareUltSkillConfig.UltMastery UCONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig;

    /**
     * One id is shared by every modifier this skill adds. Each attribute holds at most one
     * modifier from it, and removal by this id undoes all of them.
     */
    protected static final ResourceLocation HANIEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "hamiel_att");

    @Override
    public int getMaxMastery() {
        return UCONFIG.masteryAngelicUlt;
    }

    public HamielSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        // The magicule cost of acquiring the skill comes straight from the config.
        return CONFIG.mpAcquirement;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/hamiel.png");
    }

    /** Never acquired through automatic evolution. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        // This branch and the final line both return false, so whatever the gamerule or ownership,
        // the result is always false.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) {
            return false;
        }
        return false;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // True for any non-negative mastery, so toggling is effectively always allowed.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking happens only while the skill is toggled on, which confines the regeneration in
        // onTick to that state.
        return instance.isToggled();
    }

    /**
     * Every path returns true. The method only grants mastery and plays a sound, and never changes
     * the targeting itself.
     */
    public boolean onBeingTargeted(ManasSkillInstance instance, Changeable<LivingEntity> changeable, LivingEntity attacker) {
        if (instance.isToggled()) {
            LivingEntity entity = changeable.get();
            if (entity instanceof ServerPlayer player) {
                if (attacker instanceof Mob) {
                    Mob mob = (Mob) attacker;
                    // A mob that already targets this player exits early, so it gives no mastery
                    // point and plays no sound.
                    if (mob.getTarget() != null && player == mob.getTarget()) {
                        return true;
                    }

                    // nextBoolean gives a 50% chance of one mastery point for each new mob
                    // targeting.
                    if (player.getRandom().nextBoolean()) {
                        instance.addMasteryPoint(player);
                    }

                    // Any exception from playSound is rethrown unchecked.
                    try {
                        mob.level().playSound((Player)null, mob.blockPosition(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // The existing instance is removed first, so each tick installs a fresh effect of 240
        // ticks with amplifier 1, hidden particles and icon.
        if (living.hasEffect(NightmareMobEffects.GLORIOUS_REGEN)) {
            living.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
        }

        MobEffectInstance regeneration = new MobEffectInstance(NightmareMobEffects.GLORIOUS_REGEN, 240, 1, false, false, false);
        TensuraMobEffect.addEffect(living, regeneration, living, this);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        AttributeModifier modifier;
        if (attribute != null) {
            // addOrReplacePermanentModifier swaps out any earlier modifier with the same id.
            // Toggling on twice therefore replaces the bonus instead of stacking it.
            modifier = new AttributeModifier(HANIEL, (double)CONFIG.resistanceDegradation, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        attribute = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (attribute != null) {
            modifier = new AttributeModifier(HANIEL, CONFIG.dodgeChance, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        attribute = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (attribute != null) {
            modifier = new AttributeModifier(HANIEL, CONFIG.dodgeChanceProjectile, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        attribute = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (attribute != null) {
            modifier = new AttributeModifier(HANIEL, CONFIG.dodgeChanceIgnore, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        attribute = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (attribute != null) {
            modifier = new AttributeModifier(HANIEL, CONFIG.learningPoint, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        attribute = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (attribute != null) {
            modifier = new AttributeModifier(HANIEL, CONFIG.masteryPoint, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        // The presence-sense mode is set only for server players. Other living entities get the
        // attribute bonuses alone.
        if (entity instanceof ServerPlayer serverPlayer) {
            TensuraStorages.getPlayerDataFrom(serverPlayer).setPresenceSenseMode(TensuraPlayerStorage.PresenceSenseMode.TRAPS.getId());
        }

        attribute = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (attribute != null) {
            modifier = new AttributeModifier(HANIEL, CONFIG.critChance, AttributeModifier.Operation.ADD_VALUE);
            attribute.addOrReplacePermanentModifier(modifier);
        }

        // The same config value is passed to removePresenceSense in onToggleOff.
        AttributeHelper.addPresenceSense(entity, CONFIG.presenceSense);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Each removal is skipped when the entity lacks that attribute, matching the null checks
        // in onToggleOn.
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        attribute = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        attribute = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        attribute = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        attribute = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        attribute = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        attribute = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (attribute != null) {
            attribute.removeModifier(HANIEL);
        }

        AttributeHelper.removePresenceSense(entity, CONFIG.presenceSense);
    }

    /** Removes the toggle bonuses when the skill is forgotten. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Runs only if the skill was toggled on when forgotten.
        if (instance.isToggled()) {
            this.onToggleOff(instance, entity);
        }
    }

    /**
     * The stored value is overwritten on every hit, not summed. Example: with swapMultiplier 0.5,
     * taking 10 and then 4 leaves 2, not 7. Damage passes through unchanged, and the toggle state
     * is not checked here.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (amount.get() != null) {
            instance.getOrCreateTag().putFloat("Stored_Damage", amount.get() * CONFIG.swapMultiplier);
            instance.markDirty();
        }

        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        // Example: with 5 stored, an outgoing hit of 8 becomes 13 and the store resets to 0, so
        // only the next hit gets the bonus.
        if (amount.get() != null) {
            amount.set(instance.getOrCreateTag().getFloat("Stored_Damage") + amount.get());
            instance.getOrCreateTag().putFloat("Stored_Damage", 0.0F);
            instance.markDirty();
        }

        return true;
    }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        // Activation is allowed regardless of the race limit.
        return true;
    }

    /** Blocks holy damage, infection, infinite imprisonment and the abnormal conditions. */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source,
                                 Changeable<MobEffectInstance> effect) {
        // The list is rebuilt on every effect application. It combines three fixed effects with
        // whatever the compat helper returns.
        List<Holder<MobEffect>> conditions = new ArrayList<>();
        conditions.add(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE));
        conditions.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        conditions.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        conditions.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());

        // Returning false refuses the effect. Everything not in the list is let through, whether
        // or not the skill is toggled.
        if (conditions.contains(effect.get().getEffect())) return false;
        return true;
    }
}
