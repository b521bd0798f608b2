/*
 * A toggleable unique skill for the Tensura skill system. While toggled, each tick it advances
 * mastery and tops up a player's magicule, and toggling off strips poison and wither from living
 * entities nearby. A key press picks one of two actions from the instance's active mode: raising
 * the status effects on others nearby, or bonemealing blocks and healing others around the user. A
 * touch hook applies mastery-tiered debuffs on physical hits after switching off the target's
 * matching resistance skills. gainMastery and onTouchEntity read and bump the same
 * "activatedTimes" tag counter, so both paths share one mastery cadence.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class DisasterSkill extends Skill {
    /**
     * Mirrors the toggle state: onToggleOn sets it true before applying effects and onToggleOff
     * sets it false before resetting them.
     */
    private boolean isDisasterActive = false;

    public DisasterSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // Icon is resolved under the trnightmare namespace.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/disaster.png");
    }

    public double learningCost() {
        return 2000.0D;
    }

    @Override
    public int getMaxMastery() {
        // The mastery tiers in onTouchEntity (334, 667, 1000) split this cap into rough thirds.
        return 1000;
    }

    public double getObtainingEpCost() {
        return 100000.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Nothing happens on ticks while the skill is toggled off, so mastery and magicule only
        // grow while it is active.
        if (instance.isToggled()) {
            // Runs every tick, and gainMastery awards a point on every twelfth call, so ticks 0
            // and 12 of a 24-tick run each give one point.
            this.gainMastery(instance, entity);

            // Regenerate magicule every tick while toggled, capped at the maximum
            if (entity instanceof Player player) {
                // Entities without the player capability are skipped silently.
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    // Mastering the skill doubles the per-tick regeneration.
                    double regen = instance.isMastered(entity) ? 280000.0 : 140000.0;
                    // Math.min keeps the pool at or below the attribute maximum. With 900000
                    // stored, a 1000000 max and 140000 regen, the result is 1000000, not 1040000.
                    cap.setMagicule(Math.min(cap.getMagicule() + regen, maxMP));
                });
                // Sync runs every tick for any player, even when the capability was absent.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    /**
     * Uses the shared "activatedTimes" counter in the instance tag, which reads as 0 when the key
     * is missing.
     */
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int count = tag.getInt("activatedTimes");
        // The check comes before the increment, so the very first call (count 0) already awards a
        // point.
        if (count % 12 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", count + 1);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The flag is set before the effects run, so anything they do sees the skill as active.
        this.isDisasterActive = true;
        this.activateDisasterEffects(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.isDisasterActive = false;
        this.activateDisasterEffects(instance, entity, false);

        // Remove all lingering persistent disaster effects when turned off
        Level level = entity.level();
        // Entity lookup and effect removal only happen on the server level, so the client side of
        // the toggle skips this step.
        if (level instanceof ServerLevel serverLevel) {
            this.removeLingeringDisasterEffects(entity, serverLevel);
        }
    }

    // Adds flat bonus damage for poison, wind, water, cold and corrosion damage while toggled
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent event) {
        // The bonus is flat, not scaled: a 30-damage cold hit becomes 80, and a 500-damage one
        // becomes 550. Other damage types are left unchanged.
        if (instance.isToggled() && (TensuraDamageHelper.isPoison(event.getSource()) ||
                TensuraDamageHelper.isWindDamage(event.getSource()) ||
                TensuraDamageHelper.isWaterDamage(event.getSource()) ||
                TensuraDamageHelper.isCold(event.getSource()) ||
                TensuraDamageHelper.isCorrosion(event.getSource()))) {

            // Amplify damage if true
            event.setAmount(event.getAmount() + 50);
        }
    }

    /**
     * Routes to apply or reset based on the toggle direction given by the caller.
     */
    private void activateDisasterEffects(ManasSkillInstance instance, LivingEntity entity, boolean isActive) {
        if (isActive) {
            this.applyDisasterEffects(instance, entity);
        } else {
            this.resetDisasterEffects(entity);
        }
    }

    private void applyDisasterEffects(ManasSkillInstance instance, LivingEntity entity) {
    }

    private void resetDisasterEffects(LivingEntity entity) {
    }

    // Clears poison and wither from living entities within 50 blocks when the skill is toggled off
    private void removeLingeringDisasterEffects(LivingEntity entity, ServerLevel serverLevel) {
        // inflate(50) grows the bounding box by 50 blocks on every side, so the area is a cube,
        // not a sphere, and it includes the user. Both effects are removed from any entity holding
        // either one.
        serverLevel.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(50.0D))
                .stream()
                .filter(target -> target.hasEffect(MobEffects.POISON) || target.hasEffect(MobEffects.WITHER))
                .forEach(target -> {
                    target.removeEffect(MobEffects.POISON);
                    target.removeEffect(MobEffects.WITHER);
                });
    }

    /**
     * Mode numbers used elsewhere are 1 (status promotion) and 2 (growth).
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Ignores the passed mode and the reverse flag and flips on the instance's active mode.
        // Active mode 1 gives 2, and any other value gives 1, so cycling always lands back in
        // range.
        return SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        // Mode numbers outside 1 and 2 get an empty name rather than a key.
        switch (mode) {
            case 1:
                component = Component.translatable("trnightmare.skill.mode.disaster.status");
                break;
            case 2:
                component = Component.translatable("trnightmare.skill.mode.disaster.growth");
                break;
            default:
                component = Component.empty();
        }
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // If the user is out of magicule, the press does nothing.
        if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            // The action comes from the instance's active mode, not from the mode argument. Values
            // other than 1 or 2 match no case and do nothing.
            int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
            switch (activeMode) {
                case 1:
                    this.useStatusPromotion(instance, entity);
                    break;
                case 2:
                    this.useGrowth(instance, entity);
                    break;
            }
        }
    }

    // Activated Disasters

    // Mode 1: Status Promotion - Amplify status effects on nearby entities
    private void useStatusPromotion(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server, where the entity query and effect changes apply.
        if (entity.level() instanceof ServerLevel serverLevel) {
            double radius = 20.0D;
            // The search area is a cube reaching 20 blocks past the user's box. The predicate
            // leaves out the user, so only others are affected.
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(radius),
                    other -> other != entity
            );

            for (LivingEntity target : targets) {
                // Amplify status effects for every other entity in range
                amplifyStatusEffects(target);
            }
        }
    }

    /**
     * Each press raises every listed effect the target already has by one amplifier, re-adding it
     * with 200 ticks (10 seconds). Effects the target lacks are never added. Example: poison at
     * amplifier 3 becomes 4. Once the amplifier reaches 50, that effect stops climbing.
     */
    private void amplifyStatusEffects(LivingEntity target) {
        // POISON
        if (target.hasEffect(MobEffects.POISON)) {
            int level = target.getEffect(MobEffects.POISON).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 200, level + 1));
            }
        }

        // WITHER
        if (target.hasEffect(MobEffects.WITHER)) {
            int level = target.getEffect(MobEffects.WITHER).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, level + 1));
            }
        }

        // WEAKNESS
        if (target.hasEffect(MobEffects.WEAKNESS)) {
            int level = target.getEffect(MobEffects.WEAKNESS).getAmplifier();
            if (level < 2) { // Weakness is capped at amplifier 2 (level III)
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, level + 1));
            }
        }

        // SLOWNESS
        if (target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
            int level = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, level + 1));
            }
        }

        // Custom Tensura effects
        // Paralysis
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))) {
            int level = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 200, level + 1));
            }
        }

        // Fragility
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY))) {
            int level = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY)).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 200, level + 1));
            }
        }

        // Corrosion
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION))) {
            int level = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION)).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 200, level + 1));
            }
        }

        // Fatal Poison
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON))) {
            int level = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON)).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), 200, level + 1));
            }
        }

        // Infection
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION))) {
            int level = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION)).getAmplifier();
            if (level < 50) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION), 200, level + 1));
            }
        }
    }

    // Mode 2: Growth - Bonemeals nearby plants and heals nearby entities
    private void useGrowth(ManasSkillInstance instance, LivingEntity entity) {
        // Server-only, like status promotion, because it changes blocks and entity health.
        if (entity.level() instanceof ServerLevel serverLevel) {
            double radius = 5.0D;
            BlockPos pos = entity.blockPosition();
            // The radius of 5.0 rounds up to 5, so the block scan covers an 11 by 11 by 11 cube of
            // 1331 positions around the user.
            int r = Mth.ceil((float) radius);

            // Apply one bonemeal to every bonemealable block in range
            for (BlockPos offset : BlockPos.betweenClosed(pos.offset(-r, -r, -r), pos.offset(r, r, r))) {
                BlockState blockState = serverLevel.getBlockState(offset);
                Block block = blockState.getBlock();
                // Every block whose class implements BonemealableBlock gets one bonemeal per
                // press.
                if (block instanceof BonemealableBlock) {
                    ((BonemealableBlock) block).performBonemeal(serverLevel, serverLevel.random, offset, blockState);
                }
            }

            // Heal every other entity within radius
            serverLevel.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius), target -> target != entity)
                    .forEach(target -> {
                        double currentHealth = target.getHealth();
                        double maxHealth = target.getMaxHealth();
                        // Heal by 1500, capped at max HP
                        double newHealth = Math.min(currentHealth + 1500.0D, maxHealth);
                        // Example: a target at 200 health with 1000 max goes to 1000, not 1700. A
                        // target already at max health stays there.
                        target.setHealth((float) newHealth);
                    });
        }
    }

    // PASSIVES

    // Touch effect based on mastery level
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        // Fires only when the skill is in a slot, the attacker itself dealt the hit directly (not
        // a projectile it owns), and the damage counts as physical.
        if (isInSlot(attacker) && e.getSource().getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(e.getSource())) {
            Level level = attacker.level();
            LivingEntity target = e.getEntity();
            // Mastery is floored to an int, so the tier checks below compare whole points.
            int mastery = Mth.floor((float) instance.getMastery());

            // Resistances are switched off before any debuff is added, so the target's matching
            // resistance skills are off when the effects land.
            toggleSpecificResistances(target);

            // A null player argument plays the sound to every nearby player, the attacker
            // included.
            level.playSound((Player) null, attacker.getX(), attacker.getY(), attacker.getZ(),
                    SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.0F);

            if (level instanceof ServerLevel serverLevel) {
                // Mastery level 0: Apply Fatal Poison (Level X)
                if (mastery >= 0) {
                    // Amplifier 9 is displayed as level X because amplifiers count from zero.
                    this.addEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), 200, 9);
                    serverLevel.sendParticles(ParticleTypes.EFFECT, target.position().x, target.position().y + target.getBbHeight() / 2.0D, target.position().z, 20, 0.08D, 0.08D, 0.08D, 0.15D);
                }

                // Mastery level 334: Apply Paralysis Level VI
                if (mastery >= 334) {
                    this.addEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 200, 5);
                    serverLevel.sendParticles(ParticleTypes.EFFECT, target.position().x, target.position().y + target.getBbHeight() / 2.0D, target.position().z, 20, 0.08D, 0.08D, 0.08D, 0.15D);
                }

                // Mastery level 667: Apply Corrosion Level VIII
                if (mastery >= 667) {
                    this.addEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 200, 7);
                    serverLevel.sendParticles(ParticleTypes.EFFECT, target.position().x, target.position().y + target.getBbHeight() / 2.0D, target.position().z, 20, 0.08D, 0.08D, 0.08D, 0.15D);
                }

                // Mastery level 1000: Apply Burden Level V
                if (mastery >= 1000) {
                    this.addEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 200, 4);
                    serverLevel.sendParticles(ParticleTypes.EFFECT, target.position().x, target.position().y + target.getBbHeight() / 2.0D, target.position().z, 20, 0.08D, 0.08D, 0.08D, 0.15D);
                }

                // Mastery level 1500: Apply Fragility Level V
                if (mastery >= 1500){
                    this.addEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 200, 4);
                }

                // Wither is added whenever the instance counts as mastered, whatever the raw
                // mastery value.
                if (instance.isMastered(attacker)) {
                    // Apply Wither (Vanilla) for 10 seconds (Level 1)
                    this.addEffect(target, MobEffects.WITHER, 200, 0);
                }


                // This reuses the counter that gainMastery advances every tick, so ticks and hits
                // push the same number forward. The modulo-10 check here and the modulo-12 check
                // there both read that shared count.
                CompoundTag tag = instance.getOrCreateTag();
                int time = tag.getInt("activatedTimes");
                if (time % 10 == 0) {
                    this.addMasteryPoint(instance, attacker);
                }

                tag.putInt("activatedTimes", time + 1);
            }
        }
    }

    // Helper method to apply or upgrade the effect
    private void addEffect(LivingEntity target, Holder<MobEffect> effectHolder, int duration, int level) {
        // The Added event is posted by target.addEffect itself when the effect is applied.
        MobEffect effect = effectHolder.value();
        // A missing effect is added together with its attribute modifiers at the new amplifier.
        MobEffectInstance instance = target.getEffect(effectHolder);
        MobEffectInstance newInstance = new MobEffectInstance(effectHolder, duration, level);
        if (instance == null) {
            effect.addAttributeModifiers(target.getAttributes(), newInstance.getAmplifier());
            target.addEffect(newInstance);
        } else if (instance.update(newInstance)) {
            effect.removeAttributeModifiers(target.getAttributes());
            effect.addAttributeModifiers(target.getAttributes(), instance.getAmplifier());
            target.addEffect(newInstance);
        }
    }

    // Toggles off the target's poison, paralysis, corrosion and abnormal condition resistances and nullifications
    private static int toggleSpecificResistances(LivingEntity player) {
        // Counts how many matching resistance skills were switched off. Example: a target with
        // poison resistance and paralysis nullification both toggled on returns 2.
        int toggledCount = 0;
        // Any learned skill is checked, not just equipped ones. The target may be any living
        // entity, despite the parameter name.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkill().equals(ResistanceSkills.CORROSION_RESISTANCE.get()) ||
                    instance.getSkill().equals(ResistanceSkills.POISON_RESISTANCE.get()) ||
                    instance.getSkill().equals(ResistanceSkills.PARALYSIS_RESISTANCE.get()) ||
                    instance.getSkill().equals(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()) ||
                    instance.getSkill().equals(ResistanceSkills.CORROSION_NULLIFICATION.get()) ||
                    instance.getSkill().equals(ResistanceSkills.POISON_NULLIFICATION.get()) ||
                    instance.getSkill().equals(ResistanceSkills.PARALYSIS_NULLIFICATION.get()) ||
                    instance.getSkill().equals(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get())) {
                // Skills that are already off are skipped, so they are neither counted nor sent a
                // second onToggleOff.
                if (instance.isToggled()) {
                    instance.setToggled(false);
                    // The skill's onToggleOff hook runs right after the flag is cleared, so the
                    // skill's own cleanup runs.
                    instance.onToggleOff(player);
                    toggledCount++;
                }
            }
        }
        return toggledCount;
    }
}
