package com.github.ixrotro.trnightmare.entity.spirit;

import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

/**
 * Medium light spirit in stag form: a swift ground runner that can be ridden. Its special is the
 * Solar Beam, a ray of light from its antlers: a Light hit ({@code mediumSpecialDamage}) that
 * also dazzles (blinds) the target.
 */
public class SpiritStagEntity extends MediumElementSpiritEntity {
    /** Ticks the radiant charge dazzles its target. */
    private static final int DAZZLE_TICKS = 60;

    public SpiritStagEntity(EntityType<? extends SpiritStagEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TensuraTamableEntity.setAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.JUMP_STRENGTH, 0.9)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 2.0);
    }

    @Override
    public boolean darkSpirit() {
        return false;
    }

    @Override
    protected void addWanderGoal() {
        // Priority 5 sits between following the owner (4) and looking at players (6).
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9));
    }

    /** Solar Beam: a Light hit that blinds the target if it lands. */
    @Override
    protected void useSpecial(LivingEntity target, float damage) {
        if (SpiritHits.hit(this, target, false, damage)) {
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, DAZZLE_TICKS, 0), this);
        }
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.phys.Vec3 from = this.getEyePosition().add(0, 0.4, 0);
            net.minecraft.world.phys.Vec3 step = target.getEyePosition().subtract(from).scale(1.0 / 20);
            net.minecraft.world.phys.Vec3 p = from;
            for (int i = 0; i <= 20; i++, p = p.add(step)) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 1.0f, 1.4f);
    }
}
