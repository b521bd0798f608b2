/*
 * Defines an ultimate skill with six modes, reached through a wrap-around mode cycle, with every
 * press handled on the server side. Key presses are dispatched by mode to a movement, menu or
 * projectile routine, each of which checks spatial blockade, energy and cooldown before acting and
 * adds mastery on success. Passive effects are kept by onTick, which re-applies the spatial boost
 * while the skill is toggled and adds or removes the Warp Shot modifier depending on the active
 * preset. Learning and forgetting adjust the player's maximum warp points by five, and forgetting
 * also strips every attribute this class adds. All tunable numbers are read from the WorldMap
 * section of the config on each call, through cfg().
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import java.util.List;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapService;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.projectile.magic.SpatialArrowProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * World Map: an ultimate evolved from Traveler. Its modes are Instant Motion, Teleport (spatial
 * movement menu), Warp Shot (attribute while in the active preset), Stardust Arrow, Stardust Rain
 * and Map of the World (the {@link WorldMapService} menu). While toggled it grants a spatial boost.
 */
public class WorldMapSkill extends UltimateSkill implements ISpatialMovement {

    /**
     * Mode indices are used both as switch cases in onPressed and as cooldown slots, so each
     * constant must stay equal to its position in MODE_KEYS.
     */
    public static final int INSTANT_MOTION = 0;
    public static final int TELEPORT = 1;      // opens the spatial movement menu
    public static final int WARP_SHOT = 2;     // attribute while in the active preset
    public static final int STARDUST_ARROW = 3;
    public static final int STARDUST_RAIN = 4;
    public static final int MAP_OF_THE_WORLD = 5;
    /**
     * Must equal MODE_KEYS.length; nextMode wraps on it and getModeName clamps to its last index,
     * 5.
     */
    private static final int MODES = 6;
    // Order matches the mode indices (0..5).
    private static final String[] MODE_KEYS = {
            "instant_motion", "teleport", "warp_shot", "stardust_arrow", "stardust_rain", "map_of_the_world"
    };

    // Warp Shot attribute modifier, granted while the skill sits in the active preset.
    private static final ResourceLocation WARP_SHOT_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "world_map_warp_shot");

    /**
     * Shared placeholder texture returned by getSkillIcon.
     */
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");

    public WorldMapSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Reads the config registry on every call, so config changes show up on the next cast without
     * caching.
     */
    public static NightmareUltSkillConfig.WorldMap cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).WorldMap;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // The WorldMap section is returned as the Default config type, so base-class code reads
        // its shared fields from the same object.
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    /** Requires the Nightmare ultimates gamerule, ultimate evolution enabled and Traveler fully learned. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Each of the three checks must pass; failing the gamerule or the config switch blocks
        // learning even when Traveler is fully learned.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.TRAVELER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution is refused outright when its gamerule is off, before any skill
        // lookups.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Returns false when World Map is already among the learned skills, so evolution cannot
        // run a second time.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        if (!SkillUtils.hasSkillFully(entity, (ManasSkill) UniqueSkills.TRAVELER.get())) return false;

        // The ultimate gamerule and the config switch are both checked again here, so either one
        // turned off ends in false.
        if (entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) && cfg().enableUltimateEvolution) {
            List<EvolutionCondition> condition = EvolutionConditions.TRAVELER_TO_WORLD_MAP;
            // A null condition list means no evolution path, so nothing is attempted.
            if (condition == null) return false;
            Component description = Component.translatable("trnightmare.evolution.world_map");
            // The result of the helper decides the return; Traveler is passed as the unique skill
            // the evolution starts from.
            if (UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.WORLD_MAP.get(), condition, description, UniqueSkills.TRAVELER.get())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any mastery of zero or more allows toggling; only a negative mastery value blocks it.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The same mastery test gates ticking, so onTick's boosts and Warp Shot upkeep stop
        // whenever mastery is negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Steps one mode and wraps at both ends: forward from 5 gives 0, reverse from 0 gives 5,
        // and reverse from 3 gives 2.
        return reverse ? mode == 0 ? MODES - 1 : mode - 1 : mode >= MODES - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The index is clamped before the array lookup, so mode 7 names map_of_the_world and mode
        // -1 names instant_motion instead of throwing.
        return Component.translatable("trnightmare.skill.mode.world_map." + MODE_KEYS[Mth.clamp(mode, 0, 5)]);
    }

    // ====================================================================
    // Costs
    // ====================================================================

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the two arrow modes have a fixed magicule price; Instant Motion and map teleport
        // charge a per-block cost at cast time instead.
        return switch (mode) {
            case STARDUST_ARROW -> cfg().arrowMagiculeCost;
            case STARDUST_RAIN -> cfg().rainMagiculeCost;
            default -> 0.0;
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Aura cost follows the same split as the magicule cost: arrows and rain only, zero for
        // every other mode.
        return switch (mode) {
            case STARDUST_ARROW -> cfg().arrowAuraCost;
            case STARDUST_RAIN -> cfg().rainAuraCost;
            default -> 0.0;
        };
    }

    // ====================================================================
    // ISpatialMovement
    // ====================================================================

    /** Teleport is the spatial movement mode. */
    public int getSpatialMovementModeIndex() {
        // Marks Teleport as the mode the spatial movement interface treats as its own.
        return TELEPORT;
    }

    /** Per-block magicule cost for warping. */
    public double getWarpCost(double distance) {
        // Linear in distance: with magiculePerBlockWarp at 10, a 25-block warp costs 250.
        return cfg().magiculePerBlockWarp * distance;
    }

    /** Per-block magicule cost for portals. */
    public double getPortalCost(double distance) {
        // Same linear rule with its own rate, so portals and warps can be priced apart.
        return cfg().magiculePerBlockPortal * distance;
    }

    /** Instant teleport, no charge time. */
    public int getWarpChargeTick(ManasSkillInstance instance, LivingEntity entity) {
        // Zero ticks means the warp fires on the same tick it is confirmed.
        return 0;
    }

    public int getWarpCooldown(ManasSkillInstance instance, LivingEntity entity) {
        // Teleport and map teleport share this one cooldown value.
        return cfg().teleportCooldown;
    }

    // ====================================================================
    // Lifecycle
    // ====================================================================

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);

        // Increase Maximum Warp Points (reversed on forget).
        if (instance.getMastery() >= 0 && entity instanceof ServerPlayer serverPlayer) {
            ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(serverPlayer);
            // Adds five slots on top of the current maximum; onForgetSkill takes the same five
            // back.
            playerData.setMaxWarpPoints(playerData.getMaxWarpPoints() + 5);
            playerData.markDirty();
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Both boosts and Warp Shot are removed here because onTick no longer runs once the skill
        // is forgotten.
        removeDomination(entity);
        removeWarpShot(entity);

        // Remove Maximum Warp Points.
        if (instance.getMastery() >= 0 && entity instanceof ServerPlayer serverPlayer) {
            ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(serverPlayer);
            // Subtracts five but never goes below one: a maximum of 3 becomes 1, and a maximum of
            // 12 becomes 7.
            playerData.setMaxWarpPoints(Math.max(playerData.getMaxWarpPoints() - 5, 1));
            // Saved points beyond the lowered limit are handled before the data is marked dirty,
            // so the stored list matches the new maximum.
            playerData.removeWarpPointOverMax(5);
            playerData.markDirty();
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Boosts start at once on toggle instead of waiting for the next tick.
        applyDomination(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeDomination(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Attribute changes are made only on the server side; client ticks do nothing.
        if (entity.level().isClientSide()) return;

        // Keep the domination boosts while the skill remains toggled on.
        if (instance.isToggled()) {
            // Re-applied every tick while toggled, so a skill mastered mid-toggle gains the
            // degradation on the next tick.
            applyDomination(instance, entity);
        }

        // Warp Shot attribute while its mode sits in the active preset.
        if (TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(instance.getSkill(), WARP_SHOT)) {
            // Runs every tick while the Warp Shot mode is in the active preset, so moving it out
            // drops the modifier within one tick through the else branch.
            AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.WARP_SHOT, WARP_SHOT_ID,
                    cfg().warpShot, AttributeModifier.Operation.ADD_VALUE);
        } else {
            removeWarpShot(entity);
        }
    }

    // --- Domination ---

    private static void applyDomination(ManasSkillInstance instance, LivingEntity entity) {
        // Multiplies the space boost by the configured factor; removeDomination undoes it with the
        // same factor.
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SPACE_BOOST, cfg().spatialBoost);
        // Once mastered, also apply spatial resistance degradation.
        if (instance.isMastered(entity)) {
            // Degradation is only added once the skill is mastered; removal in removeDomination
            // does not check mastery.
            AttributeHelper.applyDominationDegradation(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, cfg().degradationEp);
        }
    }

    private static void removeDomination(LivingEntity entity) {
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.SPACE_BOOST, cfg().spatialBoost);
        // Both effects are removed regardless of mastery, so the call also works when nothing was
        // applied.
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION);
    }

    private static void removeWarpShot(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        // Removal happens only when our modifier is present, so calling this every tick while the
        // mode is out of the preset is harmless.
        if (attribute != null && attribute.getModifier(WARP_SHOT_ID) != null) {
            attribute.removeModifier(WARP_SHOT_ID);
        }
    }

    // ====================================================================
    // Key press
    // ====================================================================

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        // All casting is server-side.
        if (level.isClientSide()) return;
        // Each branch does its own checks; the default case ignores unknown mode values.
        switch (mode) {
            case INSTANT_MOTION -> instantMotion(instance, entity, level, mode);
            case TELEPORT -> {
                // Open the spatial movement menu.
                if (entity instanceof ServerPlayer player && !spatialBlocked(entity)) {
                    openSpatialMovementMenu(player, this);
                }
            }
            case WARP_SHOT -> {
                // Warp Shot is passive; pressing only shows a hint.
                if (entity instanceof Player player) {
                    // The true flag shows the hint above the hotbar instead of in chat.
                    player.displayClientMessage(Component.translatable("trnightmare.skill.world_map.warp_shot_slot").withStyle(ChatFormatting.AQUA), true);
                }
            }
            case STARDUST_ARROW -> stardustArrow(instance, entity, level, mode);
            case STARDUST_RAIN -> stardustRain(instance, entity, level, mode);
            case MAP_OF_THE_WORLD -> {
                // Open the world map menu.
                if (entity instanceof ServerPlayer serverPlayer && !spatialBlocked(entity)) {
                    // Same blockade rule as Teleport before the map menu opens.
                    WorldMapService.open(serverPlayer);
                }
            }
            default -> { }
        }
    }

    /** Returns true, with a message, when teleportation is cancelled by a spatial blockade. */
    private static boolean spatialBlocked(LivingEntity entity) {
        // Returns false at once when teleportation is allowed, so no message is shown.
        if (!SkillUtils.shouldCancelTeleportation(entity)) return false;
        if (entity instanceof Player player) {
            // Only players get the red action-bar message, but the result is true for any blocked
            // entity.
            player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    /**
     * Instant Motion: teleport next to the face of the looked-at block, paying a per-block
     * magicule cost.
     */
    private static void instantMotion(ManasSkillInstance instance, LivingEntity entity, Level level, int mode) {
        if (spatialBlocked(entity)) return;
        // Ray cast from the entity's view up to motionRange blocks, ignoring fluids.
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, cfg().motionRange);
        // Steps off the hit face: looking at the top of a block at y 64 picks the space at y 65.
        BlockPos targetPos = hit.getBlockPos().relative(hit.getDirection());
        // Tagged destinations fail with a sound and cost nothing, with no cooldown set.
        if (level.getBlockState(targetPos).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            return;
        }
        // Measured to the block's corner coordinates, not its center; a target 3, 4 and 0 blocks
        // away gives a distance of 5.
        double distance = Math.sqrt(entity.distanceToSqr(targetPos.getX(), targetPos.getY(), targetPos.getZ()));
        // The cost grows with distance: at 2 magicules per block, 5 blocks costs 10; the cast
        // stops if the entity is out of energy.
        if (EnergyHelper.isOutOfEnergy(entity, 0, cfg().magiculePerBlockMotion * distance)) return;
        // Lands centered on the block horizontally, but at the block's bottom edge vertically.
        ISpatialMovement.warp(entity, targetPos.getCenter().x(), targetPos.getY(), targetPos.getCenter().z());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().motionCooldown, mode);
    }

    /**
     * Teleport hook used by the map menu: warps {@code player} to the given location, adding
     * mastery and putting Map of the World on the teleport cooldown. Returns whether the warp happened.
     */
    public static boolean mapTeleport(ServerPlayer player, double x, double y, double z) {
        // A player without the skill gets no instance and the teleport is refused.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.WORLD_MAP.get()).orElse(null);
        if (instance == null || spatialBlocked(player)) return false;

        // Cooldown blocks the warp unless the instance reports it may ignore cooldowns for this
        // mode.
        if (instance.onCoolDown(MAP_OF_THE_WORLD) && !instance.canIgnoreCoolDown(player, MAP_OF_THE_WORLD)) return false;

        // Straight-line distance from the player's current position to the destination.
        double distance = player.position().distanceTo(new Vec3(x, y, z));
        // Priced with the Instant Motion per-block rate, so a 100-block jump at 2 per block costs
        // 200.
        if (EnergyHelper.isOutOfEnergy(player, 0, cfg().magiculePerBlockMotion * distance)) return false;

        ISpatialMovement.warp(player, x, y, z);
        instance.addMasteryPoint(player);
        // Cooldown is set only after a successful warp, so refused attempts leave the map usable.
        instance.setCoolDown(cfg().teleportCooldown, MAP_OF_THE_WORLD);
        return true;
    }

    /**
     * Stardust Arrow: launches a SpatialArrowProjectile forward; while sneaking with a
     * targeted entity, the arrow is shot from behind that entity instead.
     */
    private static void stardustArrow(ManasSkillInstance instance, LivingEntity owner, Level level, int mode) {
        // Energy is checked before the arrow is built, so a failed check spawns nothing.
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;

        SpatialArrowProjectile arrow = new SpatialArrowProjectile(level, owner);
        arrow.setSkill(owner, instance, (TensuraSkill) instance.getSkill(), mode);
        // Damage is set before positioning, so it applies to both the behind-target and the
        // forward shot.
        arrow.setDamage(cfg().arrowDamage);

        // Falls back to a forward shot from just below eye height when the behind-target shot does
        // not apply.
        if (!warpShotArrow(owner, arrow)) {
            arrow.setPos(owner.getX(), owner.getEyeY() - 0.2F, owner.getZ());
            Vec3 view = owner.getViewVector(2.0F);
            // Speed 2 with zero inaccuracy, so the arrow flies straight along the view vector.
            arrow.shoot(view.x(), view.y(), view.z(), 2.0F, 0.0F);
        }

        // Spawned only after position and velocity are set, on either path.
        level.addFreshEntity(arrow);
        level.playSound(null, arrow.getX(), arrow.getY(), arrow.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        instance.addMasteryPoint(owner);
    }

    /**
     * If the owner is sneaking and targets an entity within 30 blocks, the arrow is shot
     * from behind it. Returns whether this was applied.
     */
    private static boolean warpShotArrow(LivingEntity owner, SpatialArrowProjectile arrow) {
        // Sneaking is required; otherwise the caller fires forward.
        if (!owner.isShiftKeyDown()) return false;
        Entity target = ObjectSelectionHelper.getTargetingEntity(owner, 30.0, 0.0, false, false);
        // No entity in the 30-block line of sight leaves the arrow unaimed for the caller to
        // handle.
        if (target == null) return false;
        arrow.shootFromBehind(target, 2.0F, 0.0F);
        return true;
    }

    /**
     * Stardust Rain: locks a targeted entity (or shows an error), then fires arrows at it
     * from points on a surrounding sphere.
     */
    private static void stardustRain(ManasSkillInstance instance, LivingEntity owner, Level level, int mode) {
        // Target is looked for within rainRange; a miss returns before any energy is spent.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().rainRange, false, false);
        if (target == null) {
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), true);
            }
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            return;
        }
        // Energy is only checked once a target exists, so a missed target costs nothing and sets
        // no cooldown.
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return;

        // Mastered instances use the separate rainCooldownMastered value.
        instance.setCoolDown(instance.isMastered(owner) ? cfg().rainCooldownMastered : cfg().rainCooldown, mode);

        // Aim point is the vertical middle of the target's bounding box.
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        RandomSource random = owner.getRandom();
        // The upper bound is raised to at least the minimum: min 8 and max 5 always gives 8
        // arrows, min 8 and max 12 gives 8 to 12.
        int numArrows = Mth.nextInt(random, cfg().rainMinArrows, Math.max(cfg().rainMinArrows, cfg().rainMaxArrows));
        // Arrows start six blocks beyond the target's width, about 6.6 blocks out for a 0.6-wide
        // mob.
        double sphereRadius = target.getBbWidth() + 6.0;

        // Fibonacci sphere — golden angle distribution for an even spread.
        double goldenRatio = Math.PI * (3.0 - Math.sqrt(5.0));
        // A random rotation in the range 0 to 2π turns the whole pattern, so repeated casts do not
        // reuse the same points.
        double angleOffset = random.nextDouble() * (float) (Math.PI * 2.0);
        for (int i = 0; i < numArrows; i++) {
            // Height runs evenly from near 1 down to near -1: with 4 arrows it takes 0.75, 0.25,
            // -0.25 and -0.75.
            double phi = 1.0 - (i + 0.5) * 2.0 / numArrows;
            double theta = angleOffset + goldenRatio * i;
            // Horizontal radius on the unit sphere at that height: for 0.75 it is about 0.661,
            // keeping each point at distance 1.
            double ringRadius = Math.sqrt(1.0 - phi * phi);
            // Scales the unit-sphere point by sphereRadius and moves it around the center, so
            // every arrow starts the same distance away.
            Vec3 startPos = center.add(Math.cos(theta) * ringRadius * sphereRadius, phi * sphereRadius, Math.sin(theta) * ringRadius * sphereRadius);
            // A new projectile is built per point; the shared cost fraction is set on each one
            // below.
            SpatialArrowProjectile arrow = new SpatialArrowProjectile(level, owner);
            // countCost = 1/numArrows so the total skill cost is charged only once.
            arrow.setSkill(owner, instance, (TensuraSkill) instance.getSkill(), mode, 1.0F / numArrows);
            // Hits ignore invulnerability frames, so the many arrows reaching the target together
            // can all deal damage.
            arrow.setIgnoreInvulnerabilityOnHit(true);
            arrow.setSpeed(1.0F);
            arrow.setPos(startPos);
            // Each arrow points from its start straight at the center, so all of them meet at the
            // target's midpoint.
            arrow.shootFromRot(center.subtract(startPos).normalize());
            // Limited lifetime so arrows that miss the target do not linger.
            arrow.setLife(50);
            arrow.setDamage(cfg().rainDamage);
            level.addFreshEntity(arrow);
        }

        // One louder, lower-pitched sound plays at the target's center rather than per arrow.
        level.playSound(null, center.x, center.y, center.z,
                TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.5F, 0.8F);
        // Mastery is added once per cast, not per arrow.
        instance.addMasteryPoint(owner);
    }
}
