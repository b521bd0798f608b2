/*
 * On a server-side press, checks cooldown and aura, then builds an aura blade aimed along the
 * caster's look and hands it to ArtServerTicker, which owns its flight and hits. ArtSupport
 * supplies the config section, icon, attack value, visual effect and animation clip. Mastery and
 * cooldown are applied right after the throw, whether or not the blade later hits anything.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Swallow Return": throws an aura blade along the caster's look direction.
 */
public class SwallowReturnSkill extends Battlewill {

    private static NightmareBattlewillArtsConfig.SwallowReturn cfg() {
        return ArtSupport.cfg().SwallowReturn;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ArtSupport.icon("swallow_return");
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A negative mastery selects learningAuraCost; the energy check in onPressed uses auraCost
        // regardless.
        return instance.getMastery() < 0.0 ? cfg().learningAuraCost : cfg().auraCost;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // A skill on cooldown can still fire when canIgnoreCoolDown allows it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        NightmareBattlewillArtsConfig.SwallowReturn c = cfg();
        if (EnergyHelper.isOutOfEnergy(entity, c.auraCost, 0.0)) return;

        Vec3 forward = entity.getLookAngle().normalize();
        // The cross product with up gives a horizontal sideways axis. Looking nearly straight up
        // or down makes it near zero, so +X is used instead.
        Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // The blade starts 0.3 below eye level.
        Vec3 origin = entity.getEyePosition().add(0.0, -0.3, 0.0);
        // For example, baseDamage 4 plus 1.5 × attack 6 gives 13.
        float damage = (float) (c.baseDamage + c.attackMultiplier * ArtSupport.attack(entity));

        // The damage source is passed as a supplier, not a built value.
        ArtServerTicker.throwBlade(ArtServerTicker.blade(
                entity, level, origin, forward, side,
                c.range, c.arcWidth, c.flightTicks, c.hitRadius, damage,
                () -> createSource(instance, entity, TensuraDamageTypes.AURA_SLASH, mode)));
        // The last argument is floored at 4, so a very short flightTicks still gives the effect at
        // least 4.
        ArtSupport.fx(entity, 4, origin, forward, side,
                (float) c.range, (float) c.arcWidth, Math.max(4, c.flightTicks));
        ArtSupport.playClip(entity, "swallow_throw");
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0f, 1.3f);
        entity.swing(InteractionHand.MAIN_HAND, true);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cooldownSeconds, mode);
        instance.markDirty();
    }
}
