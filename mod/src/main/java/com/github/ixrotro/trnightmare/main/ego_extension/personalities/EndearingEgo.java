/*
 * Defines an affectionate ego that reacts each tick to nearby allies. Each living ally within
 * fifteen blocks gets a separate chance to add animosity. Being alone gives one chance at
 * admiration instead, and sleeping always adds admiration.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class EndearingEgo extends Ego {
    public static final NightmarePersonalityConfig.Endearing CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Endearing;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Endearing;
    }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        // The box grows by 15 in every direction. The user itself, dead entities and non-allies
        // are filtered out.
        List<LivingEntity> list = user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(15), (entity) -> {
            return !entity.is(user) && entity.isAlive() && entity.isAlliedTo(user);
        });
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                // A roll passes when the random float in [0, 1) is at most jealousyChance / 100.
                // Each ally rolls once, so three allies can cause up to three gains, each sized by
                // the ego's current threshold.
                if (!(user.getRandom().nextFloat() > CONFIG.jealousyChance / 100)) {
                    egoInstance.gainAnimosity(egoThreshold(egoInstance, user));
                }
            }
        } else {
            // The admiration roll uses the same chance but happens only once, and only when no
            // ally is near.
            if (!(user.getRandom().nextFloat() > CONFIG.jealousyChance / 100)) {
                egoInstance.gainAdmiration();
            }
        }
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        egoInstance.gainAdmiration(user);
    }
}
