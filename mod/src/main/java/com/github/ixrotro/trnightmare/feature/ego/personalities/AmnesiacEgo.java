/*
 * Reacts to an entity's skill events for the Amnesiac personality: learning a temporary skill
 * earns admiration, and learning any other skill satisfies Memories. Each tick it checks whether a
 * wanted skill is learned and adds animosity when none is. It also counts self-created skills so
 * that each new one satisfies Creation. The running count is kept in the ego instance's tag
 * between ticks, so the first tick only sets a baseline and gives no reward.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class AmnesiacEgo extends Ego {
    private static final String TAG_CREATED_SKILLS = "amnesiacCreatedSkills";

    public static final NightmarePersonalityConfig.Amnesiac CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Amnesiac;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(egoInstance, instance, entity);
        if (instance.isTemporarySkill()) {
            egoInstance.gainAdmiration(entity);
        } else {
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.MEMORIES);
        }
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(egoInstance, instance, entity);
        // A named ego wants a directive or imprinted skill; an unnamed one wants a skill it created itself
        boolean satisfied = egoInstance.hasName()
                ? SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(skill -> skill.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                        || skill.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                : SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(AmnesiacEgo::isCreatedByOwnSkill);
        if (!satisfied) egoInstance.gainAnimosity(entity);

        int created = (int) SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(AmnesiacEgo::isCreatedByOwnSkill).count();
        int previous = egoInstance.getOrCreateTag().getInt(TAG_CREATED_SKILLS);
        // The contains check stops the first tick from rewarding skills that already existed:
        // getInt gives 0 for a missing key, so without it an entity with 3 such skills would gain
        // Creation for all 3. Example: stored 2, now 5, so Creation is satisfied with social()
        // times 3.
        if (egoInstance.getOrCreateTag().contains(TAG_CREATED_SKILLS) && created > previous) {
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.CREATION,
                    EgoDesires.CREATION.social() * (created - previous));
        }
        // A drop in the count is stored too, with no reward, so a skill that is forgotten and
        // created again is rewarded again later; markDirty runs only when the tag changes.
        if (created != previous || !egoInstance.getOrCreateTag().contains(TAG_CREATED_SKILLS)) {
            egoInstance.getOrCreateTag().putInt(TAG_CREATED_SKILLS, created);
            egoInstance.markDirty();
        }
    }

    private static boolean isCreatedByOwnSkill(ManasSkillInstance skill) {
        CompoundTag tag = skill.getOrCreateTag();
        // An absent Creator key yields an empty string, which matches no id, so only the astral
        // check can then succeed.
        String creator = tag.getString("Creator");
        return AstralLightHelper.isAstralCreated(skill)
                || creator.equals(AkashicRecordsHelper.AKASHIC_SKILL_ID.toString());
    }
}
