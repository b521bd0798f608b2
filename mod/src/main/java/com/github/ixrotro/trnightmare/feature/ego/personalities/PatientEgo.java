/*
 * Rewards this ego for elapsed time, for standing still while sneaking, for nearby young mobs
 * growing up and for frost kills, and punishes baby kills and death with animosity. onTick counts
 * each call as a fixed 100 ticks and keeps its counters in the instance tag. It grants admiration
 * for each full survival interval and satisfies the endurance, stillness and growth desires. It
 * then marks the instance dirty once. onDeath zeroes the survival and endurance counters and drops
 * the baby-mob record, so those restart after death, while the stillness counter and last position
 * are kept.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PatientEgo extends Ego {
    /**
     * Each onTick call advances every counter by this amount, so the counters track real time only
     * if onTick runs once per 100 ticks.
     */
    private static final long TICKS_PER_CALL = 100;
    /**
     * 20 * 60 * 20 = 24000 ticks, which is twenty minutes at 20 ticks per second, computed in int
     * and widened to long.
     */
    private static final long PATIENT_ADMIRATION_INTERVAL_TICKS = 20 * 60 * 20;
    private static final long ENDURANCE_INTERVAL_TICKS = 20L * 60 * 20;
    /**
     * 600 ticks, or six consecutive still calls at 100 ticks each.
     */
    private static final int STILLNESS_TICKS = 30 * 20;
    private static final String TAG_SURVIVAL_TICKS = "patientSurvivalTicks";
    private static final String TAG_ENDURANCE_TICKS = "patientEnduranceTicks";
    private static final String TAG_STILL_TICKS = "patientStillTicks";
    private static final String TAG_LAST_POS = "patientLastPos";
    private static final String TAG_BABY_MOB_STATES = "patientBabyMobStates";
    /**
     * Read once from the registry when the class loads.
     */
    public static final NightmarePersonalityConfig.Patient CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Patient;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity) {
        super.onTick(egoInstance, master, entity);

        var tag = egoInstance.getOrCreateTag();

        // Patient Admiration
        long survival = tag.getLong(TAG_SURVIVAL_TICKS) + TICKS_PER_CALL;
        // Integer division gives one admiration per whole interval and the modulo carries the
        // overshoot, e.g. 23950 + 100 = 24050 grants 1 and keeps 50.
        if (survival >= PATIENT_ADMIRATION_INTERVAL_TICKS) {
            egoInstance.gainAdmiration((int)(survival / PATIENT_ADMIRATION_INTERVAL_TICKS));
            survival %= PATIENT_ADMIRATION_INTERVAL_TICKS;
        }
        tag.putLong(TAG_SURVIVAL_TICKS, survival);

        // Desires
        long endurance = tag.getLong(TAG_ENDURANCE_TICKS) + TICKS_PER_CALL;
        // Unlike survival, the overshoot is dropped here, so ENDURANCE fires on every 240th call.
        if (endurance >= ENDURANCE_INTERVAL_TICKS) {
            endurance = 0;
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.ENDURANCE);
        }
        tag.putLong(TAG_ENDURANCE_TICKS, endurance);

        var pos = entity.position();
        // x and z are scaled by 4 and floored, so moving within one quarter-block cell keeps the
        // same key, and height is ignored.
        long posKey = Double.doubleToLongBits(Math.floor(pos.x * 4)) * 31 + Double.doubleToLongBits(Math.floor(pos.z * 4));
        // The first call after moving only records the new key, so stillness counting starts on
        // the following call.
        boolean isStill = entity.isShiftKeyDown() && tag.getLong(TAG_LAST_POS) == posKey;
        // Any call that is not still resets the count to zero.
        int stillTicks = isStill ? tag.getInt(TAG_STILL_TICKS) + (int) TICKS_PER_CALL : 0;
        if (stillTicks >= STILLNESS_TICKS) {
            stillTicks = 0;
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.STILLNESS);
        }
        tag.putInt(TAG_STILL_TICKS, stillTicks);
        // The key is stored on every call, so each comparison is against the previous call.
        tag.putLong(TAG_LAST_POS, posKey);

        // Only mobs currently young are stored, as UUID to true; getBoolean reads unknown UUIDs as
        // false. The record is rebuilt on each call, so a mob that is out of range or dead when it
        // grows up earns nothing.
        var previousStates = tag.getCompound(TAG_BABY_MOB_STATES);
        var nextStates = new CompoundTag();
        // This searches the entity's box grown by 64 blocks on every side, for living AgeableMob
        // instances only.
        for (AgeableMob mob : entity.level().getEntitiesOfClass(AgeableMob.class, entity.getBoundingBox().inflate(64.0), LivingEntity::isAlive)) {
            String key = mob.getUUID().toString();
            boolean wasBaby = previousStates.getBoolean(key);
            boolean isBaby = mob.isBaby();
            // Growth counts only a baby-to-adult change seen across two consecutive calls, and it
            // gives +1 admiration plus GROWTH.
            if (wasBaby && !isBaby) {
                egoInstance.gainAdmiration(1);
                EgoDesires.satisfy(egoInstance, entity, EgoDesires.GROWTH);
            }
            if (isBaby) nextStates.putBoolean(key, true);
        }
        tag.put(TAG_BABY_MOB_STATES, nextStates);

        egoInstance.markDirty();
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance master, DamageSource damageSource, LivingEntity target, LivingEntity entity) {
        // Killing any baby adds 3 animosity, and the hook still returns true.
        if (target.isBaby()) {
            egoInstance.gainAnimosity(3);
        }
        if (isIceDamage(damageSource)) {
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.FROST);
        }
        return true;
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance master, DamageSource source, LivingEntity entity) {
        // Each death adds 5 animosity before the counters are cleared.
        egoInstance.gainAnimosity(5);

        egoInstance.getOrCreateTag().putLong(TAG_SURVIVAL_TICKS, 0);
        egoInstance.getOrCreateTag().putLong(TAG_ENDURANCE_TICKS, 0);
        egoInstance.getOrCreateTag().remove(TAG_BABY_MOB_STATES);
        egoInstance.markDirty();
        return true;
    }

    private boolean isIceDamage(DamageSource source){
        return source.is(TensuraDamageTypes.ICE_ELEMENTAL) || source.is(TensuraDamageTypes.ICE_BREATH);
    }
}
