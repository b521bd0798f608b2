/*
 * An ultimate skill that keeps a barrier point pool in its own NBT tag and mirrors that pool onto
 * the entity's multilayer barrier attribute as one named modifier. While toggled, ticking adds
 * points once per second up to six times max health, unless a 200-tick break window runs after
 * reflection has emptied the pool. Key presses branch on mode: mode 0 switches between or uses HP
 * and MP recovery paid from the pool, and mode 1 starts or ends a world session through
 * LilithWorldSessionHelper. During that session, hits from living attackers are reflected, and a
 * mastered skill applies Burden to nearby non-allies. Toggling off, forgetting the skill, or
 * ticking while untoggled zeroes the pool and drops the modifier.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class LilithSkill extends UltimateSkill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/lilith.png");
    /**
     * Id of the single modifier this skill places on the multilayer barrier attribute; every sync
     * and cleanup path removes by this id, so re-adding replaces rather than stacks.
     */
    private static final ResourceLocation BARRIER_POINTS_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "lilith_barrier_points");
    /**
     * Mode indices match getModes returning 2, so nextMode cycles between exactly these two
     * values.
     */
    private static final int MODE_BREAK_DOWN_RESTORATION = 0;
    private static final int MODE_DIMENSIONAL_DOMINATION = 1;
    /**
     * Pool value read and written as a double; setBarrierPoints clamps it so no negative value is
     * stored through that path.
     */
    private static final String TAG_BARRIER_POINTS = "trnightmare_lilith_barrier_points";
    /**
     * 0 selects HP recovery and 1 selects MP recovery; getInt reads a missing key as 0, so HP is
     * the default.
     */
    private static final String TAG_RECOVERY_MODE = "trnightmare_lilith_recovery_mode";
    /**
     * Game time before which generation is paused; a missing key reads as 0, so no pause applies
     * until the pool has been broken once.
     */
    private static final String TAG_BROKEN_UNTIL = "tk_lilith_broken_until";
    /**
     * Game time of the last generation step, checked so two callers in the same tick add points
     * only once.
     */
    private static final String TAG_GENERATED_AT = "tk_lilith_generated_at";
    /**
     * Written by onTick to drop repeated calls within one game tick.
     */
    private static final String TAG_WORLD_LAST_TICK = "tk_world_last_tick";
    // Guards against re-entering the damage handler while reflected damage is being dealt
    private static final ThreadLocal<Boolean> REFLECTING = ThreadLocal.withInitial(() -> false);

    public LilithSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Falls back to a fresh defaults object when the config is not registered or its Lilith
     * section is null, so callers can dereference the result directly.
     */
    private static NightmareUltSkillConfig.Lilith cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.Lilith != null) ? root.Lilith : new NightmareUltSkillConfig.Lilith();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    public int getMaxMastery() {
        NightmareUltSkillConfig config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // 15000 is used only when the whole config object is absent.
        return config != null ? config.ultMasteryConfig.masterySinUlt : 15000;
    }

    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the nightmare ultimates gamerule and the config switch must be on.
        return (Boolean)entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) && cfg().enableUltimateEvolution;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Each check returns false before any evolution attempt: the automatic evolution gamerule, the
     * nightmare ultimates gamerule, the config switch, not already knowing this skill, and a
     * mastered Elegy. Only after all of these pass does UltimateEvolutionHelper decide, using the
     * condition list and Elegy as the source skill.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!(Boolean)entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        } else if (!(Boolean)entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!cfg().enableUltimateEvolution) {
            return false;
        } else if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else if (!SkillUtils.isSkillMastered(entity, (ManasSkill) UniqueSkills.ELEGY.get())) {
            return false;
        } else {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.LILITH.get(), lilithEvolutionConditions(), Component.translatable("trnightmare.evolution.lilith").withStyle(ChatFormatting.DARK_PURPLE), UniqueSkills.ELEGY.get());
        }
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Runs only on the server; grants the two extra skills and the barrier skill, then resets
        // the pool to 0 and recovery to HP mode.
        if (!entity.level().isClientSide()) {
            SoulSkillGrants.learnFree(entity, (ManasSkill) ExtraSkills.SPACETIME_MANIPULATION.get());
            SoulSkillGrants.learnFree(entity, (ManasSkill) ExtraSkills.REBIRTH.get());
            MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);

            CompoundTag tag = instance.getOrCreateTag();
            tag.putDouble("trnightmare_lilith_barrier_points", 0.0D);
            tag.putInt("trnightmare_lilith_recovery_mode", 0);
            instance.markDirty();
        }
    }

    /**
     * The modifier is removed and any running world session is ended before super runs.
     */
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        this.clearBarrierAttribute(entity);
        if (LilithWorldSessionHelper.isActive(entity.getUUID())) {
            LilithWorldSessionHelper.end(entity, instance);
        }

        super.onForgetSkill(instance, entity);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            CompoundTag tag = instance.getOrCreateTag();
            // Rewrites the stored pool clamped at zero and marks it dirty before the first
            // generation step runs.
            tag.putDouble("trnightmare_lilith_barrier_points", Math.max(0.0D, this.getBarrierPoints(instance)));
            instance.markDirty();
            // Generation adds points only on a 20-tick boundary; the generated-at stamp stops
            // onTick from adding again in the same tick.
            this.tickBarrierGeneration(instance, entity);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // Turning off empties the pool, which also removes the attribute modifier.
            this.clearBarrierPoints(instance, entity);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            CompoundTag tag = instance.getOrCreateTag();
            long now = entity.level().getGameTime();
            // Only process once per game tick
            if (tag.contains("tk_world_last_tick") && tag.getLong("tk_world_last_tick") == now) {
                return;
            }

            tag.putLong("tk_world_last_tick", now);
            // An untoggled instance is cleared on every tick. clearBarrierPoints writes only when
            // points remain, and otherwise it only removes the modifier.
            if (!instance.isToggled()) {
                this.clearBarrierPoints(instance, entity);
            } else {
                this.tickBarrierGeneration(instance, entity);
                // Generation runs before the world check, so the Burden level is computed from the
                // pool after this tick's gain.
                this.tickHereticalWorld(instance, entity);
            }
        }
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With two modes, max is 1. Forward from 1 wraps to 0 and reverse from 0 wraps to 1, so
        // either direction flips the mode.
        int max = this.getModes(instance) - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BREAK_DOWN_RESTORATION -> Component.translatable("trnightmare.skill.mode.lilith.break_down_restoration");
            case MODE_DIMENSIONAL_DOMINATION -> Component.translatable("trnightmare.skill.mode.lilith.dimensional_domination");
            default -> Component.empty();
        };
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BREAK_DOWN_RESTORATION -> "trnightmare.skill.mode.lilith.break_down_restoration";
            case MODE_DIMENSIONAL_DOMINATION -> "trnightmare.skill.mode.lilith.dimensional_domination";
            // Mode numbers other than the two known ones fall through to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Mode values other than 0 and 1 do nothing.
        if (mode == MODE_BREAK_DOWN_RESTORATION) {
            this.handleBreakDownRestoration(instance, entity);
        } else if (mode == MODE_DIMENSIONAL_DOMINATION) {
            this.activateDimensionalDomination(instance, entity);
        }
    }

    /**
     * Returns true to let damage proceed. It returns false after setting the amount to 0 when the
     * hit is reflected. The attacker must be a living entity other than the victim, and the
     * REFLECTING flag makes nested calls made during a reflection on this thread pass damage
     * through untouched.
     */
    public boolean onTakenDamage(ManasSkillInstance inst, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide() && !REFLECTING.get()) {
            Entity attackerEntity = source.getEntity();
            LivingEntity attacker = attackerEntity instanceof LivingEntity living && living != entity ? living : null;
            float incoming = amount.get();

            // The session check comes first, so while a session is active, a qualifying hit is
            // reflected at no cost to the pool or magicule. Spiritual, Tensura magic, void,
            // out-of-world and generic-kill damage are excluded and continue to the later
            // branches.
            if (LilithWorldSessionHelper.isActive(entity.getUUID())
                    && attacker != null
                    && incoming > 0.0F
                    && !TensuraDamageHelper.isSpiritual(source)
                    && !TensuraDamageHelper.isTensuraMagic(source)
                    && !VoidDamageHelper.isVoidDamage(source)
                    && !source.is(DamageTypes.FELL_OUT_OF_WORLD)
                    && !source.is(DamageTypes.GENERIC_KILL)) {
                reflect(attacker, incoming);
                amount.set(0.0F);
                return false;
            } else if (!inst.isToggled()) {
                this.clearBarrierPoints(inst, entity);
                return true;
            } else if (attacker != null && incoming > 0.0F && this.isInvertedActive(entity, inst) && this.getBarrierPoints(inst) >= incoming && this.spendMagicule(entity, inst, (double)incoming * 2.0D)) {
                this.spendBarrierPoints(inst, entity, (double)incoming);
                reflect(attacker, incoming);
                amount.set(0.0F);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Sends the same amount back as plain magic damage. The flag is cleared in finally, so an
     * exception from hurt cannot leave later hits on this thread unhandled.
     */
    private static void reflect(LivingEntity attacker, float damage) {
        REFLECTING.set(true);

        try {
            attacker.hurt(attacker.level().damageSources().magic(), damage);
        } finally {
            REFLECTING.remove();
        }

    }

    /**
     * Skipped entirely while the break window is running. Otherwise it gains maxHealth *
     * barrierGenerationPerSecond once per 20 ticks, capped at max(1, maxHealth * 6). Example: with
     * 20 max health and a rate of 0.5, the gain is 10 and the cap is 120, so 115 becomes 120. A
     * pool already above the cap after max health drops is pulled down to the cap.
     */
    private void tickBarrierGeneration(ManasSkillInstance instance, LivingEntity entity) {
        if (!this.isBarrierRecovering(entity, instance)) {
            long now = entity.level().getGameTime();
            if (now % 20L == 0L) {
                CompoundTag tag = instance.getOrCreateTag();
                // The stamp prevents a second gain when onToggleOn and onTick both run on the same
                // boundary tick.
                if (!tag.contains("tk_lilith_generated_at") || tag.getLong("tk_lilith_generated_at") != now) {
                    tag.putLong("tk_lilith_generated_at", now);
                    double current = this.getBarrierPoints(instance);
                    double max = Math.max(1.0D, (double)entity.getMaxHealth() * 6.0D);
                    double gain = (double)entity.getMaxHealth() * cfg().barrierGenerationPerSecond;
                    double next = Math.min(max, current + gain);
                    this.setBarrierPoints(instance, entity, next);
                }
            }
        }
    }

    /**
     * Requires mastery, an active session and a server level, and spends no points. The Burden
     * level is floor(points / 1250): 1249 points give none, and 2500 give level 2, which is
     * amplifier 1.
     */
    private void tickHereticalWorld(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isMastered(entity)) {
            if (LilithWorldSessionHelper.isActive(entity.getUUID())) {
                if (entity.level() instanceof ServerLevel level) {
                    double barrierPoints = this.getBarrierPoints(instance);
                    int burdenLevel = (int)Math.floor(barrierPoints / 1250.0);
                    if (burdenLevel < 1) {
                        return;
                    }

                    Holder<MobEffect> burden = TensuraMobEffects.getReference(TensuraMobEffects.BURDEN);
                    AABB box = entity.getBoundingBox().inflate(128.0D);

                    // Targets living, non-allied entities other than the user inside the bounding
                    // box grown by 128 in each direction. The 3600-tick effect, with its particles
                    // hidden and its icon shown, is reapplied on every processed tick while these
                    // conditions hold.
                    for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, living -> living.isAlive() && living != entity && !living.isAlliedTo(entity))) {
                        target.addEffect(new MobEffectInstance(burden, 3600, burdenLevel - 1, false, false, true));
                    }
                }

            }
        }
    }

    private void handleBreakDownRestoration(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int currentMode = tag.getInt("trnightmare_lilith_recovery_mode");
        // Sneaking only switches the stored recovery mode and reports it; no points are spent on
        // that press.
        if (entity.isShiftKeyDown()) {
            currentMode = currentMode == 0 ? 1 : 0;
            tag.putInt("trnightmare_lilith_recovery_mode", currentMode);
            instance.markDirty();
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(currentMode == 1 ? "trnightmare.skill.lilith.recovery_mode.mp" : "trnightmare.skill.lilith.recovery_mode.hp").withStyle(ChatFormatting.DARK_PURPLE), true);
            }

        } else {
            if (currentMode == 1) {
                this.recoverMagicule(instance, entity);
            } else {
                this.recoverHealth(instance, entity);
            }

        }
    }

    /**
     * Heals min(missing health, points) and removes exactly that many points. Example: with 40 max
     * health, 25 health and 10 points, it heals 10 and leaves 0; with 100 points, it heals 15 and
     * leaves 85. Emptying the pool here sets no break window, so generation resumes next second.
     */
    private void recoverHealth(ManasSkillInstance instance, LivingEntity entity) {
        double barrierPoints = this.getBarrierPoints(instance);
        if (barrierPoints <= 0.0D) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.lilith.recovery.insufficient_barrier").withStyle(ChatFormatting.RED), true);
            }

        } else {
            float missing = entity.getMaxHealth() - entity.getHealth();
            if (missing <= 0.0F) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.lilith.recovery.full_health").withStyle(ChatFormatting.GRAY), true);
                }

            } else {
                float healAmount = (float)Math.min((double)missing, barrierPoints);
                entity.heal(healAmount);
                this.setBarrierPoints(instance, entity, barrierPoints - (double)healAmount);
                instance.addMasteryPoint(entity);
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.lilith.recovery.healed_hp", Math.round(healAmount)).withStyle(ChatFormatting.GREEN), true);
                }

            }
        }
    }

    /**
     * An entity without existence data gets no effect and no message. Otherwise the cost is a
     * fixed 5 times max health, however much magicule is missing.
     */
    private void recoverMagicule(ManasSkillInstance instance, LivingEntity entity) {
        double barrierPoints = this.getBarrierPoints(instance);
        if (barrierPoints <= 0.0D) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.lilith.recovery.insufficient_barrier").withStyle(ChatFormatting.RED), true);
            }

        } else {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (existence != null) {
                double cost = (double)entity.getMaxHealth() * 5.0D;
                if (barrierPoints < cost) {
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("trnightmare.skill.lilith.recovery.insufficient_barrier").withStyle(ChatFormatting.RED), true);
                    }

                } else {
                    // Restores half of max magicule, capped at max. Example: with 20 max health
                    // the cost is 100 points; a max of 1000 at 800 current becomes 1000, while the
                    // message reports the computed 500.
                    double maxMagicule = Math.max(1.0D, EnergyHelper.getMaxMagicule(entity));
                    double restoreAmount = maxMagicule * 0.5D;
                    existence.setMagicule(Math.min(maxMagicule, existence.getMagicule() + restoreAmount));
                    existence.markDirty();
                    this.setBarrierPoints(instance, entity, barrierPoints - cost);
                    instance.addMasteryPoint(entity);
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("trnightmare.skill.lilith.recovery.healed_mp", Math.round(restoreAmount)).withStyle(ChatFormatting.AQUA), true);
                    }

                }
            }
        }
    }

    /**
     * A press during an active session ends it with no cost. Otherwise the configured cost is
     * drained first, and a failed drain stops before anything starts.
     */
    private void activateDimensionalDomination(ManasSkillInstance instance, LivingEntity entity) {
        if (LilithWorldSessionHelper.isActive(entity.getUUID())) {
            LilithWorldSessionHelper.end(entity, instance);
        } else {
            if (!this.spendMagicule(entity, instance, cfg().worldOfHeresyCost)) {
                return;
            }

            boolean started = LilithWorldSessionHelper.begin(entity, instance, cfg().worldRadius, cfg().worldDurationTicks);
            if (!started) {
                return;
            }

            if (entity.level() instanceof ServerLevel level) {
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.75F, 1.0F);
            }

            // Sound and mastery are granted only when begin reports that the session started.
            instance.addMasteryPoint(entity);
        }

    }

    private boolean spendMagicule(LivingEntity entity, ManasSkillInstance instance, double amount) {
        // Zero or negative amounts succeed without draining; otherwise the drain helper's result
        // decides.
        return amount <= 0.0D ? true : EnergyHelper.drainEnergy(entity, null, amount, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
    }

    /**
     * Barrier reflection is active only while this instance sits in one of the entity's skill
     * slots.
     */
    private boolean isInvertedActive(LivingEntity entity, ManasSkillInstance instance) {
        return this.isInSlot(entity, instance);
    }

    /**
     * The holder class is initialized on first access, so the registry lookups in its list run on
     * the first call rather than when LilithSkill loads.
     */
    public static List<EvolutionCondition> lilithEvolutionConditions() {
        return LilithSkill.LilithEvolutionRequirementsHolder.CONDITIONS;
    }

    /**
     * Wraps a mastery check by string skill id in a condition keyed under the trnightmare
     * namespace.
     */
    private static EvolutionCondition masteredSkillCondition(String conditionPath, String skillId) {
        return new EvolutionCondition.BaseEvolutionCondition(ResourceLocation.fromNamespaceAndPath("trnightmare", conditionPath)) {
            public boolean check(LivingEntity entity) {
                return LilithSkill.isMasteredSkill(entity, skillId);
            }
        };
    }

    private static boolean isMasteredSkill(LivingEntity entity, String skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
        // An id missing from the registry or a skill the entity has not learned both yield false.
        return skill == null ? false : SkillAPI.getSkillsFrom(entity).getSkill(skill).map((s) -> s.isMastered(entity)).orElse(false);
    }

    private double getBarrierPoints(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble("trnightmare_lilith_barrier_points");
    }

    /**
     * Negative values are stored as 0. The tag is written and marked dirty only when the value
     * changes, but the attribute is resynced on every call.
     */
    private void setBarrierPoints(ManasSkillInstance instance, LivingEntity entity, double value) {
        double clamped = Math.max(0.0D, value);
        CompoundTag tag = instance.getOrCreateTag();
        double existing = Math.max(0.0D, tag.getDouble("trnightmare_lilith_barrier_points"));
        if (Double.compare(existing, clamped) != 0) {
            tag.putDouble("trnightmare_lilith_barrier_points", clamped);
            instance.markDirty();
        }

        this.syncBarrierAttribute(entity, clamped);
    }

    /**
     * Does nothing on an empty pool. When a positive pool is drained to 0, it sets a 200-tick
     * break window, about 10 seconds at 20 ticks per second. Example: 30 points minus 30 gives 0,
     * with generation paused until now plus 200.
     */
    private void spendBarrierPoints(ManasSkillInstance instance, LivingEntity entity, double amount) {
        double current = this.getBarrierPoints(instance);
        if (current > 0.0D) {
            double next = Math.max(0.0D, current - amount);
            if (next <= 0.0D && current > 0.0D) {
                instance.getOrCreateTag().putLong("tk_lilith_broken_until", entity.level().getGameTime() + 200L);
            }

            this.setBarrierPoints(instance, entity, next);
        }
    }

    private boolean isBarrierRecovering(LivingEntity entity, ManasSkillInstance instance) {
        // A missing key reads as 0, so a pool that has never been broken is not recovering.
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong("tk_lilith_broken_until");
    }

    private void clearBarrierPoints(ManasSkillInstance instance, LivingEntity entity) {
        // Setting the pool to 0 also removes the modifier through the sync; an already-empty pool
        // only needs the modifier removed.
        if (this.getBarrierPoints(instance) > 0.0D) {
            this.setBarrierPoints(instance, entity, 0.0D);
        } else {
            this.clearBarrierAttribute(entity);
        }
    }

    /**
     * Static, so it can run without an instance. It leaves a toggled skill alone. Otherwise it
     * zeroes stored points and removes the modifier when either is present; for an entity without
     * the skill, only the modifier is removed.
     */
    public static void cleanupBarrierBudget(LivingEntity entity) {
        ManasSkillInstance lilith = SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill)UltimateSkills.LILITH.get()).orElse(null);
        if (lilith != null && lilith.isToggled()) {
            return;
        }

        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        double points = lilith == null ? 0.0D : Math.max(0.0D, lilith.getOrCreateTag().getDouble("trnightmare_lilith_barrier_points"));
        boolean hasModifier = barrier != null && barrier.hasModifier(BARRIER_POINTS_MODIFIER);
        if (points > 0.0D || hasModifier) {
            if (lilith != null) {
                lilith.getOrCreateTag().putDouble("trnightmare_lilith_barrier_points", 0.0D);
                lilith.markDirty();
            }

            if (barrier != null) {
                barrier.removeModifier(BARRIER_POINTS_MODIFIER);
            }

        }
    }

    private void clearBarrierAttribute(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            barrier.removeModifier(BARRIER_POINTS_MODIFIER);
        }
    }

    /**
     * The remove-then-add order replaces the old value. ADD_VALUE adds the points onto the
     * attribute, so 120 points give +120, and an empty pool leaves no modifier at all.
     */
    private void syncBarrierAttribute(LivingEntity entity, double barrierPoints) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            barrier.removeModifier(BARRIER_POINTS_MODIFIER);
            if (barrierPoints > 0.0D) {
                barrier.addOrReplacePermanentModifier(new AttributeModifier(BARRIER_POINTS_MODIFIER, barrierPoints, AttributeModifier.Operation.ADD_VALUE));
            }

        }
    }

    private static final class LilithEvolutionRequirementsHolder {
        /**
         * There are five conditions: mastered Elegy, mastery of the three Tensura barrier skills
         * looked up by id, and a multilayer barrier attribute value of at least 2000.
         */
        private static final List<EvolutionCondition> CONDITIONS = List.of(new EvolutionCondition.MasteredManasSkillCondition(ResourceLocation.fromNamespaceAndPath("trnightmare", "lilith_master_elegy"), (ManasSkill)UniqueSkills.ELEGY.get()), LilithSkill.masteredSkillCondition("lilith_master_ranged_barrier", "tensura:ranged_barrier"), LilithSkill.masteredSkillCondition("lilith_master_multilayer_barrier", "tensura:multilayer_barrier"), LilithSkill.masteredSkillCondition("lilith_master_reinforced_barrier", "tensura:reinforced_barrier"), new EvolutionCondition.BaseEvolutionCondition(ResourceLocation.fromNamespaceAndPath("trnightmare", "lilith_barrier_points_2000")) {
            public boolean check(LivingEntity entity) {
                return entity.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER) >= 2000.0D;
            }
        });
    }
}
