/*
 * An ego personality that rewards holding a guard. When the ego instance's tag has
 * castleGuardActive set and the paired skill is a unique Skill, each tick (after the base tick
 * logic) grants admiration and one social point. In that same state, each hit taken is cut to 80%
 * and also grants admiration.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.virtues;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DominatorEgo extends Ego {
    /**
     * Read once when the class loads, from the registry's Default section, and shared by every
     * instance; DefaultConfig hands back this same object.
     */
    public static final NightmarePersonalityConfig.DefaultEgo CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Default;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onTick(EgoInstance instance, @Nullable ManasSkillInstance manasSkill, LivingEntity livingEntity) {
        super.onTick(instance, manasSkill, livingEntity);
        if (manasSkill != null && manasSkill.getSkill() instanceof Skill orig && orig.getType() == Skill.SkillType.UNIQUE &&
                instance.getOrCreateTag().getBoolean("castleGuardActive")) {
            // Gain admiration while guarding
            instance.gainAdmiration(livingEntity);
            instance.increaseSocialPoints(1);
        }
    }

    @Override
    public boolean onDamageTaken(EgoInstance instance, ManasSkillInstance manasSkill, DamageSource source, LivingEntity livingEntity, Changeable<Float> amount) {
        if (manasSkill != null && manasSkill.getSkill() instanceof Skill orig && orig.getType() == Skill.SkillType.UNIQUE &&
                instance.getOrCreateTag().getBoolean("castleGuardActive")) {
            // Keeps 80% of the incoming amount, so a 10-point hit becomes 8.
            amount.set(amount.get() * 0.80f);
            instance.gainAdmiration(livingEntity);
        }
        // Returns true on every path, whether or not the reduction was applied.
        return true;
    }
}
