/*
 * Turns BlackStormMagic into Ruin Tempest by overriding its config, visual effect, translation key
 * and grief flags. Learning is further limited to entities that hold the Veldora skill and at
 * least one of Law Manipulation, Faust or Nyarlathotep. Both checks read the entity's skill
 * storage through SkillAPI.
 */
package com.github.ixrotro.trnightmare.ability.magic.truedragon.storm;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/** The Ruin Tempest — a Black Storm variant. Learnable only with Veldora plus Law Manipulation,
 *  Faust or Nyarlathotep. */
public class RuinTempestMagic extends BlackStormMagic {

    /**
     * Returned by the griefFlags() override in place of the parent's value.
     */
    private static final int GRIEF_FULL = 15;

    /**
     * Resolved by id at check time, because this skill is looked up through the registry rather
     * than a registered constant.
     */
    private static final ResourceLocation LAW_MANIPULATION =
            ResourceLocation.fromNamespaceAndPath("tensura", "law_manipulation");

    public static boolean hasVeldora(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.VELDORA_LORD_OF_STORMS.get()).isPresent();
    }

    /** Requires Veldora, and Law Manipulation or Faust or Nyarlathotep. */
    public static boolean meetsRequirements(LivingEntity entity) {
        // Without Veldora the check stops here, before any other skill is looked up.
        if (!hasVeldora(entity)) return false;
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        ManasSkill law = SkillAPI.getSkillRegistry().get(LAW_MANIPULATION);
        // If the registry has no entry for the id, law is null and only Faust or Nyarlathotep can
        // satisfy the rule.
        return (law != null && skills.getSkill(law).isPresent())
                || skills.getSkill(UltimateSkills.FAUST.get()).isPresent()
                || skills.getSkill(UltimateSkills.NYARLATHOTEP.get()).isPresent();
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's learn rule and the skill requirements must both pass.
        return super.canLearnSkill(instance, entity) && meetsRequirements(entity);
    }

    @Override protected NightmareTrueDragonMagicConfig.BlackStorm cfg() {
        return NightmareTrueDragonMagicConfig.get().Storm.RuinTempest;
    }
    @Override protected Holder<MobEffect> visualEffect() { return NightmareMobEffects.RUIN_TEMPEST; }
    @Override protected int griefFlags() { return GRIEF_FULL; }
    @Override protected String translationKey() { return "ruin_tempest"; }
}
