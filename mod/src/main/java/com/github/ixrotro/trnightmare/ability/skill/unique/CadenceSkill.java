/*
 * Implements a unique skill with six key-bound modes. Press modes run from onPressed, while the
 * two held modes run from onHeld each tick and are torn down in onRelease. Every tuning value is
 * read through cfg(), which falls back to a default config object. Held modes pay Magicule per
 * tick through cadenceDrainMagicule and shut down when the player can't pay. The air wall's entity
 * UUID lives in the skill instance's tag so later ticks, release and forgetting reach the same
 * entity. Fixed State floors live in the player's persistent data, and onForgetSkill clears them
 * along with effects, slow, zones and wall.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity;
import com.github.ixrotro.trnightmare.event.CadenceTimeTickHandler;
import com.github.ixrotro.trnightmare.event.StasisGameplayHandler;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/* One keybind, six modes:
     0  FIXED_STATE    — snapshot Magicule/Aura as floors and apply Fixed State
     1  AIR_WALL       — held: keeps an air wall alive, drains Magicule per tick
     2  TIME_CONTROL   — held: slows time around the caster (mastery → stronger slow)
     3  TIME_FREEZE    — timestop pulse around the caster (needs learn-points)
     4  WHITE_LOCK     — locks the looked-at target (needs learn-points and mastery)
     5  BLOCK_ACCEL    — places accel glass with a zone; sneaking removes your zones (needs learn-points) */
public class CadenceSkill extends Skill {
    // Fallback used only if the config isn't available.
    private static final NightmareUniqueSkillConfig.Cadence FALLBACK = new NightmareUniqueSkillConfig.Cadence();
    /**
     * Looked up on every call rather than cached, so each use sees the currently registered
     * config; a missing root or missing cadence section both yield FALLBACK.
     */
    private static NightmareUniqueSkillConfig.Cadence cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root == null || root.cadence == null) ? FALLBACK : root.cadence;
    }

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/cadence.png");

    // Persisted-on-instance keys
    private static final String TAG_AIR_WALL_UUID     = "trn_cadence_air_wall";

    // Mode indices.
    private static final int M_FIXED        = 0;  // Fixed State (default)
    private static final int M_WALL         = 1;  // Air wall
    private static final int M_TIME_CONTROL = 2;  // Time slow
    private static final int M_TIME_FREEZE  = 3;  // Timestop pulse
    private static final int M_WHITE_LOCK   = 4;  // Single-target lock
    private static final int M_BLOCK_ACCEL  = 5;  // Accel zone on block

    public CadenceSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    /** Acquisition requires existing Stasis at Mastery AND meeting the configured Magicule bar. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // An entity that has already learned this skill can never satisfy the acquiring check
        // again, whatever its Magicule.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills()
                .stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        return meetsCadenceAcquirement(entity);
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) { return -1; }

    public double learningCost() { return cfg().learningCost; }
    @Override public int getMaxMastery() { return cfg().maxMastery; }

    /**
     * Shared by acquiring and learning so both gates stay identical: Stasis must be present and
     * mastered, and the caller must be a Player whose MAX_MAGICULE attribute (not current
     * Magicule) reaches epAcquirement; any non-player fails.
     */
    private static boolean meetsCadenceAcquirement(LivingEntity entity) {
        Optional<ManasSkillInstance> stasis =
                SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.STASIS.get());
        if (stasis.isEmpty() || !stasis.get().isMastered(entity)) return false;
        if (entity instanceof Player p) {
            return p.getAttributeValue(TensuraAttributes.MAX_MAGICULE) >= cfg().epAcquirement;
        }
        return false;
    }

    /** Also requires mastered Stasis and the configured Magicule bar. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity)) return false;
        return meetsCadenceAcquirement(entity);
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.35f, 1.85f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.2f, 1.25f);
    }

    /**
     * Must agree with nextMode's count and with the constants 0 to 5, or scrolling would land on
     * modes that getModeId and getModeName don't handle.
     */
    @Override
    public int getModes(ManasSkillInstance instance) { return 6; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through all six modes.
        int count = 6;
        // Wraps both ways, e.g. reverse from mode 0 gives (0 + 6 - 1) % 6 = 5, forward from mode 5
        // gives (5 + 1) % 6 = 0.
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    /* All modes can be scrolled to. */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    /**
     * Must list the same modes that cadenceModeUsesLearnPoints and getLearningPointRequirement
     * treat as learnable; changing one without the others desynchronises learning and use.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only modes that require learn-points to unlock.
        return List.of(M_TIME_FREEZE, M_WHITE_LOCK, M_BLOCK_ACCEL);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case M_FIXED        -> "cadence_fixed_state";
            case M_WALL         -> "cadence_air_wall";
            case M_TIME_CONTROL -> "cadence_time_control";
            case M_TIME_FREEZE  -> "cadence_time_freeze";
            case M_WHITE_LOCK   -> "cadence_white_lock";
            case M_BLOCK_ACCEL  -> "cadence_block_accel";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Only the three learnable modes read thresholds from config; every other mode takes the base
     * class requirement.
     */
    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return switch (mode) {
            case M_TIME_FREEZE -> cfg().learnPointsTimeFreeze;
            case M_WHITE_LOCK  -> cfg().learnPointsWhiteLock;
            case M_BLOCK_ACCEL -> cfg().learnPointsBlockAccel;
            default -> super.getLearningPointRequirement(instance, entity, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case M_FIXED        -> Component.translatable("trnightmare.skill.mode.cadence.fixed_state");
            case M_WALL         -> Component.translatable("trnightmare.skill.mode.cadence.air_wall");
            case M_TIME_CONTROL -> Component.translatable("trnightmare.skill.mode.cadence.time_control");
            case M_TIME_FREEZE  -> Component.translatable("trnightmare.skill.mode.cadence.time_freeze");
            case M_WHITE_LOCK   -> Component.translatable("trnightmare.skill.mode.cadence.white_lock");
            case M_BLOCK_ACCEL  -> Component.translatable("trnightmare.skill.mode.cadence.block_accel");
            default -> Component.empty();
        };
    }

    /* No flat cost; the held modes drain Magicule per tick instead. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    /**
     * Returns true for every key and mode, so an interrupted hold reaches the same release cleanup
     * as a normal key-up and the wall or slow doesn't linger.
     */
    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity,
                                                       int keyNumber, int mode) {
        return true;
    }

    /**
     * Ticking stops while the skill is out of the slot, so the passive below only runs for a
     * slotted skill.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return Skill.isInSlot(entity, instance);
    }

    /* Server-side passive: status-quo cleanup and Fixed State floors for non-players. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Both the passive and the floors change server state, so the client tick does nothing.
        if (entity.level().isClientSide()) return;
        statusQuoPassive(instance, entity);
        StasisGameplayHandler.applyFixedStateFloorsNonPlayer(entity);
    }

    /* Removes Cook's max-health modifier and clears any severance. */
    private void statusQuoPassive(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        // Checked each tick, so a Cook modifier added later is removed again on the next server
        // tick.
        if (health != null && health.getModifier(CookSkill.COOK) != null) {
            health.removeModifier(CookSkill.COOK);
        }
        TensuraEffectsCompat.getFrom(entity).ifPresent(cap -> {
            // The capability is only marked dirty when severance was actually non-zero, so an
            // unaffected entity doesn't trigger a sync every tick.
            if (cap.getSeveranceAmount() > 0f) {
                cap.setSeveranceAmount(0f);
                cap.setSeveranceRemoveTime(0);
                cap.markDirty();
            }
        });
    }

    /* Utility-mode upkeep drain: returns false when the player couldn't afford
       `amount` (the caller then shuts the mode off). Amounts <= 0 are a free
       no-op that return true. */
    private static boolean cadenceDrainMagicule(Player player, double amount) {
        // All-or-nothing: with 1.5 Magicule and a cost of 2 the check fails and nothing is
        // deducted.
        if (amount <= 0) return true;
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        double cur = ex.getMagicule();
        if (cur < amount) return false;
        ex.setMagicule(cur - amount);
        ex.markDirty();
        return true;
    }

    /**
     * The mode's learn progress is stored as a double under its mode id in the instance tag; an
     * absent key reads as 0.0, so a mode with a positive requirement counts as unlearned until
     * points are stored.
     */
    private boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, int mode) {
        double req = getLearningPointRequirement(instance, entity, mode);
        return instance.getOrCreateTag().getDouble(getModeId(instance, mode)) >= req;
    }

    private static boolean cadenceModeUsesLearnPoints(int mode) {
        return mode == M_TIME_FREEZE || mode == M_WHITE_LOCK || mode == M_BLOCK_ACCEL;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Everything below acts on server-side players only; other entities and the client ignore
        // the press.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // Sneaking in block-accel mode always reaches the mode; otherwise a press that learns the mode ends here.
        if (!(mode == M_BLOCK_ACCEL && player.isShiftKeyDown())
                && cadenceModeUsesLearnPoints(mode) && learnMode(instance, player, mode)) return;
        // Modes 1 and 2 fall into the empty default because they act only through onHeld.
        switch (mode) {
            case M_FIXED -> tryFixedState(instance, player);
            case M_TIME_FREEZE -> tryTimeFreeze(instance, player);
            case M_WHITE_LOCK -> tryWhiteLock(instance, player);
            case M_BLOCK_ACCEL -> tryBlockAccel(instance, player);
            default -> {}
        }
    }

    /* Snapshots current Magicule/Aura as floors and applies the Fixed State effect. */
    private void tryFixedState(ManasSkillInstance instance, Player player) {
        // Only reached for a slotted skill, so an unslotted instance neither snapshots floors nor
        // starts a cooldown.
        if (!isInSlot(player, instance)) return;
        // The cooldown list is sized to the mode count before mode 0's cooldown is read or
        // written.
        SkillInstanceCompat.ensureCooldownListSize(instance, instance.getModes());
        if (instance.onCoolDown(M_FIXED)) return;
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        double mp = ex.getMagicule();
        double aura = ex.getAura();
        CompoundTag pd = player.getPersistentData();
        // Values are captured at the moment of the press; the same keys are removed in
        // onForgetSkill, so renaming them here needs the same change there.
        pd.putDouble("trnightmare_stasis_mp_floor", mp);
        pd.putDouble("trnightmare_stasis_aura_floor", aura);
        int dur = cfg().fixedStateDurationTicks;
        player.addEffect(new MobEffectInstance(
                NightmareMobEffects.STASIS_FIXED_STATE, dur, 0, false, true, true));
        // Clamped to at least one second, e.g. a configured 0 still yields a 1-second cooldown.
        SkillInstanceCompat.setCoolDown(instance, Math.max(1, cfg().fixedStateCooldownSeconds), M_FIXED);
        addMasteryPoint(instance, player);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.6f, 1.45f);
    }

    /**
     * Requires the mode to be learned as well as slotted; an unlearned press exits before any
     * cooldown check.
     */
    private void tryTimeFreeze(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance) || !isModeLearned(instance, player, M_TIME_FREEZE)) return;
        if (instance.onCoolDown(M_TIME_FREEZE)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        BlockPos anchor = player.blockPosition();
        // The pulse is anchored at the caster's block, and its half-width comes from
        // CadenceTimeTickHandler rather than cfg().timeControlHalfWidth, which the held slow uses.
        TimestopHandler.fieldPulse(sl, player, anchor,
                        CadenceTimeTickHandler.timeControlHalfWidth(), cfg().timeFreezePulseDurationTicks)
                .followCaster(TimestopHandler.followsCaster()).start();
        CadenceProgressTracker.incrementTimeFreezeUses(player);
        // The cooldown is set only after the pulse has started, so a press rejected by the earlier
        // checks costs nothing.
        instance.setCoolDown(cfg().timeFreezeCooldownSeconds, M_TIME_FREEZE);
        Vec3 c = player.position();
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5f, 0.6f);
    }

    private void tryWhiteLock(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance) || !isModeLearned(instance, player, M_WHITE_LOCK)) return;
        // Beyond learn points, White Lock also needs the skill itself mastered.
        if (!instance.isMastered(player)) return; // mastery required
        if (instance.onCoolDown(M_WHITE_LOCK)) return;
        // Ray-style: find the LivingEntity the player is looking at within ~24 blocks.
        LivingEntity target = raytraceLiving(player, 24.0);
        if (target == null || !target.isAlive()) return;
        // 20 * 30 = 600 ticks, which is 30 seconds at the standard 20 ticks per second; the
        // duration is fixed, not read from config.
        target.addEffect(new MobEffectInstance(
                NightmareMobEffects.CADENCE_WHITE_LOCK, 20 * 30, 0, false, true, true));
        // A miss returns before this line, so only a successful lock starts the cooldown.
        instance.setCoolDown(cfg().whiteLockCooldownSeconds, M_WHITE_LOCK);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.4f, 1.8f);
    }

    /* M_BLOCK_ACCEL: places cadence_accel_glass against the targeted face and
       registers its acceleration zone. Sneaking removes the player's zones. */
    private void tryBlockAccel(ManasSkillInstance instance, Player player) {
        // Sneaking in this mode skips learnMode in onPressed but still needs the mode learned
        // here, so an unlearned sneak press does nothing.
        if (!isInSlot(player, instance) || !isModeLearned(instance, player, M_BLOCK_ACCEL)) return;
        if (player.isShiftKeyDown()) {
            // Zone removal comes before the cooldown check, so it works even while placement is
            // cooling down.
            CadenceTimeTickHandler.removeAccelZonesIfMatch(player);
            return;
        }
        if (instance.onCoolDown(M_BLOCK_ACCEL)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Reach is 10 blocks and fluids are not hit, so looking at water targets the block behind
        // it.
        HitResult hr = player.pick(10.0, 0.0f, false);
        if (!(hr instanceof BlockHitResult bhr)
                || hr.getType() != HitResult.Type.BLOCK) return;
        // The glass goes in the neighbour on the hit face, e.g. hitting the top face of the block
        // at (0, 64, 0) places at (0, 65, 0).
        BlockPos place = bhr.getBlockPos().relative(bhr.getDirection());
        // only air or replaceable blocks
        if (!sl.getBlockState(place).isAir() && !sl.getBlockState(place).canBeReplaced()) return;
        BlockState placedState = NightmareBlocks.CADENCE_ACCEL_GLASS.get().defaultBlockState();
        // Flag 11 is the vanilla combination 1 | 2 | 8: notify neighbours, send to clients, and
        // re-render on the main thread.
        sl.setBlock(place, placedState, 11);
        sl.gameEvent(player, GameEvent.BLOCK_PLACE,
                Vec3.atCenterOf(place));
        // Any zone already registered at this position is dropped before a new one is registered
        // for the fresh glass.
        CadenceTimeTickHandler.discardAccelZoneAtGlass(sl, place);
        BlockPos[] mm = new BlockPos[2];
        // mm is an out-parameter that receives the zone's min corner in mm[0] and max corner in
        // mm[1].
        CadenceTimeTickHandler.cadenceEntityFieldMinMax(place, mm);
        BlockPos min = mm[0], max = mm[1];
        boolean ok = CadenceTimeTickHandler.tryPlaceAccelZone(sl, player, place, min, max,
                CadenceTimeTickHandler.isCadenceOrGabrielMastered(player));
        if (!ok) {
            // On rejection the block is removed and no cooldown is set, so the player can retry at
            // once.
            sl.removeBlock(place, false); // zone rejected — remove the glass again
            return;
        }
        instance.setCoolDown(cfg().blockAccelCooldownSeconds, M_BLOCK_ACCEL);
        sl.playSound(null, place.getX(), place.getY(), place.getZ(),
                SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
    }

    /* Look-target ray: the LivingEntity under the player's crosshair within reach,
       or null. */
    private static LivingEntity raytraceLiving(Player player, double reach) {
        // The player's bounding box is stretched along the look vector and inflated by one block
        // so entities near the ray become candidates.
        Vec3 eye = player.getEyePosition();
        Vec3 rot = player.getLookAngle();
        Vec3 end = eye.add(rot.scale(reach));
        AABB box = player.getBoundingBox()
                .expandTowards(rot.scale(reach))
                .inflate(1.0);
        // The last argument is a squared distance, so 24 blocks becomes 576; the caster and
        // non-pickable entities are filtered out.
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(
                player, eye, end, box,
                e -> e instanceof LivingEntity liv && liv != player && liv.isPickable(),
                reach * reach);
        return (ehr != null && ehr.getEntity() instanceof LivingEntity le) ? le : null;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return false;
        // Only modes 1 and 2 do anything while held; every other mode returns false.
        if (mode == M_WALL) return holdAirWall(instance, entity, heldTicks);
        if (mode == M_TIME_CONTROL) return holdTimeControl(instance, entity, heldTicks);
        return false;
    }

    /* Mode 1: while held, drains Magicule per tick and keeps an air wall entity
       alive; the wall is discarded when the player can't pay or on release. */
    private boolean holdAirWall(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // When unslotted or not a player it returns true without discarding the wall; teardown is
        // then left to release or forgetting.
        if (!Skill.isInSlot(entity, instance) || !(entity instanceof Player player)) return true;
        double perSecond = cfg().airWallMagiculePerSecond;
        // A configured rate of 40 per second costs 2 per tick.
        double perTick   = perSecond / 20.0;
        if (!cadenceDrainMagicule(player, perTick)) {
            discardAirWall(instance, player);
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A wall is spawned only when no UUID is tracked; if touchAirWall clears a stale UUID, the
        // replacement appears on the next held tick.
        if (!tag.hasUUID(TAG_AIR_WALL_UUID)) {
            // Spawn the wall if none is tracked yet.
            StasisAirWallEntity wall = new StasisAirWallEntity(
                    NightmareEntityTypes.STASIS_AIR_WALL.get(), player.level());
            wall.setWallOwner(player);
            player.level().addFreshEntity(wall);
            tag.putUUID(TAG_AIR_WALL_UUID, wall.getUUID());
            instance.markDirty();
        }
        touchAirWall(instance, player);
        // heldTicks > 0 skips tick 0, so mastery is granted at ticks 60, 120 and so on, every
        // three seconds of holding.
        if (heldTicks > 0 && heldTicks % 60 == 0) {
            addMasteryPoint(instance, entity);
        }
        return true;
    }

    /* Mode 2: while held, drains Magicule per tick and slows time around the
       caster (stronger slow once mastered). */
    private boolean holdTimeControl(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!Skill.isInSlot(entity, instance) || !(entity instanceof Player player)) return true;
        double perSecond = cfg().timeControlMagiculePerSecond;
        double perTick   = perSecond / 20.0;
        if (!cadenceDrainMagicule(player, perTick)) {
            CadenceTimeTickHandler.clearTimeSlow(player);
            return true;
        }
        // The factor is 0.2 once mastered versus 0.5 before; the half-width here comes from
        // config.
        float factor = instance.isMastered(entity) ? 0.2f : 0.5f;
        CadenceTimeTickHandler.setTimeSlow(player, factor, cfg().timeControlHalfWidth);
        // Held time control grants mastery every 40 ticks (two seconds), faster than the air
        // wall's 60.
        if (heldTicks > 0 && heldTicks % 40 == 0) {
            addMasteryPoint(instance, entity);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Release only tears down the held mode it was pressed in; press modes need no cleanup.
        if (mode == M_WALL) discardAirWall(instance, entity);
        if (mode == M_TIME_CONTROL && entity instanceof Player p) CadenceTimeTickHandler.clearTimeSlow(p);
    }

    /* Tear down the active air wall, if any. Accepts any LivingEntity; only acts when
       the level is a server level (client-side discard would not propagate). */
    private static void discardAirWall(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // The wall is only looked up on a server level, and an already-gone entity is skipped.
        if (tag.hasUUID(TAG_AIR_WALL_UUID) && owner.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(tag.getUUID(TAG_AIR_WALL_UUID));
            if (e != null) e.discard();
        }
        // The UUID is cleared even when no entity was found, so the next hold always starts by
        // spawning a fresh wall.
        tag.remove(TAG_AIR_WALL_UUID);
        instance.markDirty();
    }

    /* Keep the tracked air wall alive. If the entity is missing, clear the UUID. */
    private static void touchAirWall(ManasSkillInstance instance, Player owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_AIR_WALL_UUID) || !(owner.level() instanceof ServerLevel sl)) return;
        // Any UUID that no longer resolves to an air wall entity, such as one that was removed, is
        // treated as stale.
        Entity existing = sl.getEntity(tag.getUUID(TAG_AIR_WALL_UUID));
        if (!(existing instanceof StasisAirWallEntity wall)) {
            tag.remove(TAG_AIR_WALL_UUID);
            instance.markDirty();
            return;
        }
        // Owner and keep-alive are re-applied on every held tick, tying the wall's lifetime to
        // continued holding.
        wall.setWallOwner(owner);
        wall.keepAlive(10);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Undoes every lasting trace of the skill: both effects, the player's time slow and accel
        // zones, the toggle, the tracked wall, and the Fixed State floors.
        super.onForgetSkill(instance, entity);
        entity.removeEffect(NightmareMobEffects.STASIS_FIXED_STATE);
        entity.removeEffect(NightmareMobEffects.CADENCE_WHITE_LOCK);
        if (entity instanceof Player p) {
            CadenceTimeTickHandler.clearTimeSlow(p);
            CadenceTimeTickHandler.removeAccelZonesIfMatch(p);
        }
        if (instance.isToggled()) instance.setToggled(false);
        discardAirWall(instance, entity);
        // These must match the keys written in tryFixedState, or the floors would outlive the
        // skill.
        entity.getPersistentData().remove("trnightmare_stasis_mp_floor");
        entity.getPersistentData().remove("trnightmare_stasis_aura_floor");
    }
}
