/*
 * Defines the neutral ego, which uses the neutral config section and inherits every other hook
 * from the base ego, except that sleeping adds admiration.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public class NeutralEgo extends Ego {
    public static final NightmarePersonalityConfig.Neutral CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Neutral;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    /**
     * Base sleep handling is replaced rather than extended, because super is not called.
     */
    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        egoInstance.gainAdmiration(user);
    }
}
