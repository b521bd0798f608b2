/*
 * Implements a unique skill with three behaviours: a passive spiritual hit added to the holder's
 * own physical attacks, a dash that damages and binds entities along a path of up to 10 blocks
 * before moving the user to its end, and a held mode 1 that keeps a short concealment effect
 * applied. The passive hook and canTick both depend on the skill being slotted. The passive hit is
 * paced by a short cooldown, and canIgnoreCoolDown returns false for it.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraEntityDamageSource;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class OptimizedShadowStriker extends Skill {
    private static final UUID ACCELERATION = UUID.fromString("498bb130-f5e2-406a-9761-9e195f34c11e");
    public OptimizedShadowStriker() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/optshadow.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 20_000;
    }

    @Override
    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        return isInSlot(livingEntity);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // The hook runs only while the skill is slotted and off cooldown, and only for hits whose
        // m_7639_ is the attacker itself and that DamageSourceHelper counts as physical.
        if (!isInSlot(attacker)) return;
        if (instance.onCoolDown()) return;

        DamageSource source = event.getSource();
        if (source.m_7639_() != attacker) return;
        if (!DamageSourceHelper.isPhysicalAttack(source)) return;

        LivingEntity target = event.getEntity();

        // Each qualifying hit adds 600 spiritual damage and then sets a cooldown of 5 ticks when
        // mastered or 10 otherwise, so further hits inside that window get no bonus.
        DamageSourceHelper.directSpiritualHurt(target, attacker, 600f);

        instance.setCoolDown(instance.isMastered(attacker) ? 5 : 10);

        // If m_6084_ is false for the target after the spiritual hit, the original hurt event is
        // canceled.
        if (!target.m_6084_())
            event.setCanceled(true);
    }

    /**
     * Builds a new source on each call, named tensura.dark_attack and marked as not Tensura magic,
     * with two further chained settings; the dash below creates one per target.
     */
    public static DamageSource darkDamage(Entity attacker) {
        return new TensuraEntityDamageSource(
                "tensura.dark_attack",
                attacker
        )
                .setNotTensuraMagic()
                .m_19380_()
                .m_19389_();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity shooter) {
        // The dash needs a ServerLevel, m_20096_ true for the shooter and 100 aura; failing any
        // check returns before anything moves.
        if (!(shooter.m_9236_() instanceof ServerLevel level)) return;
        if (!shooter.m_20096_()) return;
        if (SkillHelper.outOfAura(shooter, 100)) return;

        // lookVec is the normalized look direction scaled to 10, so the dash aims 10 blocks ahead.
        Vec3 lookVec = shooter.m_20154_().m_82541_().m_82490_(10);
        Vec3 targetPos = shooter.m_20182_().m_82549_(lookVec);
        HitResult hit = level.m_45547_(new ClipContext(shooter.m_20182_(), targetPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        // When the block clip hits something, the end point is pulled back from the hit location
        // along the look direction by the shooter's m_20205_.
        if (hit.m_6662_() != HitResult.Type.MISS)
            targetPos = hit.m_82450_().m_82546_(lookVec.m_82541_().m_82490_(shooter.m_20205_()));

        // Targets come from the box spanning start and end, grown by 1.5. This is not a swept
        // line, so a diagonal dash covers a wider area than the path itself.
        AABB path = new AABB(shooter.m_20182_(), targetPos).m_82400_(1.5);
        List<LivingEntity> hitEntities = level.m_6443_(LivingEntity.class, path, e -> e != shooter && !e.m_7307_(shooter) && e.m_6084_());

        for (LivingEntity target : hitEntities) {
            // Damage equals the shooter's f_22281_ attribute value; each target also gets a
            // 100-tick SHADOW_BIND and particles.
            double damage = shooter.m_21051_(Attributes.f_22281_).m_22135_();
            target.m_6469_(darkDamage(shooter), (float) damage);
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.SHADOW_BIND.get(), 100, 0));
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123762_);
        }

        // Damage is dealt before the move, and the sound is played after it, at the new position.
        shooter.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        shooter.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("arroganz.skill.shadow_striker.ultra_acceleration");
            default -> Component.m_237119_();
        };
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks) {
        // Holding does nothing outside mode 1. In that mode, mastery grows every 100 held ticks
        // and a hidden 5-tick PRESENCE_CONCEALMENT instance is reapplied on each call, so it lasts
        // only a few ticks past the last call.
        if (instance.getMode() != 1) return false;
        if (heldTicks % 100 == 0) addMasteryPoint(instance, livingEntity);
        livingEntity.m_7292_(new MobEffectInstance(TensuraMobEffects.PRESENCE_CONCEALMENT.get(), 5, 0, false, false, false));

        return true;
    }
}
