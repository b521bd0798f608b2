/*
 * Implements the Gabriel ultimate skill with nine scrollable modes: onPressed runs the one-shot
 * modes (counter-freeze window, heat death, eternal world toggle, time freeze, white lock, block
 * acceleration), while onHeld and onRelease drive the sustained ones (air wall, time control, snow
 * crystal). Settings come from cfg(), which falls back to a default Gabriel config when the
 * registry has none. State lives in the skill instance tag (learning points per mode id, the air
 * wall UUID, the eternal-world flag) and in the player's persistent data (the counter-freeze
 * deadline), while field effects are handed to the Cadence and Gabriel event handlers. Air wall
 * and time control drain magicule on every held tick before acting, and releasing a mode or
 * forgetting the skill undoes what it left behind.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.CadenceProgressTracker;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity;
import com.github.ixrotro.trnightmare.event.CadenceTimeTickHandler;
import com.github.ixrotro.trnightmare.event.GabrielGameplayHandler;
import com.github.ixrotro.trnightmare.event.GabrielSnowCrystalHandler;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ultimate skill whose mode constants 0 to 8 must stay in step with getModes, nextMode, getModeId
 * and getModeName.
 */
public class GabrielSkill extends UltimateSkill {

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Gabriel;
    }

    /**
     * Default instance returned by cfg() when the registry yields no config or no Gabriel section,
     * so the config reads below always have an object to use.
     */
    private static final NightmareUltSkillConfig.Gabriel FALLBACK = new NightmareUltSkillConfig.Gabriel();

    /**
     * Package-visible accessor used by every cost, cooldown and size lookup in this class.
     */
    static NightmareUltSkillConfig.Gabriel cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Gabriel != null ? root.Gabriel : FALLBACK;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/unique/cadence.png");

    /**
     * Tag key under which the UUID of the live air wall entity is kept, so later hold ticks and
     * cleanup can find the same wall.
     */
    private static final String TAG_AIR_WALL_UUID = "trn_gabriel_air_wall";
    /**
     * Mode indices, in scroll order; the three learnable ones (2, 3, 5) are also listed in
     * getModeLearningList and gabrielModeUsesLearnPoints.
     */
    private static final int M_WALL = 0;
    private static final int M_TIME_CONTROL = 1;
    private static final int M_TIME_FREEZE = 2;
    private static final int M_WHITE_LOCK = 3;
    private static final int M_ETERNAL_WORLD = 4;
    private static final int M_BLOCK_ACCEL = 5;
    private static final int M_HEAT_DEATH = 6;
    private static final int M_COUNTER_FREEZE = 7;
    private static final int M_SNOW_CRYSTAL = 8;

    public GabrielSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * 真魔王且完全拥有 Gabriel 时，授予嫉妒
     */
    public static void ensurePatientDemonReward(LivingEntity entity) {
        // Only players qualify; the checks return early unless the player is a true demon lord,
        // fully owns Gabriel and does not yet fully own Envy, so repeated calls grant Envy and
        // send the message at most once.
        if (entity instanceof Player player) {
            IExistence ex = TensuraStorages.getExistenceFrom(player);
            if (!ex.isTrueDemonLord()) return;
            if (!SkillUtils.hasSkillFully(player, UltimateSkills.GABRIEL.get())) return;
            if (SkillUtils.hasSkillFully(player, UniqueSkills.ENVY.get())) return;
            SkillHelper.learnSkill(player, UniqueSkills.ENVY.get());
            player.sendSystemMessage(Component.translatable("trnightmare.leviathan.patient_demon.envy"));
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // A negative acquirement mastery; canBeToggled rejects instances whose mastery is below
        // zero.
        return -1;
    }

    @Override
    public int getMaxMastery() {
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs both the nightmare-ults gamerule and the config switch; either one being
        // off blocks it.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // The cheap checks run first and the evolution helper is reached only when all pass:
        // automatic evolution is on, Gabriel is not already learned, Cadence is mastered, and the
        // ults gamerule and config switch are both enabled.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.isSkillMastered(entity, com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // Evolution goes from Cadence to Gabriel under the CADENCE_TO_GABRIEL conditions, and the
        // helper's boolean becomes the acquisition result.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.GABRIEL.get(),
                EvolutionConditions.CADENCE_TO_GABRIEL,
                Component.translatable("trnightmare.evolution.gabriel"),
                com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.get()
        );
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed once mastery is zero or higher.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SNOW_STEP, SoundSource.PLAYERS, 0.4f, 1.2f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.25f, 1.35f);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 9;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions: from mode 0, reverse gives (0 + 8) % 9 = 8, and from mode 8,
        // forward gives 9 % 9 = 0.
        return reverse ? (mode + 8) % 9 : (mode + 1) % 9;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // The only modes gated by learning points; this list must match gabrielModeUsesLearnPoints
        // and the cases in getLearningPointRequirement.
        return List.of(M_TIME_FREEZE, M_WHITE_LOCK, M_BLOCK_ACCEL);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The mode id doubles as the tag key holding that mode's learning progress, read by
        // isModeLearned.
        return switch (mode) {
            case M_WALL -> "gabriel_air_wall";
            case M_TIME_CONTROL -> "gabriel_time_control";
            case M_TIME_FREEZE -> "gabriel_time_freeze";
            case M_WHITE_LOCK -> "gabriel_white_lock";
            case M_ETERNAL_WORLD -> "gabriel_eternal_world";
            case M_BLOCK_ACCEL -> "gabriel_block_accel";
            case M_HEAT_DEATH -> "gabriel_heat_death";
            case M_COUNTER_FREEZE -> "gabriel_counter_freeze";
            case M_SNOW_CRYSTAL -> "gabriel_snow_crystal";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Each learnable mode has its own configured threshold; every other mode takes the
        // parent's requirement.
        return switch (mode) {
            case M_TIME_FREEZE -> cfg().learnPointsTimeFreeze;
            case M_WHITE_LOCK -> cfg().learnPointsWhiteLock;
            case M_BLOCK_ACCEL -> cfg().learnPointsBlockAccel;
            default -> super.getLearningPointRequirement(instance, entity, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case M_WALL -> Component.translatable("trnightmare.skill.mode.gabriel.air_wall");
            case M_TIME_CONTROL -> Component.translatable("trnightmare.skill.mode.gabriel.time_control");
            case M_TIME_FREEZE -> Component.translatable("trnightmare.skill.mode.gabriel.time_freeze");
            case M_WHITE_LOCK -> Component.translatable("trnightmare.skill.mode.gabriel.white_lock");
            case M_ETERNAL_WORLD -> Component.translatable("trnightmare.skill.mode.gabriel.eternal_world");
            case M_BLOCK_ACCEL -> Component.translatable("trnightmare.skill.mode.gabriel.block_accel");
            case M_HEAT_DEATH -> Component.translatable("trnightmare.skill.mode.gabriel.heat_death");
            case M_COUNTER_FREEZE -> Component.translatable("trnightmare.skill.mode.gabriel.counter_freeze");
            case M_SNOW_CRYSTAL -> Component.translatable("trnightmare.skill.mode.gabriel.snow_crystal");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Base cost is zero and only the ego adjustment applies; sustained modes pay their real
        // cost per tick through gabrielDrainMagicule.
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, 0.0);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Returns true for every key and mode.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The skill ticks only while it sits in one of the entity's slots.
        return isInSlot(entity, instance);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Runs on the server every tick, so a Cook max-health modifier or a severance amount
        // reappearing is cleared again on the next tick.
        statusQuoPassive(entity);
    }

    /** 现状：移除厨力生命修饰，清除断肢 */
    private void statusQuoPassive(LivingEntity entity) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        // Both the attribute and the modifier are checked first, because an entity may lack max
        // health or may not carry the modifier.
        if (health != null && health.getModifier(CookSkill.COOK) != null) {
            health.removeModifier(CookSkill.COOK);
        }
        TensuraEffectsCompat.getFrom(entity).ifPresent(cap -> {
            // Writes and markDirty happen only when severance is present, which avoids marking the
            // capability dirty on every tick.
            if (cap.getSeveranceAmount() > 0) {
                cap.setSeveranceAmount(0);
                cap.setSeveranceRemoveTime(0);
                cap.markDirty();
            }
        });
    }

    /**
     * Returns whether the cost could be paid; when it returns false, callers stop the sustained
     * effect.
     */
    private static boolean gabrielDrainMagicule(Player player, double amount) {
        // A zero or negative amount counts as paid and takes nothing.
        if (amount <= 0) return true;
        // While GabrielGameplayHandler reports Eternal World active for the player, drains are
        // skipped and treated as paid.
        if (GabrielGameplayHandler.isEternalWorldActive(player)) return true;
        double resolvedCost = EgoSkillCostHelper.applyEgoUltimateCost(player, (Skill) UltimateSkills.GABRIEL.get(), amount);
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        double cur = ex.getMagicule();
        // Payment is all or nothing: with 3.0 magicule against a cost of 5.0, nothing is taken and
        // false is returned.
        if (cur < resolvedCost) return false;
        ex.setMagicule(cur - resolvedCost);
        ex.markDirty();
        return true;
    }

    private boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Progress is stored as a double under the mode id; a missing key reads as 0.0, so a mode
        // counts as learned without progress only if its requirement is zero or less.
        double req = getLearningPointRequirement(instance, entity, mode);
        return instance.getOrCreateTag().getDouble(getModeId(instance, mode)) >= req;
    }

    private static boolean gabrielModeUsesLearnPoints(int mode) {
        // Same set as getModeLearningList: time freeze, white lock and block acceleration.
        return mode == M_TIME_FREEZE || mode == M_WHITE_LOCK || mode == M_BLOCK_ACCEL;
    }

    // 反冻结窗口的截止时刻，写入 player.getPersistentData()
    public static final String TAG_COUNTER_FREEZE_UNTIL = "trnightmare_gabriel_counter_freeze_until";

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses take effect only on the server and only for players.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        SkillInstanceCompat.ensureCooldownListSize(instance);
        // 潜行时方块加速不消耗学习点，直接交给 tryBlockAccel 清除加速区
        if (!(mode == M_BLOCK_ACCEL && player.isShiftKeyDown())
                && gabrielModeUsesLearnPoints(mode) && learnMode(instance, player, mode)) return;
        // When learnMode returns true for a learnable mode, the press has already been used and
        // this dispatch is skipped. Air wall, time control and snow crystal fall to the empty
        // default because they act in onHeld.
        switch (mode) {
            case M_COUNTER_FREEZE -> tryCounterFreeze(instance, player);
            case M_HEAT_DEATH -> tryHeatDeath(instance, player);
            case M_ETERNAL_WORLD -> tryEternalWorld(instance, player);
            case M_TIME_FREEZE -> tryTimeFreeze(instance, player);
            case M_WHITE_LOCK -> tryWhiteLock(instance, player);
            case M_BLOCK_ACCEL -> tryBlockAccel(instance, player);
            default -> {}
        }
    }

    private void tryCounterFreeze(ManasSkillInstance instance, Player player) {
        // Counter-freeze is refused when the skill is out of slot or the mode is on cooldown.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_COUNTER_FREEZE)) return;
        // Stores an absolute game tick rather than a duration: at game time 1000 with a 40-tick
        // window the deadline is 1040.
        long until = player.level().getGameTime() + cfg().counterFreezeWindowTicks;
        player.getPersistentData().putLong(TAG_COUNTER_FREEZE_UNTIL, until);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 0.5f, 1.4f);
        // Cooldown and mastery are applied only after the window has been written.
        SkillInstanceCompat.setCoolDown(instance, cfg().counterFreezeCooldownSeconds, M_COUNTER_FREEZE);
        addMasteryPoint(instance, player);
    }

    private void tryHeatDeath(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_HEAT_DEATH)) return;
        // Needs a ServerLevel for the entity query and particles; otherwise the press does nothing
        // and no cooldown is set.
        if (!(player.level() instanceof ServerLevel sl)) return;
        BlockPos center = player.blockPosition();
        int half = cfg().heatDeathHalfSize;
        // A cube of 2 * half + 1 blocks centred on the caster's block: with half = 3 and centre x
        // = 10 it spans x 7 to 14, with the upper bound exclusive.
        AABB killBox = new AABB(
                center.getX() - half, center.getY() - half, center.getZ() - half,
                center.getX() + half + 1, center.getY() + half + 1, center.getZ() + half + 1);
        double casterEp = TensuraEPCapability.getEP(player);
        // Resistance only protects targets holding at least 70% of the caster's EP: a caster at
        // 1000 EP gives a threshold of 700.
        double epThreshold = casterEp * 0.7D;
        int effectTicks = cfg().heatDeathEffectDurationTicks;
        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, killBox)) {
            // The caster, dead entities and non-attackable entities are skipped.
            if (target == player || !target.isAlive() || !target.isAttackable()) continue;
            boolean thermalImmune = SkillUtils.hasSkill(target, ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
            boolean lowEp = TensuraEPCapability.getEP(target) < epThreshold;
            // The lethal hit lands unless the target both has thermal nullification and is at or
            // above the threshold; with a 700 threshold, an immune target at 800 EP is spared and
            // one at 600 EP is hit.
            if (!thermalImmune || lowEp) {
                target.hurt(player.damageSources().magic(), Float.MAX_VALUE);
            }
            // Survivors, including spared immune targets, still receive the heat-death effect.
            if (target.isAlive()) {
                target.addEffect(new MobEffectInstance(
                        NightmareMobEffects.GABRIEL_HEAT_DEATH, effectTicks, 0, false, true, true));
            }
        }
        // Particles, cooldown, sound and mastery follow even when no entity was inside the box.
        CadenceTimeTickHandler.spawnDenseSnowflakes(sl, killBox, cfg().heatDeathParticlesPerTick);
        SkillInstanceCompat.setCoolDown(instance, cfg().heatDeathCooldownSeconds, M_HEAT_DEATH);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 0.35f);
        addMasteryPoint(instance, player);
    }

    private void tryEternalWorld(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Flips the stored flag; a missing key reads as false, so the first press activates.
        boolean active = !tag.getBoolean("trnightmare_gabriel_eternal_active");
        tag.putBoolean("trnightmare_gabriel_eternal_active", active);
        instance.markDirty();
        // Turning off also clears the energy lock that GabrielGameplayHandler keeps for the
        // player.
        if (!active) {
            com.github.ixrotro.trnightmare.event.GabrielGameplayHandler.clearEnergyLock(player);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                active ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.5f, active ? 0.75f : 1.1f);
        // Mastery is earned only on activation, so toggling off and on again gains one point per
        // on-press.
        if (active) addMasteryPoint(instance, player);
    }

    private void tryTimeFreeze(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        // Gated by learning progress, then cooldown, then a server level, in that order.
        if (!isModeLearned(instance, player, M_TIME_FREEZE)) return;
        if (instance.onCoolDown(M_TIME_FREEZE)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;
        BlockPos anchor = player.blockPosition();
        // Starts a field pulse anchored at the caster's block, with width and duration from
        // config, whose following behaviour comes from TimestopHandler.followsCaster().
        com.github.ixrotro.trnightmare.event.TimestopHandler.fieldPulse(
                        sl, player, anchor, cfg().timeFreezeHalfWidth, cfg().timeFreezePulseDurationTicks)
                .followCaster(com.github.ixrotro.trnightmare.event.TimestopHandler.followsCaster())
                .start();
        // Each successful use counts toward Cadence progress tracking.
        CadenceProgressTracker.incrementTimeFreezeUses(player);
        instance.setCoolDown(cfg().timeFreezeCooldownSeconds, M_TIME_FREEZE);
        Vec3 c = player.position();
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.5F, 0.6F);
        addMasteryPoint(instance, player);
    }

    private void tryWhiteLock(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        if (!isModeLearned(instance, player, M_WHITE_LOCK)) return;
        // White lock also requires the skill instance to be mastered, beyond learning the mode.
        if (!instance.isMastered(player)) return;
        if (instance.onCoolDown(M_WHITE_LOCK)) return;
        // Only a living, pickable entity other than the caster within 24 blocks of the look line
        // can be chosen; a miss ends the press without a cooldown.
        LivingEntity target = raytraceLiving(player, 24.0);
        if (target == null || !target.isAlive()) return;
        target.addEffect(new MobEffectInstance(
                NightmareMobEffects.CADENCE_WHITE_LOCK, cfg().whiteLockDurationTicks, 0, false, true, true));
        instance.setCoolDown(cfg().whiteLockCooldownSeconds, M_WHITE_LOCK);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.4f, 1.8f);
        addMasteryPoint(instance, player);
    }

    private void tryBlockAccel(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        if (!isModeLearned(instance, player, M_BLOCK_ACCEL)) return;
        // Sneaking removes the caster's acceleration zones instead of placing one; this path skips
        // the cooldown check and sets no cooldown, but still needs the mode learned.
        if (player.isShiftKeyDown()) {
            CadenceTimeTickHandler.removeAccelZonesIfMatch(player);
            return;
        }
        if (instance.onCoolDown(M_BLOCK_ACCEL)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        // A 10-block block pick that ignores fluids; anything other than a block hit ends the
        // press.
        HitResult hr = player.pick(10.0, 0.0F, false);
        if (!(hr instanceof BlockHitResult bhr) || hr.getType() != HitResult.Type.BLOCK) return;

        // The glass goes into the space next to the clicked face, and only if that space is air or
        // replaceable.
        BlockPos place = bhr.getBlockPos().relative(bhr.getDirection());
        if (!sl.getBlockState(place).isAir() && !sl.getBlockState(place).canBeReplaced()) return;
        // Flag 11 combines the vanilla setBlock flags for a block update, sending to clients and
        // forcing a re-render.
        sl.setBlock(place, NightmareBlocks.CADENCE_ACCEL_GLASS.get().defaultBlockState(), 11);
        sl.gameEvent(player, GameEvent.BLOCK_PLACE, Vec3.atCenterOf(place));

        // Any zone already tied to this glass position is discarded before a new one is placed.
        CadenceTimeTickHandler.discardAccelZoneAtGlass(sl, place);

        // mm is an out-parameter: cadenceEntityFieldMinMax writes the zone's minimum corner into
        // mm[0] and its maximum into mm[1].
        BlockPos[] mm = new BlockPos[2];
        CadenceTimeTickHandler.cadenceEntityFieldMinMax(place, mm);
        boolean ok = CadenceTimeTickHandler.tryPlaceAccelZone(sl, player, place, mm[0], mm[1],
                CadenceTimeTickHandler.isCadenceOrGabrielMastered(player));
        // When the zone cannot be placed, the glass just set is removed again so no glass is left
        // without a zone, and no cooldown is charged.
        if (!ok) {
            sl.removeBlock(place, false);
            return;
        }
        instance.setCoolDown(cfg().blockAccelCooldownSeconds, M_BLOCK_ACCEL);
        sl.playSound(null, place.getX(), place.getY(), place.getZ(),
                SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        addMasteryPoint(instance, player);
    }

    private static LivingEntity raytraceLiving(Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 rot = player.getLookAngle();
        Vec3 end = eye.add(rot.scale(reach));
        // The search box is the player's box swept along the look vector and grown by one block,
        // so entities slightly off the line are still checked.
        AABB box = player.getBoundingBox().expandTowards(rot.scale(reach)).inflate(1.0);
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(
                player, eye, end, box, e -> e instanceof LivingEntity liv && liv != player && liv.isPickable(), reach * reach);
        if (ehr != null && ehr.getEntity() instanceof LivingEntity le) return le;
        return null;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return false;
        // Each sustained mode returns its own result; any other mode returns false.
        if (mode == M_WALL) return holdAirWall(instance, entity, heldTicks);
        if (mode == M_TIME_CONTROL) return holdTimeControl(instance, entity, heldTicks);
        if (mode == M_SNOW_CRYSTAL) return holdSnowCrystal(instance, entity, heldTicks);
        return false;
    }

    private boolean holdAirWall(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Returns true even when it does nothing, so the hold is not ended by these early exits.
        if (!isInSlot(entity, instance) || !(entity instanceof Player player)) return true;
        // The per-second rate is spread over 20 ticks: 100 magicule per second costs 5 per tick.
        double perTick = cfg().airWallMagiculePerSecond / 20.0;
        // When the caster cannot pay, the wall is removed and the hold goes on without a wall.
        if (!gabrielDrainMagicule(player, perTick)) {
            discardAirWall(instance, player);
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A wall is spawned only when no UUID is stored, so at most one wall per instance is
        // tracked; the UUID is saved right after spawning.
        if (!tag.hasUUID(TAG_AIR_WALL_UUID)) {
            StasisAirWallEntity wall = new StasisAirWallEntity(NightmareEntityTypes.STASIS_AIR_WALL.get(), player.level());
            wall.setWallOwner(player);
            player.level().addFreshEntity(wall);
            tag.putUUID(TAG_AIR_WALL_UUID, wall.getUUID());
            instance.markDirty();
        }
        // Called on every paid tick, including the spawning tick.
        touchAirWall(instance, player);
        // A mastery point every 60 held ticks (3 seconds at 20 ticks per second); tick 0 is
        // excluded.
        if (heldTicks > 0 && heldTicks % 60 == 0) addMasteryPoint(instance, entity);
        return true;
    }

    private boolean holdTimeControl(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!isInSlot(entity, instance) || !(entity instanceof Player player)) return true;
        double perTick = cfg().timeControlMagiculePerSecond / 20.0;
        // If the drain fails, the slow field is cleared while the hold continues.
        if (!gabrielDrainMagicule(player, perTick)) {
            CadenceTimeTickHandler.clearTimeSlow(player);
            return true;
        }
        // Mastered instances use their own slow factor.
        float factor = instance.isMastered(entity)
                ? cfg().timeControlSlowFactorMastered : cfg().timeControlSlowFactor;
        CadenceTimeTickHandler.setTimeSlow(player, factor, cfg().timeControlHalfWidth);
        // A mastery point every 40 held ticks; tick 0 is excluded.
        if (heldTicks > 0 && heldTicks % 40 == 0) addMasteryPoint(instance, entity);
        return true;
    }

    private boolean holdSnowCrystal(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Snow crystal needs a ServerPlayer because the handler calls take one.
        if (!isInSlot(entity, instance) || !(entity instanceof ServerPlayer player)) return true;
        // Tick 0 starts the hold in the handler and every later tick advances it, so beginHold
        // always comes before tickHold.
        if (heldTicks == 0) {
            GabrielSnowCrystalHandler.beginHold(player);
        } else {
            GabrielSnowCrystalHandler.tickHold(player);
        }
        if (heldTicks > 0 && heldTicks % 40 == 0) addMasteryPoint(instance, entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Each mode undoes only its own sustained effect: air wall entity, time slow or
        // snow-crystal hold.
        if (mode == M_WALL) discardAirWall(instance, entity);
        if (mode == M_TIME_CONTROL && entity instanceof Player p) {
            CadenceTimeTickHandler.clearTimeSlow(p);
        }
        if (mode == M_SNOW_CRYSTAL && entity instanceof ServerPlayer sp) {
            GabrielSnowCrystalHandler.endHold(sp);
        }
    }

    private static void discardAirWall(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // The entity is looked up only on a server level, but the stored UUID is removed in every
        // case so no stale id remains.
        if (tag.hasUUID(TAG_AIR_WALL_UUID) && owner.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(tag.getUUID(TAG_AIR_WALL_UUID));
            if (e != null) e.discard();
        }
        tag.remove(TAG_AIR_WALL_UUID);
        instance.markDirty();
    }

    private static void touchAirWall(ManasSkillInstance instance, Player owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // Does nothing when no wall is tracked or the level is not a server level.
        if (!tag.hasUUID(TAG_AIR_WALL_UUID) || !(owner.level() instanceof ServerLevel sl)) return;
        Entity existing = sl.getEntity(tag.getUUID(TAG_AIR_WALL_UUID));
        // Re-asserts ownership and calls keepAlive(10L) on each held tick.
        if (existing instanceof StasisAirWallEntity wall) {
            wall.setWallOwner(owner);
            wall.keepAlive(10L);
        } else {
            tag.remove(TAG_AIR_WALL_UUID);
            instance.markDirty();
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's forget logic runs first, followed by cleanup of everything this skill may
        // have left on the entity.
        super.onForgetSkill(instance, entity);
        // Both effects this skill applies are removed from the forgetting entity itself.
        entity.removeEffect(NightmareMobEffects.CADENCE_WHITE_LOCK);
        entity.removeEffect(NightmareMobEffects.GABRIEL_HEAT_DEATH);
        if (entity instanceof Player p) {
            CadenceTimeTickHandler.clearTimeSlow(p);
            CadenceTimeTickHandler.removeAccelZonesIfMatch(p);
            // Dropping the deadline ends any open counter-freeze window at once.
            p.getPersistentData().remove(TAG_COUNTER_FREEZE_UNTIL);
        }
        if (entity instanceof ServerPlayer sp) {
            GabrielSnowCrystalHandler.endHold(sp);
        }
        // Toggled state is turned off before the eternal state and air wall are cleared.
        if (instance.isToggled()) {
            instance.setToggled(false);
        }
        // 清理永恒态与锁能
        GabrielGameplayHandler.clearEternalState(instance, entity);
        // 移除残留的空气墙
        discardAirWall(instance, entity);
    }
}
