/*
 * An ultimate skill gained from fully held Wrath, with two modes: output control and reactor.
 * Output control changes a stored output percentage by scrolling. The reactor adds magicules as a
 * share of the maximum and may grant a Magicule Reactor or Rampage effect, depending on whether
 * the output is below the configured threshold. Once mastered, the skill can be toggled, and each
 * tick then runs the reactor and merges the two effects to match the output side. On death, an
 * active effect of high enough level can trigger a stampede, which cancels the death, lowers the
 * effect level, starts a cooldown and may force a timed Wrath ego takeover that is tracked in the
 * instance tag.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakenSessionHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SatanaelSkill extends UltimateSkill {
    @Override
    public int getAcquirementMastery(LivingEntity livingEntity) {
        // Acquirement needs no mastery.
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the Satanael section of the ultimate skill config.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Satanael;
    }

    /**
     * Keys in the skill instance's tag. Output is a percentage where 100 means 1x. The cooldown
     * key stores the game tick from which a stampede may fire again, and the takeover keys hold an
     * active flag and the tick at which the takeover ends.
     */
    private static final String TAG_OUTPUT = "satanael_output";
    private static final String TAG_STAMPEDE_COOLDOWN = "stampede_cooldown";
    private static final String TAG_STAMPEDE_TAKEOVER = "stampede_takeover";
    private static final String TAG_STAMPEDE_TAKEOVER_END = "stampede_takeover_end";

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/satanael.png");
    /**
     * Filled lazily by getCfg on first use and never refreshed afterwards.
     */
    private NightmareUltSkillConfig.Satanael cfg;

    public SatanaelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    private NightmareUltSkillConfig.Satanael getCfg() {
        if (cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            cfg = full.Satanael;
        }
        return cfg;
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return this.getCfg().mpAcquirement;
    }

    public int getMaxMastery() {
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // Read from the shared sin-ultimate mastery value on every call rather than from the
        // cached cfg.
        return full.ultMasteryConfig.masterySinUlt;
    }

    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning requires the Nightmare ultimates gamerule, the evolution config flag and Wrath
        // held fully.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.WRATH.get());
    }

    /**
     * Automatic evolution path. It stops early if the gamerule is off, the skill is already
     * learned, Wrath is not fully held, ultimates are disabled or evolution is off, and otherwise
     * returns the helper's result for the Wrath-to-Satanael evolution.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else if (!SkillUtils.hasSkillFully(entity, UniqueSkills.WRATH.get())) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!getCfg().enableUltimateEvolution) {
            return false;
        } else {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.SATANAEL.get(),
                    EvolutionConditions.WRATH_TO_SATANAEL,
                    Component.translatable("trnightmare.evolution.satanael"),
                    UniqueSkills.WRATH.get());
        }
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the index in range in both directions. With 2 modes, reversing from 0
        // gives -1 mod 2 = 1, and advancing from 1 gives 2 mod 2 = 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.getModes(instance));
    }

    public String getModeId(ManasSkillInstance instance, int modeIndex) {
        return switch (modeIndex) {
            case 0 -> "satanael.output_control";
            case 1 -> "satanael.reactor";
            default -> super.getModeId(instance, modeIndex);
        };
    }

    public Component getModeName(ManasSkillInstance instance, int modeIndex) {
        return switch (modeIndex) {
            case 0 -> Component.translatable("satanael.output_control");
            case 1 -> Component.translatable("satanael.reactor");
            default -> super.getModeName(instance, modeIndex);
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only a mastered skill can be toggled, and the toggle is what makes onTick run the
        // reactor.
        return instance.isMastered(entity);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only the output-control mode scrolls, and only once mastered.
        return mode == 0 && instance.isMastered(entity);
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode == 0) changeOutput(instance, entity, delta);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking also continues while a stampede takeover is flagged, so the takeover can still
        // expire when the skill is toggled off.
        return instance.isMastered(entity) && (instance.isToggled() || isStampedeTakeoverActive(instance));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The takeover check runs before the toggle guard, so it runs whenever canTick allowed the
        // tick.
        if (!entity.level().isClientSide() && entity instanceof ServerPlayer sp) tickStampedeTakeover(sp, instance);
        if (!instance.isToggled()) return;
        // The reactor runs first because it may add an effect on either side. The sync then turns
        // that effect into the one matching the current output.
        activateReactor(instance, entity);
        syncRampageReactorState(instance, entity);
        this.summonParticles(entity);
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity sourceEntity, Changeable<MobEffectInstance> effect) {
        // Returning false for any of these effects refuses them. The check compares the incoming
        // instance's effect holder, and requireNonNull throws if the changeable holds null.
        List<?> blockedEffects = List.of(
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT),
                TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON),
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE)
        );
        return !blockedEffects.contains(Objects.requireNonNull(effect.get()).getEffect());
    }

    private void summonParticles(LivingEntity entity) {
        // Aura size scales with entity scale, so scale 1.0 gives a size of 4.
        double randomSize = entity.getAttributeValue(Attributes.SCALE) * 4.0;
        TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(1.0F, (float)randomSize, -0.3F), 3, 0.03);
    }

    /**
     * A static, read-only lookup that reports 100 when the key is absent without writing it,
     * unlike getOutput.
     */
    public static int reactorOutput(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(TAG_OUTPUT) ? tag.getInt(TAG_OUTPUT) : 100;
    }

    /**
     * Writes the default of 100 on first read and marks the instance dirty so the value is saved.
     */
    private int getOutput(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_OUTPUT)) {
            tag.putInt(TAG_OUTPUT, 100);
            instance.markDirty();
        }
        return tag.getInt(TAG_OUTPUT);
    }

    private static boolean isStampedeTakeoverActive(ManasSkillInstance instance) {
        // getBoolean yields false when the key is missing, so an untouched tag means no takeover.
        return instance.getOrCreateTag().getBoolean(TAG_STAMPEDE_TAKEOVER);
    }

    /**
     * If the ego session is no longer awakened, the flags are cleared without calling
     * reclaimControl. Otherwise control is reclaimed once game time reaches the stored end tick. A
     * missing end tick reads as 0 and never expires here.
     */
    private void tickStampedeTakeover(ServerPlayer player, ManasSkillInstance instance) {
        if (!isStampedeTakeoverActive(instance)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (!EgoAwakenSessionHelper.isAwakened(player)) {
            tag.putBoolean(TAG_STAMPEDE_TAKEOVER, false);
            tag.remove(TAG_STAMPEDE_TAKEOVER_END);
            instance.markDirty();
            return;
        }
        long endTime = tag.getLong(TAG_STAMPEDE_TAKEOVER_END);
        if (endTime > 0L && player.level().getGameTime() >= endTime) {
            EgoAwakenSessionHelper.reclaimControl(player);
            tag.putBoolean(TAG_STAMPEDE_TAKEOVER, false);
            tag.remove(TAG_STAMPEDE_TAKEOVER_END);
            instance.markDirty();
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // The animosity check runs only on the first held tick and can abort the activation.
        if (ticksHeld == 0 && EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return false;
        switch (mode) {
            case 0 -> {
                // One mastery point every masteryHoldTick ticks, skipping tick 0. With a value of
                // 20, points arrive at 20, 40, 60 and so on.
                if (ticksHeld % BASE_CONFIG.Mastery.masteryHoldTick == 0 && ticksHeld > 0) {
                    instance.addMasteryPoint(entity);
                }
                // getOutput also initialises the default when the key is missing.
                int output = getOutput(instance);
                double randomSize = entity.getAttributeValue(Attributes.SCALE) * 4.0;
                TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(0.4F, (float)randomSize, -0.3F), 6, 0.02);
                // While held below the threshold, any Rampage is converted to Magicule Reactor.
                // The opposite conversion happens on scroll or on tick.
                if (output < getCfg().outputThreshold) syncRampageReactorState(instance, entity);
                return true;
            }
            case 1 -> {
                // When mastered and toggled, the toggle's per-tick reactor takes over, so holding
                // this mode does nothing.
                if (instance.isMastered(entity) && instance.isToggled()) return false;
                // A reactor pulse every 100 held ticks (100, 200, …), never on tick 0.
                if (ticksHeld % 100 == 0 && ticksHeld > 0) activateReactor(instance, entity);
                if (ticksHeld % BASE_CONFIG.Mastery.masteryHoldTick == 0 && ticksHeld > 0) {
                    instance.addMasteryPoint(entity);
                }
                double randomSize = entity.getAttributeValue(Attributes.SCALE) * 4.0;
                TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(1.0F, (float)randomSize, -0.3F), 3, 0.03);
                if (entity instanceof Player sp) {
                    // A sonic boom sound for the holding player only.
                    sp.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Magicule gain is always written, whether or not an effect is granted.
     */
    private void activateReactor(ManasSkillInstance instance, LivingEntity entity) {
        int output = getOutput(instance);
        NightmareUltSkillConfig.Satanael cfg = getCfg();

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxMP = EnergyHelper.getMaxMagicule(entity);
        double curMP = existence.getMagicule();

        // MP gain — output is % (100 = 1x, 200 = 2x)
        double baseGain = instance.isMastered(entity) ? cfg.reactorMpGainMastery : cfg.reactorMpGainBase;
        // Example: baseGain 0.05 at output 150 gives gain 0.075. With 10000 max MP, this adds 750.
        double gain = baseGain * output / 100.0;
        double newMP = curMP + maxMP * gain;
        // newMP is not clamped here. A value above max is passed to setMagicule as computed, and
        // the overflow flag switches the effect chance.
        boolean overflow = newMP > maxMP;

        // Rampage chance — multiplied by output tier unless the gain overflows max MP
        int abnormalTier = output >= 200 ? 5 : output >= 175 ? 3 : output >= 120 ? 2 : 1;
        // Example: a rampage chance of 0.01 at tier 2 is 0.02, and mastery doubles it to 0.04.
        double baseChance = overflow ? cfg.reactorOverflowChance : cfg.reactorRampageChance * abnormalTier;
        if (instance.isMastered(entity)) baseChance *= 2;
        if (entity.getRandom().nextFloat() < baseChance) {
            // The config value counts levels, so the highest amplifier is one less than it.
            int max = instance.isMastered(entity) ? cfg.maxRampageMastery - 1 : cfg.maxRampage - 1;
            // Only the effect on the side chosen by output is read, and the other side's effect is
            // ignored here.
            MobEffectInstance currentEffect = entity.getEffect(output < cfg.outputThreshold ? NightmareMobEffects.MAGICULE_REACTOR : TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            // The level starts at 0 and otherwise rises one step above the current amplifier of
            // the effect for this output side, up to max.
            int level = currentEffect != null ? Math.min(currentEffect.getAmplifier() + 1, max) : 0;
            // Duration is in ticks and is taken from the mastery or base config.
            int duration = instance.isMastered(entity) ? cfg.reactorDurationMastery : cfg.reactorDurationBase;
            if (output < cfg.outputThreshold) {
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.MAGICULE_REACTOR, duration, level, true, false, true));
            } else {
                MobEffectInstance rampage = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), duration, level, true, false, true);
                // Rampage goes through TensuraMobEffect.addEffect with this skill as the source,
                // while the reactor effect uses the plain addEffect.
                TensuraMobEffect.addEffect(entity, rampage, entity, this, 0);
            }
        }

        existence.setMagicule(newMP);
        existence.markDirty();
    }

    /**
     * Keeps at most one of the two effects, choosing Magicule Reactor below the threshold and
     * Rampage at or above it. Both are merged by the larger amplifier, the larger duration and
     * OR-ed flags. Example: Rampage at amplifier 2 for 200 ticks plus Reactor at amplifier 3 for
     * 100 ticks, below the threshold, becomes Reactor at amplifier 3 for 200 ticks.
     */
    private void syncRampageReactorState(ManasSkillInstance instance, LivingEntity entity) {
        // Effects change only on the server.
        if (entity.level().isClientSide()) return;
        int output = getOutput(instance);
        int threshold = getCfg().outputThreshold;
        MobEffectInstance rampage = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        MobEffectInstance reactor = entity.getEffect(NightmareMobEffects.MAGICULE_REACTOR);
        if (output < threshold) {
            // With no Rampage there is nothing to convert, so an existing Reactor stays as it is.
            if (rampage == null) return;
            // -1 stands for an absent Reactor, so Rampage's amplifier, which is zero or more,
            // wins.
            int amplifier = Math.max(rampage.getAmplifier(), reactor == null ? -1 : reactor.getAmplifier());
            int duration = Math.max(rampage.getDuration(), reactor == null ? 0 : reactor.getDuration());
            boolean ambient = rampage.isAmbient() || reactor != null && reactor.isAmbient();
            boolean visible = rampage.isVisible() || reactor != null && reactor.isVisible();
            boolean showIcon = rampage.showIcon() || reactor != null && reactor.showIcon();
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            entity.removeEffect(NightmareMobEffects.MAGICULE_REACTOR);
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.MAGICULE_REACTOR, duration, amplifier, ambient, visible, showIcon));
            return;
        }
        // The mirrored case: at or above the threshold, any Reactor is folded into Rampage.
        if (reactor == null) return;
        int amplifier = Math.max(reactor.getAmplifier(), rampage == null ? -1 : rampage.getAmplifier());
        int duration = Math.max(reactor.getDuration(), rampage == null ? 0 : rampage.getDuration());
        boolean ambient = reactor.isAmbient() || rampage != null && rampage.isAmbient();
        boolean visible = reactor.isVisible() || rampage != null && rampage.isVisible();
        boolean showIcon = reactor.showIcon() || rampage != null && rampage.showIcon();
        entity.removeEffect(NightmareMobEffects.MAGICULE_REACTOR);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        // Unlike activateReactor, the rebuilt Rampage is added with the plain addEffect.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), duration, amplifier, ambient, visible, showIcon));
    }
    /**
     * Each scroll event moves the output by one step, whatever the size of delta, and a delta of
     * zero counts as down. Example with a step of 10: an unmastered output of 120 scrolled up
     * gives 130, which is clamped back to 120, so nothing changes and no message is shown.
     */
    private void changeOutput(ManasSkillInstance instance, LivingEntity entity, double delta) {
        CompoundTag tag = instance.getOrCreateTag();
        int oldOutput = getOutput(instance);
        NightmareUltSkillConfig.Satanael cfg = getCfg();
        int step = cfg.outputStepPercent;
        int newOutput = oldOutput + (delta > 0 ? step : -step);
        newOutput = Mth.clamp(newOutput, 0, instance.isMastered(entity) ? 200 : 120);
        if (newOutput != oldOutput) {
            tag.putInt(TAG_OUTPUT, newOutput);
            // Syncing right after the write makes the effect side follow the new output at once.
            syncRampageReactorState(instance, entity);
            if (entity instanceof Player sp) {
                // Example: 150 shows as "150% (1.5x)".
                double multiplier = newOutput / 100.0;
                sp.displayClientMessage(Component.literal(newOutput + "% (" + multiplier + "x)").withStyle(ChatFormatting.DARK_AQUA), true);
            }
            instance.markDirty();
        }
    }

    /**
     * Returns false exactly when tryStampede handled the death, which together with the health
     * restore cancels it.
     */
    public boolean onDeath(ManasSkillInstance inst, LivingEntity entity, DamageSource src) {
        return !tryStampede(inst, entity, src);
    }

    /**
     * A stampede needs a server player and a death that is not a Harpe execution. It also needs
     * Rampage or Reactor at or above the configured minimum level, with the cooldown tick reached.
     */
    private boolean tryStampede(ManasSkillInstance inst, LivingEntity entity, DamageSource src) {
        if (!(entity instanceof ServerPlayer player)) return false;
        if (NoblePhantasmCombatHooks.isHarpeExecution(src)) return false;
        MobEffectInstance rampage = player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        MobEffectInstance reactor = player.getEffect(NightmareMobEffects.MAGICULE_REACTOR);
        // When both effects exist, Rampage's level and properties are used.
        MobEffectInstance active = rampage != null ? rampage : reactor;
        if (active == null) return false;
        int level = active.getAmplifier();
        NightmareUltSkillConfig.Satanael cfg = getCfg();
        if (level < cfg.stampedeMinLevel) return false;

        long now = player.level().getGameTime();
        CompoundTag tag = inst.getOrCreateTag();
        long last = tag.getLong(TAG_STAMPEDE_COOLDOWN);
        // A missing cooldown reads as 0, so the first stampede always passes this check.
        if (now < last) return false;

        // Cancel death
        player.setHealth(Math.max(1.0f, player.getHealth()));
        // Health is at least 1 and at least 20 ticks of invulnerability follow.
        player.invulnerableTime = Math.max(player.invulnerableTime, 20);
        // Extinguish fire
        player.clearFire();

        // Reduce rampage and reactor level
        int newLevel = Math.max(0, level - cfg.stampedeCost);
        // Example: level 4 with a cost of 2 leaves 2, while level 1 with a cost of 2 leaves 0. The
        // old duration and display flags carry over.
        int duration = active.getDuration();
        boolean ambient = active.isAmbient();
        boolean visible = active.isVisible();
        boolean showIcon = active.showIcon();
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        player.removeEffect(NightmareMobEffects.MAGICULE_REACTOR);
        // At level 0 no effect is re-added, so both effects end. The new effect's side follows the
        // current output, not the effect that was consumed.
        if (newLevel > 0) {
            if (getOutput(inst) < cfg.outputThreshold) player.addEffect(new MobEffectInstance(NightmareMobEffects.MAGICULE_REACTOR, duration, newLevel, ambient, visible, showIcon));
            else {
                MobEffectInstance restoredRampage = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), duration, newLevel, ambient, visible, showIcon);
                TensuraMobEffect.addEffect(player, restoredRampage, player, this, 0);
            }
        }

        // Set cooldown
        tag.putLong(TAG_STAMPEDE_COOLDOWN, now + cfg.stampedeCooldown * 20L);

        // Chance for a temporary ego takeover
        if (player.level().random.nextDouble() < cfg.stampedeTakeoverChance) {
            // The takeover roll happens only after the cooldown has been stored.
            startTakeover(player, inst);
        }

        // This one markDirty covers the cooldown write above.
        inst.markDirty();
        return true;
    }

    /**
     * Flags are set only if the forced Wrath takeover succeeds. The end tick is the current game
     * time plus the configured duration in ticks.
     */
    private void startTakeover(ServerPlayer player, ManasSkillInstance inst) {
        if (!EgoAwakenSessionHelper.forceTakeover(player, PersonalityRegistry.WRATH.get(), true, true)) return;

        long endTime = player.level().getGameTime() + getCfg().stampedeTakeoverDuration;

        CompoundTag tag = inst.getOrCreateTag();
        tag.putBoolean(TAG_STAMPEDE_TAKEOVER, true);
        tag.putLong(TAG_STAMPEDE_TAKEOVER_END, endTime);
        inst.markDirty();
    }

    /**
     * Respawning always clears takeover state, but reclaims control only if a takeover was
     * flagged. The toggle is switched off unless the respawn follows conquering the End.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean wasStampedeTakeover = tag.getBoolean(TAG_STAMPEDE_TAKEOVER);
        tag.putBoolean(TAG_STAMPEDE_TAKEOVER, false);
        tag.remove(TAG_STAMPEDE_TAKEOVER_END);
        instance.markDirty();

        if (wasStampedeTakeover) EgoAwakenSessionHelper.reclaimControl(owner);
        if (!conqueredEnd && instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        }
    }

    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        // The base magicule cost is passed through the ego cost helper before being returned.
        return EgoSkillCostHelper.applyEgoUltimateCost(livingEntity, this, super.getMagiculeCost(livingEntity, instance, mode));
    }
}
