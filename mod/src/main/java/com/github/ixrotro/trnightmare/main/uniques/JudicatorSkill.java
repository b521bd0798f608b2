/*
 * Defines a unique skill with five modes chosen by cycling a mode index, each dispatched from
 * onPressed to its own action: opening a spatial movement menu, warping to the block in view,
 * firing a blade projectile, striking the targeted entity, or cutting along the look line. When
 * mastered it can be toggled, and on each tick it either refreshes a set of long effects or, once
 * magicules run short, switches itself off. All actions share the skill instance for mastery,
 * cooldown and magicule cost, and mastery raises damage and range and shortens cooldowns.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.main.entity.projectile.JudgmentCutterProjectile;

import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.dimension.TensuraDimensions;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mode indices 0 to 4 must agree across getModes, nextMode, getModeName and the switch in
 * onPressed, so adding a mode means extending all four.
 */
public class JudicatorSkill extends Skill
{
    public JudicatorSkill() {
        super(SkillType.UNIQUE);
    }
    @Override
    public ResourceLocation getSkillIcon() {return ResourceLocation.fromNamespaceAndPath("trnightmare" ,"textures/skill/judicator.png");}

    /**
     * Fixed costs: 70000 to obtain the skill and 5000 to learn it, whatever the holder.
     */
    public double getObtainingEpCost() {return 70000;}

    public double learningCost() {return 5000;}

    public int getModes(ManasSkillInstance instance) { return 5; }
    /**
     * Left click steps forward 0 to 1 to 2 to 3 to 4 and back to 0, and right click steps the
     * other way, so right click on 0 gives 4; any index outside 0 to 4 falls back to 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean rightClick){
        if(rightClick) {
            switch(currentMode) {
                case 0:
                    return 4;
                case 1:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 3;
                default:
                    return 0;
            }
        } else {
            switch(currentMode) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 0;
                default:
                    return 0;
            }
        }
    }
    /**
     * Maps each mode index to its translation key; an unknown index gets an empty name instead of
     * an exception.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int currentMode) {
        switch (currentMode) {
            case 0:
                return Component.translatable("trnightmare.skill.mode.judicator.portal");
            case 1:
                return Component.translatable("trnightmare.skill.mode.judicator.teleport");
            case 2:
                return Component.translatable("trnightmare.skill.mode.judicator.blade");
            case 3:
                return Component.translatable("trnightmare.skill.mode.judicator.judgement");
            case 4:
                return Component.translatable("trnightmare.skill.mode.judicator.space");
            default:
                return Component.empty();
        }
    }
    /**
     * Only a mastered instance can be toggled, which gates the toggle hooks below.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {return instance.isMastered(entity);}
    /**
     * Turning on and turning off pass the same acceleration value from InfinitySkill and differ
     * only in the final flag.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    /**
     * Ticking is always allowed, and onTick itself does not check whether the instance is toggled.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {return true;}
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // When magicules run short, a player gets a dark red chat message naming the skill, and
        // any holder has the instance toggled off, so the effects below stop being refreshed.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)), false);
            }
            instance.setToggled(false);
        } else {
            // Each tick re-applies five effects for 240 ticks at amplifier 1 (level II), not
            // ambient and without particles, so they stay up while the tick keeps succeeding and
            // wear off within 240 ticks after it stops.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 240, 1, false, false));
        }
    }
    /**
     * The action comes from the instance's active mode read through SkillInstanceCompat, not from
     * the keyNumber or mode arguments; a mode outside 0 to 4 does nothing.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode){
        // Creates the instance's tag if it has none before any mode runs.
        instance.getOrCreateTag();
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                Portal(instance, entity);
                break;
            case 1:
                Teleportation(instance, entity);
                break;
            case 2:
                MirageBlade(instance, entity, entity);
                break;
            case 3:
                JudgementCutter(instance, entity);
                break;
            case 4:
                SpaceCutter(instance, entity);
                break;
        }
    }

    /**
     * Opens the spatial movement menu owned by the Spatial Motion extra skill, passing that skill,
     * not this one, as the menu source.
     */
    public void Portal(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        // A teleport-blocking state stops everything, including removal of the warping effect;
        // players see the blockade message on the action bar.
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
        } else {
            // Only a server player gets the menu, since opening it needs a ServerPlayer; other
            // holders go straight to the effect removal.
            if (entity instanceof ServerPlayer player) {
                // Inside the labyrinth dimension the menu is refused with a sweep sound and a
                // failure message.
                if (level.dimension() == TensuraDimensions.LABYRINTH) {
                    player.playNotifySound(SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                } else {
                    ManasSkill spatialMotion = (ManasSkill)ExtraSkills.SPATIAL_MOTION.get();
                    ((ISpatialMovement)spatialMotion).openSpatialMovementMenu(player, spatialMotion);
                    player.playNotifySound(SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }

            // Runs whenever teleportation is not blocked, even if the menu was refused in the
            // labyrinth or the holder is not a player.
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.WARPING));
        }
    }

    /**
     * Warps the holder to the block face it looks at, paying magicules by distance, and starts a
     * cooldown only after a warp.
     */
    public void Teleportation(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
        } else {
            // The hit is searched up to 20 blocks along the holder's view, ignoring fluids.
            BlockHitResult blockHitResult = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 20.0F);
            // The target is the block next to the hit face, so the holder lands in the open space
            // in front of the surface, not inside the hit block.
            BlockPos hitPos = blockHitResult.getBlockPos().relative(blockHitResult.getDirection());
            // A labyrinth barrier at that spot cancels the warp with a shield sound, and this
            // method charges no cost and sets no cooldown.
            if (level.getBlockState(hitPos).is(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                // Cost scales with the distance travelled
                double distance = Math.sqrt(entity.distanceToSqr((double)hitPos.getX(), (double)hitPos.getY(), (double)hitPos.getZ()));
                // Example: a spot 10 blocks away costs 1.5 × 10 = 15 magicules; if the holder
                // cannot pay, the method returns with no warp, mastery or cooldown.
                if (LegacySkillHelper.outOfMagicule(entity, 1.5 * distance)) {
                    return;
                }

                // Adding 0.5 to x and z centres the holder on the block; y stays at the block's
                // lower face.
                ISpatialMovement.warp(entity, (double)hitPos.getX() + 0.5, (double)hitPos.getY(), (double)hitPos.getZ() + 0.5);
                            addMasteryPoint(instance, entity);
            // Cooldown is 2 when mastered, otherwise 5.
            SkillInstanceCompat.setCooldownForInstance(instance,(instance.isMastered(entity) ? 2 : 5));

            }

        }
    }

    /**
     * Fires a JudgmentCutterProjectile from the caster; entity is used only as the position of the
     * throw sound, and onPressed passes the caster for both.
     */
    public void MirageBlade(ManasSkillInstance instance, LivingEntity caster, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) {
        } else {
            caster.swing(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, caster);
            Level level = caster.level();
            JudgmentCutterProjectile blade = new JudgmentCutterProjectile(level, caster);
            // Damage is 500 when mastered, 350 otherwise, with knock force 3; the blade also
            // carries the magicule cost and this instance, and flies without gravity.
            blade.setDamage(instance.isMastered(caster) ? 500 : 350);
            blade.setKnockForce(3);
            blade.setMpCost(LegacySkillHelper.magiculeCost(this, caster, instance));
            blade.setSkill(instance);
            blade.setNoGravity(true);
            level.addFreshEntity(blade);

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1f, 1f);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1f, 1f);
        // Only a mastered instance touches the cooldown here: if any cooldown is active it is set
        // to 0, otherwise to 2; an unmastered cast sets none.
        if (instance.isMastered(caster)) {
            if (SkillInstanceCompat.onCooldownAny(instance))
                SkillInstanceCompat.setCooldownForInstance(instance, 0);
            else {
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
                instance.getMastery();
            }
        }
        }
    }
    /**
     * Scales the Judgement Cutter hit with the holder's attack damage plus a fixed part that
     * mastery doubles. Example: attack damage 20 gives 4.5 × 20 + 2 × 400 = 890 unmastered, or 90
     * + 4 × 400 = 1690 mastered.
     */
    public float calculateDamage(LivingEntity entity, ManasSkillInstance instance) {
        double baseDamage = 400;
        double multiplier = 4.5;
        double entityATKDamage =  entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        int masteryMult = (instance.isMastered(entity)) ? 4 : 2;

        float result = (float)((multiplier * entityATKDamage) + (masteryMult * baseDamage));

        return result;
    }
    /**
     * Hits the entity the holder targets within 35 blocks directly, without a projectile, using a
     * spatial damage source that bypasses barriers up to level 2 and carries the magicule cost.
     */
    public void JudgementCutter(ManasSkillInstance instance, LivingEntity entity) {
        double magiculeCost = LegacySkillHelper.magiculeCost(this, entity, instance);
        if (!LegacySkillHelper.outOfMagicule(entity, magiculeCost)) {
            double reach = 35;
            LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, reach, false);

            // With no target the method stops before mastery and cooldown are applied.
            if (target == null) return;
            else {
                TensuraDamageSource source;
                // A player caster makes a player attack, any other caster a mob attack.
                DamageSource rawSource = entity instanceof Player player ? entity.damageSources().playerAttack(player)
                        : entity.damageSources().mobAttack(entity);
                                LegacySkillHelper.asSpatial(rawSource);
                // The cast needs the source to implement TensuraDamageSource, otherwise it throws
                // ClassCastException; only then can the Tensura setters below be called.
                source = (TensuraDamageSource) rawSource;
                source.tensura$setBarrierBypassLevel(2.0F);
                source.tensura$setMagiculeCost(magiculeCost);

                target.hurt((DamageSource) source, calculateDamage(entity, instance));

                addMasteryPoint(instance, entity);
                // Cooldown is 3 when mastered, otherwise 5, and is set whether or not hurt
                // reported damage.
                SkillInstanceCompat.setCooldownForInstance(instance, (instance.isMastered(entity) ? 3 : 5));
                instance.getMastery();
            }
        }
    }
    /**
     * Cuts along the look direction, damaging each living entity near the line other than the
     * holder, and teleports the holder to the line's end only when nothing took damage.
     */
    public void SpaceCutter(ManasSkillInstance instance, LivingEntity entity) {
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
        } else if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            entity.swing(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);
            Level level = entity.level();
            // The line is 20 blocks long when mastered, 15 otherwise.
            int tpDistance = instance.isMastered(entity) ? 20 : 15;
            Vec3 position = entity.position();
            Vec3 tpPosition = position.add(entity.getLookAngle().scale((double)tpDistance));
            // direction is the unit look vector, since tpPosition minus position is the look angle
            // scaled by tpDistance.
            Vec3 direction = tpPosition.subtract(position).normalize();
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5F, 1.0F);
            boolean hasHit = false;
            // Each hit deals 1750 damage when mastered, 1000 otherwise.
            float dmg = instance.isMastered(entity) ? 1750.0F : 1000.0F;

            // Step along the cut line and strike every entity on it
            for(int i = 1; i < Mth.floor(tpPosition.subtract(position).length()); ++i) {
                // Samples run at 1-block steps from i = 1 to floor(length) - 1, so a 20-block line
                // gives up to 19 points and skips the holder's own spot and the end point.
                Vec3 loc = position.add(direction.scale((double)i));
                BlockPos blockPos = BlockPos.containing(loc.x, loc.y, loc.z);
                // Each sample checks its block's box grown by 0.5 on every side, a 2×2×2 cube;
                // neighbouring cubes overlap, so one entity can be found by several samples and
                // passed to hurt more than once.
                AABB aabb = (new AABB(blockPos)).inflate(0.5);
                List<LivingEntity> targetList = level.getEntitiesOfClass(LivingEntity.class, aabb, (t) -> {
                    return !t.is(entity);
                });
                if (!targetList.isEmpty()) {
                    Iterator targetIterator = targetList.iterator();

                    while(targetIterator.hasNext()) {
                        LivingEntity target = (LivingEntity)targetIterator.next();
                        DamageSource damage = LegacyTensuraDamageSources.elementalAttack("tensura.space_attack",entity,true);
                        // The source is an elemental space attack carrying this instance's
                        // magicule cost and marked spatial; knockback, launch and particles follow
                        // only if hurt reports that damage was taken.
                        if (target.hurt(LegacySkillHelper.asSpatial(LegacySkillHelper.sourceWithMP(damage, entity, instance)), dmg)) {
                            target.knockback(0.4000000059604645, direction.x, direction.z);
                            // The target is launched along the look angle plus twice direction,
                            // about three times the unit look vector.
                            target.setDeltaMovement(entity.getLookAngle().add(direction.scale(2.0)));
                            entity.hurtMarked = true;
                            entity.hasImpulse = true;
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL);
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.END_ROD);
                            hasHit = true;
                        }
                    }
                }
            }

            // Nothing was hit: move the caster to the end of the line instead
            if (!hasHit) {
                // This sound plays at the starting spot, and the level sound after the teleport
                // plays at the destination.
                entity.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 1.0F);
                entity.teleportTo(tpPosition.x, tpPosition.y, tpPosition.z);
                entity.hurtMarked = true;
                entity.hasImpulse = true;
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD);
                instance.getMastery();
            }

        }
    }
}
