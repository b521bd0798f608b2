/*
 * Summoning magic for a single pegasus. Cast times, magicule costs, per-second upkeep, cooldowns
 * and summon duration are all read from the shared CONFIG object. Recasting while aiming at one's
 * own still-timed pegasus dismisses it and clears the cooldown. A new pegasus is tamed by a player
 * caster, drops no experience, and records its timer, summoner and ability in its existence
 * storage.
 */
package com.github.ixrotro.trnightmare.ability.magic.summoning;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSummoningMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.summon.SummoningMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.monster.PegasusEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Objects;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class SummonPegasusMagic extends SummoningMagic<PegasusEntity> {
    public int getDefaultCastTime() {
        return CONFIG.castTime;
    }

    public int getMasteryCastTime() {
        return CONFIG.castTimeMastered;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.magiculeCost;
    }

    /**
     * The first element is aura and stays 0, so upkeep drains only magicules, by the configured
     * per-second amount.
     */
    public Pair<Double, Double> getSummonedCostPerSecond() {
        return Pair.of(0.0D, CONFIG.magiculeCostSecond);
    }

    public int getSuccessCooldown(ManasSkillInstance instance, LivingEntity entity) {
        // A mastered instance switches to the shorter-named cooldownMastered value.
        return instance.isMastered(entity) ? CONFIG.cooldownMastered : CONFIG.cooldown;
    }

    public void removeExistingSummon(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The pegasus has to be the entity the caster is aiming at within 30 blocks, with 0.2 as
        // the selection tolerance, and owned by the caster.
        PegasusEntity pegasus = ObjectSelectionHelper.getTargetingEntity(PegasusEntity.class, entity, 30.0D, 0.2D, false);
        if (pegasus != null && pegasus.isOwnedBy(entity)) {
            IExistence existence = TensuraStorages.getExistenceFrom(pegasus);
            // Both the timer must still be above 0 and the stored summoner must match the caster.
            // Objects.equals makes a null summoner a plain mismatch.
            if (existence.getSummonedSecond() > 0 && Objects.equals(entity.getUUID(), existence.getSummoner())) {
                // The ENERGY_SOURCE_LOST source is flagged as not an actual death, and damage
                // equal to max health removes the pegasus from full health.
                DamageSource source = ((TensuraDamageSource)TensuraDamageTypes.getDamageSource(entity.level(), TensuraDamageTypes.ENERGY_SOURCE_LOST)).tensura$setNotActualDeath(true);
                pegasus.hurt(source, pegasus.getMaxHealth());
                // Clearing the cooldowns lets the caster summon again straight after dismissing.
                instance.setCoolDowns(0);
            }
        }
    }

    public void addAdditionalSummonData(ManasSkillInstance instance, LivingEntity entity, PegasusEntity summon, int mode) {
        // Only a player caster can tame it, but the summoner UUID is recorded for any caster.
        if (entity instanceof Player) summon.tame((Player)entity);
        summon.skipDropExperience();
        IExistence existence = TensuraStorages.getExistenceFrom(summon);
        // The configured duration becomes the timer that removeExistingSummon checks is above 0.
        existence.setSummonedSecond(CONFIG.summonDuration);
        existence.setSummoner(entity.getUUID());
        existence.setSummonedAbility(this, mode);
        existence.markDirty();
    }

    public void summonMagicCircle(ManasSkillInstance instance, LivingEntity entity, Vec3 pos, int heldTicks, int mode) {
        Pair<Double, Double> cost = Pair.of(getAuraCost(entity, instance, mode), getMagiculeCost(entity, instance, mode));
        // The HOLY circle variant carries the aura and magicule costs of this cast.
        MagicCircle.castMagicCircle(3.0F, 30, pos, MagicCircleVariant.HOLY, entity, instance.getOrCreateTag(), instance, mode, cost);
    }

    public EntityType<? extends PegasusEntity> getSummonedType(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return (EntityType)MonsterEntityTypes.PEGASUS.get();
    }

    public ParticleOptions getSummoningParticle(ManasSkillInstance instance, int mode) {
        return ParticleTypes.END_ROD;
    }

    public SoundEvent getSummoningSound(ManasSkillInstance instance, int mode) {
        return TensuraSoundEvents.CAST_LIGHTNING.get();
    }

    public SoundEvent getFailSound(ManasSkillInstance instance, int mode) {
        return SoundEvents.HORSE_DEATH;
    }

    /**
     * This is read once at class initialization and dereferenced without a null check, so the
     * registry must already hold NightmareSummoningMagicConfig when the class loads. Every getter
     * here reads this same object.
     */
    public static final NightmareSummoningMagicConfig.Pegasus CONFIG = ConfigRegistry.getConfig(NightmareSummoningMagicConfig.class).Pegasus;
}
