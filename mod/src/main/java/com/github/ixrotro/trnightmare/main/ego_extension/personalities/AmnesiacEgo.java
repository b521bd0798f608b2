/*
 * Defines an ego personality whose mood depends on where the owner's skills came from. Learning a
 * temporary skill earns admiration and learning any other skill raises social points. On each tick
 * the owner's learned skills are scanned, and animosity is gained whenever none of them qualifies.
 * Which skills qualify depends on whether the ego has a name.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class AmnesiacEgo extends Ego {
    public static final NightmarePersonalityConfig.Amnesiac CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Amnesiac;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance learned, LivingEntity user) {
        super.onLearnSkill(egoInstance, learned, user);
        // Each learned skill triggers exactly one of the two gains: temporary skills give
        // admiration, and every other skill adds social points.
        if(learned.isTemporarySkill()){
             egoInstance.gainAdmiration(user);
        } else {
            egoInstance.increaseSocialPoints();
        }
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        // A named ego is satisfied by any skill whose tag has either imprint boolean set. An
        // unnamed ego needs a skill that isCreatedByOwnSkill accepts.
        var condition = egoInstance.hasName()
                ? SkillAPI.getSkillsFrom(user).getLearnedSkills().stream().anyMatch(learnedSkill ->
                        learnedSkill.getOrCreateTag().getBoolean("trnightmare_directive_ego") ||
                                learnedSkill.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                : SkillAPI.getSkillsFrom(user).getLearnedSkills().stream().anyMatch(AmnesiacEgo::isCreatedByOwnSkill);
        // Animosity is added on every tick that no qualifying skill is found, not just once.
        if(!condition){
            egoInstance.gainAnimosity(user);
        }
    }

    /**
     * Matches when the astral helper reports the skill as astral-created, or when the Creator
     * string in its tag equals the Akashic skill id in text form.
     */
    private static boolean isCreatedByOwnSkill(ManasSkillInstance instance) {
        String creator = instance.getOrCreateTag().getString("Creator");
        return AstralLightHelper.isAstralCreated(instance)
                || creator.equals(AkashicRecordsHelper.AKASHIC_SKILL_ID.toString());
    }
}
