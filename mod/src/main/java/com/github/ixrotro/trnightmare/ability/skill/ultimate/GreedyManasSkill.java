/*
 * Links the Greed personality to Mammon as its base skill, and feeds Mammon's desire pool from the
 * companion's bonus tick. The companion instance's tag stores the game time of the last
 * generation, and this throttles the bonus to one point per 200 ticks. mergeLegacyPools moves any
 * older desire counters kept on the companion into Mammon and removes those keys.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Manas — Greed body, Mammon base.
 *
 * Adds ONE desire point to Mammon's pool every 10s (200 ticks) while the bonus ticks.
 */
public class GreedyManasSkill extends ManasCompanionSkill {

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/greed_manas.png");

    /**
     * These are older tag keys that hold desire counts; they are read only when merging into
     * Mammon.
     */
    private static final String LEGACY_DESIRE = "desire_points";
    private static final String LEGACY_MANAS_DESIRE = "greedy_manas_desire_points";
    private static final String TAG_LAST_DESIRE_GEN = "greedy_manas_desire_generation";
    private static final int DESIRE_GENERATION_INTERVAL_TICKS = 200; // 1 pt / 10s

    @Override
    protected ResourceLocation egoId() { return PersonalityRegistry.GREED.getId(); }

    @Override
    protected ResourceLocation[] baseSkillIds() { return new ResourceLocation[]{UltimateSkills.MAMMON.getId()}; }

    @Override
    public ResourceLocation getSkillIcon() { return SKILL_ICON; }

    @Override
    protected void tickBonus(ManasSkillInstance manasInstance, LivingEntity performer, ManasSkillInstance base) {
        CompoundTag tag = manasInstance.getOrCreateTag();
        long now = performer.level().getGameTime();
        long lastGen = tag.getLong(TAG_LAST_DESIRE_GEN);
        // The first tick with no stored time generates at once. After that, with a last time of
        // 1000, a tick at 1150 is skipped (150 < 200) and a tick at 1200 generates.
        if (tag.contains(TAG_LAST_DESIRE_GEN)
                && (now - lastGen) < DESIRE_GENERATION_INTERVAL_TICKS) return;
        tag.putLong(TAG_LAST_DESIRE_GEN, now);
        // The instance is marked dirty because its tag changed, so the new timestamp is saved and
        // synced along with it.
        manasInstance.markDirty();
        MammonSkill.addDesire(base, 1);
    }

    /** Folds the legacy desire pools into Mammon's and clears the old tag keys. */
    @Override
    protected void mergeLegacyPools(CompoundTag companion, ManasSkillInstance base) {
        // Missing keys read as 0, so counts of 3 and 4 merge as 7, and a pool with neither key
        // adds nothing.
        int pooled = companion.getInt(LEGACY_DESIRE) + companion.getInt(LEGACY_MANAS_DESIRE);
        if (pooled > 0) MammonSkill.addDesire(base, pooled);
        companion.remove(LEGACY_DESIRE);
        companion.remove(LEGACY_MANAS_DESIRE);
        // Removing the timestamp resets the throttle, so the next tickBonus generates a point
        // straight away.
        companion.remove(TAG_LAST_DESIRE_GEN);
    }
}
