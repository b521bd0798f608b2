/*
 * On a server-side press, gathers living, non-allied entities in a box stretched from the caster's
 * eyes along the look direction, and stops there if none are found. Only after that does it check
 * and drain aura, so a press that finds no target costs nothing and starts no cooldown. Damage is
 * the caster's attack damage times a configured multiplier, split into two equal hits from
 * separate sources built by buildSource. Cloud particles on each target, a sonic trail, a swing, a
 * cast sound and the configured cooldown follow.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;

import net.minecraft.world.entity.LivingEntity;

/**
 * Air Palm — a shockwave along the look direction that deals split Wind/Gravity damage to every
 * enemy in reach.
 */
public class AirPalmSkill extends Battlewill {
    /**
     * The AirPalm section object is fetched once at class load; its fields are read at each use.
     */
    private static final NightmareBattlewillConfig.AirPalm CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).AirPalm;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Negative mastery selects the learning cost; zero or higher mastery uses the normal cost.
        return instance.getMastery() < 0.0D ? CONFIG.learningAuraCost : CONFIG.auraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Client-side presses return at once, so all effects and costs happen on the server.
        if (entity.level().isClientSide()) return;

        // Validate reach before spending anything.
        net.minecraft.world.phys.Vec3 look = entity.getLookAngle();
        net.minecraft.world.phys.Vec3 emit = entity.getEyePosition();
        net.minecraft.world.phys.Vec3 farPoint = emit.add(look.scale(CONFIG.range));
        // Axis-aligned box from the eyes to range blocks ahead, grown by width on every side.
        // Example: range 6 and width 1 looking along +X from x=0 spans x from -1 to 7. A diagonal
        // look therefore covers more than a thin beam.
        net.minecraft.world.phys.AABB reach = new net.minecraft.world.phys.AABB(emit, farPoint).inflate(CONFIG.width);
        java.util.List<net.minecraft.world.entity.LivingEntity> targets = entity.level().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, reach,
                e -> e != entity && e.isAlive() && !e.isAlliedTo(entity));
        if (targets.isEmpty()) return;
        // The energy check comes before the drain, and the drain uses getAuraCost for the same
        // mode.
        if (io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        io.github.manasmods.tensura.util.EnergyHelper.drainEnergy(entity, null, getAuraCost(entity, instance, mode), false,
                io.github.manasmods.tensura.util.EnergyHelper.DrainType.AURA,
                io.github.manasmods.tensura.util.EnergyHelper.GainType.NONE);

        // Example: attack damage 8 with multiplier 1.5 gives 12, so each target takes 6 wind and 6
        // gravity damage.
        float damage = (float) (entity.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                * CONFIG.damageMultiplier);
        // Even Wind/Gravity split, each half through its own elemental damage source.
        float halfDamage = damage / 2.0F;
        for (net.minecraft.world.entity.LivingEntity target : targets) {
            // New sources are built for every target, not shared across the loop.
            net.minecraft.world.damagesource.DamageSource windSource = buildSource(instance, entity, mode,
                    io.github.manasmods.tensura.damage.TensuraDamageTypes.WIND_ELEMENTAL,
                    io.github.manasmods.tensura.ability.magic.Element.WIND);
            net.minecraft.world.damagesource.DamageSource gravitySource = buildSource(instance, entity, mode,
                    io.github.manasmods.tensura.damage.TensuraDamageTypes.GRAVITY_ELEMENTAL,
                    io.github.manasmods.tensura.ability.magic.Element.EARTH);
            // Clearing invulnerableTime before each hurt lets both halves land in the same tick.
            // Without it, the equal gravity hit would be absorbed by the hurt cooldown that the
            // wind hit just started.
            target.invulnerableTime = 0;
            target.hurt(windSource, halfDamage);
            target.invulnerableTime = 0;
            target.hurt(gravitySource, halfDamage);
            io.github.manasmods.tensura.particle.TensuraParticleHelper.addServerParticlesAroundSelf(
                    target, net.minecraft.core.particles.ParticleTypes.CLOUD, 0.8F);
        }

        // Sonic trail along the shockwave, one particle per block.
        net.minecraft.world.phys.Vec3 axis = look.normalize();
        // Particles go at whole blocks 1 up to floor(range) minus 1. Example: range 6.5 gives five
        // particles, at 1 to 5 blocks.
        for (int i = 1; i < (int) Math.floor(CONFIG.range); i++) {
            net.minecraft.world.phys.Vec3 pos = emit.add(axis.scale(i));
            io.github.manasmods.tensura.particle.TensuraParticleHelper.spawnServerParticles(entity.level(),
                    io.github.manasmods.tensura.particle.TensuraParticleUtils.getColorlessSonic(0.75F, 1.5F),
                    pos.x, pos.y, pos.z);
        }

        entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                io.github.manasmods.tensura.registry.sound.TensuraSoundEvents.GENERIC_CAST.get(),
                io.github.manasmods.tensura.ability.TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F);
        // The cooldown is set only on the path where targets were found and aura was drained, and
        // only for this mode.
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
    }

    /**
     * An ability damage source tagged with the given element, the skill instance and the mode.
     */
    private static net.minecraft.world.damagesource.DamageSource buildSource(ManasSkillInstance instance,
            LivingEntity caster, int mode, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> damageType,
            io.github.manasmods.tensura.ability.magic.Element element) {
        net.minecraft.world.damagesource.DamageSource source =
                io.github.manasmods.tensura.damage.TensuraDamageHelper.getAbilityDamageSource(
                        damageType, caster, new io.github.manasmods.tensura.storage.ability.AbilitySlot(instance.getSkill(), mode));
        // Element, instance and mode are attached only when the helper returns a
        // TensuraDamageSource; any other source is returned unchanged.
        if (source instanceof io.github.manasmods.tensura.damage.TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setElement(element);
            tensuraSource.tensura$setAbilityInstance(instance);
            tensuraSource.tensura$setAbilityMode(mode);
        }
        return source;
    }
}
