/*
 * Extra skill that, while held in mode 1, sweeps a 10-block box around the user every 15 ticks and
 * kills living non-allies whose health, EP or fear level crosses set thresholds, checking
 * magicules every 20 ticks. It also amplifies spiritual damage the user deals, and applies soul
 * drain on hit when the active mode is 2 and the skill is slotted. Acquiring it requires 50 soul
 * essence in the player's main inventory and consumes them. Both onDamageEntity and onHeld grant
 * mastery points, and mastery raises the damage multiplier.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SoulManipulationSkill extends Skill {
    public SoulManipulationSkill() {
        super(SkillType.EXTRA);
    }

    public double getObtainingEpCost() {
        return 2500.0;
    }

    public double learningCost() {
        return 750.0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double curEP) {
        // Only a server-side player can qualify; any other entity, including a client-side player,
        // is refused.
        if (!(entity instanceof ServerPlayer player)) return false;
        Item soulEssence = NightmareMobDrops.SOUL_ESSENCE.get();
        int required = 50;
        int found = 0;

        // The first pass only counts, and stops once 50 are found, so nothing is removed unless
        // the whole price is present.
        for (ItemStack stack :
                player.getInventory().items) {
            if (stack.getItem() != soulEssence) continue;
            found += stack.getCount();
            if (found >= required) break;
        }

        if (found >= required) {
            int toRemove = required;
            // The second pass spends exactly 50 across stacks in inventory order. With stacks of
            // 30 and 32, the first is emptied and the second shrinks by 20, leaving 12. Passing
            // this check therefore consumes the items as a side effect.
            for (ItemStack stack :
                    player.getInventory().items) {
                if (stack.getItem() != soulEssence) continue;
                int remove = Math.min(stack.getCount(), toRemove);
                stack.shrink(remove);
                toRemove -= remove;
                if (toRemove <= 0) break;
            }

            return true;
        }
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The result is 1 whatever the active mode is, so cycling always lands on mode 1.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        return activeMode == 1 ? 1 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        // Modes 0 and 1 share the steal label; any other index gets an empty name.
        switch (mode) {
            case 0:
            case 1:
                component = Component.translatable("trnightmare.skill.mode.soulmanipulation.steal");
                break;
            default:
                component = Component.empty();
        }

        return component;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode)
    {
        return 100;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        Level level = attacker.level();
        // Effects apply only server-side while toggled; returning true lets the damage go ahead.
        if (!instance.isToggled() || level.isClientSide) return true;

        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        // Soul drain lasts 100 ticks (five seconds) at amplifier 0, with the ambient and particle
        // flags off.
        if (activeMode == 2 &&this.isInSlot(attacker)) {
            MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 100, 0, false, false);
            target.addEffect(effect, attacker);
        }

        // Spiritual damage is amplified, more so once mastered
        if (TensuraDamageHelper.isSpiritual(source)) {
            // For example, a 10-point spiritual hit becomes 15, or 25 once mastered; each such hit
            // also earns a mastery point.
            float multiplier = instance.isMastered(attacker) ? 2.5f : 1.5f;
            amount.set(amount.get() * multiplier);
            this.addMasteryPoint(instance, attacker);
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        // Passive skill unless we are using mode 1.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1) return false;

        double cost = 100.0;

        // On ticks that are multiples of 20, the magicule check for 100 decides: a positive result
        // from EnergyHelper.isOutOfMagiculeConsuming makes the hold return false. Other ticks skip
        // the check entirely.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 1 && (heldTicks % 20 != 0 || !(EnergyHelper.isOutOfMagiculeConsuming(livingEntity, cost) > 0.0))) {

            // Mastery accrues every 60 held ticks; tick 0 is excluded.
            if (heldTicks % 60 == 0 && heldTicks > 0) {
                this.addMasteryPoint(instance, livingEntity);
            }

            // The sweep runs every 15 ticks. At tick 60 all three schedules line up: the energy
            // check, the mastery point and the sweep.
            if (heldTicks % 15 != 0) return true;

            Level level = livingEntity.level();
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                    livingEntity.getBoundingBox().inflate(10.0), // 10 block radius.
                    e -> e != livingEntity && !e.isAlliedTo(livingEntity) && e.isAlive() && !e.isSpectator()
            );

            // With nobody in range there is no sound, particles or damage, but the hold continues.
            if (targets.isEmpty()) return true;

            level.playSound(
                    null,
                    livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                    SoundEvents.SOUL_ESCAPE,
                    SoundSource.PLAYERS,
                    1.0f,
                    1.0f
            );

            TensuraParticleHelper.addServerParticlesAroundSelf(
                    livingEntity, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0
            );

            // Owner EP is read once per sweep and compared against every target.
            double ownerEP = TensuraEPCapability.getEP(livingEntity);
            for (LivingEntity target : targets) {

                // Creative-mode players are never consumed.
                if (target instanceof Player p && p.isCreative()) continue;

                double targetEP = TensuraEPCapability.getEP(target);
                MobEffectInstance fear = target.getEffect(
                        TensuraMobEffects.getReference(TensuraMobEffects.FEAR)
                );

                // Consume the soul when the target is nearly dead, far weaker in EP, or deeply afraid
                boolean kill = target.getHealth() < (target.getMaxHealth() * 0.1) || targetEP < (ownerEP * 0.1)|| (fear != null && fear.getAmplifier() >= 4);

                // With 20 max health the target must be under 2 health. With owner EP of 50,000
                // the target needs under 5,000 EP. Fear counts at amplifier 4 or higher.
                if (kill) {
                    DamageSource source = TensuraDamageTypes.getEntityDamageSource(livingEntity.level(), TensuraDamageTypes.SOUL_CONSUMED, livingEntity);
                    if (source instanceof TensuraDamageSource tensuraSource) {
                        tensuraSource.tensura$setAbilityInstance(instance);
                    }
                    // Ten times max health, e.g. 200 for a 20-health mob, far exceeds the target's
                    // health; the soul particles follow at the target.
                    target.hurt(source, target.getMaxHealth() *10.0f);

                    TensuraParticleHelper.addServerParticlesAroundSelf(
                            target, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0
                    );
                }
            }
            return true;
        }
        // Returning false, reached when the mode is not 1 or magicules run out, ends the hold.
        return false;
    }
}
