/*
 * Summoning magic that costs 5000 magicules, has a 240-tick cast and a 3600 success cooldown, and
 * raises one arch daemon. On a server level it adds five more around the caster, each marked by
 * its own demon magic circle. Every daemon, the main one and the extras, goes through
 * configureSummon. It binds the daemon to the caster, sets the EP-drop skip in several stores, and
 * applies a 3600 summon timer and mind control.
 */
package com.github.ixrotro.trnightmare.ability.magic.summoning;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.summon.SummoningMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DaemonArmyMagic extends SummoningMagic<ArchDaemonEntity> {
    private static final int CAST_TIME = 240;
    private static final double MAGICULE_COST = 5000.0D;
    private static final String TAG_NO_EP_DROP = "no_ep_drop";
    private static final String TAG_SKIP_EP_DROP = "skipEPDrop";

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    public int getSuccessCooldown(ManasSkillInstance instance, LivingEntity entity) {
        return 3600;
    }

    public EntityType<? extends ArchDaemonEntity> getSummonedType(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return (EntityType) MonsterEntityTypes.ARCH_DAEMON.get();
    }

    /**
     * The framework hands over the main summon, which gets configured first. Extras are only
     * created when the level is a ServerLevel.
     */
    public void addAdditionalSummonData(ManasSkillInstance instance, LivingEntity entity, ArchDaemonEntity summon, int mode) {
        configureSummon(entity, summon, mode);
        if (entity.level() instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel) entity.level();
            for (int i = 0; i < 5; i++) {
                ArchDaemonEntity additional = (ArchDaemonEntity) ((EntityType) MonsterEntityTypes.ARCH_DAEMON.get()).create(serverLevel);
                // create can return null, and such a slot is just skipped, so fewer than five
                // extras may appear.
                if (additional != null) {
                    // nextDouble minus 0.5 lies in [-0.5, 0.5), and times 6 that gives an offset
                    // of up to ±3 blocks. For example 0.9 gives +2.4 on that axis. Y stays the
                    // caster's height, with the caster's yaw and pitch 0.
                    additional.moveTo(entity.getX() + (entity.getRandom().nextDouble() - 0.5D) * 6.0D, entity.getY(), entity.getZ() + (entity.getRandom().nextDouble() - 0.5D) * 6.0D, entity.getYRot(), 0.0F);
                    // Each extra circle gets a zero cost pair, whereas summonMagicCircle passes
                    // the aura and magicule costs of the main cast.
                    Pair<Double, Double> cost = Pair.of(0.0D, 0.0D);
                    MagicCircle.castMagicCircle(3.0F, 30, additional.position(), MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), instance, mode, cost);
                    configureSummon(entity, additional, mode);
                    // Configuration finishes before addFreshEntity, so each daemon enters the
                    // world already tamed and timed.
                    serverLevel.addFreshEntity(additional);
                }
            }
        }
    }

    private void configureSummon(LivingEntity entity, ArchDaemonEntity summon, int mode) {
        // Only a player caster tames the daemon, so other casters leave it untamed but still
        // record them as summoner.
        if (entity instanceof Player) summon.tame((Player)entity);
        // Skipping EP drop is recorded as persistent-data booleans, entity tags, the existence
        // storage and the legacy capability together, so each reader of any of these sees the same
        // flag.
        summon.getPersistentData().putBoolean("no_ep_drop", true);
        summon.getPersistentData().putBoolean("skipEPDrop", true);
        summon.addTag("no_ep_drop");
        summon.addTag("skipEPDrop");
        IExistence existence = TensuraStorages.getExistenceFrom(summon);
        existence.setSummonedSecond(3600);
        existence.setSummoner(entity.getUUID());
        existence.setSummonedAbility(this, mode);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        TensuraEPCapability.setSkippingEPDrop(summon, true);
        // Mind control comes from the caster, lasting 3600 with amplifier 0, which matches the
        // summon timer set above.
        LegacySkillHelper.checkThenAddEffectSource(summon, entity, TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), 3600, 0);
    }

    public void summonMagicCircle(ManasSkillInstance instance, LivingEntity entity, Vec3 pos, int heldTicks, int mode) {
        // The main circle carries the real aura and magicule costs of this cast.
        Pair<Double, Double> cost = Pair.of(getAuraCost(entity, instance, mode), getMagiculeCost(entity, instance, mode));
        MagicCircle.castMagicCircle(3.0F, 30, pos, MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), instance, mode, cost);
    }

    public ParticleOptions getSummoningParticle(ManasSkillInstance instance, int mode) {
        return ParticleTypes.SOUL_FIRE_FLAME;
    }

    public SoundEvent getSummoningSound(ManasSkillInstance instance, int mode) {
        return SoundEvents.WITHER_SPAWN;
    }

    public SoundEvent getFailSound(ManasSkillInstance instance, int mode) {
        return SoundEvents.VEX_HURT;
    }
}
