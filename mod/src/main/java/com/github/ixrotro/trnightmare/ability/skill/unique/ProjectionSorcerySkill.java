/*
 * Implements a toggleable unique skill with three pressed modes and passive effects while it is
 * toggled on. onPressed checks cooldown and energy, grants mastery, then dispatches: barrage and
 * speed blitz pick a target and hand it to ProjectionSorceryCombatSessions, while breaker resolves
 * its hits, knockback and explosion at once. While the skill is on, handleServerPlayerTick keeps
 * the attack-speed modifier, ramps movement speed and step height with consecutive sprint ticks,
 * deals ram hits, charges upkeep, and feeds the afterimage trail, chimes and particles. All state
 * lives in the instance's CompoundTag under the TAG_ keys, and config values are re-read on each
 * call through projCfg.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageTrail;
import com.github.ixrotro.trnightmare.event.ProjectionSorceryCombatSessions;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Projection Sorcery. Uses {@link NightmareUniqueSkillConfig}.projectionSorcery; falls back to defaults if the
 * config is not loaded yet.
 */
public class ProjectionSorcerySkill extends Skill {

    /**
     * Master flag for the passive effects. It is set on toggle on and cleared on toggle off or on
     * failed upkeep; handleServerPlayerTick does nothing while it is false.
     */
    public static final String TAG_FRAMES_24 = "trnightmare_proj_sorcery_frames24";

    /** Used when {@link ConfigRegistry#getConfig(Class)} is not available yet. */
    private static final NightmareUniqueSkillConfig.ProjectionSorcery FALLBACK_PROJECTION =
            new NightmareUniqueSkillConfig.ProjectionSorcery();

    /**
     * Returns the loaded config section, or a shared default instance when the registry gives null
     * or its projectionSorcery field is null. Callers fetch it on every use, so config values take
     * effect on the next call rather than being cached.
     */
    public static NightmareUniqueSkillConfig.ProjectionSorcery projCfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.projectionSorcery != null ? root.projectionSorcery : FALLBACK_PROJECTION;
    }

    /**
     * Each modifier has a fixed id so it can be removed by id before being re-added, which keeps
     * at most one copy on the attribute even though the tick handler re-applies them every tick.
     */
    private static final ResourceLocation SPEED_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_sorcery_speed_boost");

    private static final ResourceLocation STEP_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_sorcery_step_boost");

    private static final ResourceLocation STEP_SURGE_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_sorcery_step_surge");

    private static final ResourceLocation ATTACK_SPEED_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_sorcery_attack_speed");

    /**
     * Consecutive ticks spent sprinting. It drops to 0 the first tick sprinting stops and is also
     * zeroed when breaker fires.
     */
    private static final String TAG_SPRINT_TICKS = "trn_proj_sprint_ticks";
    /**
     * Nested compound mapping a target UUID string to the game tick at which its ram cooldown
     * ends; see checkAndSetEntityCooldown.
     */
    private static final String TAG_RAM_CD = "trn_proj_ram_cd";
    /**
     * Same layout as TAG_RAM_CD but kept separately, for the on-attack glass proc in
     * onDamageEntity.
     */
    private static final String TAG_HIT_CD = "trn_proj_hit_cd";
    /**
     * Target and game tick of the latest ram hit. onDamageEntity compares them with the current
     * tick to skip the proc for damage to that target in that same tick.
     */
    private static final String TAG_LAST_RAM_TARGET = "trn_proj_last_ram_target";
    private static final String TAG_LAST_RAM_TICK = "trn_proj_last_ram_tick";
    /**
     * Accumulator in twentieths of a frame; whole multiples of 20 are turned into trail frames.
     */
    private static final String TAG_FRAME_PHASE = "trn_proj_frame_phase";
    /**
     * Ticks left until the next trail chime may play.
     */
    private static final String TAG_TRAIL_CHIME_CD = "trn_proj_trail_chime_cd";
    /** Ticks of ghost trail left after the player stops sprinting. */
    private static final String TAG_TRAIL_CATCHUP = "trn_proj_trail_catchup";
    /**
     * Sprint state from the previous tick, used to detect the moment sprinting stops.
     */
    private static final String TAG_SPRINT_WAS = "trn_proj_sprint_was";

    public ProjectionSorcerySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/projection_sorcery.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return projCfg().epAcquirement;
    }

    public double learningCost() {
        return projCfg().learningCost;
    }

    @Override
    public int getMaxMastery() {
        return projCfg().maxMastery;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill can always be toggled, whatever the entity or instance.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only the flag and the attack-speed modifier are set here; movement modifiers appear once
        // handleServerPlayerTick starts counting sprint ticks.
        instance.getOrCreateTag().putBoolean(TAG_FRAMES_24, true);
        applyProjectionAttackSpeed(entity, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Resets the trail and chime counters so that switching the skill back on starts with no
        // leftover phase, chime delay or catch-up.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_FRAMES_24, false);
        tag.putInt(TAG_FRAME_PHASE, 0);
        tag.putInt(TAG_TRAIL_CHIME_CD, 0);
        tag.putInt(TAG_TRAIL_CATCHUP, 0);
        tag.putBoolean(TAG_SPRINT_WAS, false);
        applyProjectionAttackSpeed(entity, false);
        clearProjectionMovementModifiers(entity);
        if (entity instanceof ServerPlayer sp) {
            // Trail state is keyed by player UUID and only server players get trails, so other
            // entities have nothing to clear.
            ProjectionAfterimageTrail.clear(sp.getUUID());
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Mode indices 0 to 2 match the cases in getModeName, getMagiculeCost and onPressed.
        return 3;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = instance.getModes();
        // Cycles with wrap-around. With three modes, going forward from 2 gives 0 and going in
        // reverse from 0 gives 2.
        return reverse ? (mode == 0 ? max - 1 : mode - 1) : (mode == max - 1 ? 0 : mode + 1);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Regular ticking is off; the per-tick passive work runs only when handleServerPlayerTick
        // is called for a server player.
        return false;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.projection_sorcery.barrage360");
            case 1 -> Component.translatable("trnightmare.skill.mode.projection_sorcery.speed_blitz");
            case 2 -> Component.translatable("trnightmare.skill.mode.projection_sorcery.breaker");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        return switch (mode) {
            case 0 -> c.magiculeCostBarrage;
            case 1 -> c.magiculeCostSpeedBlitz;
            case 2 -> c.magiculeCostBreaker;
            default -> 0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        // All effects are resolved on the server, so the client returns before any checks.
        if (level.isClientSide()) {
            return;
        }
        // Checks run in this order: cooldown for this mode, then energy. Mastery is granted only
        // after both pass, and it is granted even if the mode then finds no target.
        if (instance.onCoolDown(mode)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        addMasteryPoint(instance, entity);
        switch (mode) {
            case 0 -> performBarrage(instance, entity, level);
            case 1 -> performSpeedBlitz(instance, entity, level);
            case 2 -> performBreaker(instance, entity, level);
            default -> {
            }
        }
        // Players swing the main hand after any mode, including one that found no target.
        if (entity instanceof Player player) {
            player.swing(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Turns the caster from its own eye position toward the target's eye position. Yaw is
     * atan2(-dx, dz) converted from radians to degrees, so a target straight along +X gives -90.
     * Pitch is negative when the target is higher. The previous-tick rotation fields are set too,
     * so the turn is not interpolated.
     */
    public static void lookAt(LivingEntity caster, LivingEntity target) {
        Vec3 eyes = caster.getEyePosition(1.0F);
        Vec3 tgt = target.getEyePosition(1.0F);
        Vec3 dir = tgt.subtract(eyes);
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        float yRot = (float) (Mth.atan2(-dir.x, dir.z) * 57.29577951308232D);
        float xRot = (float) (Mth.atan2(-dir.y, horiz) * 57.29577951308232D);
        caster.setYRot(yRot);
        caster.yRotO = yRot;
        caster.setYHeadRot(yRot);
        caster.yHeadRotO = yRot;
        caster.setXRot(xRot);
        caster.xRotO = xRot;
    }

    /** Teleport so the player's eyes look at {@code lookAt} (yaw/pitch for ServerPlayer). */
    public static void teleportPlayerLookAt(ServerPlayer sp, double x, double y, double z, LivingEntity lookAt) {
        // The eye point is taken at the destination, not the current position, so the angles are
        // correct after the move.
        Vec3 eye = new Vec3(x, y + sp.getEyeHeight(), z);
        Vec3 tgt = lookAt.getEyePosition(1.0F);
        Vec3 dir = tgt.subtract(eye);
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        float yRot = (float) (Mth.atan2(-dir.x, dir.z) * 57.29577951308232D);
        float xRot = (float) (Mth.atan2(-dir.y, horiz) * 57.29577951308232D);
        sp.teleportTo(sp.serverLevel(), x, y, z, yRot, xRot);
    }

    /**
     * Faces the player along horizontal motion with level pitch. When the horizontal motion is
     * almost zero, its squared length is below 1e-6 and gives no usable direction, so the current
     * rotation is kept.
     */
    public static void teleportPlayerFaceMotion(ServerPlayer sp, double x, double y, double z, Vec3 motionXZ) {
        Vec3 hor = new Vec3(motionXZ.x, 0, motionXZ.z);
        if (hor.lengthSqr() < 1.0e-6D) {
            sp.teleportTo(sp.serverLevel(), x, y, z, sp.getYRot(), sp.getXRot());
            return;
        }
        hor = hor.normalize();
        float yRot = (float) (Mth.atan2(-hor.x, hor.z) * 57.29577951308232D);
        sp.teleportTo(sp.serverLevel(), x, y, z, yRot, 0.0F);
    }

    /** Applies a melee hit immediately, clearing the target's invulnerability frames first. */
    public static void dealMeleeHitNow(LivingEntity caster, LivingEntity target, float amount) {
        // Clearing invulnerableTime lets this hit land even right after another hit. Player
        // casters use a player-attack damage source; any other caster uses a mob-attack source.
        target.invulnerableTime = 0;
        if (caster instanceof Player p) {
            target.hurt(p.damageSources().playerAttack(p), amount);
        } else {
            target.hurt(caster.damageSources().mobAttack(caster), amount);
        }
    }

    // ── Modes ────────────────────────────────────────────────────────────────

    private void performBarrage(ManasSkillInstance instance, LivingEntity caster, Level level) {
        // On failure, only mode 0 gets the short fail cooldown. On success no cooldown is set
        // here, and the session receives the instance. The level is a ServerLevel because
        // onPressed has already returned on the client.
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        LivingEntity target = findPrimaryTarget(caster, c.combatModeTargetRange);
        if (target == null) {
            instance.setCoolDown(c.failCooldownSeconds, 0);
            return;
        }
        float mult = instance.isMastered(caster) ? c.barrageDamageMultMastered : c.barrageDamageMultNormal;
        ProjectionSorceryCombatSessions.startBarrage(instance, caster, target, (ServerLevel) level, mult);
    }

    private void performSpeedBlitz(ManasSkillInstance instance, LivingEntity caster, Level level) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        LivingEntity target = findPrimaryTarget(caster, c.combatModeTargetRange);
        if (target == null) {
            instance.setCoolDown(c.failCooldownSeconds, 1);
            return;
        }
        // Mastered casters get their own damage multiplier, and it is passed into the session.
        float mult = instance.isMastered(caster) ? c.speedBlitzDamageMultMastered : c.speedBlitzDamageMultNormal;
        ProjectionSorceryCombatSessions.startSpeedBlitz(instance, caster, target, (ServerLevel) level, mult);
    }

    private void performBreaker(ManasSkillInstance instance, LivingEntity caster, Level level) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        // Breaker uses its own target range instead of the combat-mode range shared by the other
        // two modes.
        LivingEntity target = findPrimaryTarget(caster, c.breakerTargetRange);
        if (target == null) {
            instance.setCoolDown(c.failCooldownSeconds, 2);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The multiplier is read before sprint ticks are zeroed, so the explosion scales with the
        // momentum held at the moment of the press. Breaker then drops all momentum, modifiers and
        // trail visuals.
        double speedMult = getProjectionSpeedMultiplier(tag);
        clearProjectionMovementModifiers(caster);
        tag.putInt(TAG_SPRINT_TICKS, 0);
        tag.putInt(TAG_FRAME_PHASE, 0);
        if (caster instanceof ServerPlayer sp) {
            ProjectionAfterimageTrail.clearVisuals(sp.getUUID());
        }

        int glassDur = instance.isMastered(caster) ? c.projectionGlassDurationTicksMastered : c.projectionGlassDurationTicks;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.PROJECTION_GLASS, glassDur, 0, false, true, true));

        // The first hit is the caster's attack damage times a fraction, capped. For example,
        // attack 10, fraction 0.5 and cap 4 give min(5, 4) = 4. baseMeleeDamage is never below 1.
        float slap = Math.min(baseMeleeDamage(caster) * c.breakerSlapFraction, c.breakerSlapDamageCap);
        dealMeleeHitNow(caster, target, slap);
        target.invulnerableTime = 0;
        dealMeleeHitNow(caster, target, c.breakerSecondHitDamage);

        // Knockback is added to the target's current velocity: horizontally along the caster's
        // look, with a fixed vertical part.
        Vec3 look = caster.getLookAngle().normalize();
        target.setDeltaMovement(target.getDeltaMovement().add(
                look.x * c.breakerKnockXZ, c.breakerKnockY, look.z * c.breakerKnockXZ));

        // The blast sits 1.75 blocks beyond the target along the look direction, at half the
        // target's height.
        double shockX = target.getX() + look.x * 1.75;
        double shockY = target.getY() + target.getBbHeight() * 0.5;
        double shockZ = target.getZ() + look.z * 1.75;
        // Power is scale × (speedMult − 1), clamped. With no sprint the multiplier is 1.0, so the
        // raw power is 0 and the minimum applies. ExplosionInteraction.NONE leaves blocks intact.
        float explosion = Mth.clamp((float) (c.breakerExplosionSpeedScale * (speedMult - 1.0)),
                c.breakerExplosionMin, c.breakerExplosionMax);
        level.explode(caster, shockX, shockY, shockZ, explosion, Level.ExplosionInteraction.NONE);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                NightmareSounds.PROJECTION_GLASS_BREAK.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

        // Only a successful breaker sets the full breaker cooldown.
        instance.setCoolDown(c.breakerCooldownSeconds, 2);
    }

    /**
     * First tries the entity under the caster's aim, dropping afterimages and invalid targets. If
     * that fails, it falls back to the first valid living entity in the caster's box inflated by
     * meleePocketRange, taken in list order with no distance sorting. Returns null if none is
     * found.
     */
    private static LivingEntity findPrimaryTarget(LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, range, true);
        if (target instanceof ProjectionAfterimageEntity) {
            target = null;
        }
        if (target != null && isValidCombatTarget(caster, target)) {
            return target;
        }
        List<LivingEntity> nearby = caster.level().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(projCfg().meleePocketRange),
                e -> isValidCombatTarget(caster, e));
        return nearby.isEmpty() ? null : nearby.get(0);
    }

    /**
     * Excludes the caster itself, dead entities, afterimages and the caster's allies.
     */
    private static boolean isValidCombatTarget(LivingEntity caster, LivingEntity target) {
        return target != caster && target.isAlive()
                && !(target instanceof ProjectionAfterimageEntity)
                && !SubordinateHelper.isAlly(caster, target);
    }

    private static float baseMeleeDamage(LivingEntity caster) {
        // The floor of 1.0 keeps damage derived from this value above zero for entities with no
        // attack damage.
        return (float) Math.max(1.0, caster.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    // ── Sprint momentum & ghosts ─────────────────────────────────────────────

    public static double getProjectionSpeedMultiplier(CompoundTag tag) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        int cap = Math.max(1, c.sprintBuildupTicks);
        int sprintTicks = tag.getInt(TAG_SPRINT_TICKS);
        double progress = Math.min(1.0, sprintTicks / (double) cap);
        return 1.0 + progress * c.speedRampMaxBonus;
    }

    /** Upper bound of {@link #getProjectionSpeedMultiplier} when sprint is capped. */
    private static double maxProjectionSpeedMult() {
        return 1.0 + projCfg().speedRampMaxBonus;
    }

    /**
     * Per-tick passive driver. Sprint scaling must run before the ram check, because the ram check
     * uses the sprint count it returns. The attack-speed modifier is removed and re-added every
     * tick, so repeating it does not stack.
     */
    public static void handleServerPlayerTick(ManasSkillInstance instance, ServerPlayer sp) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_FRAMES_24)) {
            return;
        }
        applyProjectionAttackSpeed(sp, true);
        int sprintTicks = updateSprintScaling(sp, tag);
        tryRamCollisionHits(sp, sprintTicks, tag);

        NightmareUniqueSkillConfig.ProjectionSorcery cfg = projCfg();
        // Upkeep is checked only on ticks where the player's tickCount is a multiple of the
        // interval. When energy runs out, the skill is untoggled and the same state reset as
        // onToggleOff is applied.
        if (sp.tickCount % cfg.framesUpkeepIntervalTicks == 0) {
            if (EnergyHelper.isOutOfEnergy(sp, 0.0, cfg.framesUpkeepMagiculeCost)) {
                instance.setToggled(false);
                tag.putBoolean(TAG_FRAMES_24, false);
                tag.putInt(TAG_FRAME_PHASE, 0);
                tag.putInt(TAG_TRAIL_CHIME_CD, 0);
                tag.putInt(TAG_TRAIL_CATCHUP, 0);
                applyProjectionAttackSpeed(sp, false);
                clearProjectionMovementModifiers(sp);
                ProjectionAfterimageTrail.clear(sp.getUUID());
                return;
            }
        }

        boolean sprinting = sp.isSprinting();
        boolean wasSprinting = tag.getBoolean(TAG_SPRINT_WAS);
        // When sprinting has just stopped, the trail is kept alive for trailCatchupTicks more
        // ticks.
        if (wasSprinting && !sprinting) {
            tag.putInt(TAG_TRAIL_CATCHUP, cfg.trailCatchupTicks);
        }
        tag.putBoolean(TAG_SPRINT_WAS, sprinting);

        int catchup = tag.getInt(TAG_TRAIL_CATCHUP);
        // Catch-up only counts down while the player is not sprinting; sprinting again freezes it
        // until the next stop refills it.
        if (!sprinting && catchup > 0) {
            tag.putInt(TAG_TRAIL_CATCHUP, catchup - 1);
        }
        catchup = tag.getInt(TAG_TRAIL_CATCHUP);

        double speedMult = getProjectionSpeedMultiplier(tag);
        tryProjectionWaterTread(sp, speedMult);

        // Catch-up: the minimum number of trail slots shrinks as the catch-up ticks run out.
        int minSlots = 0;
        int catchupMax = projCfg().trailCatchupTicks;
        if (!sprinting && catchup > 0) {
            // The slot minimum shrinks as catch-up runs out: ceil(9 × catchup / max), clamped to
            // 1..9. With max 20, catch-up 10 gives 5 and catch-up 1 gives 1.
            minSlots = Mth.clamp((int) Math.ceil(9.0 * catchup / Math.max(1, catchupMax)), 1, 9);
        }

        // Trail shows whenever sprinting or catch-up remains.
        if (!sprinting && catchup <= 0) {
            tag.putInt(TAG_FRAME_PHASE, 0);
            tag.putInt(TAG_TRAIL_CHIME_CD, 0);
            ProjectionAfterimageTrail.clearVisuals(sp.getUUID());
            return;
        }

        // Adds framePhasePerTick each tick and emits one frame per 20 units, keeping the
        // remainder. At 24 per tick the phase goes 4, 8, 12, 16, then 40, which emits two frames,
        // so 6 frames come out over 5 ticks.
        int phase = tag.getInt(TAG_FRAME_PHASE);
        phase += projCfg().framePhasePerTick;
        while (phase >= 20) {
            phase -= 20;
            ProjectionAfterimageTrail.addFrame(sp, speedMult, minSlots);
        }
        tag.putInt(TAG_FRAME_PHASE, phase);

        tickTrailAmbient(sp, tag, speedMult, sprinting);
    }

    /**
     * Plays a sound only while sprinting, while the trail has visible slots or catch-up, or while
     * speed is above about 1.0. trySolarBurst runs on every tick that passes this check, whether
     * or not a chime plays.
     */
    private static void tickTrailAmbient(ServerPlayer sp, CompoundTag tag, double speedMult, boolean sprinting) {
        boolean trailActive = ProjectionAfterimageTrail.visibleSlotCount(speedMult) > 0
                || tag.getInt(TAG_TRAIL_CATCHUP) > 0;
        if (!sprinting && !trailActive && speedMult <= 1.001) {
            tag.putInt(TAG_TRAIL_CHIME_CD, 0);
            return;
        }
        int cd = tag.getInt(TAG_TRAIL_CHIME_CD);
        if (cd > 0) {
            tag.putInt(TAG_TRAIL_CHIME_CD, cd - 1);
            trySolarBurst(sp, speedMult);
            return;
        }
        // Faster sprint → shorter interval between chimes; pitch and volume scale with speed.
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        double maxM = maxProjectionSpeedMult();
        // The interval is 20 / speedMult, with speed clamped to the config minimum and the ramp
        // maximum and the result clamped to 1..18 ticks. At 2.5 this gives 8 ticks, a pitch of
        // 0.78 + 1.5 × 0.14 = 0.99 and a volume of 0.14 + 1.5 × 0.10 = 0.29.
        int interval = Mth.clamp((int) (20.0 / Mth.clamp(speedMult, c.trailChimeSpeedClampMin, maxM)), 1, 18);
        float pitch = Mth.clamp((float) (0.78 + (speedMult - 1.0) * 0.14), 0.6f, 2.0f);
        float volume = Mth.clamp((float) (0.14 + (speedMult - 1.0) * 0.10), 0.08f, 0.65f);
        // playNotifySound sends the chime only to this player.
        sp.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, volume, pitch);
        tag.putInt(TAG_TRAIL_CHIME_CD, interval);
        trySolarBurst(sp, speedMult);
    }

    /**
     * Particles appear only at or above the speed threshold, on a 1-in-solarBurstParticleRoll
     * chance. The spread grows by 0.65 for each unit of speed above the threshold. Math.max keeps
     * the nextInt bound positive.
     */
    private static void trySolarBurst(ServerPlayer sp, double speedMult) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        if (speedMult >= c.solarBurstParticleMinSpeed
                && sp.getRandom().nextInt(Math.max(1, c.solarBurstParticleRoll)) == 0) {
            TensuraParticleHelper.addServerParticlesAroundSelf(sp, TensuraParticleTypes.SOLAR_FLASH.get(),
                    1.0 + (speedMult - c.solarBurstParticleMinSpeed) * 0.65);
        }
    }

    /**
     * Only toggled-on, server-side, positive damage can give the receiver the glass effect. Pain
     * Nullification is checked after Pain Resistance, so its chance wins when the entity has both.
     * The chance is a percentage compared against nextInt(100).
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity living, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled() || living.level().isClientSide()) {
            return true;
        }
        if (amount.get() <= 0.0F) {
            return true;
        }
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        int chance = c.glassOnReceiveChanceBase;
        if (SkillUtils.hasSkill(living, ResistanceSkills.PAIN_RESISTANCE.get())) {
            chance = c.glassOnReceiveChancePainRes;
        }
        if (SkillUtils.hasSkill(living, ResistanceSkills.PAIN_NULLIFICATION.get())) {
            chance = c.glassOnReceiveChancePainNull;
        }
        if (living.getRandom().nextInt(100) < chance) {
            living.addEffect(new MobEffectInstance(NightmareMobEffects.PROJECTION_GLASS,
                    c.projectionGlassOnReceiveDurationTicks, 0, false, true, true));
        }
        return true;
    }

    /**
     * Every path returns true; the method only decides whether the on-attack glass proc rolls.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled() || owner.level().isClientSide()) {
            return true;
        }
        if (!isValidCombatTarget(owner, target)) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();

        // Skips damage to the target recorded by tryRamCollisionHits at this same game tick, so
        // the ram hit does not also roll the proc.
        if (tag.hasUUID(TAG_LAST_RAM_TARGET)
                && tag.getUUID(TAG_LAST_RAM_TARGET).equals(target.getUUID())
                && tag.getLong(TAG_LAST_RAM_TICK) == now) {
            return true;
        }

        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        // The per-target hit cooldown uses the same duration as the ram cooldown but a separate
        // map, so rams and ordinary hits do not block each other.
        if (!checkAndSetEntityCooldown(tag, TAG_HIT_CD, target.getUUID(), now, c.perTargetCollisionCooldownTicks)) {
            return true;
        }

        // A one-in-onAttackGlassProcRoll chance; mastery lengthens the effect rather than raising
        // the chance.
        if (owner.getRandom().nextInt(Math.max(1, c.onAttackGlassProcRoll)) == 0) {
            int duration = instance.isMastered(owner) ? c.projectionGlassDurationTicksMastered : c.projectionGlassDurationTicks;
            target.addEffect(new MobEffectInstance(NightmareMobEffects.PROJECTION_GLASS, duration, 0, false, true, true));
        }
        return true;
    }

    /**
     * Uses the same ramp as getProjectionSpeedMultiplier but first updates the stored count: +1
     * while sprinting, otherwise 0. Step height grows linearly to stepHeightFromSprintMax. Returns
     * the new count.
     */
    private static int updateSprintScaling(LivingEntity entity, CompoundTag tag) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        int cap = Math.max(1, c.sprintBuildupTicks);
        int sprintTicks = entity.isSprinting() ? tag.getInt(TAG_SPRINT_TICKS) + 1 : 0;
        tag.putInt(TAG_SPRINT_TICKS, sprintTicks);

        double progress = Math.min(1.0, sprintTicks / (double) cap);
        double speedMultiplier = 1.0 + progress * c.speedRampMaxBonus;
        double stepBoost = progress * c.stepHeightFromSprintMax;
        applyProjectionMovementModifiers(entity, speedMultiplier, stepBoost);
        return sprintTicks;
    }

    private static void tryRamCollisionHits(LivingEntity entity, int sprintTicks, CompoundTag tag) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        // Rams need at least ramMinSprintTicks of continuous sprint.
        if (sprintTicks < c.ramMinSprintTicks) {
            return;
        }

        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(c.ramSearchInflate),
                candidate -> isValidCombatTarget(entity, candidate));

        long now = entity.level().getGameTime();
        // Every valid entity in range is hit, each at most once per cooldown. The last-ram fields
        // are overwritten on each hit, so only the last entity hit in this tick is recorded.
        for (LivingEntity target : nearby) {
            if (!checkAndSetEntityCooldown(tag, TAG_RAM_CD, target.getUUID(), now, c.perTargetCollisionCooldownTicks)) {
                continue;
            }
            float ramDamage = (float) (baseMeleeDamage(entity) * c.ramDamageMultiplier);
            dealMeleeHitNow(entity, target, ramDamage);
            tag.putUUID(TAG_LAST_RAM_TARGET, target.getUUID());
            tag.putLong(TAG_LAST_RAM_TICK, now);
        }
    }

    /**
     * Returns true and sets a new expiry when the target is off cooldown, otherwise false. Expired
     * entries (expiry ≤ now) are pruned first, iterating a key copy so removal is allowed. A
     * missing key reads as 0 and passes. For example, at now 100 with cooldown 10 the stored
     * expiry is 110: a call at 105 fails, and one at 110 prunes the entry and passes.
     */
    private static boolean checkAndSetEntityCooldown(CompoundTag root, String key, UUID id, long now, long cooldownTicks) {
        CompoundTag cd = root.getCompound(key);
        for (String stale : List.copyOf(cd.getAllKeys())) {
            if (cd.getLong(stale) <= now) {
                cd.remove(stale);
            }
        }
        String k = id.toString();
        long next = cd.getLong(k);
        if (next > now) {
            return false;
        }
        cd.putLong(k, now + cooldownTicks);
        // Writing the compound back is needed, because getCompound hands back a fresh, unattached
        // compound when the key is absent.
        root.put(key, cd);
        return true;
    }

    /**
     * Always removes first, so calling this with true every tick leaves exactly one modifier.
     * ADD_MULTIPLIED_TOTAL scales the final attack speed by 1 + bonus.
     */
    private static void applyProjectionAttackSpeed(LivingEntity entity, boolean on) {
        AttributeInstance asp = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (asp != null) {
            asp.removeModifier(ATTACK_SPEED_MODIFIER_ID);
            if (on) {
                asp.addTransientModifier(new AttributeModifier(ATTACK_SPEED_MODIFIER_ID,
                        projCfg().toggledAttackSpeedMultBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    private static void applyProjectionMovementModifiers(LivingEntity entity, double speedMultiplier, double stepBoost) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        double maxM = maxProjectionSpeedMult();
        double thr = c.highSpeedThreshold;

        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SPEED_MODIFIER_ID);
            // The amount is multiplier − 1 with ADD_MULTIPLIED_TOTAL, so final speed is scaled by
            // the multiplier itself. At 1.0 no modifier is added.
            double delta = speedMultiplier - 1.0;
            if (delta > 0.0) {
                speed.addTransientModifier(new AttributeModifier(SPEED_MODIFIER_ID, delta, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.removeModifier(STEP_MODIFIER_ID);
            step.removeModifier(STEP_SURGE_MODIFIER_ID);
            if (stepBoost > 0.0) {
                step.addTransientModifier(new AttributeModifier(STEP_MODIFIER_ID, stepBoost, AttributeModifier.Operation.ADD_VALUE));
            }
            // The surge applies from highSpeedThreshold upward and rises linearly to min + extra
            // at the ramp maximum. For example, a threshold of 1.5 and a maximum of 2.5 at speed
            // 2.0 give t = 0.5. The maxM > thr guard prevents dividing by zero or a negative span.
            if (speedMultiplier >= thr && maxM > thr) {
                double t = Mth.clamp((speedMultiplier - thr) / (maxM - thr), 0.0, 1.0);
                double surge = c.stepSurgeMin + t * c.stepSurgeExtra;
                step.addTransientModifier(new AttributeModifier(STEP_SURGE_MODIFIER_ID, surge, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Removes only this skill's three movement-related modifiers; the attack-speed modifier is
     * left to applyProjectionAttackSpeed.
     */
    private static void clearProjectionMovementModifiers(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SPEED_MODIFIER_ID);
        }
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.removeModifier(STEP_MODIFIER_ID);
            step.removeModifier(STEP_SURGE_MODIFIER_ID);
        }
    }

    /**
     * Lets a fast sprinter run across the water surface. It requires high speed, being in water,
     * enough horizontal speed, and feet within a band around the surface of the water block just
     * above the feet.
     */
    private static void tryProjectionWaterTread(ServerPlayer sp, double speedMult) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = projCfg();
        if (speedMult < c.highSpeedThreshold) {
            return;
        }
        if (!sp.isInWater()) {
            return;
        }
        Vec3 m = sp.getDeltaMovement();
        if (m.horizontalDistanceSqr() < c.waterTreadMinHorizontalSpeedSq) {
            return;
        }

        Level level = sp.level();
        double feetY = sp.getBoundingBox().minY;
        // The probe sits 0.06 above the feet so it reads the water block the player is standing in
        // rather than the one below.
        BlockPos feetPos = BlockPos.containing(sp.getX(), feetY + 0.06, sp.getZ());
        FluidState fluid = level.getFluidState(feetPos);
        if (!fluid.is(FluidTags.WATER)) {
            return;
        }

        float fh = fluid.getHeight(level, feetPos);
        double surfaceY = feetPos.getY() + fh;
        if (feetY > surfaceY + c.waterTreadSurfaceBandTop || feetY < surfaceY - c.waterTreadSurfaceBandBottom) {
            return;
        }

        if (m.y < 0.0) {
            // Downward motion is damped to a quarter plus 0.02, capped at 0.05. A fall of -0.4
            // becomes -0.08 and a fall of -0.02 becomes 0.015.
            sp.setDeltaMovement(m.x, Math.min(0.05, m.y * 0.25 + 0.02), m.z);
        }
        double desiredFeet = surfaceY - 0.02;
        // Feet less than 0.45 below the surface are pulled a fraction of the way up toward 0.02
        // below it each tick, instead of being snapped there.
        if (feetY < desiredFeet && feetY > surfaceY - 0.45) {
            sp.setPos(sp.getX(), sp.getY() + (desiredFeet - feetY) * c.waterTreadNudgeFactor, sp.getZ());
        }
        // Counting as grounded near the surface, together with the fall-distance reset, allows
        // normal ground movement without fall damage.
        if (feetY >= surfaceY - c.waterTreadOnGroundEpsilon) {
            sp.setOnGround(true);
        }
        sp.resetFallDistance();
    }

}
