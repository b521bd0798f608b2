/*
 * Defines a two-mode extra skill that works on souls. While the skill is toggled and slotted, mode
 * 2 (steal) applies soul drain to targets the holder damages. Spiritual damage the holder deals
 * while toggled is multiplied in either mode. Mode 1 (consume) runs while the skill is held: it
 * charges magicules, earns mastery and at intervals strikes weak or frightened nearby creatures
 * with heavy soul damage, healing the holder's spiritual health for each one. Both handlers read
 * the current mode through SkillInstanceCompat rather than from the mode argument.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class SoulDominationSkill extends Skill {

    public SoulDominationSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public double getObtainingEpCost() {
        return 10000;
    }

    @Override
    public double learningCost() {
        return 2500;
    }

    @Override
    public int getModes(final ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Mode selection only toggles: 1 goes to 2 and anything else goes to 1, so direction makes
        // no difference.
        int curmode = SkillInstanceCompat.getActiveMode(null, instance);

        if (curmode == 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 2 -> Component.translatable("trnightmare.skill.mode.souldomination.steal");
            case 1 -> Component.translatable("trnightmare.skill.mode.souldomination.consume");
            default -> Component.empty();
        };
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 100;
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent event) {
        Level level = attacker.level();

        if (instance.isToggled() && !level.isClientSide) {
            // Soul drain is applied only in steal mode and only while the skill sits in one of the
            // attacker's slots.
            if ((SkillInstanceCompat.getActiveMode(null, instance) == 2) && this.isInSlot(attacker)) {
                LivingEntity target = event.getEntity();

                // The effect lasts 100 ticks (5 seconds) at amplifier 2, with the ambient and
                // visible flags both false.
                MobEffectInstance effect = new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN),
                        100, 2, false, false);
                target.addEffect(effect, attacker);
            }

            // This check sits outside the mode test, so it applies in either mode; for example, 10
            // spiritual damage becomes 25, or 40 once mastered, and each such hit adds a mastery
            // point.
            if (TensuraDamageHelper.isSpiritual(event.getSource())) {
                float multiplier = instance.isMastered(attacker) ? 4f : 2.5f;
                event.setAmount(event.getAmount() * multiplier);
                this.addMasteryPoint(instance, attacker);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        double cost = 100;

        if (SkillInstanceCompat.getActiveMode(null, instance) == 1) {

            // Every 20 ticks, starting at tick 0, the 100 magicule upkeep is checked, and a
            // positive result ends the hold by returning false.
            if ((heldTicks % 20 == 0) && (EnergyHelper.isOutOfMagiculeConsuming(livingEntity, cost) > 0)) {
                return false;
            }

            // Mastery is added every 60 ticks, but not at tick 0.
            if (heldTicks % 60 == 0 && heldTicks > 0) {
                this.addMasteryPoint(instance, livingEntity);
            }

            // The soul pulse runs only on multiples of 15, so ticks 0, 15, 30, 45 and 60 pulse;
            // other ticks keep the hold going and do nothing else.
            if (heldTicks % 15 != 0) {
                return true;
            }

            livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                    SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1f, 1f);
            TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1);

            // The search box reaches 15 blocks each way beyond the holder's box and excludes the
            // holder, allies, dead entities and spectators.
            List<LivingEntity> targets = livingEntity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    livingEntity.getBoundingBox().inflate(15),
                    e -> e != livingEntity && !e.isAlliedTo(livingEntity) && e.isAlive() && !e.isSpectator());

            double ownerEP = TensuraEPCapability.getEP(livingEntity);
            int killCount = 0;

            for (LivingEntity target : targets) {

                // Creative-mode players are never consumed.
                if (target instanceof Player player && player.isCreative()) {
                    continue;
                }

                MobEffectInstance fear = target.getEffect(
                        TensuraMobEffects.getReference(TensuraMobEffects.FEAR));

                // A target qualifies if it is below 10% of max health, has under a tenth of the
                // holder's EP, or carries Fear at amplifier 4 or more; for example, a holder with
                // 50000 EP consumes anything under 5000 EP.
                boolean kill = target.getHealth() < target.getMaxHealth() * 0.1
                        || TensuraEPCapability.getEP(target) < ownerEP * 0.1
                        || (fear != null && fear.getAmplifier() >= 4);

                if (kill) {
                    // Damage is ten times max health, for example 200 for a mob with 20 max
                    // health, which exceeds its current health before any reduction.
                    float damage = target.getMaxHealth() * 10;

                    DamageSource soul = TensuraDamageTypes.getEntityDamageSource(livingEntity.level(),TensuraDamageTypes.SOUL_CONSUMED,livingEntity);

                    // The ability instance is attached only when both the source and the instance
                    // have the Tensura types.
                    if (soul instanceof TensuraDamageSource tensuraSoul && instance instanceof TensuraSkillInstance) tensuraSoul.tensura$setAbilityInstance((TensuraSkillInstance) instance);

                    target.hurt(soul, damage);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1);
                    // The count rises for every qualifying target struck, whether or not the hit
                    // lands or kills.
                    killCount++;
                }
            }

            if (killCount > 0) {
                // Spiritual health is restored at 100 per counted target, so three targets give
                // 300.
                TensuraEPCapability.healSpiritualHealth(livingEntity, 100 * killCount);
            }


            return true;
        }
        // Outside consume mode, holding does nothing and returns false.
        return false;
    }
}
