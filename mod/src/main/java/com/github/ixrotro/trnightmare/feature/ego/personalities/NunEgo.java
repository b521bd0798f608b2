package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;

/**
 * Nun personality. It grows through rest and prayer and resents the killing of innocents; its stage (the
 * ego's development) unlocks the holy boosts of Prayer, Saint and Metatron.
 */
public class NunEgo extends Ego {

    public static final NightmarePersonalityConfig.Nun CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Nun;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() { return CONFIG; }

    /** Whether {@code owner} carries a Nun ego developed to at least {@code stage}. */
    public static boolean hasNunStage(LivingEntity owner, int stage) {
        for (EgoInstance ego : EgoAPI.getFrom(owner).getEgos()) {
            if (ego.getEgo() instanceof NunEgo && ego.getEgo().developmentThreshold(ego, owner) >= stage) return true;
        }
        return false;
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        super.onKill(egoInstance, instance, source, killed, user);
        // Innocents: villagers and babies.
        if (killed instanceof AbstractVillager || killed.isBaby()) egoInstance.gainAnimosity(user);
        return true;
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
        egoInstance.gainAdmiration(user);
    }
}
