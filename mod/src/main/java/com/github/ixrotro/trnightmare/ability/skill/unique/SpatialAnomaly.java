/*
 * A three-mode unique skill whose work all happens in onPressed, after a magicule check. Mode 0
 * teleports the user along their look direction. Mode 1 schedules repeated area damage around the
 * user on the server. Mode 2 takes two presses: the first primes the user, and the next detonates
 * an explosion scaled by current health and then kills the user. Primed users are tracked by UUID
 * in one set shared by every entity using this skill object, and crouching in mode 2 removes the
 * user from it. nextMode and getModeName assume the modes are numbered 0 to 2.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.util.TRNShapeHelper;

import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Super Nova primed state is kept per entity in this skill object, not on the skill instance.
 */
public class SpatialAnomaly extends Skill {
    boolean isActivated = false;
    /**
     * A concurrent set of UUIDs. An entry is added on a first mode-2 press and removed on
     * detonation or on a crouching press in mode 2. It is held only on this object, not on the
     * entity or the instance.
     */
    private final Set<UUID> primedEntities = ConcurrentHashMap.newKeySet();
    long lastPressTime = 0;
    long cooldownDuration = 1000; // 1 second cooldown
    private final double learnCost = 4.0;
    /**
     * Must stay consistent with nextMode, which wraps at the literal bounds 0 and 2.
     */
    private final int numModes = 3;

    public double getObtainingEpCost() {
        return 50000.0;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/void_breaker.png");
}

    public SpatialAnomaly() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return this.numModes;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Reads the instance's current mode rather than the mode argument, then cycles with
        // wraparound. Forward goes from 2 to 0 and reverse goes from 0 to 2, so forward presses
        // run 0, 1, 2, 0.
        int currentMode = SkillInstanceCompat.getActiveMode(null, instance);
        if (reverse){
            return (currentMode == 0) ? 2 : currentMode - 1;
        }
        return (currentMode == 2) ? 0 : currentMode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, final int curMode) {
        return switch (curMode) {
            case 0 -> Component.translatable("tensuraeldritch.skill.mode.spatial_anomaly.warp");
            case 1 -> Component.translatable("tensuraeldritch.skill.mode.spatial_anomaly.null_sphere");
            case 2 -> Component.translatable("tensuraeldritch.skill.mode.spatial_anomaly.super_nova");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Flat cost per mode; any mode outside 0 to 2 costs nothing.
        return switch (mode) {
            case 0 -> 500.0;
            case 1 -> 2000.0;
            case 2 -> 5000.0;
            default -> 0.0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs before the crouch check, so a user who lacks magicule cannot unprime Super Nova by
        // crouching either.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }
        
        // Crouching cancels a primed Super Nova instead of using the skill
            if (entity instanceof Player player){
                if (player.isCrouching()) {
                    // Unpriming happens only in mode 2, and only if the user was actually primed.
                    // A crouching press in any mode still returns without using the skill.
                    if (SkillInstanceCompat.getActiveMode(null, instance) == 2 && primedEntities.remove(entity.getUUID())) {
                        entity.sendSystemMessage(Component.literal("Super Nova has been unprimed").withStyle(style -> style.withColor(0xCED1).withBold(true)));
                    }
                    return;
                }
            }
        
        
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0: // Warp
                if (MobEffectHelper.noTeleportation(entity)) {
                    if (entity instanceof Player player)
                        player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                    break;
                }
                
                // Teleport 25 blocks (50 when mastered) in the direction the entity is looking
                double distance = (instance.isMastered(entity)) ? 50.0 : 25.0;
                double lookX = entity.getLookAngle().x;
                double lookY = entity.getLookAngle().y;
                double lookZ = entity.getLookAngle().z;
                
                // Normalize the direction vector
                double magnitude = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
                lookX /= magnitude;
                lookY /= magnitude;
                lookZ /= magnitude;
                
                // The target is the position plus the unit look vector times the distance. At 25
                // blocks, looking 30 degrees up moves about 21.7 blocks horizontally and 12.5
                // blocks up.
                double targetX = entity.getX() + lookX * distance;
                double targetY = entity.getY() + lookY * distance;
                double targetZ = entity.getZ() + lookZ * distance;
                
                // Guards against floating-point results just under a block boundary, for example
                // 63.99999 resolving to the block beneath the surface.
                targetY += 0.1;

                // Move the target up until there is a two-block high free space
                int maxChecks = 10;
                int i = 0;
                while ((i < maxChecks) && (!entity.level().isEmptyBlock(BlockPos.containing(targetX, targetY, targetZ)) || !entity.level().isEmptyBlock(BlockPos.containing(targetX, targetY + 1, targetZ)))){
                    targetY += 1;
                    i++;
                }

                // The sound plays at the departure point because it runs before teleportTo.
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
                entity.teleportTo(targetX, targetY, targetZ);
                
                // Mastery halves the Warp cooldown value, from 10 to 5.
                if (instance.isMastered(entity)) {
                    SkillInstanceCompat.setCooldownForInstance(instance, 5);
                } else {
                    SkillInstanceCompat.setCooldownForInstance(instance, 10);

                }
                addMasteryPoint(instance, entity);
                break;

            case 1: // Null Sphere
                // Damage is scheduled only on the server. The cooldown and mastery point below run
                // on whichever side calls this.
                if (!entity.level().isClientSide && entity.level() instanceof ServerLevel) {
                    // Repeatedly damage everything around the caster
                    ServerLevel serverLevel = (ServerLevel) entity.level();
                    double centerX = entity.getX();
                    double centerY = entity.getY();
                    double centerZ = entity.getZ();
                    
                    double radius = 10.0;
                    double damagePerSecond = (instance.isMastered(entity)) ? 100.0 : 50.0;
                    
                    // Worked values when neither extra skill is mastered: 50 unmastered and 100
                    // mastered. With Spatial Manipulation mastered but not Spatial Domination, the
                    // value is quadrupled to 200 or 400. With both mastered, it is doubled to 100
                    // or 200.
                    if (!SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.SPATIAL_MANIPULATION.get())) {
                        // Base damage from this skill's mastery
                        damagePerSecond = (instance.isMastered(entity)) ? 100.0 : 50.0;
                    } else if (!SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.SPATIAL_DOMINATION.get())) {
                        // Spatial Manipulation mastered
                        damagePerSecond *= 4.0;
                    } else {
                        // Spatial Domination mastered as well
                        damagePerSecond *= 2.0;
                    }

                    // An effectively final copy so the lambda below can capture it.
                    double damagerPerSecond = damagePerSecond;
                    // 2000 ticks. Stepping by 20 schedules 101 pulses, at ticks 0, 20, up to 2000,
                    // and each pulse deals the full per-second value once.
                    int durationTicks = 40 * 50;
                    
                    for (int tick = 0; tick <= durationTicks; tick += 20) {
                        int scheduledTick = tick;
                        // Each pulse re-reads the caster's bounding box, so the damage area
                        // follows the caster, while particles and sound stay at the cast-time
                        // center. inflate makes the area a box reaching 10 blocks past the hitbox,
                        // not a sphere, and the caster is excluded.
                        TRNShapeHelper.TRNAnimatedShapeBuilder.TRNTickScheduler.schedule(serverLevel, () -> {
                            // Find entities in radius and damage them
                            serverLevel.getEntities(entity, entity.getBoundingBox().inflate(radius),
                                target -> target instanceof LivingEntity && target != entity).forEach(target -> {
                                    if (target instanceof LivingEntity) {
                                        target.hurt(LegacyTensuraDamageSources.elementalAttack("tensura.spatial_damage", entity, true), (float) damagerPerSecond);
                                    }
                                });
                            
                            // Create portal particles around the area
                            serverLevel.sendParticles(ParticleTypes.PORTAL, centerX, centerY, centerZ,
                                50, 3.0, 3.0, 3.0, 0.1);
                            
                            // Play effect sound
                            serverLevel.playSound(null, centerX, centerY, centerZ,
                                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.0f, 1.0f);
                        }, scheduledTick);
                    }
                }
                
                // Mastery lowers the Null Sphere cooldown value from 15 to 10.
                if (instance.isMastered(entity)) {
                    SkillInstanceCompat.setCooldownForInstance(instance, 10);
                } else {
                    SkillInstanceCompat.setCooldownForInstance(instance, 15);
                }
                addMasteryPoint(instance, entity);
                break;
                
            case 2: // Super Nova
                // A press while primed detonates; a press while not primed only primes.
                if (primedEntities.contains(entity.getUUID())){
                    // Explosion power grows with current health, capped at 200
                    double currentHealth = entity.getHealth();
                    double expoMulti = (instance.isMastered(entity)) ? 1.5 : 1.0;

                    double explosionBase = 50.0;
                    // Power is min(100 + ln(1 + health) × 33.33 / multiplier, 200). Unmastered at
                    // 10 health: ln 11 ≈ 2.40, giving ≈ 179.9. At 20 health: ln 21 ≈ 3.04, giving
                    // ≈ 201.5, which is capped to 200. Mastery divides the log term by 1.5, so 20
                    // health gives ≈ 167.7.
                    float explosionPower = (float) (Math.min(100 + Math.log1p(currentHealth) * (33.33 / expoMulti), 200.0));
                    
                    float finalBoom = explosionPower;
                    if (finalBoom >= 6000.0f) {
                        finalBoom = 6000.0f;
                    }

                    LegacyTensuraDamageSources.elementalAttack("tensura.space_attack", entity, true);
                    if (!entity.level().isClientSide() && entity.level() instanceof ServerLevel serverLevel) {
                        double explosionX = entity.getX();
                        double explosionY = entity.getY();
                        double explosionZ = entity.getZ();
                        // The same value serves as explosion power, search radius and peak damage.
                        double radius = finalBoom;
                        serverLevel.explode(entity, explosionX, explosionY, explosionZ, (float) radius, Level.ExplosionInteraction.TNT);

                        // Damage falls off linearly with distance from the caster
                        float maxDamage = finalBoom;
                        // The search box also catches entities in its corners beyond the radius;
                        // the distance check below drops them. The caster is excluded by the first
                        // argument.
                        serverLevel.getEntities(entity, entity.getBoundingBox().inflate(radius),
                                target -> target instanceof LivingEntity).forEach(target -> {
                                    double distanceToEntity = Math.sqrt(target.distanceToSqr(explosionX, explosionY, explosionZ));
                                    if(distanceToEntity <= radius) {
                                        // Linear falloff. With radius 200, a target 50 blocks away
                                        // takes (1 − 0.25) × 200 = 150, and one exactly at the
                                        // radius takes 0.
                                        float damage = (float)((1.0 - distanceToEntity / radius) * maxDamage);
                                        LivingEntity livingTarget = (LivingEntity) target;
                                        livingTarget.hurt(livingTarget.damageSources().explosion(entity, entity), damage);
                                    }
                                });
                    }

                    // The caster dies on either side. The cooldown, mastery point and unpriming
                    // after this line are applied to the instance after the kill.
                    entity.kill();

                    if (instance.isMastered(entity)) {
                        SkillInstanceCompat.setCooldownForInstance(instance, 1000);
                    } else {
                        SkillInstanceCompat.setCooldownForInstance(instance, 2000);
                    }
                    addMasteryPoint(instance, entity);
                    primedEntities.remove(entity.getUUID());
                } else {
                    // Priming costs nothing beyond this press passing the magicule check at the
                    // top.
                    primedEntities.add(entity.getUUID());
                    entity.sendSystemMessage(Component.literal("Super Nova Primed").withStyle(style -> style.withColor(0xCED1).withBold(true)));
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                break;
        }
    }


}
