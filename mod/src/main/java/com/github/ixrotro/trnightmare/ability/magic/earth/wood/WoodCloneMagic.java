/*
 * Raises a WoodCloneEntity for the caster through WoodCloneEntity.raise, using the WoodClone
 * config section for cast time, cost and cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.entity.wood.WoodCloneEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class WoodCloneMagic extends AbstractWoodMagic {
    public WoodCloneMagic() {
        super("wood_clone");
    }

    private static NightmareWoodMagicConfig.WoodClone cfg() {
        return config().WoodClone;
    }

    @Override
    protected int castTicks() {
        return cfg().castTicks;
    }

    @Override
    protected double cost() {
        return cfg().magiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 2.0F;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The cast succeeds only when raise returns an entity. A null result reports the cast as
        // failed.
        return WoodCloneEntity.raise(entity, cfg()) != null;
    }
}
