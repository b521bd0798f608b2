/*
 * Defines a unique skill whose toggle, per-tick work and three key-press modes act through the
 * skill instance's NBT tag and the shared Tensura helpers. While toggled, each tick refills
 * magicule, advances a mastery counter and boosts incoming damage of the listed element types. The
 * active mode (1 to 3) picks the action on a key press: a gluttony mist, a volley of spatial rays,
 * or placing or dispelling a ranged barrier. Many values double or halve once the instance is
 * mastered, and the instance tag also holds the spatial storage contents and learning progress.
 */
package com.github.ixrotro.trnightmare.main.skippforbuild;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
    /**
     * The same id is passed to both the toggle-on and toggle-off calls, so turning off acts on the
     * same thought-acceleration entry that turning on set up.
     */
    public static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity_thought_accel");
    /**
     * Mirrors the most recent toggle callback; it lives on the skill object, not in the per-player
     * instance tag.
     */
    private boolean isInfinityBoosted = false;

    public NotInfinity() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/infinity.png");
    }

    /**
     * Checks that the learner is a player, then unlocks every smithing schematic for the player
     * argument and grants the master-smith advancement only when that player is server-side; it
     * always returns 0.0.
     */
    public double onLearnSkill(Player player, LivingEntity livingEntity) {
        if (livingEntity instanceof Player) {
            TensuraSmithingCompat.unlockAllSchematics(player);
            if (player instanceof ServerPlayer serverPlayer) {
                TensuraAdvancements.grant(serverPlayer, TensuraAdvancements.Adventure.MASTER_SMITH);
            }
        }

        return 0.0;
    }

    public double getObtainingEpCost() {
        return 81413.0;
    }

    public int getMaxMastery() {
        return 1413;
    }

    /**
     * The same 5 points are returned whatever the player.
     */
    public int getMasteryOnEPAcquirement(Player entity) {
        return 5;
    }

    public boolean canBeToggled(ManasSkillInstance tInstance, LivingEntity livingEntity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, ACCELERATION, true);
        this.isInfinityBoosted = true;
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, ACCELERATION, false);
        this.isInfinityBoosted = false;
    }

    public boolean canTick(ManasSkillInstance skill, LivingEntity livingEntity) {
        return true;
    }

    /**
     * Runs only while toggled. The capability lambda adds 140000 magicule per tick (280000 once
     * mastered) and caps it at the MAX_MAGICULE attribute. For example, 100000 of 200000
     * unmastered gives min(240000, 200000) = 200000. The sync call runs even when the capability
     * is absent.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        if (instance.isToggled()) {
            this.gainMastery(instance, livingEntity);
            if (livingEntity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double regen = instance.isMastered(livingEntity) ? 280000.0F : 140000.0F;
                    cap.setMagicule(Math.min(cap.getMagicule() + regen, maxMP));
                });
                TensuraPlayerCapability.sync(player);
            }
        }

    }

    // Grants a mastery point on every 12th tick while toggled
    private void gainMastery(ManasSkillInstance instance, LivingEntity livingEntity) {
        CompoundTag tag = instance.getOrCreateTag();
        int counter = tag.getInt("activatedTimes");
        if (counter % 12 == 0) {
            this.addMasteryPoint(instance, livingEntity);
        }

        tag.putInt("activatedTimes", counter + 1);
    }

    public int modes() {
        return 3;
    }

    /**
     * Steps the active mode through 1 to 3 with wrap-around. Forward from 3 goes to 1, back from 1
     * goes to 3, and forward from 2 gives 3.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean isChangingBack) {
        return isChangingBack ? (SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 3 : SkillInstanceCompat.getActiveMode(null, instance) - 1) : (SkillInstanceCompat.getActiveMode(null, instance) == 3 ? 1 : SkillInstanceCompat.getActiveMode(null, instance) + 1);
    }

    /**
     * Maps a mode number to its translation key; any number outside 1 to 4 gets an empty
     * component.
     */
    public Component getModeName(ManasSkillInstance mainSkill, int modeNumber) {
        return (switch (modeNumber) {
            case 1 -> Component.translatable("trnightmare.skill.mode.infinity.sin_of_gluttony");
            case 2 -> Component.translatable("trnightmare.skill.mode.infinity.extermination");
            case 3 -> Component.translatable("trnightmare.skill.mode.infinity.cube");
            case 4 -> Component.translatable("trnightmare.skill.mode.infinity.spatial_storage");
            default -> Component.empty();
        });
    }

    /**
     * The mode passed in is not read; the branch follows the instance's active mode. The cases
     * that use the cost helpers rely on magiculeCost at the end of this class for this skill's
     * price.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        CompoundTag tag = instance.getOrCreateTag();
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 1:
                // Sneaking in this mode does nothing; otherwise the mist is spawned with the aura
                // and magicule costs as a pair and the tag's "blockMode" value.
                if (!entity.isShiftKeyDown()) {
                    int barMode = SkillInstanceCompat.getActiveMode(null, instance);
                    Pair<Double, Double> cost = Pair.of(LegacySkillHelper.auraCost(this, entity, instance), LegacySkillHelper.magiculeCost(this, entity, instance));
                    PredatorMistProjectile.spawnPredationMist((EntityType) MiscEntityTypes.GLUTTONY_MIST.get(), entity, instance, barMode, 7.0F, cost, 50.0F, instance.getOrCreateTag().getInt("blockMode"), true);
                    level.playSound(null, entity.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                break;
            case 2:
                // Returns before any learning or firing when the entity lacks the magicule for
                // this skill.
                if (LegacySkillHelper.outOfMagicule(entity, instance)) {
                    return;
                }

                // "DimensionRay" holds learning points toward 100. Each press below 100 adds
                // points; reaching 100 announces acquisition, otherwise a 10-tick cooldown and a
                // fail penalty apply. The ray volley below still fires on this press either way.
                int learnPoint = tag.getInt("DimensionRay");
                if (learnPoint < 100) {
                    tag.putInt("DimensionRay", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, entity, true));
                    if (entity instanceof Player) {
                        Player player = (Player) entity;
                        if (tag.getInt("DimensionRay") >= 100) {
                            player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", this.getModeName(instance, 2)).withStyle(ChatFormatting.GOLD), false);
                        } else {
                            SkillInstanceCompat.setCooldownForInstance(instance, 10);
                            LegacySkillHelper.learningFailPenalty(entity);
                            player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", this.getModeName(instance, 2)).withStyle(ChatFormatting.GREEN), true);
                        }

                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }

                    instance.markDirty();
                }

                Entity target = LegacySkillHelper.getTargetingEntity(entity, 30.0F, false, false);
                // Aims at the eye of an entity within 30 blocks, or else at the block hit along
                // the view up to 30 blocks.
                Vec3 targetPos = target != null ? target.getEyePosition() : LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 30.0F).getLocation();
                // This overwrites any cooldown set during learning above: 5 ticks once mastered,
                // otherwise 10.
                SkillInstanceCompat.setCooldownForInstance(instance, (instance.isMastered(entity) ? 5 : 10));
                level.playSound(null, targetPos.x(), targetPos.y(), targetPos.z(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 5.0F, 1.0F);
                ((ServerLevel) level).sendParticles(ParticleTypes.FLASH, targetPos.x(), targetPos.y(), targetPos.z(), 1, 0.0, 0.0, 0.0, 0.0);
                int rayamount = instance.isMastered(entity) ? 6 : 1;
                boolean isMajin = TensuraEPCapability.isMajin(entity);
                float baseDamage = instance.isMastered(entity) ? 250.0F : 100.0F;
                // Damage per ray is 100 (250 mastered), times 2.5 for a majin, so a mastered majin
                // deals 625.
                float finalDamage = isMajin ? baseDamage * 2.5F : baseDamage;

                for (int i = 0; i < rayamount; ++i) {
                    // The start offset is a random-height unit vector scaled to 20 blocks, then
                    // turned about the vertical axis by 360*i/rayamount degrees. Six mastered rays
                    // therefore sit at 0, 60, 120, 180, 240 and 300 degrees around the target, and
                    // a single ray gets no turn.
                    Vec3 startOffset = (new Vec3(0.0, 1.0 - Math.random() * 2.0, 0.6)).normalize().scale(20.0).yRot((float) ((double) (360.0F * (float) i) * (Math.PI / 180.0) / (double) rayamount));
                    SpatialRayProjectile ray = new SpatialRayProjectile(level, entity);
                    ray.setFollowingOwner(false);
                    ray.setLife(20);
                    ray.setSize(0.75F);
                    ray.setRange(10.0F);
                    ray.setSkill(instance);
                    Vec3 pos = targetPos.add(startOffset);
                    // Moves the spawn point 10 blocks toward the target, so each ray starts 10
                    // blocks away, matching its range of 10.
                    ray.setPos(pos.add(targetPos.subtract(pos).normalize().scale(10.0)));
                    ray.setTargetPos(targetPos.x(), targetPos.y(), targetPos.z());
                    ray.setDamage(finalDamage);
                    ray.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                    level.addFreshEntity(ray);
                    TensuraParticleHelper.addServerParticlesAroundSelf(ray, ParticleTypes.FLASH);
                }
                break;

            case 3:
                boolean isSneaking = entity.isShiftKeyDown();
                // Barrier work happens only on the server; on a client this mode does nothing.
                if (!(level instanceof ServerLevel)) {
                    break;
                }

                // Sneaking looks for barrier parts so the player can dispel a barrier; otherwise
                // it looks for a living entity to enclose.
                Class<? extends Entity> targetClass = (isSneaking ? BarrierPart.class : LivingEntity.class);
                target = LegacySkillHelper.getTargetingEntity(targetClass, entity, 30.0, 0.1, false, false);

                Vec3 pos;
                if (target != null) {
                    AABB box = target.getBoundingBox();
                    // Centre of the target's box: for example minY 64 and maxY 65.8 give y 64.9.
                    pos = new Vec3((box.minX + box.maxX) * 0.5, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5);

                    if (isSneaking && target instanceof BarrierPart part) {
                        BarrierEntity barrier = part.getBarrier();
                        if (barrier instanceof RangedBarrierEntity ranged) {
                            // Only a ranged barrier owned by this entity is discarded; either way
                            // the sneaking branch ends here without cost or cooldown.
                            if (ranged.getOwner() == entity) {
                                ranged.discard();
                                level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                            }
                        }
                        break;
                    }

                } else {
                    BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, 30.0);
                    // With no target, the barrier goes half a block above the block hit within 30
                    // blocks.
                    pos = result.getLocation().add(0.0, 0.5, 0.0);
                }

                // A sneaking press that found no barrier part places nothing.
                if (isSneaking) {
                    break;
                }

                // The magicule check comes after dispelling, so removing one's own barrier needs
                // no magicule.
                if (LegacySkillHelper.outOfMagicule(entity, instance)) {
                    break;
                }

                RangedBarrierEntity barrier = new RangedBarrierEntity(level, entity);
                barrier.setPos(pos.x, pos.y, pos.z);
                barrier.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                barrier.setSkill(instance);
                // Barrier health is seven times the caster's max health, so 20 max health gives
                // 140. Its life is 7000 ticks, doubled to 14000 once mastered.
                barrier.setHealth(entity.getMaxHealth() * 7.0F);
                barrier.setLife(instance.isMastered(entity) ? 14000 : 7000);
                level.addFreshEntity(barrier);

                // Mastery is gained only when the barrier was placed on a targeted entity, not on
                // a block.
                if (target != null) {
                    this.addMasteryPoint(instance, entity);
                }

                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 10 : 20);
                entity.swing(InteractionHand.MAIN_HAND, true);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.5F, 1.0F);
                break;

            default:
                break;
        }

    }

    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Each call builds a fresh 81-slot container from the tag's "SpatialStorage" list (type 10
        // is the NBT compound tag). Changes to the returned container are not written back by this
        // method.
        SpatialStorageContainer container = new SpatialStorageContainer(81, 999);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    /**
     * While toggled, the event's amount is multiplied when its source matches any listed elemental
     * or damage category: 1.5 times, or 3 times once mastered. For example, 20 damage becomes 30,
     * or 60 when mastered.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        if (instance.isToggled() && (TensuraDamageHelper.isEarthDamage(e.getSource()) || TensuraDamageHelper.isWindDamage(e.getSource()) || TensuraDamageHelper.isFireDamage(e.getSource()) || TensuraDamageHelper.isSpatialDamage(e.getSource()) || TensuraDamageHelper.isWaterDamage(e.getSource()) || TensuraDamageHelper.isDarkDamage(e.getSource()) || TensuraDamageHelper.isLightDamage(e.getSource()) || TensuraDamageHelper.isLightningDamage(e.getSource()) || TensuraDamageHelper.isSoundDamage(e.getSource()) || TensuraDamageHelper.isCorrosion(e.getSource()) || TensuraDamageHelper.isCold(e.getSource()) || TensuraDamageHelper.isHeat(e.getSource()) || TensuraDamageHelper.isHoly(e.getSource()))) {
            float multiplier = instance.isMastered(living) ? 3.0F : 1.5F;
            e.setAmount(e.getAmount() * multiplier);
        }

    }

    /**
     * Magicule per use is 1600, halved to 800 once mastered. It is this skill's price when the
     * cost helpers are called with it in the mist, ray and barrier modes.
     */
    public double magiculeCost(LivingEntity livingEntity, ManasSkillInstance instance) {
        return instance.isMastered(livingEntity) ? 800.0 : 1600.0;
    }
}
