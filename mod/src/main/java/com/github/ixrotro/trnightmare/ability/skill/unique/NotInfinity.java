/*
 * Defines a toggleable unique skill with three pressed modes, a passive damage multiplier and a
 * spatial storage kept in the skill instance's NBT. Toggling on or off switches a
 * thought-acceleration effect through ThoughtAccelerationSkill. While toggled, each tick refills
 * magicule and advances a tick counter that grants mastery. onPressed reads the active mode
 * through SkillInstanceCompat and then fires a gluttony mist, fires a volley of spatial rays that
 * also trains a learning counter, or places or removes a ranged barrier. Regen, ray count, damage,
 * barrier life, cooldowns and magicule cost all change once isMastered holds.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSmithingCompat;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.advancement.TensuraAdvancements;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierPart;
import io.github.manasmods.tensura.entity.magic.barrier.RangedBarrierEntity;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SpatialRayProjectile;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class NotInfinity extends Skill implements ISpatialStorage {
    private static final String CORROSION = "8c4fec2d-6913-4353-b78e-394e109e9f4c";
    public static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity_thought_accel");

    /**
     * Set true by onToggleOn and false by onToggleOff; it is stored on this object rather than in
     * the instance tag.
     */
    private boolean isInfinityBoosted = false;

    public NotInfinity() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/infinity.png");
    }

    /**
     * The check is on entity being a Player, but the schematics and advancement go to the player
     * argument, and the advancement is granted only when that player is a ServerPlayer. Always
     * returns 0.
     */
    public double onLearnSkill(Player player, LivingEntity entity) {
        if (entity instanceof Player) {
            TensuraSmithingCompat.unlockAllSchematics(player);
            if (player instanceof ServerPlayer serverPlayer)
                TensuraAdvancements.grant(serverPlayer, TensuraAdvancements.Adventure.MASTER_SMITH);
        }
        return 0;
    }

    public double getObtainingEpCost() {
        return 81413;
    }

    @Override
    public int getMaxMastery() {
        return 1413;
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 5;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Passing true applies the acceleration registered under ACCELERATION; onToggleOff passes
        // false with the same id, so the two calls pair up.
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION,true);
        this.isInfinityBoosted = true;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        this.isInfinityBoosted = false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed at any mastery of zero or more; onTick itself does nothing unless the
        // instance is toggled.
        return instance.getMastery() >= 0;
    }


    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            gainMastery(instance, entity);

            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    // Regen per tick is 140000, or 280000 once mastered, and the next line clamps
                    // the sum to the MAX_MAGICULE attribute. Example: 900000 of a 1000000 maximum
                    // plus 140000 gives 1000000.
                    double regen = instance.isMastered(entity) ? 280000.0D : 140000.0D;

                    cap.setMagicule(Math.min(cap.getMagicule() + regen, maxMP));
                });
                // Sync runs on every toggled tick for a player, even when the capability is
                // absent.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    // Grants a mastery point on every 12th tick while toggled
    private void gainMastery(ManasSkillInstance instance, LivingEntity livingEntity) {
        CompoundTag tag = instance.getOrCreateTag();

        // activatedTimes lives in the instance tag, so the count carries across toggles. A missing
        // key reads as 0, so the first toggled tick grants a point, and the next grants come at
        // counts 12, 24 and so on.
        int count = tag.getInt("activatedTimes");

        if (count % 12 == 0) {
            this.addMasteryPoint(instance, livingEntity);
        }

        tag.putInt("activatedTimes", count + 1);
    }


    public int modes() {
        return 3;
    }

    /**
     * Cycles through modes 1 to 3 with wrap: forward from 3 goes to 1 and reverse from 1 goes to
     * 3. So mode 2 moves to 3 going forward and to 1 in reverse.
     */
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance instance, boolean reverse) {
        return reverse ? (SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 3 : SkillInstanceCompat.getActiveMode(null, instance) - 1) : (SkillInstanceCompat.getActiveMode(null, instance) == 3 ? 1 : SkillInstanceCompat.getActiveMode(null, instance) + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.translatable("trnightmare.skill.mode.infinity.sin_of_gluttony"); break;
            case 2:
                component = Component.translatable("trnightmare.skill.mode.infinity.extermination"); break;
            case 3:
                component = Component.translatable("trnightmare.skill.mode.infinity.cube"); break;
            case 4:
                component = Component.translatable("trnightmare.skill.mode.infinity.spatial_storage"); break;
            default:
                // Any mode outside 1 to 4 gets an empty name.
                component = Component.empty(); break;
        }
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        CompoundTag tag = instance.getOrCreateTag();
        // The branch follows the mode stored on the instance as read by SkillInstanceCompat, not
        // the mode parameter.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 1:
                // Sneaking suppresses the mist entirely, with no cost and no sound.
                if (!entity.isShiftKeyDown()) {
                    int barMode = SkillInstanceCompat.getActiveMode(null, instance);
                    // Aura and magicule costs are computed once here and handed to the mist as a
                    // pair. blockMode is read from the instance tag and is 0 when absent.
                    Pair<Double, Double> cost = Pair.of(LegacySkillHelper.auraCost(this, entity, instance), LegacySkillHelper.magiculeCost(this, entity, instance));
                    PredatorMistProjectile.spawnPredationMist(MiscEntityTypes.GLUTTONY_MIST.get(), entity, instance, barMode, 7.0F, cost, 50.0F, instance.getOrCreateTag().getInt("blockMode"), true);
                    level.playSound(null, entity.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                break;
            case 2:

                // Returns before any learning progress, cooldown or ray when the caster cannot
                // pay.
                if (LegacySkillHelper.outOfMagicule(entity, instance))
                    return;

                // DimensionRay counts learning points up to 100. Once it is at or above 100, this
                // block is skipped and only the rays below run.
                int learnPoint = tag.getInt("DimensionRay");
                if (learnPoint < 100) {
                    tag.putInt("DimensionRay", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, entity, true));

                    if (entity instanceof Player player) {
                        // Reaching 100 on this press announces the learned mode. Falling short
                        // sets a 10-tick cooldown, applies the learning penalty and shows the
                        // points message on the action bar.
                        if (tag.getInt("DimensionRay") >= 100)
                            player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", getModeName(instance, 2)).withStyle(ChatFormatting.GOLD), false);
                        else {
                            SkillInstanceCompat.setCooldownForInstance(instance, 10);
                            LegacySkillHelper.learningFailPenalty(entity);
                            player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", getModeName(instance, 2)).withStyle(ChatFormatting.GREEN), true);
                        }
                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                    instance.markDirty();
                }

                // Aims at an entity within 30 blocks. With no entity, it aims at the point where
                // the caster's view ray hits within 30 blocks, ignoring fluids.
                Entity target = LegacySkillHelper.getTargetingEntity(entity, 30.0f, false, false);
                Vec3 targetPos = target != null ? target.getEyePosition() :
                        LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 30.0f).getLocation();
                // This cooldown is set on every paid press, after any cooldown from the learning
                // branch.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
                level.playSound(null, targetPos.x(), targetPos.y(), targetPos.z(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 5.0F, 1.0F);
                ((ServerLevel) level).sendParticles(ParticleTypes.FLASH, targetPos.x(), targetPos.y(), targetPos.z(), 1, 0.0, 0.0, 0.0, 0.0);
                // Mastery raises the volley from 1 ray to 6 and base damage from 100 to 250. A
                // majin caster multiplies damage by 2.5, so a mastered majin deals 625 per ray.
                int rayAmount = instance.isMastered(entity) ? 6 : 1;
                boolean isMajin = TensuraEPCapability.isMajin(entity);
                float baseDamage = instance.isMastered(entity) ? 250.0F : 100.0F;
                float finalDamage = isMajin ? baseDamage * 2.5F : baseDamage;

                for(int i = 0; i < rayAmount; ++i) {
                    // Each ray starts from a direction with a random height between -1 and 1 and a
                    // forward part of 0.6, normalized to length 20. That direction is then turned
                    // about the vertical axis by 360*i/rayAmount degrees, converted to radians.
                    // With 6 rays the turns are 0, 60, 120, 180, 240 and 300 degrees, so the rays
                    // ring the target.
                    Vec3 startOffset = (new Vec3(0.0, 1.0 - Math.random() * 2.0, 0.6)).normalize().scale(20.0).yRot((float)((double)(360.0F * (float)i) * (Math.PI / 180.0) / (double)rayAmount));
                    SpatialRayProjectile ray = new SpatialRayProjectile(level, entity);
                    ray.setFollowingOwner(false);
                    ray.setLife(20);
                    ray.setSize(0.75F);
                    ray.setRange(10.0F);
                    ray.setSkill(instance);
                    Vec3 rayPos = targetPos.add(startOffset);
                    // Moves the spawn point 10 blocks back toward the target from the 20-block
                    // offset, so each ray appears 10 blocks away and flies at targetPos.
                    ray.setPos(rayPos.add(targetPos.subtract(rayPos).normalize().scale(10.0)));
                    ray.setTargetPos(targetPos.x(), targetPos.y(), targetPos.z());
                    ray.setDamage(finalDamage);
                    // Each ray carries its own magicule cost from LegacySkillHelper.
                    ray.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                    level.addFreshEntity(ray);
                    TensuraParticleHelper.addServerParticlesAroundSelf(ray, ParticleTypes.FLASH);
                }
                break;
            case 3:
                boolean isSneaking = entity.isShiftKeyDown();
                // Mode 3 does nothing on the client.
                if (!(level instanceof ServerLevel)) {
                    break;
                }

                // Sneaking aims only at barrier parts; otherwise it aims at living entities. Both
                // reach 30 blocks.
                Class<? extends Entity> targetClass = isSneaking ? BarrierPart.class : LivingEntity.class;
                target = LegacySkillHelper.getTargetingEntity(targetClass, entity, 30.0, 0.1, false, false);

                // Determine target position
                Vec3 pos;
                if (target != null) {
                    AABB box = target.getBoundingBox();
                    // Uses the bounding box centre rather than the entity position, so the barrier
                    // surrounds the body instead of sitting at its feet.
                    pos = new Vec3((box.minX + box.maxX) * 0.5,
                            (box.minY + box.maxY) * 0.5,
                            (box.minZ + box.maxZ) * 0.5);

                    // If targeting a barrier part while sneaking, remove the range barrier
                    if (isSneaking && target instanceof BarrierPart part) {
                        BarrierEntity barrier = part.getBarrier();
                        // Only a ranged barrier owned by the caster is discarded; hitting any
                        // other barrier part just ends the press with nothing done.
                        if (barrier instanceof RangedBarrierEntity ranged && ranged.getOwner() == entity) {
                            ranged.discard();
                            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                        }
                        break;
                    }
                } else {
                    BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, 30.0);
                    // Without a target, the barrier centre sits half a block above the block hit,
                    // within 30 blocks along the view.
                    pos = result.getLocation().add(0.0, 0.5, 0.0);
                }

                // Create barrier if not sneaking and has magicule
                if (isSneaking || LegacySkillHelper.outOfMagicule(entity, instance)) {
                    break;
                }

                RangedBarrierEntity sphere = new RangedBarrierEntity(level, entity);
                sphere.setPos(pos.x, pos.y, pos.z);
                sphere.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                sphere.setSkill(instance);
                // Barrier health is seven times the caster's max health. Its life is 7000 ticks,
                // or 14000 once mastered.
                sphere.setHealth(entity.getMaxHealth() * 7.0F);
                sphere.setLife(instance.isMastered(entity) ? 14000 : 7000);
                level.addFreshEntity(sphere);

                // Mastery is granted only when the barrier was placed on an entity, not on a
                // block.
                if (target != null) {
                    this.addMasteryPoint(instance, entity);
                }

                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 10 : 20);
                entity.swing(InteractionHand.MAIN_HAND, true);

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.5F, 1.0F);
                break;
        }

    }

    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Builds a fresh container on each call from the SpatialStorage list of compound tags (NBT
        // type 10). Nothing here writes changes to the container back into the tag.
        SpatialStorageContainer container = new SpatialStorageContainer(81, 999);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    public void onDamageEntity(ManasSkillInstance instance,LivingEntity living, LivingIncomingDamageEvent e) {
        // The multiplier applies only while toggled, and only for the listed elemental and special
        // damage kinds; other damage is left unchanged.
        if (instance.isToggled() && (TensuraDamageHelper.isEarthDamage(e.getSource()) || TensuraDamageHelper.isWindDamage(e.getSource()) || TensuraDamageHelper.isFireDamage(e.getSource()) || TensuraDamageHelper.isSpatialDamage(e.getSource()) || TensuraDamageHelper.isWaterDamage(e.getSource()) || TensuraDamageHelper.isDarkDamage(e.getSource()) || TensuraDamageHelper.isLightDamage(e.getSource()) || TensuraDamageHelper.isLightningDamage(e.getSource()) || TensuraDamageHelper.isSoundDamage(e.getSource()) || TensuraDamageHelper.isCorrosion(e.getSource()) || TensuraDamageHelper.isCold(e.getSource()) || TensuraDamageHelper.isHeat(e.getSource()) || TensuraDamageHelper.isHoly(e.getSource()))) {
            // Example: 20 fire damage becomes 30, or 60 once mastered.
            float multiplier = instance.isMastered(living) ? 3.0F : 1.5F;
            e.setAmount(e.getAmount() * multiplier);
        }

    }

    public double magiculeCost(LivingEntity entity,ManasSkillInstance instance) {
        // Cost falls from 1600 to 800 once mastered.
        return instance.isMastered(entity) ? 800.0 : 1600.0;
    }
}
