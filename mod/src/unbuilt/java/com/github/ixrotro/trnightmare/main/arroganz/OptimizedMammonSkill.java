/*
 * Implements an ultimate area skill that, for 2000 magicules, tries to kill nearby entities whose
 * EP is below 60% of the user's. The user is then rewarded by how many of those damage calls
 * succeed: a STRENGTHEN effect scaled by that count, a sound and a cooldown. All of this happens
 * in one pass inside onPressed.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class OptimizedMammonSkill extends Skill {
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("arroganz", "textures/skill/optmam.png");
    }
    public OptimizedMammonSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public void onPressed(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        if (SkillHelper.outOfMagicule(livingEntity, 2000)) return;

        Level level = livingEntity.m_9236_();
        double radius = 25.0;
        double userEP = TensuraEPCapability.getEP(livingEntity);
        // The search area is the user's bounding box grown by 25 on every side, so it is a box
        // rather than a sphere, and its corners reach further than 25.
        AABB range = livingEntity.m_20191_().m_82400_(radius);
        // Candidates are entities for which m_7307_ with the user is false and m_6084_ is true.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, range, e -> !e.m_7307_(livingEntity) && e.m_6084_());

        int killCount = 0;

        for (LivingEntity target : targets) {
            double targetEP = TensuraEPCapability.getEP(target);
            // Targets at 60% of the user's EP or above are skipped: with user EP 1000, a target at
            // 600 is spared and one at 599 is attacked.
            if (targetEP >= userEP * 0.6) continue;

            if (target instanceof Player player && player.m_150110_().f_35934_) continue; // skip invulnerable players

            // Only a true return from the Float.MAX_VALUE deathWish damage call counts as a kill
            // and spawns black lightning particles.
            boolean killed = target.m_6469_(TensuraDamageSources.deathWish(livingEntity), Float.MAX_VALUE);
            if (killed) {
                killCount++;
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.BLACK_LIGHTNING_EFFECT.get(), 1);
            }
        }


        // Each kill adds 200 ticks and one amplifier level, so 3 kills give 600 ticks at amplifier
        // 2. With no kills there is no effect, sound or cooldown, even though the magicule check
        // has already run.
        if (killCount > 0) {
            int duration = 200 * killCount;
            int amplifier = killCount - 1;

            livingEntity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), duration, amplifier));

            level.m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(),
                    SoundEvents.f_12556_, SoundSource.PLAYERS, 1.0f, 0.7f);

            manasSkillInstance.setCoolDown(600);
        }
    }

}
