package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Grants the Book passive on the server: every registered aspectual skill the holder doesn't own yet is learned,
 * and all recipes are awarded to players. Redone whenever the number of known aspectual skills changes.
 */
final class BookPassiveHelper {

    /**
     * Set only after a full grant pass. If learning throws partway, the flag stays unset and the
     * next call retries.
     */
    private static final String BOOK_CREATION_GRANTED = "tk_book_creation_granted";
    /** Stores the aspectual count seen last run; the grant is redone only when it changes. */
    private static final String BOOK_CREATION_COUNT = "tk_book_creation_count";

    /** Aspectual-skill count sampled on first check, then cached. */
    private static int aspectualCount = -1;

    private BookPassiveHelper() {}

    /**
     * The -1 sentinel means "not counted yet". The count is taken once and kept for the life of
     * the process, so later registry changes are not seen until restart.
     */
    private static int aspectualCount() {
        if (aspectualCount < 0) {
            int c = 0;
            for (ManasSkill s : ManasSkillRegistryCompat.registeredSkills()) {
                if (s instanceof AspectualMagic) c++;
            }
            aspectualCount = c;
        }
        return aspectualCount;
    }

    static void ensureCreationGranted(ManasSkillInstance instance, LivingEntity owner) {
        // Runs only on the server and only while mastery is non-negative.
        if (owner.level().isClientSide() || instance.getMastery() < 0) return;
        int count = aspectualCount();
        // Nothing to do while already granted and the aspectual count is unchanged.
        if (instance.getOrCreateTag().getBoolean(BOOK_CREATION_GRANTED)
                && instance.getOrCreateTag().getInt(BOOK_CREATION_COUNT) == count) return;

        // Grant any aspectual skill the holder doesn't own yet, flagged as free of magicule cost.
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            if (!(skill instanceof AspectualMagic)) continue;
            // Already-owned skills are skipped, so their existing instances and tags are never
            // replaced.
            if (SkillAPI.getSkillsFrom(owner).getSkill(skill).isPresent()) continue;
            TensuraSkillInstance granted = new TensuraSkillInstance(skill);
            granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            // Each granted skill takes this Book instance's remove time.
            SkillHelper.learnSkill(owner, granted, instance.getRemoveTime());
        }

        if (owner instanceof ServerPlayer player) {
            // Every server recipe is awarded again each time the grant reruns.
            player.awardRecipes(player.server.getRecipeManager().getRecipes());
        }

        instance.getOrCreateTag().putBoolean(BOOK_CREATION_GRANTED, true);
        instance.getOrCreateTag().putInt(BOOK_CREATION_COUNT, count);
        instance.markDirty();
    }
}
