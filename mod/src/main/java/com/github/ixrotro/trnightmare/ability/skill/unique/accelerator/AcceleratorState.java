/*
 * Keeps the Accelerator skill's state in the skill instance's NBT tag: a limit gauge from 0 to 1,
 * an unarmed lockout, scramble and wing end times, adaptation hit counts and a copy of the
 * owned-upgrade bitmask. On the server, tick drains the gauge while the skill is toggled on and
 * not unarmed, and recharges it while the skill is off and out of combat. Tick also adds or
 * removes the speed modifier and granted flight, holds cooldowns during lockout and marks the
 * instance dirty when synced values move. Draining to zero calls crash, which sets unarmed and
 * powers everything down. Tick clears unarmed once the gauge climbs back to a configured share.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcceleratorLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class AcceleratorState {

    /**
     * Key of the transient movement-speed modifier; speed() uses it both to detect and to remove
     * its own modifier.
     */
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "accelerator_speed");

    /**
     * Keys in the skill instance tag, except TAG_CRASH, which crash and tick keep in the entity's
     * persistent data instead.
     */
    private static final String TAG_UPGRADES = "AcceleratorUpgrades";
    private static final String TAG_LIMIT = "AcceleratorLimit";
    /**
     * Holds the limit value last marked dirty, compared in tick to limit how often the instance is
     * re-synced.
     */
    private static final String TAG_SYNCED = "AcceleratorSynced";
    private static final String TAG_UNARMED = "AcceleratorUnarmed";
    private static final String TAG_CRASH = "AcceleratorCrash";
    private static final String TAG_SCRAMBLED = "AcceleratorScrambled";
    private static final String TAG_ADAPT = "AcceleratorAdapt";
    private static final String TAG_WINGS_UNTIL = "AcceleratorWingsUntil";
    private static final String TAG_WINGS_WHITE = "AcceleratorWingsWhite";
    private static final String TAG_GRANTED_FLY = "AcceleratorGrantedFly";

    private AcceleratorState() {}

    /**
     * Prefers the level-5 ultimate over the unique skill when both are present and usable; returns
     * null when neither can be interacted with.
     */
    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkillInstance ult = storage.getSkill(UltimateSkills.ACCELERATOR_LEVEL_5.get()).orElse(null);
        if (ult != null && ult.canInteractSkill(entity)) return ult;
        ManasSkillInstance unique = storage.getSkill(UniqueSkills.ACCELERATOR.get()).orElse(null);
        if (unique != null && unique.canInteractSkill(entity)) return unique;
        return null;
    }

    public static boolean isUlt(ManasSkillInstance instance) {
        return instance.getSkill() instanceof AcceleratorLevel5Skill;
    }

    public static Skill skill(ManasSkillInstance instance) {
        return (Skill) instance.getSkill();
    }

    /**
     * On the server, ownership is read live from racial progression. On the client it comes from
     * the bitmask that tick copies into the tag every 20 ticks, so a new upgrade can appear there
     * up to a second late. Non-players never have upgrades.
     */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, AcceleratorUpgrade upgrade) {
        if (!(entity instanceof Player player)) return false;
        if (entity.level().isClientSide()) {
            return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
        }
        return RacialProgressionService.owns(player, upgrade.tree(), upgrade.node());
    }

    /**
     * A missing entry counts as a full gauge, and stored values are clamped to 0..1.
     */
    public static double limit(ManasSkillInstance instance) {
        var tag = instance.getOrCreateTag();
        return tag.contains(TAG_LIMIT) ? Mth.clamp(tag.getDouble(TAG_LIMIT), 0.0, 1.0) : 1.0;
    }

    private static void setLimit(ManasSkillInstance instance, double value) {
        instance.getOrCreateTag().putDouble(TAG_LIMIT, Mth.clamp(value, 0.0, 1.0));
    }

    /**
     * Full gauge length in ticks. Example: limitSeconds 60 with ultLimitMultiplier 2 gives 120
     * seconds, which is 2400 ticks. Each multiplier is floored at 0.1 and the base at one second,
     * so the divisor in spend stays positive.
     */
    public static double maxLimitTicks(LivingEntity entity, ManasSkillInstance instance) {
        var cfg = AcceleratorConfig.get();
        double seconds = Math.max(1.0, cfg.limitSeconds);
        if (isUlt(instance)) seconds *= Math.max(0.1, cfg.ultLimitMultiplier);
        if (has(entity, instance, AcceleratorUpgrade.MISAKA_NETWORK)) seconds *= Math.max(0.1, cfg.misakaNetworkMultiplier);
        return seconds * 20.0;
    }

    public static boolean unarmed(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_UNARMED);
    }

    /**
     * The choker counts as on only while it is toggled and not locked out by a crash.
     */
    public static boolean on(ManasSkillInstance instance) {
        return instance.isToggled() && !unarmed(instance);
    }

    public static boolean interfered(LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
    }

    public static boolean scrambled(LivingEntity entity, ManasSkillInstance instance) {
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(TAG_SCRAMBLED);
    }

    /**
     * Only pushes the scramble end time later; a call that would not extend it returns early
     * without sending the message again. The duration is at least one tick.
     */
    public static void scramble(LivingEntity entity, ManasSkillInstance instance) {
        long until = entity.level().getGameTime() + Math.max(1L, Math.round(AcceleratorConfig.get().scrambleSeconds * 20.0));
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_SCRAMBLED) >= until) return;
        tag.putLong(TAG_SCRAMBLED, until);
        instance.markDirty();
        message(entity, Component.translatable("trnightmare.accelerator.scrambled").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Reflection needs the choker on, with no interference, no scrambling and no active channel.
     */
    public static boolean reflecting(LivingEntity entity, ManasSkillInstance instance) {
        return on(instance) && !interfered(entity) && !scrambled(entity, instance)
                && !AcceleratorPowers.channeling(instance);
    }

    /**
     * Shows the first failing reason on the player's action bar. Unarmed is checked before
     * toggled-off, and only then is the mode's cooldown checked.
     */
    public static boolean canAct(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (unarmed(instance)) {
            message(entity, Component.translatable("trnightmare.accelerator.unarmed").withStyle(ChatFormatting.RED));
            return false;
        }
        if (!instance.isToggled()) {
            message(entity, Component.translatable("trnightmare.accelerator.choker_off").withStyle(ChatFormatting.GRAY));
            return false;
        }
        return ready(entity, instance, mode);
    }

    public static boolean ready(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode);
    }

    /**
     * Raises the mode's cooldown to seconds but never shortens a longer one already set; zero or
     * negative seconds do nothing.
     */
    public static void cool(ManasSkillInstance instance, int mode, int seconds) {
        if (seconds > 0) instance.setCoolDown(Math.max(instance.getCoolDown(mode), seconds), mode);
    }

    /**
     * The hits needed per key are adaptHits, or deepAnalysisAdaptHits with Deep Analysis, and
     * never fewer than one.
     */
    public static boolean adapted(LivingEntity entity, ManasSkillInstance instance, String key) {
        var cfg = AcceleratorConfig.get();
        int need = Math.max(1, has(entity, instance, AcceleratorUpgrade.DEEP_ANALYSIS) ? cfg.deepAnalysisAdaptHits : cfg.adaptHits);
        return instance.getOrCreateTag().getCompound(TAG_ADAPT).getInt(key) >= need;
    }

    /**
     * Counts one more hit for key until it is adapted. The message and chime fire only on the call
     * that crosses the threshold, because later calls return at the first check.
     */
    public static void analyse(LivingEntity entity, ManasSkillInstance instance, String key) {
        if (adapted(entity, instance, key)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // getCompound hands back a detached empty tag when the key is absent, so the compound is
        // put back after the increment.
        CompoundTag adapt = tag.getCompound(TAG_ADAPT);
        adapt.putInt(key, adapt.getInt(key) + 1);
        tag.put(TAG_ADAPT, adapt);
        instance.markDirty();
        if (adapted(entity, instance, key)) {
            message(entity, Component.translatable("trnightmare.accelerator.analysed").withStyle(ChatFormatting.WHITE));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.6F);
        }
    }

    /**
     * Converts seconds of use into a gauge fraction: with a 2400-tick gauge, one tick's drain of
     * 1/20 second removes 1/2400. Creative players and non-players are never charged.
     */
    public static void spend(LivingEntity entity, ManasSkillInstance instance, double seconds) {
        if (!(entity instanceof Player player) || player.getAbilities().instabuild || seconds <= 0.0) return;
        double next = limit(instance) - (seconds * 20.0) / maxLimitTicks(entity, instance);
        setLimit(instance, next);
        if (next <= 0.0) crash(entity, instance);
    }

    /**
     * The unarmed flag makes repeat calls no-ops. A crash empties the gauge, toggles the skill off
     * and shuts down wings, plasma, channel, speed and flight.
     */
    private static void crash(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_UNARMED)) return;
        var cfg = AcceleratorConfig.get();
        tag.putBoolean(TAG_UNARMED, true);
        setLimit(instance, 0.0);
        instance.setToggled(false);
        // The crash time is recorded only at or below the configured health share; that starts the
        // survival timer that tick turns into level-five progress.
        if (entity.getHealth() <= entity.getMaxHealth() * cfg.limitSurviveHealthShare) {
            entity.getPersistentData().putLong(TAG_CRASH, entity.level().getGameTime());
        }
        powerDown(entity, instance);
        instance.markDirty();
        message(entity, Component.translatable("trnightmare.accelerator.limit_reached").withStyle(ChatFormatting.DARK_RED));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    public static void clearCrash(LivingEntity entity) {
        entity.getPersistentData().remove(TAG_CRASH);
    }

    public static boolean wingsActive(LivingEntity entity, ManasSkillInstance instance) {
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(TAG_WINGS_UNTIL);
    }

    public static boolean wingsWhite(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_WINGS_WHITE);
    }

    /**
     * Sends effect packet kind 10 with the duration and a 1 or 0 white flag.
     */
    public static void startWings(LivingEntity entity, ManasSkillInstance instance, int ticks, boolean white) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_WINGS_UNTIL, entity.level().getGameTime() + ticks);
        tag.putBoolean(TAG_WINGS_WHITE, white);
        instance.markDirty();
        AcceleratorFxPacket.send(entity, 10,
                entity.position(), entity.position(), 0.0F, ticks, white ? 1 : 0);
    }

    /**
     * Does nothing once the end time is 0. The wing cooldown on mode 4 applies only when wings are
     * cut short while still active; when tick finds them expired, they end without cooldown.
     */
    public static void endWings(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_WINGS_UNTIL) == 0L) return;
        boolean wasActive = wingsActive(entity, instance);
        tag.putLong(TAG_WINGS_UNTIL, 0L);
        instance.markDirty();
        AcceleratorFxPacket.send(entity, 11,
                entity.position(), entity.position(), 0.0F, 0, 0);
        if (wasActive) cool(instance, 4, AcceleratorConfig.get().wingsCooldownSeconds);
    }

    /**
     * Flight granted here is flagged, so revoking removes only the mayfly this class gave;
     * creative and spectator players keep their flight. Fall distance is reset on every call that
     * wants flight, so landing after flying does no fall damage.
     */
    private static void flight(LivingEntity entity, ManasSkillInstance instance, boolean want) {
        if (!(entity instanceof Player player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (want) {
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                player.onUpdateAbilities();
                tag.putBoolean(TAG_GRANTED_FLY, true);
            }
            player.resetFallDistance();
        } else if (tag.getBoolean(TAG_GRANTED_FLY)) {
            tag.putBoolean(TAG_GRANTED_FLY, false);
            if (!player.isCreative() && !player.isSpectator()) {
                player.getAbilities().flying = false;
                player.getAbilities().mayfly = false;
                player.onUpdateAbilities();
            }
        }
    }

    /**
     * Adds the modifier once and removes it once. speedBonus is read only when the modifier is
     * added, so a config change applies only after the next removal.
     */
    private static void speed(LivingEntity entity, boolean want) {
        var attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        boolean present = attribute.getModifier(SPEED_ID) != null;
        if (want && !present) {
            attribute.addTransientModifier(new AttributeModifier(SPEED_ID,
                    Math.max(0.0, AcceleratorConfig.get().speedBonus), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        } else if (!want && present) {
            attribute.removeModifier(SPEED_ID);
        }
    }

    /**
     * Ends wings first so their early-stop cooldown is set, then plasma and the channel, then
     * removes speed and any granted flight.
     */
    public static void powerDown(LivingEntity entity, ManasSkillInstance instance) {
        endWings(entity, instance);
        AcceleratorPowers.endPlasma(instance, entity);
        AcceleratorPowers.cancelChannel(instance, entity);
        speed(entity, false);
        flight(entity, instance, false);
    }

    /**
     * Seconds until the gauge recharges to the recovery share at the out-of-combat rate, never
     * less than one. Example: share 0.5, gauge 0.2 and rechargeSeconds 30 give a rate of 1/600 per
     * tick, so the missing 0.3 takes 180 ticks, or 9 seconds.
     */
    private static int lockoutSeconds(LivingEntity entity, ManasSkillInstance instance, AcceleratorConfig cfg) {
        double recover = has(entity, instance, AcceleratorUpgrade.ELECTRODE_CHOKER)
                ? cfg.chokerRecoverShare : cfg.unarmedRecoverShare;
        double need = recover - limit(instance);
        if (need <= 0.0) return 1;
        double rate = 1.0 / Math.max(20.0, cfg.rechargeSeconds * 20.0);
        if (has(entity, instance, AcceleratorUpgrade.ELECTRODE_CHOKER)) {
            rate *= Math.max(0.1, cfg.chokerRechargeMultiplier);
        }
        return Math.max(1, Mth.ceil(need / rate / 20.0));
    }

    /**
     * Runs on the server only. The steps go in order, so upgrades, toggle, wings and drain are
     * settled before recovery, lockout and sync are decided.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        var cfg = AcceleratorConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        boolean dirty = false;

        // Rebuilds the upgrade bitmask once a second for the client-side has check.
        if (entity instanceof Player player && entity.tickCount % 20 == 0) {
            int mask = 0;
            for (AcceleratorUpgrade upgrade : AcceleratorUpgrade.values()) {
                if (RacialProgressionService.owns(player, upgrade.tree(), upgrade.node())) mask |= upgrade.bit();
            }
            if (tag.getInt(TAG_UPGRADES) != mask) {
                tag.putInt(TAG_UPGRADES, mask);
                dirty = true;
            }
        }

        boolean on = on(instance);
        boolean ult = isUlt(instance);

        // A toggle that lands while the skill is unarmed is undone.
        if (instance.isToggled() && unarmed(instance)) {
            instance.setToggled(false);
            dirty = true;
        }

        boolean wings = wingsActive(entity, instance);
        // Wings end when they expire or when the choker goes off.
        if (tag.getLong(TAG_WINGS_UNTIL) != 0L && (!wings || !on)) {
            endWings(entity, instance);
            wings = false;
        }
        // Tornado Flight on the ultimate grants flight while the choker is on, whether or not
        // wings are active.
        boolean jets = ult && on && has(entity, instance, AcceleratorUpgrade.TORNADO_FLIGHT);
        flight(entity, instance, wings || jets);
        speed(entity, on);

        // Every 40 ticks the wing effect is sent again with the remaining ticks, at least one.
        if (on && entity.tickCount % 40 == 0 && wings) {
            long left = tag.getLong(TAG_WINGS_UNTIL) - entity.level().getGameTime();
            AcceleratorFxPacket.send(entity, 10, entity.position(), entity.position(),
                    0.0F, (int) Math.max(1L, left), wingsWhite(instance) ? 1 : 0);
        }
        // While flying, the jet effect (kind 25) is sent every 10 ticks. When falling faster than
        // 0.1 blocks per tick without flying or sneaking, a short hidden Slow Falling softens the
        // drop.
        if (jets && !wings && entity instanceof Player flyingPlayer) {
            if (flyingPlayer.getAbilities().flying && entity.tickCount % 10 == 0) {
                AcceleratorFxPacket.send(entity, 25,
                        entity.position(), entity.position(), 0.0F, 14, 0);
            }
            if (cfg.flightSlowDescent && !flyingPlayer.getAbilities().flying && !flyingPlayer.onGround()
                    && !flyingPlayer.isShiftKeyDown() && flyingPlayer.getDeltaMovement().y < -0.1) {
                flyingPlayer.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false, false));
            }
        }

        // While on, Bloodflow Control clears bleeding every tick and heals bloodflowHealPerSecond
        // once a second.
        if (on && has(entity, instance, AcceleratorUpgrade.BLOODFLOW_CONTROL)) {
            if (entity.hasEffect(NightmareMobEffects.BLEEDING)) entity.removeEffect(NightmareMobEffects.BLEEDING);
            if (entity.tickCount % 20 == 0 && entity.getHealth() < entity.getMaxHealth()) {
                entity.heal((float) Math.max(0.0, cfg.bloodflowHealPerSecond));
            }
        }

        // While on, drain is one second of gauge per second, multiplied for black wings; white
        // wings drain at the normal rate, and creative sets drain to zero. Recharge happens only
        // while off and out of combat, adding 1/(rechargeSeconds*20) per tick. So in creative with
        // the choker on, the gauge neither drains nor recharges.
        double drain = 0.0;
        if (on) {
            drain = 1.0;
            if (wings && !wingsWhite(instance)) drain *= Math.max(1.0, cfg.wingsDrainMultiplier);
        }
        if (entity instanceof Player instabuildPlayer && instabuildPlayer.getAbilities().instabuild) drain = 0.0;
        if (drain > 0.0) {
            spend(entity, instance, drain / 20.0);
        } else if (!on && outOfCombat(entity, cfg)) {
            double rate = 1.0 / Math.max(20.0, cfg.rechargeSeconds * 20.0);
            if (has(entity, instance, AcceleratorUpgrade.ELECTRODE_CHOKER)) {
                rate *= Math.max(0.1, cfg.chokerRechargeMultiplier);
            }
            setLimit(instance, limit(instance) + rate);
        }

        // The recovery threshold is chokerRecoverShare with Electrode Choker, otherwise
        // unarmedRecoverShare. Below it, 40-tick slowness and weakness are reapplied every 20
        // ticks so they never lapse.
        if (unarmed(instance)) {
            double recover = has(entity, instance, AcceleratorUpgrade.ELECTRODE_CHOKER)
                    ? cfg.chokerRecoverShare : cfg.unarmedRecoverShare;
            if (limit(instance) >= recover) {
                tag.putBoolean(TAG_UNARMED, false);
                dirty = true;
                message(entity, Component.translatable("trnightmare.accelerator.limit_restored").withStyle(ChatFormatting.WHITE));
            } else if (entity.tickCount % 20 == 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40,
                        Math.max(0, cfg.unarmedSlownessAmplifier), false, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40,
                        Math.max(0, cfg.unarmedWeaknessAmplifier), false, false, true));
            }
        }

        // While off, every mode's cooldown is held at one second or more, or at the full recharge
        // estimate when unarmed, so no mode can be used. It calls on() again because unarmed may
        // have just cleared.
        if (entity.tickCount % 20 == 0 && !on(instance)) {
            int lock = unarmed(instance) ? lockoutSeconds(entity, instance, cfg) : 1;
            int modes = instance.getSkill().getModes(instance);
            for (int mode = 0; mode < modes; mode++) {
                if (instance.getCoolDown(mode) < lock) instance.setCoolDown(lock, mode);
            }
            dirty = true;
        }

        // A recorded crash becomes level-five progress once limitSurviveSeconds have passed, then
        // is cleared so it counts only once.
        long crash = entity.getPersistentData().getLong(TAG_CRASH);
        if (crash > 0L && entity.level().getGameTime() - crash >= Math.round(cfg.limitSurviveSeconds * 20.0)) {
            clearCrash(entity);
            LevelFiveProgress.mark(entity, "trnightmare_accelerator_limit_survived");
        }

        AcceleratorReflection.scan(entity, instance);
        AcceleratorVectors.tickDash(instance, entity);
        AcceleratorPowers.checkStalePlasma(instance, entity);
        AcceleratorPowers.tickChannel(instance, entity);

        // Marks dirty when flags changed, when the gauge moved more than 0.004 since the last
        // sync, or when it reaches full. Example: synced 0.998 and now 1.0 differ by only 0.002
        // but still sync, so clients see a full gauge.
        double now = limit(instance);
        if (dirty || Math.abs(now - tag.getDouble(TAG_SYNCED)) > 0.004
                || (now >= 1.0 && tag.getDouble(TAG_SYNCED) < 1.0)) {
            tag.putDouble(TAG_SYNCED, now);
            instance.markDirty();
        }
    }

    /**
     * Out of combat means neither being hurt by a mob nor hurting one happened within the grace
     * ticks; timestamps of zero or less count as never.
     */
    private static boolean outOfCombat(LivingEntity entity, AcceleratorConfig cfg) {
        int grace = Math.max(0, Mth.ceil(cfg.combatGraceSeconds * 20.0));
        int hurt = entity.getLastHurtByMobTimestamp();
        int hit = entity.getLastHurtMobTimestamp();
        return (hurt <= 0 || entity.tickCount - hurt >= grace)
                && (hit <= 0 || entity.tickCount - hit >= grace);
    }

    /**
     * Server-side teardown of all active Accelerator effects.
     */
    public static void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        powerDown(entity, instance);
    }

    public static void announce(LivingEntity entity, boolean on) {
        message(entity, Component.translatable(on
                ? "trnightmare.accelerator.choker_on"
                : "trnightmare.accelerator.choker_off").withStyle(on ? ChatFormatting.WHITE : ChatFormatting.GRAY));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    /**
     * Shown on the action bar; non-players receive nothing.
     */
    public static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
