/*
 * Battlewill that, on a key press, launches a slash projectile straight along the caster's look
 * direction without needing a target. The press is ignored on the client, during cooldown and when
 * energy is short. Otherwise it spawns the slash with config-driven shape, speed, range and
 * damage, then plays sounds, swings the arm, adds mastery and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.entity.beam.CleaveSlashEntity;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Cleaving slash: fires a {@link CleaveSlashEntity} along the caster's look direction,
 * dealing damage scaled from the caster's attack damage.
 */
public class CleavingSlashSkill extends Battlewill {
    /**
     * Looked up from ConfigRegistry on each call rather than cached in a static field as
     * AuraArmorSkill does.
     */
    private static NightmareBattlewillConfig.CleavingSlash cfg() {
        return ConfigRegistry.getConfig(NightmareBattlewillConfig.class).CleavingSlash;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Charges learningAuraCost while mastery is negative and auraCost once it reaches zero or
        // more.
        return instance.getMastery() < 0 ? cfg().learningAuraCost : cfg().auraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server side only; the projectile and sounds are created by the server.
        if (entity.level().isClientSide()) return;
        // A cooldown blocks the press unless the instance reports that this entity may ignore it
        // for this mode.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        // Stops early if EnergyHelper reports insufficient energy for this mode.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // Fire along the look vector itself, so the slash needs no target.
        NightmareBattlewillConfig.CleavingSlash c = cfg();
        // Normalised so that scaling by 1.0 below moves the start point exactly one block ahead.
        Vec3 look = entity.getLookAngle().normalize();
        // Damage comes from the caster's current attack damage, e.g. 10 attack with
        // damageMultiplier 1.5 gives 15.
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * c.damageMultiplier);
        // The slash starts one block in front of the eyes and 0.4 lower, roughly at chest height.
        Vec3 start = entity.getEyePosition().add(look.scale(1.0)).add(0, -0.4, 0);
        // The damage source is passed as a supplier, so CleaveSlashEntity decides when to build it
        // from this instance and mode.
        CleaveSlashEntity.fire(entity.level(), entity, start, look,
                (float) c.width, c.height, (float) c.speed, c.range, damage,
                () -> this.createSource(instance, entity, DamageTypes.MOB_ATTACK, mode));
        // A null player means every nearby player hears the sound, the caster included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5F, 0.6F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 1.0F, 1.3F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // Mastery and cooldown are applied only after a successful fire, so the early returns
        // above cost neither.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cooldownSeconds, mode);
    }
}
