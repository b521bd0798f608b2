/*
 * A unique skill with three modes, chosen by the instance's active mode: a teleport in the look
 * direction, a pulsing damage field around the caster, and a two-press self-destruct explosion.
 * onPressed first checks the magicule supply, then lets a crouching player cancel priming, then
 * branches on the active mode. The teleport, the field and the explosion each set a cooldown on
 * the instance and add a mastery point. The explosion's primed state lives in a UUID set held on
 * this skill object rather than in the instance. The first press in mode 2 adds the caster to that
 * set, and the next press fires and removes it.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.util.TRNShapeHelper;

import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SpatialAnomaly extends Skill {
    boolean isActivated = false;
    /**
     * UUIDs of entities whose next press in mode 2 fires the explosion. A priming press fills it,
     * and the firing press or a crouching press in mode 2 clears it.
     */
    private final Set<UUID> primedEntities = ConcurrentHashMap.newKeySet();
    long lastPressTime = 0;
    long cooldownDuration = 1000; // 1000 ms = 1 second
    private final double learnCost = 4;
    private final int numModes = 3;

    public double getObtainingEpCost (){return 50000;}

    @Override
    public ResourceLocation getSkillIcon(){
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/void_breaker.png");
    }

    public SpatialAnomaly() {
        super(SkillType.UNIQUE);
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The mode argument is not used; the next mode comes from the instance's active mode and
        // wraps within 0 to 2. Example: forward from 1 gives 2, then 0; reverse from 0 gives 2.
        int currentMode = SkillInstanceCompat.getActiveMode(null, instance);
        return reverse ?
                (currentMode == 0 ? 2 : currentMode - 1) :
                (currentMode == 2 ? 0 : currentMode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        // Translate the mode index to an actual name
        MutableComponent name;
        // Any index outside 0 to 2 gets an empty name rather than an error.
        switch (curMode) {
            case 0 -> name = Component.translatable("tensuraeldritch.skill.mode.spatial_anomaly.warp");
            case 1 -> name = Component.translatable("tensuraeldritch.skill.mode.spatial_anomaly.null_sphere");
            case 2 -> name = Component.translatable("tensuraeldritch.skill.mode.spatial_anomaly.super_nova");
            default -> name = Component.empty();
        }
        return name;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = 0;
        // Costs by mode are 500, 2000 and 5000; any other mode costs 0.
        switch (mode) {
            case 0:
                cost = 500;
                break;
            case 1:
                cost = 2000;
                break;
            case 2:
                cost = 5000;
                break;
        }
        return cost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Returning here skips every mode, so a caster without enough magicules gets no cooldown,
        // no mastery point and no priming change.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Ignore if crouching (and deprime if charging super nova)
        if (entity instanceof Player player && player.isCrouching()) {
            // A crouching press never reaches the mode switch; priming is cleared only when the
            // active mode reads 2.
            if (SkillInstanceCompat.getActiveMode(null, instance) == 2 && primedEntities.remove(entity.getUUID())) {
                entity.sendSystemMessage(Component.literal("Super Nova has been unprimed")
                        .withStyle(style -> style.withColor(0xCED1).withBold(true)));
            }
            return;
        }

        // Branches on the instance's active mode, not on the mode argument; an active mode outside
        // 0 to 2 matches no case and the press does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0: // Teleport in the direction the player is looking
                // While teleport is blocked, this branch only shows a message, and no cooldown or
                // mastery point is given.
                if(MobEffectHelper.noTeleportation(entity)){
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                    }
                } else {
                    // Mastery doubles the jump length from 25 to 50 blocks.
                    double distance = instance.isMastered(entity) ? 50.0 : 25.0;

                    // Get the direction the entity is looking in
                    double lookVecX = entity.getLookAngle().x;
                    double lookVecY = entity.getLookAngle().y;
                    double lookVecZ = entity.getLookAngle().z;

                    // Normalize the direction vector to maintain a constant distance during teleportation
                    double length = Math.sqrt(lookVecX * lookVecX + lookVecY * lookVecY + lookVecZ * lookVecZ);
                    double normalizedLookVecX = lookVecX / length;
                    double normalizedLookVecY = lookVecY / length;
                    double normalizedLookVecZ = lookVecZ / length;

                    // Calculate the new position by moving the entity in the direction it's looking by 'distance' blocks
                    double newX = entity.getX() + (normalizedLookVecX * distance);
                    double newY = entity.getY() + (normalizedLookVecY * distance);
                    double newZ = entity.getZ() + (normalizedLookVecZ * distance);

                    // Add a small offset to the y-coordinate to avoid clipping into the ground
                    newY += 0.1; // Increment the y-coordinate by a small value

                    // Check for collision with the ground and adjust the position to avoid hitting the ground
                    int maxChecks = 10; // Maximum number of iterations to avoid infinite loop
                    int check = 0;
                    // Raises the target until both the feet block and the head block are empty,
                    // stopping after 10 raises. Example: if the landing block and the two above it
                    // are solid, newY rises three times and the entity lands on top of them.
                    while (check < maxChecks && (!entity.level().isEmptyBlock(BlockPos.containing(newX, newY, newZ)) || !entity.level().isEmptyBlock(BlockPos.containing(newX, newY + 1, newZ)))) {
                        newY += 1;  // Move the player one block up
                        check++;
                    }

                    // Play the teleportation sound at the player's current location
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                    entity.teleportTo(newX, newY, newZ);  // Teleport the player to the new position

                    // A mastered instance gets half the cooldown, 5 against 10.
                    if (instance.isMastered(entity)) {
                        SkillInstanceCompat.setCooldownForInstance(instance, 5);
                    } else {
                        SkillInstanceCompat.setCooldownForInstance(instance, 10);
                    }

                    addMasteryPoint(instance, entity);
                }
                break;

            case 1: // Null sphere: repeatedly damages nearby entities over time
                // The field is only scheduled on the server, but the cooldown and mastery point
                // below are applied on either side.
                if (!entity.level().isClientSide && entity.level() instanceof ServerLevel serverLevel) {
                    // The position is captured once at cast, so every pulse's particles and sound
                    // stay at the cast point. The damage box is read from the caster's bounding
                    // box inside each pulse, so it follows the caster.
                    double playerX = entity.getX();
                    double playerY = entity.getY();
                    double playerZ = entity.getZ();
                    double maxRange = 10.0;
                    double damageAmount = instance.isMastered(entity) ? 100.0 : 50.0;

                    // Base damage is 100 when mastered and 50 otherwise. Mastering Spatial
                    // Manipulation without Spatial Domination multiplies it by 4, and mastering
                    // both multiplies it by 2. Example: unmastered with Manipulation only gives
                    // 200 per pulse; with both gives 100.
                    if (!SkillUtils.isSkillMastered(entity, ExtraSkills.SPATIAL_MANIPULATION.get())) {
                        damageAmount = instance.isMastered(entity) ? 100.0 : 50.0;
                    } else if (!SkillUtils.isSkillMastered(entity, ExtraSkills.SPATIAL_DOMINATION.get())) {
                        damageAmount *= 4;
                    } else {
                        damageAmount *= 2;
                    }

                    // Copied into a variable that is never reassigned so the scheduled lambda can
                    // capture it.
                    double finalDamageAmount = damageAmount;

                    int durationTicks = 2000;

                    // Delays 0, 20, ..., 2000 schedule 101 pulses, one per 20 ticks. Each pulse
                    // runs its delay in ticks after the cast.
                    for (int i = 0; i <= durationTicks; i += 20) {
                        final int delay = i;
                        TRNShapeHelper.TRNAnimatedShapeBuilder.TRNTickScheduler.schedule(serverLevel, () -> {
                            // The box is the caster's bounding box grown by 10 blocks on every
                            // side. The caster itself is excluded both as the excepted entity and
                            // by the predicate.
                            serverLevel.getEntities(entity, entity.getBoundingBox().inflate(maxRange), target -> target instanceof LivingEntity && target != entity)
                                    .forEach(target -> {
                                        if (target instanceof LivingEntity) {
                                            ((LivingEntity) target).hurt(
                                                    LegacyTensuraDamageSources.elementalAttack("tensura.spatial_damage", entity, true),
                                                    (float) finalDamageAmount
                                            );
                                        }
                                    });

                            serverLevel.sendParticles(ParticleTypes.PORTAL, playerX, playerY, playerZ, 50, 3.0, 3.0, 3.0, 0.1);
                            serverLevel.playSound(null, playerX, playerY, playerZ, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.0F, 1.0F);
                        }, delay);
                    }
                }

                // Mastery lowers the cooldown from 15 to 10.
                if (instance.isMastered(entity)) {
                    SkillInstanceCompat.setCooldownForInstance(instance, 10);
                } else {
                    SkillInstanceCompat.setCooldownForInstance(instance, 15);
                }

                addMasteryPoint(instance, entity);
                break;

            case 2: // nuke
                // A press while primed fires; otherwise the else branch primes.
                if (primedEntities.contains(entity.getUUID())) {
                    double ihp = entity.getHealth();
                    double totalDamage = 50.0D;
                    double expoMulti = instance.isMastered(entity) ? 1.5 : 1;
                    // if the power goes over 6000, it is set to exactly 6000 to prevent insane explosions
                    float power = (float)Math.min(100 + (Math.log1p(ihp) * (33.33 / expoMulti)), 200);
                    power = (power >= 6000f) ? 6000f : power;

                    LegacyTensuraDamageSources.elementalAttack("tensura.space_attack", entity, true);

                    if (!entity.level().isClientSide && entity.level() instanceof ServerLevel serverLevel) {
                        double x = entity.getX();
                        double y = entity.getY();
                        double z = entity.getZ();
                        // The same number sets both the explosion size and the reach of the extra
                        // damage pass below.
                        double radius = power;


                        serverLevel.explode(entity, x, y, z, (float)radius, Level.ExplosionInteraction.TNT);

                        float finalPower = power;
                        // The inflated box is a cube, so the distance check below trims it to a
                        // sphere of that radius. Damage falls linearly from full power at the
                        // centre to zero at the edge. Example: power 200 at distance 50 deals (1 -
                        // 50/200) × 200 = 150.
                        serverLevel.getEntities(entity, entity.getBoundingBox().inflate(radius), target -> target instanceof LivingEntity)
                                .forEach(target -> {
                                    double distanceToEntity = Math.sqrt(target.distanceToSqr(x, y, z));
                                    if (distanceToEntity <= radius) {
                                        float percent = (float)((1.0D - distanceToEntity / radius) * finalPower);
                                        ((LivingEntity)target).hurt(((LivingEntity)target).damageSources().explosion(entity, entity), percent);
                                    }
                                });
                    }


                    // The caster dies after the explosion and damage pass, and its cooldown and
                    // mastery point are applied afterward.
                    entity.kill();

                    // The cooldown is 1000 when mastered and 2000 otherwise.
                    if (instance.isMastered(entity)) {
                        SkillInstanceCompat.setCooldownForInstance(instance, 1000);
                    } else {
                        SkillInstanceCompat.setCooldownForInstance(instance, 2000);
                    }

                    addMasteryPoint(instance, entity);
                    // Clearing the priming means the caster's next press in this mode primes again
                    // instead of firing.
                    primedEntities.remove(entity.getUUID());
                } else {
                    // Priming sets no cooldown, so the firing press can follow at once.
                    primedEntities.add(entity.getUUID());
                    entity.sendSystemMessage(Component.literal("Super Nova Primed")
                            .withStyle(style -> style.withColor(0xCED1).withBold(true)));
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                break;
        }
    }
}
