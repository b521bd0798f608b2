/*
 * Saves the owner from one lethal hit while the Gabriel companion bonus is active, on the server
 * only. A hit at or above current health is zeroed, and a time-stop field is started around the
 * owner for 30 seconds. The end of that window is stored as game time in the skill instance tag
 * and doubles as the cooldown. Returning false on the saved hit, where every other path returns
 * true, marks it as stopped.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class PatientManasSkill extends ManasCompanionSkill {

    private static final String TAG_TIME_SAVE_UNTIL = "trnightmare_patient_manas_time_save_until";
    /**
     * 600 ticks at 20 ticks per second; used both for the field length and for the cooldown.
     */
    private static final int TIME_SAVE_DURATION_TICKS = 30 * 20;
    /**
     * The box spans the centre block plus 16 on each side, 33 blocks per axis.
     */
    private static final int FIELD_HALF_WIDTH = 16;   // 33^3 box

    @Override
    protected ResourceLocation egoId() { return PersonalityRegistry.PATIENT.getId(); }

    @Override
    protected ResourceLocation[] baseSkillIds() {
        return new ResourceLocation[]{ UltimateSkills.GABRIEL.getId() };
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Only in bonus mode, and only against a hit that would be lethal.
        if (owner.level().isClientSide() || !isBonusActive(owner)) return true;
        // Health equal to the hit still counts as lethal: 8 health against 8 damage is saved, 8.5
        // health is not.
        if (amount.get() <= 0 || owner.getHealth() > amount.get()) return true;

        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so the first save is always available.
        long until = tag.getLong(TAG_TIME_SAVE_UNTIL);
        // The cooldown equals the field duration, so another save becomes possible only once the
        // current field's window has passed.
        if (owner.level().getGameTime() < until) {
            return true;
        }

        if (!(owner.level() instanceof ServerLevel level)) {
            return true;
        }

        amount.set(0.0f);
        tag.putLong(TAG_TIME_SAVE_UNTIL, owner.level().getGameTime() + TIME_SAVE_DURATION_TICKS);
        instance.markDirty();

        // Freeze the area around the owner for the save duration.
        TimestopHandler
                .fieldPulse(level, owner, owner.blockPosition(), FIELD_HALF_WIDTH, TIME_SAVE_DURATION_TICKS)
                .followCaster(TimestopHandler.followsCaster())
                .start();
        return false;
    }
}
