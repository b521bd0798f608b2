/*
 * Server-side area slam. On a press it collects grounded, living, non-allied entities within
 * CONFIG.radius of the user and charges aura only if at least one is found. It then damages each
 * target, launches it upward and gives it a temporary personal gravity, followed by a particle
 * ring, an arm swing, a sound and the cooldown. Both the aura cost and the damage depend on
 * mastery. Gravity Manipulation is granted in two places: by onSkillMastered as a learning
 * instance, and by onPressed directly to players who have mastered the art but lack it.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.event.GravityHandler;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity Hammer – a Battlewill art that slams every grounded enemy near the user: each target
 * takes gravity damage (higher once mastered), is knocked straight up and gets a temporary
 * personal gravity via {@code GravityHandler}. Mastering it teaches Gravity Manipulation.
 */
public class GravityHammerSkill extends Battlewill {
    /**
     * Fetched once when the class initializes and kept as a static reference.
     */
    private static final NightmareBattlewillConfig.GravityHammer CONFIG = ConfigRegistry.getConfig(NightmareBattlewillConfig.class).GravityHammer;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Negative mastery selects learningAuraCost instead of auraCost.
        return instance.getMastery() < 0 ? CONFIG.learningAuraCost : CONFIG.auraCost;
    }

    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Sub-instances grant nothing. The new skill gets the same removal time as this instance.
        if (!instance.isSubInstance()) {
            TensuraSkillInstance skill = ExtraSkills.GRAVITY_MANIPULATION.get().createLearningInstance(entity);
            SkillHelper.learnSkill(entity, skill, instance.getRemoveTime());
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide())
            return;

        // Checked before targeting, so a user out of aura gets no effect and no cooldown.
        if(EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        boolean mastered = instance.isMastered(entity);

        // Players who have mastered this art but lack Gravity Manipulation are granted it.
        if(mastered && entity instanceof Player player && !SkillUtils.hasSkill(player, ExtraSkills.GRAVITY_MANIPULATION.get())) {
            LegacySkillHelper.learnSkill(player, ExtraSkills.GRAVITY_MANIPULATION.get());
        }

        AABB area = entity.getBoundingBox().inflate(CONFIG.radius);
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != entity && e.isAlive() && !e.isAlliedTo(entity) && e.onGround());
        // With no targets the press costs nothing and sets no cooldown.
        if (targets.isEmpty())
            return;

        // This drains getAuraCost, so the learning cost is charged while the art is still being
        // learned.
        EnergyHelper.drainEnergy(entity, null, getAuraCost(entity, instance, mode), false, EnergyHelper.DrainType.AURA,
                EnergyHelper.GainType.NONE);

        float damage = mastered ? (float)CONFIG.masteredDamage : (float)CONFIG.baseDamage;

        for (LivingEntity target : targets) {
            // A new source is built for each target and tagged with the Earth element, this
            // instance and the mode, so damage handlers can trace it back to this art.
            DamageSource source = TensuraDamageHelper.getAbilityDamageSource(TensuraDamageTypes.GRAVITY_ELEMENTAL, entity,
                    new AbilitySlot(instance.getSkill(), mode));
            if (source instanceof TensuraDamageSource ts) {
                ts.tensura$setElement(Element.EARTH);
                ts.tensura$setAbilityInstance(instance);
                ts.tensura$setAbilityMode(mode);
            }

            // Clearing invulnerability lets the hit land even on a target that was hurt moments
            // ago.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
            Vec3 motion = target.getDeltaMovement();
            // Horizontal motion is halved and vertical motion is replaced: (0.4, -0.1, 0.2) with a
            // strength of 0.8 becomes (0.2, 0.8, 0.1).
            target.setDeltaMovement(motion.x * 0.5, CONFIG.knockupStrength, motion.z * 0.5);
            target.hurtMarked = true;

            GravityHandler.setPersonalGravity(target, new Vec3(0.0, -0.06, 0.0), 2.4, 0.96, 30, true);

            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 1);
        }

        Vec3 pos = entity.position();
        // Places 24 points 15 degrees apart on a circle of radius 5 around the user, just above
        // its feet; this radius stays fixed whatever CONFIG.radius is.
        for (int i = 0; i < 24; i++) {
            double angle = 2 * Math.PI * i / 24.0;
            double rx = Math.cos(angle) * 5.0;
            double rz = Math.sin(angle) * 5.0;
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getColorlessSonic(1, 2), pos.x + rx, pos.y + 0.1, pos.z + rz);
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.5f, 0.6f);
        // Reached only after at least one target was hit.
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
    }
}
