/*
 * A battlewill skill that, when its key is pressed on the server, strikes every living, non-allied
 * entity inside a box stretched along the caster's look direction. The steps run in a fixed order:
 * build the box, collect targets, stop if there are none, check and drain aura, and then deal the
 * damage. Each target takes the damage in two halves, one wind-elemental and one
 * gravity-elemental. Each half uses a damage source built by buildSource. A particle trail, a
 * swing and a sound follow, and the cooldown is set only when at least one target was found and
 * aura was paid.
 */
package com.github.ixrotro.trnightmare.main.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AirPalmSkill extends Battlewill {
    /**
     * The config section object is captured once, when the class loads, and read field by field on
     * each use.
     */
    private static final NightmareBattlewillConfig.AirPalm CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).AirPalm;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Negative mastery selects learningAuraCost; zero and above pay auraCost.
        if (instance.getMastery() < 0)
            return CONFIG.learningAuraCost;
        else
            return CONFIG.auraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide())
            return;

        Vec3 look = entity.getLookAngle();
        Vec3 origin = entity.getEyePosition();
        Vec3 end = origin.add(look.scale(CONFIG.range));
        // getLookAngle is a unit vector, so end lies exactly range blocks ahead, and inflate pads
        // every axis. For example, with range 5 and width 1, looking along +X from eye (0,0,0),
        // the box is (-1,-1,-1) to (6,1,1). A diagonal look therefore covers a wider area than a
        // thin beam.
        AABB shockwave = new AABB(origin, end).inflate(CONFIG.width);

        List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class, shockwave,
                e -> e != entity && e.isAlive() && !e.isAlliedTo(entity));

        // Returning before the energy check means a press that hits nothing costs no aura and
        // starts no cooldown.
        if (targets.isEmpty())
            return;

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode))
            return;

        // The drain uses getAuraCost for this instance and mode. The out-of-energy check before it
        // goes through the skill instance and mode.
        EnergyHelper.drainEnergy(entity, null, getAuraCost(entity, instance, mode), false,
                EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);

        // Attack damage 10 with damageMultiplier 1.5 gives base 15, dealt as two hits of 7.5.
        float base = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * CONFIG.damageMultiplier);
        float half = base / 2f;

        // Damage is split evenly between a wind hit and a gravity hit
        for (LivingEntity target : targets) {
            DamageSource windSource = buildSource(instance, entity, mode, TensuraDamageTypes.WIND_ELEMENTAL, Element.WIND);
            DamageSource gravitySource = buildSource(instance, entity, mode, TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH);
            // Clearing invulnerableTime before each hurt keeps the damage-immunity window from the
            // first hit from absorbing the second.
            target.invulnerableTime = 0;
            target.hurt(windSource, half);
            target.invulnerableTime = 0;
            target.hurt(gravitySource, half);

            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 0.8F);
        }

        Vec3 step = look.normalize();
        // Places one sonic particle at each whole block from 1 up to floor(range) minus 1; range
        // 5.5 gives particles at 1, 2, 3 and 4 blocks.
        for (int i = 1; i < (int) Math.floor(CONFIG.range); i++) {
            Vec3 pos = origin.add(step.scale(i));
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getColorlessSonic(0.75f, 1.5f),
                    pos.x, pos.y, pos.z);
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F);

        // Reached only after a successful cast, so the early returns above never trigger the
        // cooldown.
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
    }

    /**
     * Builds an ability damage source tagged with this skill and mode. When the result is a
     * TensuraDamageSource, it also records the element, instance and mode on it. Any other source
     * type is returned as is.
     */
    private static DamageSource buildSource(ManasSkillInstance instance, LivingEntity entity, int mode,
                                             ResourceKey<DamageType> type, Element element) {
        DamageSource source = TensuraDamageHelper.getAbilityDamageSource(type, entity,
                new AbilitySlot(instance.getSkill(), mode));
        if (source instanceof TensuraDamageSource ts) {
            ts.tensura$setElement(element);
            ts.tensura$setAbilityInstance(instance);
            ts.tensura$setAbilityMode(mode);
        }
        return source;
    }
}
