/*
 * Makes an ultimate skill that brings its holder back from a death it is notified of. Revival
 * restores full health, grants at least 60 ticks of invulnerability, clears harmful effects and
 * resets Tensura effect state. A revive count is kept in the skill instance's tag and drives a
 * growing chat message for players. Some deaths are let through and never trigger a revive:
 * falling out of the world, spiritual damage, an entity already removed, and damage caused by the
 * entity itself or its subordinate owner.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.ability.skill.laguna.PhoenixSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PhoenixNextSkill extends Skill {

    public PhoenixNextSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/laguna/phoenix_next.png");
    }
    /**
     * The skill costs 2000 to learn.
     */
    public double learningCost() {
        return 2000;
    }

    /**
     * Obtaining the skill costs 250000 EP.
     */
    public double getObtainingEpCost() {
        return 250000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, final DamageSource source) {
        // Damage from falling out of the world, or damage counted as spiritual, returns true
        // before any revive logic runs.
        if(source.is(DamageTypes.FELL_OUT_OF_WORLD) || PhoenixSkill.isSpiritual(source)) {
            return true;
        }
        if (entity.isRemoved()) {
            return true;
        }

        // A death the entity caused itself, or one caused by whatever owns it as a subordinate, is
        // not revived. A null causing entity skips this test and still revives.
        if (source.getEntity() != null && (source.getEntity() == entity || source.getEntity() == LegacySkillHelper.getSubordinateOwner(entity))) {
            return true;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        // The count lives in the instance's tag, so it goes with this skill instance. Reading a
        // missing key gives 0, which makes the first revive store 1.
        int revives = tag.getInt("phoenixRevives");
        tag.putInt("phoenixRevives", revives + 1);

        entity.setHealth(entity.getMaxHealth());
        // Math.max keeps a longer invulnerability window if one is already running, rather than
        // shortening it to 60.
        entity.invulnerableTime = Math.max(60, entity.invulnerableTime);

        LegacySkillHelper.removePredicateEffect(entity, (mobEffectInstance -> mobEffectInstance.getCategory() == MobEffectCategory.HARMFUL));
        // Harmful effects are removed before the Tensura-specific effect state is reset.
        TensuraEffectsCompat.resetEverything(entity, false, false);

        if (entity instanceof Player player) {
            StringBuilder nextSuffix = new StringBuilder();

            // The loop runs revives + 1 times using the count read before the increment. So the
            // first revive adds one " Next" and the third adds " Next Next Next".
            for(int i = 0; i <= revives; ++i) {
                nextSuffix.append(" Next");
            }

            player.sendSystemMessage(
                            Component.translatable(
                            "trnightmare.skill.phoenix_next_message",
                                    nextSuffix.toString()
                    )

            );
        }

        // A null player means the sound is not excluded for anyone, so nearby players, including
        // the revived one, hear it.
        entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 2.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL, 1.0D);

        // Every early exit above returns true, and only the full revive path returns false.
        // Callers can use the return value to tell the two apart.
        return false;
    }
}
