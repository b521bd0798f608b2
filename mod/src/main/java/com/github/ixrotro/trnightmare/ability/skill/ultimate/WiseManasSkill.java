/*
 * Companion skill with the WISDOM personality, linked to either of the two RAPHAEL base skills. On
 * each tick the companion base class runs, tickBonus waits for a game-time deadline stored in the
 * skill's tag, then gives one mastery point to a randomly chosen learned skill that is not itself
 * a companion. The next deadline is set 600 to 1200 ticks later. configureSource separately stores
 * the linked ultimate's id on a newly named instance.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class WiseManasSkill extends ManasCompanionSkill {
    private static final String TAG_NEXT_IDLE_WORK = "trnightmare_wise_next_idle_work";
    private static final int MIN_IDLE_WORK_TICKS = 600;
    private static final int MAX_IDLE_WORK_TICKS = 1200;
    /** Key (never merged into the base) naming the base skill this companion was named from. */
    private static final String TAG_SOURCE = "trnightmare_wise_manas_source";

    /** Records on a freshly named Wise Manas which base skill it came from. */
    public static void configureSource(ManasSkillInstance instance, LivingEntity entity) {
        // Does nothing for instances of any other skill, since the linked id comes from the
        // WiseManasSkill method.
        if (!(instance.getSkill() instanceof WiseManasSkill wise)) return;
        instance.getOrCreateTag().putString(TAG_SOURCE, wise.getLinkedUltimateSkillId(entity).toString());
        instance.markDirty();
    }

    @Override
    protected ResourceLocation egoId() {
        return PersonalityRegistry.WISDOM.getId();
    }

    @Override
    protected ResourceLocation[] baseSkillIds() {
        return new ResourceLocation[]{
                UltimateSkills.RAPHAEL_WISDOM.getId(),
                UltimateSkills.RAPHAEL_KNOWLEDGE.getId()
        };
    }

    @Override
    protected void tickBonus(final ManasSkillInstance instance, final LivingEntity entity, final ManasSkillInstance base) {
        final CompoundTag tag = instance.getOrCreateTag();
        final long now = entity.level().getGameTime();
        // A missing key reads as 0, so the first check after creation passes at once.
        if (now < tag.getLong(TAG_NEXT_IDLE_WORK)) {
            return;
        }

        final List<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(skill -> skill != null
                        && skill.getSkill() != null
                        && !(skill.getSkill() instanceof ManasCompanionSkill))
                .toList();
        // No deadline is written here, so an empty list is checked again on the next tick.
        if (learned.isEmpty()) {
            return;
        }

        final ManasSkillInstance chosen = learned.get(entity.getRandom().nextInt(learned.size()));
        chosen.addMasteryPoint(entity);
        // The upper bound is exclusive, so the delay lies between 600 and 1200 inclusive; at time
        // 5000 a roll of 900 sets the next deadline to 5900.
        tag.putLong(TAG_NEXT_IDLE_WORK, now + entity.getRandom().nextInt(MIN_IDLE_WORK_TICKS, MAX_IDLE_WORK_TICKS + 1));
        instance.markDirty();
    }
}
