/*
 * Implements a unique skill with two separate uses. A toggle keeps an auditory-sense effect
 * refreshed while it is active, and a press fires eight horizontal sound rays around the user that
 * damage entities near each point. canTick returns the toggled state, onToggleOn applies the
 * effect at once through onTick, and each tick reapplies a 200-tick instance. onToggleOff removes
 * the effect. The press path is independent of the toggle and is paced only by its 3-tick
 * cooldown.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class OptimizedMusicianSkill extends Skill {


    public OptimizedMusicianSkill() {
        super(SkillType.UNIQUE);

    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/optmusic.png");
    }


    @Override
    public double getObtainingEpCost() {
        return 1_500_000;
    }


    @Override
    public int getMaxMastery() {
        return 3500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        return manasSkillInstance.isToggled();
    }


    @Override
    public void onTick(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        // The three false flags make the instance not ambient, with its particles and icon hidden.
        livingEntity.m_7292_(new MobEffectInstance(TensuraMobEffects.AUDITORY_SENSE.get(), 200, 0, false, false, false));
    }


    @Override
    public void onToggleOn(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        onTick(manasSkillInstance, livingEntity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        livingEntity.m_21195_(TensuraMobEffects.AUDITORY_SENSE.get());
    }

    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, skill)) {
            return;
        }

        Level level = entity.f_19853_;

        // Mastery and the 3-tick cooldown are applied on every press that passes the magicule
        // check, before any target is hit.
        addMasteryPoint(skill, entity);
        skill.setCoolDown(3);

        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12210_, SoundSource.PLAYERS, 5.0f, 1.0f);

        int directions = 8;
        // The eight directions are 45 degrees apart: i = 2 gives 90 degrees, so dx is about 0 and
        // dz is 1.
        double angleStep = 360.0 / directions;

        for (int i = 0; i < directions; i++) {
            double angle = Math.toRadians(i * angleStep);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);


            // Each ray starts 1.6 above the entity's position and ends 10 blocks out along the
            // flat direction.
            Vec3 origin = entity.m_20182_().m_82520_(0, 1.6, 0);
            Vec3 direction = new Vec3(dx, 0, dz);
            Vec3 end = origin.m_82549_(direction.m_82490_(10));


            // Because direction is already unit length, offset equals it and range is about 10.
            // Sample points therefore fall at whole-block distances from 1 up to just under the
            // ray length.
            Vec3 offset = end.m_82546_(origin).m_82541_();
            double range = end.m_82554_(origin);


            for (int step = 1; step < range; step++) {
                // Each sample point spawns one particle through a cast to ServerLevel, which
                // assumes the press runs on the server, and then searches a box around that point.
                Vec3 pos = origin.m_82549_(offset.m_82490_(step));


                ((ServerLevel) level).m_8767_((SimpleParticleType) TensuraParticles.SOUND_REQUIEM.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);

                // The box is the point's block grown by 3. Boxes of neighbouring steps and rays
                // overlap, so one entity may be collected at several points in a single press and
                // get a damage call each time.
                AABB aabb = new AABB(new BlockPos(pos)).m_82400_(3.0);
                List<LivingEntity> targets = level.m_6443_(
                        LivingEntity.class,
                        aabb,
                        e -> e != entity && e.m_6084_() && !e.m_7307_(entity)
                );

                for (LivingEntity target : targets) {

                    // The 400 spiritual damage is applied only when the 500-point mindRequiem call
                    // returns true.
                    if (target.m_6469_(TensuraDamageSources.mindRequiem(entity), 500f)) {
                        DamageSourceHelper.directSpiritualHurt(target, entity, 400.0f);
                    }
                }
            }
        }
    }
}
