/*
 * Gathers a one-off, read-only snapshot of a living entity for the leader command menu and packs
 * it into a LeaderCommandMenu.Profile. The snapshot covers existence energies and their maxima,
 * combat attributes, per-job XP, lifetime work counts per category and the learned skills, flagged
 * by whether they boost the current job. It also includes lineage, the role key and a buff
 * description for the effective job. Nothing is written back to the entity.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Builds the read-only profile shown in the leader command menu. */
public final class LeaderProfiles {
    private static final int MAX_SKILLS = 48;

    private LeaderProfiles() {
    }

    public static LeaderCommandMenu.Profile of(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Without existence storage, the name is null and EP, magicules and aura are 0, so the
        // profile reports no custom name.
        String name = existence == null ? null : existence.getName();
        double ep = existence == null ? 0.0 : existence.getEP();
        double magicule = existence == null ? 0.0 : existence.getMagicule();
        double aura = existence == null ? 0.0 : existence.getAura();

        // Both arrays are indexed by enum ordinal, so whatever reads the profile must use the same
        // order of LeaderJob and LeaderWorkLog.Category.
        int[] jobXp = new int[LeaderJob.values().length];
        for (LeaderJob job : LeaderJob.values()) {
            jobXp[job.ordinal()] = LeaderJobExperience.getXp(entity, job);
        }
        int[] lifetime = new int[LeaderWorkLog.Category.values().length];
        for (LeaderWorkLog.Category category : LeaderWorkLog.Category.values()) {
            lifetime[category.ordinal()] = LeaderWorkLog.lifetimeCount(entity, category);
        }
        LeaderJob currentJob = LeaderJobAssignmentHelper.getAssignedJob(entity);

        List<LeaderCommandMenu.SkillLine> skills = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // The cap is applied in learned-skill order before sorting, so a job-boosting skill
            // beyond the 48th never appears, even though boosters sort first.
            if (skills.size() >= MAX_SKILLS) break;
            String type = instance.getSkill() instanceof Skill tensuraSkill && tensuraSkill.getType() != null
                    ? tensuraSkill.getType().name() : "OTHER";
            // The divisor is at least 1, so a max mastery of 0 cannot divide by zero, and the
            // result is clamped to 0..1. For example, mastery 150 over a max of 100 shows as 1.0.
            float mastery = (float) Math.max(0.0, Math.min(1.0,
                    instance.getMastery() / Math.max(1, instance.getMaxMastery())));
            // The boost flag is false for every skill when no job is assigned, because boostsJob
            // is only asked about the current job.
            skills.add(new LeaderCommandMenu.SkillLine(
                    instance.getSkillId().toString(),
                    type,
                    mastery,
                    instance.isMastered(entity),
                    instance.isTemporarySkill(),
                    currentJob != null && LeaderProgression.boostsJob(instance, currentJob)));
        }
        // Job-boosting skills first, then by type and id.
        skills.sort(Comparator.comparing((LeaderCommandMenu.SkillLine skill) -> !skill.boosts())
                .thenComparing(LeaderCommandMenu.SkillLine::type)
                .thenComparing(LeaderCommandMenu.SkillLine::id));

        // Skills arrive with boosters first because the sort key is the negated flag and false
        // orders before true. The name flag is true only for a non-null, non-blank name.
        return new LeaderCommandMenu.Profile(entity.getId(), entity.getHealth(), entity.getMaxHealth(),
                (float) ep, (float) EnergyHelper.getMaxEP(entity),
                (float) magicule, (float) EnergyHelper.getMaxMagicule(entity),
                (float) aura, (float) EnergyHelper.getMaxAura(entity),
                attribute(entity, Attributes.ATTACK_DAMAGE), entity.getArmorValue(),
                attribute(entity, Attributes.MOVEMENT_SPEED), name != null && !name.isBlank(),
                jobXp, lifetime, LeaderLineage.generation(entity), LeaderLineage.parents(entity), skills,
                SubordinateRoles.of(entity).key(),
                SubordinateBuffs.describe(entity, WorkingConditions.effectiveJob(entity)));
    }

    /**
     * Returns 0 when the entity has no such attribute, for example a mob without attack damage.
     */
    private static float attribute(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0F : (float) instance.getValue();
    }
}
