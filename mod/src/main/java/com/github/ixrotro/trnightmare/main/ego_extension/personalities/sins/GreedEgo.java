/*
 * Gives the greed personality its reactions. Taming turns the tamed creature's EP into social
 * points or, for weak non-player tames, into permanent ownership, and every tame adds admiration.
 * Each tick, a desire value is read from the skill tag or, for players with a unique skill, from
 * their villager trade count. Every CONFIG.waitTime ticks this desire is compared with the stored
 * one. An unchanged desire adds animosity that grows with the elapsed wait, while a changed desire
 * is stored and the wait counter restarts.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class GreedEgo extends Ego {
    /**
     * Greed section of the unique skill config, used here only for playerTradeControl, the divisor
     * that turns villager trades into desire.
     */
    public static final UniqueSkillConfig.Greed CONFIGSKI = ConfigRegistry.getConfig(UniqueSkillConfig.class).Greed;

    public static final NightmarePersonalityConfig.Greed CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Greed;
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
        // Permanent tames add social points equal to the tame's base max EP over socialRatio, for
        // example 10000 / 1000 = 10.
        if(permanent){
            egoInstance.increaseSocialPoints((int)Math.round(EnergyHelper.getBaseMaxEP(tamed)/CONFIG.socialRatio));
        } else {
            if(!(tamed instanceof Player)){
                if(egoThreshold(egoInstance, user) >= 1){
                    // weak enough non-player tames become permanently owned
                    if(EnergyHelper.getBaseMaxEP(tamed) <= EnergyHelper.getBaseMaxEP(user)*CONFIG.permPercentage){
                        IExistence existence = TensuraStorages.getExistenceFrom(tamed);
                        // With a permPercentage of 0.1 and a user base max EP of 100000, tames of
                        // 10000 or less qualify. Admiration is gained only when the owner actually
                        // changes, so re-taming a creature the user already owns adds none here.
                        if(!Objects.equals(existence.getPermanentOwner(), user.getUUID())){
                            existence.setPermanentOwner(user.getUUID());
                            egoInstance.gainAdmiration(user);
                        }
                    }
                }
            }
        }
        // This line is reached on every path, so each tame adds admiration at least once.
        egoInstance.gainAdmiration();
    }


    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        // Without a skill instance, the tick returns before the wait counter advances, so the
        // counter is frozen.
        if(instance == null){return;}
        int desire = instance.getOrCreateTag().getInt("targetDesire");
        if(user instanceof ServerPlayer player && instance.getSkill() instanceof Skill skiru){
            if(skiru.getType() == Skill.SkillType.UNIQUE){
                // Integer division: 35 trades with a playerTradeControl of 10 give a desire of 3,
                // which replaces the tag value.
                desire = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER))/CONFIGSKI.playerTradeControl;
            }
        }
        egoInstance.getOrCreateTag().putInt("waitTime", egoInstance.getOrCreateTag().getInt("waitTime") + 1);
        // unchanged desire over a wait period breeds animosity
        if(egoInstance.getOrCreateTag().getInt("waitTime") % CONFIG.waitTime == 0 && egoInstance.getOrCreateTag().getInt("waitTime") > 0){
            if(desire == egoInstance.getOrCreateTag().getInt("desire")) {
                // waitTime is not reset on this path, so the penalty grows. With waitTime 100,
                // desireLoss 50 and animosityGain 2, an unchanged desire costs 4 at tick 100 and 8
                // at tick 200.
                egoInstance.gainAnimosity(((egoInstance.getOrCreateTag().getInt("waitTime") / CONFIG.desireLoss) * DefaultConfig().animosityGain()));
            } else {
                egoInstance.getOrCreateTag().putInt("desire", desire);
                egoInstance.getOrCreateTag().putInt("waitTime", 0);
            }
        }
    }


    /**
     * The remaining overrides only delegate to Ego for kills, death, subordinate death, sleep,
     * respawn and weather.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        return super.onKill(egoInstance, instance, source, killed, user);
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return super.onDeath(egoInstance, instance, source, user);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(egoInstance, instance, source, subordinate);
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
    }
    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onRespawn(egoInstance, instance, user);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(egoInstance, instance, user, level);
    }
}
