/*
 * Turns passing time and watching young mobs grow up into admiration for a patient ego, and turns
 * baby kills or the holder's death into animosity. Both counters live in the ego instance's tag:
 * onTick advances them on each call and onDeath resets them.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;

public class PatientEgo extends Ego {
    private static final long PATIENT_ADMIRATION_INTERVAL_TICKS = 24000;
    private static final String TAG_SURVIVAL_TICKS = "patientSurvivalTicks";
    private static final String TAG_BABY_MOB_STATES = "patientBabyMobStates";
    /**
     * Read once when the class loads, so every instance shares the same Patient config section
     * that DefaultConfig returns.
     */
    public static final NightmarePersonalityConfig.Patient CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Patient;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player) {
        super.onTick(egoInstance, ins, player);
        CompoundTag tag = egoInstance.getOrCreateTag();

        long survivalTicks = tag.getLong(TAG_SURVIVAL_TICKS);
        survivalTicks++;
        // The counter grows by one per call and is stored modulo the interval, so it reaches
        // exactly 24000 at most once per cycle; gains is then 1 and the counter wraps to 0.
        if (survivalTicks >= PATIENT_ADMIRATION_INTERVAL_TICKS) {
            int gains = (int)(survivalTicks / PATIENT_ADMIRATION_INTERVAL_TICKS);
            if (gains > 0) {
                egoInstance.gainAdmiration(gains);
            }
            survivalTicks %= PATIENT_ADMIRATION_INTERVAL_TICKS;
        }
        tag.putLong(TAG_SURVIVAL_TICKS, survivalTicks);

        // Holds the UUIDs seen as babies on the previous tick. A fresh tag is built each tick
        // holding only the current babies, so a mob that leaves the 64-block box loses its entry,
        // and growing up out of range earns nothing.
        CompoundTag babyMobStates = tag.getCompound(TAG_BABY_MOB_STATES);
        CompoundTag updatedMobStates = new CompoundTag();
        List<AgeableMob> nearbyMobs = player.level().getEntitiesOfClass(AgeableMob.class, player.getBoundingBox().inflate(64), LivingEntity::isAlive);
        for (AgeableMob mob : nearbyMobs) {
            String uuid = mob.getUUID().toString();
            boolean wasBaby = babyMobStates.getBoolean(uuid);
            boolean nowBaby = mob.isBaby();
            // A recorded baby that is now adult counts only once, because adults are never written
            // into the new tag.
            if (wasBaby && !nowBaby) {
                egoInstance.gainAdmiration(1);
            }
            if (nowBaby) {
                updatedMobStates.putBoolean(uuid, true);
            }
        }
        tag.put(TAG_BABY_MOB_STATES, updatedMobStates);
        egoInstance.markDirty();
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance ins, DamageSource source, LivingEntity killed, LivingEntity player) {
        if (killed.isBaby()) {egoInstance.gainAnimosity(3);}
        // nextFloat returns a value in [0,1), so roughly one ice kill in a hundred adds a social
        // point.
        if (isIceDamage(source) && player.getRandom().nextFloat() <= 0.01f) {
            egoInstance.increaseSocialPoints(1);
        }
        return true;
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance ins, DamageSource source, LivingEntity player) {
        egoInstance.gainAnimosity(5);
        // Death restarts the 24000-tick cycle and forgets every tracked baby.
        egoInstance.getOrCreateTag().putLong(TAG_SURVIVAL_TICKS, 0);
        egoInstance.getOrCreateTag().remove(TAG_BABY_MOB_STATES);
        egoInstance.markDirty();

        return true;
    }

    private boolean isIceDamage(DamageSource source) {
        // Check common ice-related damage types
        return source.is(TensuraDamageTypes.ICE_ELEMENTAL) ||
                source.is(TensuraDamageTypes.ICE_BREATH) ;
    }

}
