/*
 * Satisfies desires when the entity kills hostile mobs, lands hits of at least 40 damage, or takes
 * a hit that leaves it alive at 30% of max health or less. Heavy hits also grant admiration. Every
 * hook returns true in all cases.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public class SadisticEgo extends Ego {
    public static final NightmarePersonalityConfig.Sadistic CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Sadistic;
    /**
     * Compared with >=, so a hit of exactly 40 counts.
     */
    private static final float BRUTAL_DAMAGE = 40f;
    /**
     * Fraction of max health, used as the inclusive upper limit for ON_THE_EDGE.
     */
    private static final float EDGE_HEALTH = 0.3f;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity target, LivingEntity entity) {
        // Enemy is the Minecraft marker interface for hostile mobs, so passive victims give
        // nothing.
        if (target instanceof Enemy) {
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.BLOODLUST);
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> damageAmount) {
        // An empty damage amount is skipped, and only the amount carried into this hook is
        // checked.
        if (damageAmount.isPresent() && damageAmount.get() >= BRUTAL_DAMAGE) {
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.BRUTAL_BLOW);
            egoInstance.gainAdmiration(entity);
        }
        return true;
    }

    @Override
    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance master, DamageSource source, LivingEntity entity, Changeable<Float> damageAmount) {
        if (damageAmount.isPresent()) {
            // Remaining health is estimated as current health minus the incoming amount. With max
            // 20 and health 10, a hit of 5 leaves 5 ≤ 6 and triggers, while a hit of 10 leaves 0
            // and does not.
            float healthAfter = entity.getHealth() - damageAmount.get();
            if (healthAfter > 0 && healthAfter <= entity.getMaxHealth() * EDGE_HEALTH) {
                EgoDesires.satisfy(egoInstance, entity, EgoDesires.ON_THE_EDGE);
            }
        }
        return true;
    }
}
