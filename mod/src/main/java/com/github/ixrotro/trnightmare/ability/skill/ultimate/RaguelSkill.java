/*
 * Defines an ultimate skill built on the Endorse base class, with up to four modes: Encore and
 * Stockpile handed to EndorseRaguelHelper, a Parallel clone summon, and a hold-to-channel Cardinal
 * dash or beam. Every tunable value is read through cfg(), which falls back to a default config
 * object when none is registered. The server tick writes an Acceleration flag into the skill's
 * tag, and getModes and nextMode read it back, so Cardinal only enters the mode cycle after that
 * flag is set. Presses dispatch Encore, Stockpile and Parallel, while Cardinal runs through onHeld
 * every held tick and gets its cooldown in onRelease. Evolution from Endorse is gated by two
 * gamerules, a config switch and the ENDORSE_TO_RAGUEL condition set.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Raguel: Endorse's Encore / Stockpile plus Parallel Existence and, with Acceleration, Cardinal Acceleration. */
public class RaguelSkill extends EndorseSkill {

    /**
     * Default Raguel config used whenever the registry has no config or no Raguel section, so
     * cfg() never returns null.
     */
    private static final NightmareUltSkillConfig.Raguel FALLBACK = new NightmareUltSkillConfig.Raguel();

    /**
     * Looks the config up on every call rather than caching it, so each read sees the registry's
     * current object.
     */
    private static NightmareUltSkillConfig.Raguel cfg() {
        NightmareUltSkillConfig r = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (r != null && r.Raguel != null) ? r.Raguel : FALLBACK;
    }

    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "raguel");

    /** Skill-mode index: spawn a parallel Body Double. */
    public static final int MODE_PARALLEL = 2;

    /** Skill-mode index: hold to channel the Cardinal beam or dash (requires Acceleration). */
    public static final int MODE_CARDINAL = 3;

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/raguel.png");

    /**
     * Cached flag on the instance, refreshed server-side each tick, telling {@link #getModes} whether the
     * Cardinal mode is available.
     */
    protected static final String TAG_HAS_ACCELERATION = "raguel_has_acceleration";

    public RaguelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Selects the Raguel variant for the shared Encore and Stockpile helpers in
     * EndorseRaguelHelper.
     */
    @Override
    protected EndorseRaguelHelper.Profile profile() {
        return EndorseRaguelHelper.Profile.RAGUEL;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * Fixed at -1 for every entity.
     */
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return -1;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance skill, LivingEntity entity) {
        // Checks run cheapest first: the gamerule, then the config switch, and only then the
        // evolution conditions.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A negative mastery passes without checking the evolution conditions at all.
        if (skill.getMastery() < 0.0) return true;
        // A null condition set means evolution is never possible.
        if (EvolutionConditions.ENDORSE_TO_RAGUEL == null) return false;
        return EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.ENDORSE_TO_RAGUEL);
    }

    /** Evolves Endorse into Raguel once {@link EvolutionConditions#ENDORSE_TO_RAGUEL} is met. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double progress) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Stops repeated evolution attempts once the skill is already among the player's learned
        // skills.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill)
                .toList().contains(this)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (EvolutionConditions.ENDORSE_TO_RAGUEL == null) return false;
        if (!EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.ENDORSE_TO_RAGUEL)) return false;

        // Last step after every gate has passed: tryEvolveFromUnique is given Endorse as the
        // source unique skill and a gold evolution message.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity, UltimateSkills.RAGUEL.get(), EvolutionConditions.ENDORSE_TO_RAGUEL,
                Component.translatable("trnightmare.evolution.raguel").withStyle(ChatFormatting.GOLD),
                UniqueSkills.ENDORSE.get());
    }

    /**
     * Refreshes the cached Acceleration flag server-side and ticks the stockpile aura while the Stockpile
     * mode is slotted.
     */
    @Override
    public void onTick(ManasSkillInstance skill, LivingEntity entity) {
        super.onTick(skill, entity);
        if (!entity.level().isClientSide()) {
            // Written only on the server; getModes reads this stored flag instead of querying the
            // skill list itself.
            skill.getOrCreateTag().putBoolean(TAG_HAS_ACCELERATION, hasAcceleration(entity));
        }
        // Slot index 1 is the Stockpile mode, so the aura only ticks while Stockpile is the
        // slotted mode.
        if (isInSlot(entity, skill, 1)) {
            EndorseRaguelHelper.tickStockpileAuraNow(entity, EndorseRaguelHelper.getStockpile(skill));
        }
    }

    /** Encore, Stockpile and Parallel; Cardinal is added while Acceleration is learned. */
    @Override
    public int getModes(ManasSkillInstance skill) {
        // Without the flag, modes 0 to 2 exist; with it, MODE_CARDINAL (3) is added.
        return skill.getOrCreateTag().getBoolean(TAG_HAS_ACCELERATION) ? 4 : 3;
    }

    /** Steps one mode forward, or back when reversed, wrapping around. */
    @Override
    public int nextMode(LivingEntity player, ManasSkillInstance skill, int current, boolean reverse) {
        int n = getModes(skill);
        // Adding n - 1 keeps the reverse result non-negative, e.g. with n = 4, current 0 reversed
        // gives (0 + 3) % 4 = 3, and 3 forward gives 4 % 4 = 0.
        return reverse ? (current + n - 1) % n : (current + 1) % n;
    }

    @Override
    public Component getModeName(ManasSkillInstance skill, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.endorse.encore");
            case 1 -> Component.translatable("trnightmare.skill.mode.endorse.stockpile");
            case MODE_PARALLEL -> Component.translatable("trnightmare.skill.mode.raguel.parallel_existence");
            case MODE_CARDINAL -> Component.translatable("trnightmare.skill.mode.raguel.cardinal_acceleration");
            default -> Component.empty();
        };
    }

    /** Toggleable once mastery is not negative. */
    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        // Negative mastery means toggling is refused.
        return skill.getMastery() >= 0.0;
    }

    /** Amplification is on while toggled, regardless of which mode is active. */
    @Override
    public void onToggleOn(ManasSkillInstance skill, LivingEntity entity) {
        EndorseRaguelHelper.applyRaguelAmplification(skill, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance skill, LivingEntity entity) {
        EndorseRaguelHelper.applyRaguelAmplification(skill, entity, false);
    }

    /** Dispatches by the active mode index. */
    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity entity, int keyCode, int mode) {
        // Checks run in order: per-mode cooldown, then server side only, then the mode must be in
        // a slot.
        if (skill.onCoolDown(mode)) return;
        if (entity.level().isClientSide()) return;
        if (!isInSlot(entity, skill, mode)) return;

        switch (mode) {
            case 0 -> EndorseRaguelHelper.castEncore(skill, entity, profile());
            case 1 -> EndorseRaguelHelper.pressStockpile(skill, entity, profile());
            case MODE_PARALLEL -> spawnParallel(skill, entity);
            // Presses in Cardinal mode do nothing here; onHeld drives that mode every tick.
            default -> { /* Cardinal is handled in onHeld */ }
        }
    }

    /**
     * Cardinal mode is hold-to-channel: holding dashes forward, shift+holding fires the MeltingSolar beam.
     * Mastery accrues every {@code cardinalMasteryTickInterval} held ticks.
     */
    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int ticksHeld, int mode) {
        // The client keeps reporting true, and only the server runs the effects.
        if (entity.level().isClientSide()) return true;
        // Holding any other mode ends the hold at once.
        if (mode != MODE_CARDINAL) return false;
        if (!isInSlot(entity, skill, MODE_CARDINAL)) return false;
        // Acceleration is checked live here, not through the cached tag, so losing the skill
        // mid-hold stops the channel.
        if (!hasAcceleration(entity)) return false;
        // Stop channelling once out of energy; checked once per second.
        if (ticksHeld % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, skill, MODE_CARDINAL)) return false;

        // Shift selects the beam and a plain hold selects the dash; both return true to keep the
        // hold going.
        if (entity.isShiftKeyDown()) return holdCardinalBeam(skill, entity, ticksHeld);
        return holdCardinalDash(skill, entity, ticksHeld);
    }

    /** Dash/beam length is set by hold duration, so this only starts the cooldown. */
    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int ticksHeld, int keyCode, int mode) {
        if (mode != MODE_CARDINAL) return;
        if (!isInSlot(entity, skill, MODE_CARDINAL)) return;
        // A release with zero held ticks sets no cooldown.
        if (ticksHeld > 0) {
            skill.setCoolDown(cfg().cardinalCooldownSeconds, MODE_CARDINAL);
        }
    }

    /** MeltingSolar lasting beam with a fixed per-tick energy cost. */
    private boolean holdCardinalBeam(ManasSkillInstance skill, LivingEntity entity, int ticksHeld) {
        boolean mastered = skill.isMastered(entity);

        // Damage switches to the mastered value once the skill is mastered.
        float damage = (float) (mastered ? cfg().cardinalBeamFlameDamageMastered : cfg().cardinalBeamFlameDamage);
        // Mastery points come every interval ticks but never at tick 0, e.g. an interval of 20
        // gives points at ticks 20, 40 and 60; the interval must be positive or the modulo throws.
        if (ticksHeld % cfg().cardinalMasteryTickInterval == 0 && ticksHeld > 0) {
            skill.addMasteryPoint(entity);
        }
        // The cost and level pairs carry the same configured energy value, passed on to
        // spawnLastingBeam with the held tick count.
        Pair<Double, Double> beamCost  = Pair.of(0.0, cfg().cardinalBeamEnergyCost);
        Pair<Double, Double> beamLevel = Pair.of(0.0, cfg().cardinalBeamEnergyCost);

        // Called on every held tick, fed from the eye position with the current held tick count.
        BeamProjectile.spawnLastingBeam(
                NightmareEntityTypes.MELTING_SOLAR_BEAM.get(),
                damage,
                (float) cfg().cardinalBeamThickness,
                cfg().cardinalBeamDurationTicks,
                (float) cfg().cardinalBeamRange,
                (float) cfg().cardinalBeamInaccuracy,
                entity.getEyePosition(),
                entity,
                skill,
                MODE_CARDINAL,
                beamCost,
                beamLevel,
                ticksHeld);

        // The cast sound plays only at tick 1, not on every tick of the channel.
        if (ticksHeld == 1) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }

    /** Forward dash along the look direction, hitting non-allied entities in range each held tick. */
    private boolean holdCardinalDash(ManasSkillInstance skill, LivingEntity entity, int ticksHeld) {
        // The flap sound marks tick 0, the first held tick, once per dash.
        if (ticksHeld == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.8F, 1.2F);
        }
        // Flame particle trail along the dash path, spawned every held tick.
        EndorseRaguelHelper.spawnSuperheatStyleFlames(entity);

        boolean mastered = skill.isMastered(entity);

        float flameDamage = (float) (mastered ? cfg().cardinalDashFlameDamageMastered : cfg().cardinalDashFlameDamage);
        Vec3 look = entity.getLookAngle().normalize();
        // Speed is recomputed each tick, so a change in movement speed or mastery during the dash
        // takes effect at once.
        Vec3 velocity = look.scale(cardinalDashSpeed(entity, mastered));
        // Replaces the entity's motion outright each tick instead of adding to it, so the dash
        // follows the current look direction.
        entity.setDeltaMovement(velocity);
        // Marks the entity so the new velocity is sent to the client; without it the server-side
        // motion change would not reach the player.
        entity.hurtMarked = true;

        // The hit area is the entity's own box grown by the configured radius on every side.
        AABB box = entity.getBoundingBox().inflate(cfg().cardinalDashHitboxRadius);
        DamageSource dashSource = LegacyTensuraDamageSources.heatWave(entity);
        double meleeBase = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box)) {
            // The user, dead entities and allies are skipped, so only hostile or neutral living
            // targets are hurt.
            if (target == entity || !target.isAlive() || target.isAlliedTo(entity)) continue;
            // Each target takes the user's attack damage plus the flame damage, e.g. attack 10 and
            // flame 6 give 16 per hit.
            float meleeDamage = (float) meleeBase + flameDamage;
            // Every hit in one tick uses the same heat-wave source, built once before the loop.
            target.hurt(dashSource, meleeDamage);
        }

        // Mastery accrues along the path at the same cadence as the beam.
        if (ticksHeld % cfg().cardinalMasteryTickInterval == 0 && ticksHeld > 0) {
            skill.addMasteryPoint(entity);
        }
        return true;
    }

    /** Dash speed, raised by movement speed above the configured baseline. */
    private static double cardinalDashSpeed(LivingEntity entity, boolean mastered) {
        NightmareUltSkillConfig.Raguel c = cfg();
        // The base speed switches to the mastered value once the skill is mastered.
        double base = mastered ? c.cardinalDashSpeedMastered : c.cardinalDashSpeed;
        double ms = entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Movement speed at or below the baseline gives no bonus, so the multiplier never drops
        // below 1.
        double over = Math.max(0.0, ms - c.cardinalMoveSpeedBaseline);
        // The excess is taken as a fraction of the baseline, which must be non-zero; e.g. baseline
        // 0.1 and speed 0.13 give 0.03 / 0.1 = 0.3.
        double tenths = over / c.cardinalMoveSpeedBaseline;
        // Continuing the example with a bonus of 0.5 per tenth, the multiplier is 1 + 0.3 × 0.5 =
        // 1.15 times the base speed.
        return base * (1.0 + (tenths * c.cardinalSpeedBonusPerTenth));
    }

    /**
     * Spawns a Body Double for the root owner, up to {@code parallelMaxClones} at a time.
     */
    private void spawnParallel(ManasSkillInstance skill, LivingEntity user) {
        if (user.level().isClientSide()) return;
        if (skill.onCoolDown(MODE_PARALLEL)) return;

        // Clones are counted and owned by the root player found from the user, so a clone casting
        // this counts against its player's cap.
        Player owner = AlternativeParallelHelper.resolveRootOwner(user);
        // No player can be resolved from this user, so nothing is spawned.
        if (owner == null) return;

        // The cap is inclusive: with a limit of 3, a fourth clone is refused while three exist,
        // and a red message names the limit.
        if (AlternativeParallelHelper.countParallelClones(owner) >= cfg().parallelMaxClones) {
            user.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.alternative.parallel.cap", cfg().parallelMaxClones)
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // The owner is stamped on the skill before the Body Double instance is fetched, so this
        // still happens when that lookup then returns null.
        AlternativeParallelHelper.stampSkillOwner(skill, owner);
        ManasSkillInstance bd = AlternativeParallelHelper.ensureBodyDoubleInstance(owner);
        if (bd == null) return;

        // The clone is given the owner's maximum EP and current magicule as its energy rates.
        double epRate = EnergyHelper.getMaxEP(owner);
        double mpRate = TensuraStorages.getExistenceFrom(owner).getMagicule();
        // The clone copies a template resolved from the user, not necessarily from the owner, and
        // appears at the user's position.
        LivingEntity bodyDoubleTarget = AlternativeParallelHelper.resolveBodyDoubleTemplate(user);
        CloneEntity clone = BodyDoubleSkill.summonClone(
                bd, bodyDoubleTarget, user.level(), epRate, mpRate,
                CloneEntity.CopySkill.INTRINSIC, user.position());

        AlternativeParallelHelper.configureParallelClone(clone, owner, user.level());

        // Cooldown and the dirty mark are set only after a successful summon; any early return
        // leaves no cooldown.
        skill.setCoolDown(cfg().parallelCooldownSeconds, MODE_PARALLEL);
        skill.markDirty();

        user.sendSystemMessage(Component.translatable("trnightmare.skill.alternative.parallel")
                .withStyle(ChatFormatting.AQUA));
    }

    /** Whether the entity has learned the Acceleration unique skill. */
    public static boolean hasAcceleration(@Nullable LivingEntity entity) {
        // A null entity counts as lacking Acceleration.
        if (entity == null) return false;
        return SkillUtils.hasSkill(entity, UniqueSkills.ACCELERATION.get());
    }

    /** Drops the amplification if the skill was toggled when forgotten. */
    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity entity) {
        // After the inherited cleanup, amplification is removed only when the skill is still
        // toggled, matching onToggleOff.
        super.onForgetSkill(skill, entity);
        if (skill.isToggled()) {
            EndorseRaguelHelper.applyRaguelAmplification(skill, entity, false);
        }
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        // The inherited per-mode cost is passed through EgoSkillCostHelper.applyEgoUltimateCost
        // before it is returned.
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, super.getMagiculeCost(entity, skill, mode));
    }

}
