/*
 * Implements an ultimate skill with four modes: an output-percentage dial, a magicule reactor, and
 * two Drago beams that are charged while held and fired on release through DragoNovaHelper. The
 * output percentage lives in the skill instance's NBT tag and is read by the reactor, by the
 * effect sync and by the death handler. Below the configured output threshold the reactor grants
 * the Magicule Reactor effect, and at or above it grants Rampage. syncRampageReactorState converts
 * whichever of the two is on the wrong side. On a server player's death, a high enough amplifier
 * of either effect cancels the death, spends levels, starts a cooldown and may force a Wrath ego
 * takeover. That takeover is recorded in the tag and ended by the tick handler or by respawn.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakenSessionHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.main.dragon.DragoNovaHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.egos.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

public class SatanaelSkill extends UltimateSkill {
    /**
     * NBT keys in the instance tag: the output percent, the game time before which Stampede cannot
     * trigger again, whether a forced takeover is running, and the game time at which it ends.
     */
    private static final String TAG_OUTPUT = "satanael_output";
    private static final String TAG_STAMPEDE_COOLDOWN = "stampede_cooldown";
    private static final String TAG_STAMPEDE_TAKEOVER = "stampede_takeover";
    private static final String TAG_STAMPEDE_TAKEOVER_END = "stampede_takeover_end";

    /**
     * Mode indices 0 and 1 are output control and reactor. These two select the Drago beams and
     * are also passed on to DragoNovaHelper.
     */
    public static final int MODE_DRAGO_NOVA = 2;
    public static final int MODE_DRAGO_BUSTER = 3;

    /**
     * Filled lazily by getCfg. After the first read it keeps that Satanael section object for the
     * life of this skill object.
     */
    private NightmareUltSkillConfig.Satanael cfg;

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Satanael;
    }
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/satanael.png");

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

    @Override
    public ResourceLocation getSkillIcon() { return SKILL_ICON; }

    @Override public double getDefaultAcquiringMagiculeCost() { return getCfg().mpAcquirement; }
    @Override
    public int getMaxMastery() {
        // Unlike getCfg, this reads the full config on every call and takes the shared
        // sin-ultimate mastery cap.
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt; }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs the Nightmare ultimates gamerule, evolution enabled in config, and Wrath
        // held fully. Evolution itself is decided in checkAcquiringRequirement.
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if(!this.getCfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, (ManasSkill)UniqueSkills.WRATH.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        // Maps every learned instance to its skill and tests whether this skill is among them, so
        // an owner never re-evolves.
        if(SkillAPI.getSkillsFrom(entity)
                .getLearnedSkills()
                .stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this))
            return false;

        if(!SkillUtils.hasSkillFully(entity, (ManasSkill)UniqueSkills.WRATH.get())) return false;
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;

        if(!this.getCfg().enableUltimateEvolution) return false;

        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.SATANAEL.get(),
                EvolutionConditions.WRATH_TO_SATANAEL,
                Component.translatable("trnightmare.evolution.satanael"),
                UniqueSkills.WRATH.get()
        );
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int modes, boolean rightClick) {
        // Left click steps forward and right click steps back, and floorMod wraps around the four
        // modes. For example, mode 0 with a right click gives floorMod(-1, 4) = 3, and mode 3 with
        // a left click gives 4 mod 4 = 0.
        int dir = rightClick ? -1 : 1;
        return Math.floorMod(modes + dir, 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modes) {
        return switch (modes) {
            case 0 -> "satanael.output_control";
            case 1 -> "satanael.reactor";
            case MODE_DRAGO_NOVA -> "satanael.drago_nova";
            case MODE_DRAGO_BUSTER -> "satanael.drago_buster";
            default -> super.getModeId(instance, modes);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modes) {
        return switch (modes) {
            case 0 -> Component.translatable("satanael.output_control");
            case 1 -> Component.translatable("satanael.reactor");
            case MODE_DRAGO_NOVA -> DragoNovaHelper.name(DragoNovaHelper.Kind.NOVA);
            case MODE_DRAGO_BUSTER -> DragoNovaHelper.name(DragoNovaHelper.Kind.BUSTER);
            default -> super.getModeName(instance, modes);
        };
    }

    /** Which Drago beam a mode selects, or {@code null} for the other modes. */
    @Nullable private static DragoNovaHelper.Kind dragoKind(int mode) {
        return switch (mode) {
            case MODE_DRAGO_NOVA -> DragoNovaHelper.Kind.NOVA;
            case MODE_DRAGO_BUSTER -> DragoNovaHelper.Kind.BUSTER;
            default -> null;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mouseButtonStop, int modes) {
        // Non-Drago modes fall back to the parent release handling. Drago beams fire only on the
        // server so the shot is spawned once.
        DragoNovaHelper.Kind beam = dragoKind(modes);
        if (beam == null) {
            super.onRelease(instance, entity, ticksHeld, mouseButtonStop, modes);
            return;
        }
        if (entity.level().isClientSide()) return;
        DragoNovaHelper.release(instance, entity, modes, beam);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is locked until mastery. The toggled state is what makes onTick run the reactor
        // every tick.
        return instance.isMastered(entity);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int modes) {
        // Scrolling is accepted only in output-control mode and only after mastery, and it feeds
        // changeOutput.
        return modes == 0 && instance.isMastered(entity);
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scrollDelta, int modes) {
        if (modes == 0) {
            changeOutput(instance, entity, scrollDelta);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking also continues while a forced takeover is flagged, even if the skill is
        // untoggled, so that its end time is still checked.
        return instance.isMastered(entity) && (instance.isToggled() || isStampedeTakeoverActive(instance));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Takeover bookkeeping runs before the toggle check, because it must run whether or not
        // the skill is toggled.
        if (!entity.level().isClientSide() && entity instanceof ServerPlayer serverPlayer) {
            tickStampedeTakeover(serverPlayer, instance);
        }
        if (!instance.isToggled()) return;
        // While toggled, the reactor fires every tick instead of every 100 held ticks as in mode
        // 1. The effect is then synced to the current output side and the aura is shown.
        activateReactor(instance, entity);
        syncRampageReactorState(instance, entity);
        summonParticles(entity);

    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity sourceEntity, Changeable<MobEffectInstance> effectInstance) {
        // Returns false when the incoming effect is any of the seven listed Tensura effects and
        // true otherwise. requireNonNull throws if the Changeable holds no instance.
        return !List.of(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE)).contains(Objects.requireNonNull(effectInstance.get()).getEffect());
    }

    private void summonParticles(LivingEntity entity) {
        // The aura radius follows the entity's scale attribute. A scale of 1.0 gives an area of
        // 4.0.
        double particleArea = entity.getAttributeValue(Attributes.SCALE) * 4.0;
        TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(1.0F, (float)particleArea, -0.3F), 3, 0.03);
    }

    /**
     * Output is a percentage where 100 means a 1.0x multiplier. When the tag has no value yet, 100
     * is written and the instance is marked dirty, so the default is stored on first read.
     */
    private int getOutput(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if(!tag.contains(TAG_OUTPUT)) {
            tag.putInt(TAG_OUTPUT, 100);
            instance.markDirty();;
        }
        return tag.getInt(TAG_OUTPUT);
    }

    private static boolean isStampedeTakeoverActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_STAMPEDE_TAKEOVER);
    }

    /**
     * If the player is no longer awakened, the flags are simply cleared without reclaiming
     * control. Otherwise control is reclaimed once game time reaches the stored end. An end time
     * of 0 never expires by time.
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

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int modes) {
        // The animosity activation check runs only on the first held tick, so a failure aborts the
        // whole hold once rather than every tick.
        if (ticksHeld == 0 && EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, modes)) {
            return false;
        }
        switch (modes) {
            case 0 -> {
                // Mastery is added every masteryHoldTick ticks. The ticksHeld > 0 test stops tick
                // 0 from counting, since 0 modulo anything is 0.
                if (ticksHeld % BASE_CONFIG.Mastery.masteryHoldTick == 0 && ticksHeld > 0) instance.addMasteryPoint(entity);
                int output = getOutput(instance);
                double size0 = entity.getAttributeValue(Attributes.SCALE) * 4.0;
                TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(0.4F, (float)size0, -0.3F), 6, 0.02);
                // Holding the dial while output is under the threshold converts an existing
                // Rampage into Magicule Reactor without waiting for the next scroll.
                if(output < this.getCfg().outputThreshold) syncRampageReactorState(instance, entity);
                return true;
            }
            case 1 -> {
                // Once mastered and toggled, the per-tick reactor in onTick already runs, so
                // holding mode 1 does nothing.
                if (instance.isMastered(entity) && instance.isToggled()) return false;
                // While held unmastered, the reactor fires at ticks 100, 200, 300 and so on.
                if (ticksHeld % 100 == 0 && ticksHeld > 0) activateReactor(instance, entity);
                if (ticksHeld % BASE_CONFIG.Mastery.masteryHoldTick == 0 && ticksHeld > 0) instance.addMasteryPoint(entity);
                double size = entity.getAttributeValue(Attributes.SCALE) * 4.0;
                TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(1.0F, (float)size, -0.3F), 3, 0.03);
                if (entity instanceof Player player) player.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
            // Drago beams are charged while held and fired on release.
            case MODE_DRAGO_NOVA -> {
                return DragoNovaHelper.charge(instance, entity, modes, ticksHeld, DragoNovaHelper.Kind.NOVA);
            }
            case MODE_DRAGO_BUSTER -> {
                return DragoNovaHelper.charge(instance, entity, modes, ticksHeld, DragoNovaHelper.Kind.BUSTER);
            }
            // Indices outside 0 to 3 cannot come from nextMode, and they do nothing here.
            default -> { return false; }
        }
    }

    /**
     * The MP gain is a fraction of max magicules scaled by output. For example, a rate of 0.05 at
     * 150% gives 0.075; with max 1000 and current 980, newMP is 1055, so overflow is true.
     */
    private void activateReactor(ManasSkillInstance instance, LivingEntity entity) {
        int output = getOutput(instance);
        NightmareUltSkillConfig.Satanael cfg = getCfg();
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double maxMP = EnergyHelper.getMaxMagicule(entity);
        double current = ex.getMagicule();
        double gain = (instance.isMastered(entity) ? cfg.reactorMpGainMastery : cfg.reactorMpGainBase) * output / 100.0;
        double newMP = current + maxMP * gain;
        boolean overflow = newMP > maxMP;
        // The rampage multiplier is 1 below 120%, 2 from 120 to 174, 3 from 175 to 199, and 5 at
        // 200.
        int mult = (output >= 120) ? 2 : 1;
        mult = (output >= 175) ? 3 : mult;
        mult = (output >= 200) ? 5 : mult;
        // Overflowing uses the flat overflow chance and ignores the output multiplier. Otherwise
        // the rampage chance is multiplied. Mastery doubles either one, for example 0.02 × 3 × 2 =
        // 0.12.
        double chance = overflow ? cfg.reactorOverflowChance : cfg.reactorRampageChance * mult;
        if (instance.isMastered(entity)) chance *= 2;
        if (entity.getRandom().nextFloat() < chance) {
            // Amplifiers are zero-based, so the cap is the configured maximum minus one. The first
            // trigger gives amplifier 0, and each later trigger raises the existing amplifier of
            // the effect for this output side by one up to the cap.
            int max = instance.isMastered(entity) ? cfg.maxRampageMastery - 1 : cfg.maxRampage - 1;
            // The effect checked for stacking is the one for the current output side, so a
            // leftover effect from the other side starts again at amplifier 0.
            MobEffectInstance currentEffect = entity.getEffect(output < cfg.outputThreshold ? NightmareMobEffects.MAGICULE_REACTOR : TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            int level = (currentEffect != null) ? Math.min(currentEffect.getAmplifier() + 1, max) : 0;
            int duration = instance.isMastered(entity) ? cfg.reactorDurationMastery : cfg.reactorDurationBase;
            if(output < cfg.outputThreshold) {
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.MAGICULE_REACTOR, duration, level, true, false, true));
            } else {
                MobEffectInstance rampage = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), duration, level, true, false, true);
                // Rampage is applied through TensuraMobEffect.addEffect with this skill as the
                // source. Magicule Reactor above is added directly to the entity.
                TensuraMobEffect.addEffect(entity, rampage, entity, this, 0);
            }
        }
        // The magicule value is written after the effect roll, and in both branches.
        ex.setMagicule(newMP);
        ex.markDirty();
    }

    /**
     * Server only. The method acts only when the effect for the wrong side of the threshold is
     * present. It merges both effects into the right one, taking the higher amplifier and duration
     * and OR-ing the display flags. For example, below the threshold, Rampage at amplifier 2 for
     * 400 ticks plus Reactor at amplifier 1 for 600 ticks becomes Reactor at amplifier 2 for 600
     * ticks.
     */
    private void syncRampageReactorState(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        int output = getOutput(instance);
        int threshold = this.getCfg().outputThreshold;
        MobEffectInstance rampageEffect = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        MobEffectInstance reactorEffect = entity.getEffect(NightmareMobEffects.MAGICULE_REACTOR);

        if (output < threshold) {
            if (rampageEffect == null) return;
            int amplifier = Math.max(rampageEffect.getAmplifier(), reactorEffect == null ? -1 : reactorEffect.getAmplifier());
            int duration = Math.max(rampageEffect.getDuration(), reactorEffect == null ? 0 : reactorEffect.getDuration());
            boolean ambient = rampageEffect.isAmbient() || (reactorEffect != null && reactorEffect.isAmbient());
            boolean visible = rampageEffect.isVisible() || (reactorEffect != null && reactorEffect.isVisible());
            boolean showIcon = rampageEffect.showIcon() || (reactorEffect != null && reactorEffect.showIcon());
            // Both are removed before the merged effect is added, so the old Reactor instance
            // cannot linger beside the new one.
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            entity.removeEffect(NightmareMobEffects.MAGICULE_REACTOR);
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.MAGICULE_REACTOR, duration, amplifier, ambient, visible, showIcon));
        } else {
            if (reactorEffect == null) return;
            int amplifier = Math.max(reactorEffect.getAmplifier(), rampageEffect == null ? -1 : rampageEffect.getAmplifier());
            int duration = Math.max(reactorEffect.getDuration(), rampageEffect == null ? 0 : rampageEffect.getDuration());
            boolean ambient = reactorEffect.isAmbient() || (rampageEffect != null && rampageEffect.isAmbient());
            boolean visible = reactorEffect.isVisible() || (rampageEffect != null && rampageEffect.isVisible());
            boolean showIcon = reactorEffect.showIcon() || (rampageEffect != null && rampageEffect.showIcon());
            entity.removeEffect(NightmareMobEffects.MAGICULE_REACTOR);
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            // This conversion adds Rampage directly, not through TensuraMobEffect.addEffect as
            // activateReactor does.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), duration, amplifier, ambient, visible, showIcon));
        }
    }

    /**
     * Each scroll moves output by one configured step in the direction of the delta's sign, and a
     * zero delta counts as downward. The result is clamped to 0 to 120, or to 0 to 200 once
     * mastered. For example, with a step of 10, 115 scrolled up gives 125, which is clamped to
     * 120.
     */
    private void changeOutput(ManasSkillInstance instance, LivingEntity entity, double delta) {
        CompoundTag tag = instance.getOrCreateTag();
        int oldOutput = getOutput(instance);
        NightmareUltSkillConfig.Satanael cfg = getCfg();
        int step = cfg.outputStepPercent;
        int newOutput = oldOutput + (delta > 0 ? step : -step);
        newOutput = Mth.clamp(newOutput, 0, instance.isMastered(entity) ? 200 : 120);
        // At a bound the clamp returns the old value, so nothing is written, synced or shown.
        if (newOutput != oldOutput) {
            tag.putInt(TAG_OUTPUT, newOutput);
            syncRampageReactorState(instance, entity);
            if (entity instanceof Player player) {
                double multiplier = (double) newOutput / 100.0;
                // The action bar shows the percent and its multiplier, for example "150% (1.5x)".
                player.displayClientMessage(Component.literal(newOutput + "% (" + multiplier + "x)").withStyle(ChatFormatting.DARK_AQUA), true);
            }
            instance.markDirty();
        }
    }

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player)) return;
        if (NoblePhantasmCombatHooks.isHarpeExecution(event.getSource())) return;
        ManasSkillInstance inst = SkillUtils.getSkillOrNull(player, this);
        if (inst == null) return;

        MobEffectInstance rampage = player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        MobEffectInstance reactor = player.getEffect(NightmareMobEffects.MAGICULE_REACTOR);
        MobEffectInstance active = (rampage != null) ? rampage : reactor;
        if (active == null) return;

        int level = active.getAmplifier();
        NightmareUltSkillConfig.Satanael cfg = getCfg();
        if (level < cfg.stampedeMinLevel) return;

        long now = player.level().getGameTime();
        CompoundTag tag = inst.getOrCreateTag();
        long last = tag.getLong(TAG_STAMPEDE_COOLDOWN);
        if (now < last) return;

        // The death is cancelled, and the player is left with at least 1 health, 20 ticks of
        // invulnerability and no fire.
        event.setCanceled(true);
        player.setHealth(Math.max(1.0F, player.getHealth()));
        player.invulnerableTime = Math.max(player.invulnerableTime, 20);
        player.clearFire();

        // Levels are spent from the amplifier with a floor of 0. For example, amplifier 5 with a
        // cost of 2 gives 3. A result of 0 is not re-added, so the effect ends entirely.
        int newLevel = Math.max(0, level - cfg.stampedeCost);
        int duration = active.getDuration();
        boolean ambient = active.isAmbient();
        boolean visible = active.isVisible();
        boolean showIcon = active.showIcon();

        // Both effects are removed, and the survivor is re-added on the side chosen by the current
        // output, keeping the old duration and flags.
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        player.removeEffect(NightmareMobEffects.MAGICULE_REACTOR);
        if (newLevel > 0) {
            if(getOutput(inst) < cfg.outputThreshold) player.addEffect(new MobEffectInstance(NightmareMobEffects.MAGICULE_REACTOR, duration, newLevel, ambient, visible, showIcon));
            else {
                MobEffectInstance rampageEffect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), duration, newLevel, ambient, visible, showIcon);
                TensuraMobEffect.addEffect(player, rampageEffect, player, this, 0);
            }
        }
        // The cooldown is configured in seconds and converted to ticks at 20 per second before
        // being stored as an absolute game time.
        tag.putLong(TAG_STAMPEDE_COOLDOWN, now + cfg.stampedeCooldown * 20L);

        // The takeover roll happens only after a successful Stampede, with the configured
        // probability.
        if (player.level().random.nextDouble() < cfg.stampedeTakeoverChance) {
            startTakeover(player, inst);
        }

        inst.markDirty();
    }

    /**
     * If forceTakeover with the Wrath ego fails, nothing is recorded, so ticking never waits on a
     * takeover that did not start. The duration is added to game time directly, so it is counted
     * in ticks.
     */
    private void startTakeover(ServerPlayer player, ManasSkillInstance inst) {
        if (!EgoAwakenSessionHelper.forceTakeover(player, (Ego) PersonalityRegistry.WRATH.get(), true, true)) {
            return;
        }
        long endTime = player.level().getGameTime() + getCfg().stampedeTakeoverDuration;
        CompoundTag tag = inst.getOrCreateTag();
        tag.putBoolean(TAG_STAMPEDE_TAKEOVER, true);
        tag.putLong(TAG_STAMPEDE_TAKEOVER_END, endTime);
        inst.markDirty();
    }

    /**
     * The takeover flags are cleared on every respawn, but control is reclaimed only if a Stampede
     * takeover was actually running.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean wasStampedeTakeover = tag.getBoolean(TAG_STAMPEDE_TAKEOVER);
        tag.putBoolean(TAG_STAMPEDE_TAKEOVER, false);
        tag.remove(TAG_STAMPEDE_TAKEOVER_END);
        instance.markDirty();

        // A takeover forced by Stampede is ended and control handed back on respawn.
        if (wasStampedeTakeover) {
            EgoAwakenSessionHelper.reclaimControl(owner);
        }

        // Unless the respawn comes from leaving the End, the skill is untoggled and its toggle-off
        // handler runs, so the reactor stops.
        if (!conqueredEnd && instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        }
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The Drago modes cost no magicules here.
        if (dragoKind(mode) != null) {
            return 0.0D;
        }
        // The other modes take the parent cost and pass it through the ego ultimate cost
        // adjustment.
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, super.getMagiculeCost(entity, instance, mode));
    }
}
