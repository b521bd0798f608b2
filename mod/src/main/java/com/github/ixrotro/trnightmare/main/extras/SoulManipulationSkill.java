/*
 * Defines an extra skill whose learning needs 50 soul essence items, which are removed from the
 * player's inventory. While the skill is toggled it boosts the spiritual damage its holder deals.
 * Holding the skill in mode 1 gives a repeating effect that costs magicules every 20 ticks and
 * adds a mastery point every 60 ticks. Every 15 ticks that effect scans for nearby non-allied
 * living entities and kills any weak ones outright with soul-consumed damage. The methods keep no
 * state of their own; they read mode, toggle and mastery from the ManasSkillInstance the framework
 * passes in.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class SoulManipulationSkill extends Skill {

    public SoulManipulationSkill() {
        super(Skill.SkillType.EXTRA);
    }

    public double getObtainingEpCost() {
        return 2500;
    }

    public double learningCost() {
        return 750;
    }


    // Learning consumes 50 soul essence from the player's inventory
    public boolean meetEPRequirement(Player entity, double curEP) {
        // Only a ServerPlayer can pass, so the inventory is counted and changed on the server
        // only.
        if (!(entity instanceof ServerPlayer player)) return false;

        Item soulEssence = NightmareMobDrops.SOUL_ESSENCE.get();
        int requiredEssence = 50;

        // The first pass only counts, so nothing is removed unless the full 50 is present, and it
        // stops as soon as enough is found; with stacks of 30 and 40 the count reaches 70 at the
        // second stack and breaks.
        int totalEssence = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() == soulEssence) {
                totalEssence += stack.getCount();
                if (totalEssence >= requiredEssence) break;
            }
        }

        if (totalEssence >= requiredEssence) {
            int toRemove = requiredEssence;
            // The second pass takes from stacks in inventory order: with stacks of 30 and 40, the
            // first is emptied and 20 come from the second, leaving 20.
            for (ItemStack stack : player.getInventory().items) {
                if (stack.getItem() == soulEssence) {
                    int remove = Math.min(stack.getCount(), toRemove);
                    stack.shrink(remove);
                    toRemove -= remove;
                    if (toRemove <= 0) break;
                }
            }
            return true;
        }

        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Both branches give 1, so cycling returns mode 1 whatever the direction or the current
        // mode.
        return SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 1 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Modes 0 and 1 share the steal label; any other mode shows empty text.
        return switch (mode) {
            case 0, 1 -> Component.translatable("trnightmare.skill.mode.soulmanipulation.steal");
            default -> Component.empty();
        };
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 100.0D;
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        Level level = entity.level();
        // Runs only on the server and only while the skill is toggled.
        if (!instance.isToggled() || level.isClientSide) return;

        // In mode 2, when the skill is slotted, the hit entity gets soul drain for 100 ticks at
        // amplifier 0, credited to the attacker.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 2) {
            if (SoulManipulationSkill.this.isInSlot(entity)) {
                LivingEntity target = event.getEntity();

                MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 100, 0, false, false);
                target.addEffect(effect, entity);
            }
        }
        // This check does not depend on mode: spiritual damage is scaled by 1.5, or by 2.5 once
        // mastered, so a 10-damage hit becomes 15 or 25, and each boosted hit adds a mastery
        // point.
        if (TensuraDamageHelper.isSpiritual(event.getSource())) {
            float multiplier = instance.isMastered(entity) ? 2.5f : 1.5f;
            event.setAmount(event.getAmount() * multiplier);
            this.addMasteryPoint(instance, entity);
        }
    }


    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int chargeTick, int mode) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1) return false;

        double magiculeCostPerTick = 100.0;
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1) return false;
        // Every 20 ticks the 100-magicule check runs, and a reported shortfall ends the hold by
        // returning false.
        if (chargeTick % 20 == 0 && EnergyHelper.isOutOfMagiculeConsuming(entity, magiculeCostPerTick) > 0) return false;

        // Tick 0 is skipped, so the first mastery point comes at tick 60.
        if (chargeTick % 60 == 0 && chargeTick > 0) {
            this.addMasteryPoint(instance, entity);
        }
        // Every 15 ticks the bounding box is grown by 10 blocks on each side and searched for
        // living entities that are not the caster, not allied with it, alive and not spectators.
        if (chargeTick % 15 == 0) {
            Level level = entity.level();
            List<LivingEntity> targets = level.getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(10.0D),
                    e -> e != entity && !e.isAlliedTo(entity) && e.isAlive() && !e.isSpectator()
            );
            // With no targets, no sound or particles play, but the hold goes on.
            if (targets.isEmpty()) return true;
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOUL.get(), 1.0);
            // The caster's EP is read once per pulse and compared against every target.
            double ownerEP = TensuraEPCapability.getEP(entity);
            for (LivingEntity target : targets) {
                // Creative-mode players are never consumed.
                if (target instanceof Player player && player.isCreative()) continue;
                double targetEP = TensuraEPCapability.getEP(target);
                MobEffectInstance fear = target.getEffect(
                        TensuraMobEffects.getReference(TensuraMobEffects.FEAR)
                );

                // Any one condition is enough: health under 10% of max, EP under 10% of the
                // caster's (owner 5000, target 400 is under 500), or fear at amplifier 4 or
                // higher.
                boolean kill = target.getHealth() < target.getMaxHealth() * 0.1
                        || targetEP < ownerEP * 0.1
                        || (fear != null && fear.getAmplifier() >= 4);

                if (kill) {
                    var soul = TensuraDamageTypes.getEntityDamageSource(
                            entity.level(),
                            TensuraDamageTypes.SOUL_CONSUMED,
                            entity
                    );

                    // When the source is a Tensura damage source it carries this skill instance.
                    if (soul instanceof TensuraDamageSource tensuraSoul) {
                        tensuraSoul.tensura$setAbilityInstance(instance);
                    }
                    // Damage is ten times the target's max health, so a target with 20 max health
                    // takes 200.
                    target.hurt(soul, target.getMaxHealth() * 10.0f);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.SOUL.get(), 1.0);
                }
            }
            return true;
        }
        return true;
    }


}
