/*
 * Gives the Envy personality its reactions. When a player hits a target whose max EP exceeds their
 * own, it siphons some EP; a hit on a weaker target raises Animosity instead. A positive drain
 * makes it speak, satisfy SIPHON and possibly gain Admiration. On any tick it may awaken once
 * while bound to Leviathan. onDamageEntity rate-limits itself with a game-tick timestamp in the
 * instance tag, and onTick clears the timerDrain flag that onDrain sets after speaking, so drain
 * speech happens at most once between two ticks.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.EgoVoice;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EnvyEgo extends Ego {
    /**
     * Read once when the class loads; DefaultConfig returns it and onDrain reads its
     * minorDevelopment threshold.
     */
    public static final NightmarePersonalityConfig.Envy CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Envy;
    /**
     * Caps the extra COVET amount from the EP gap, so one hit satisfies COVET by at most 5.
     */
    private static final int MAX_COVET_BONUS = 4;
    /**
     * Stored in the user's persistent data, not the ego tag; once true, onTick never repeats the
     * awakening for that entity.
     */
    private static final String TAG_CRUSHING = "leviathan_crushing_on";
    /**
     * Holds the game tick of the last hit that passed the rate limit.
     */
    private static final String TAG_LAST_DRAIN = "envyDrainLastTick";
    /** Minimum game ticks between two Envy siphons. */
    private static final long DRAIN_INTERVAL_TICKS = 20L;
    /** Upper cap on the fraction drained per siphon. */
    private static final double MAX_DRAIN_FRACTION = 0.05;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    /**
     * Hitting a target with a higher max EP siphons some of its EP (scaled by the EP gap and capped);
     * hitting a weaker target raises Animosity instead. Does nothing below ego threshold 1 and runs at most once per drain interval.
     */
    @Override
    public boolean onDamageEntity(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, LivingEntity entity, DamageSource source, Changeable<Float> value) {
        // Only server-side hits by a player on another, non-null entity count; every exit of this
        // method returns true.
        if (!(user instanceof Player) || entity == null || entity == user || user.level().isClientSide()) return true;
        // Absent or non-positive damage is ignored before the timestamp is touched, so such hits
        // do not use up the interval.
        if (value == null || !value.isPresent() || value.get() <= 0) return true;
        if (egoThreshold(instance, user) < 1) return true;

        long now = user.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // Skips when fewer than 20 ticks have passed since the stored tick; if the stored tick is
        // later than the current time, the hit is let through and the timestamp reset.
        if (tag.contains(TAG_LAST_DRAIN) && (now - tag.getLong(TAG_LAST_DRAIN)) < DRAIN_INTERVAL_TICKS && now >= tag.getLong(TAG_LAST_DRAIN))
            return true;
        // The timestamp is written before the EP comparison, so a hit on a weaker target also
        // starts the 20-tick wait.
        tag.putLong(TAG_LAST_DRAIN, now);
        // Any drainCooldown key is dropped from the tag whenever a hit passes the rate limit.
        tag.remove("drainCooldown");

        // Compares the target's base max EP with the user's max EP; a tie counts as a weaker
        // target.
        double targetMaxEP = io.github.manasmods.tensura.util.EnergyHelper.getBaseMaxEP(entity);
        double ownerMaxEP = io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(user);
        if (targetMaxEP <= ownerMaxEP) {
            instance.gainAnimosity(user);
            return true;
        }

        // Example: target 350000 and user 100000 give a gap of 250000, so COVET gets 1 + min(4,
        // round(2.5)) = 4 and the fraction is min(0.05, 2.5 × 0.001) = 0.0025.
        double epDifference = targetMaxEP - ownerMaxEP;
        instance.gainAdmiration(user);
        EgoDesires.satisfy(instance, user, EgoDesires.COVET, 1 + Math.min(MAX_COVET_BONUS, (int) Math.round(epDifference / 100000)));
        IExistence targetExistence = TensuraStorages.getExistenceFrom(entity);
        // COVET and Admiration are already granted by now; only the drain is skipped for a
        // sleeping target or one with 1 magicule or less.
        if (ExistenceStorage.isInSleepMode(targetExistence) || targetExistence.getMagicule() <= 1) return true;
        // The fraction grows by 0.001 per 100000 EP of gap and reaches the 0.05 cap at a gap of
        // 5000000.
        double drainFraction = Math.min(MAX_DRAIN_FRACTION, epDifference / 100000.0 * 0.001);
        if (drainFraction > 0)
            io.github.manasmods.tensura.util.EnergyHelper.drainEnergy(entity, user, drainFraction, true,
                    io.github.manasmods.tensura.util.EnergyHelper.DrainType.EP, io.github.manasmods.tensura.util.EnergyHelper.GainType.NORMAL);
        return true;
    }

    /** Resets the drain speech timer; at ego threshold 4 with Leviathan, may randomly awaken the ego and grant the Ego API skill. */
    @Override
    public void onTick(EgoInstance instance, @Nullable ManasSkillInstance skill, LivingEntity user) {
        super.onTick(instance, skill, user);

        // Cleared every tick, which reopens onDrain's speech gate.
        instance.getOrCreateTag().putInt("timerDrain", 0);

        // Fires with about a 1-in-49 chance per tick, and only at threshold 4 with Leviathan as
        // the given skill and no earlier awakening on this entity.
        if (instance.getEgo().egoThreshold(instance) >= 4
                && user.getRandom().nextInt(49) == 0 && skill != null
                && skill.getSkill() == UltimateSkills.LEVIATHAN.get()
                && !user.getPersistentData().getBoolean(TAG_CRUSHING)) {
            user.getPersistentData().putBoolean(TAG_CRUSHING, true);
            instance.getOrCreateTag().putBoolean("manasReady", true);
            instance.markDirty();
            EgoAwakeningHelper.grantEgoApiSkill(user);
            // The name in the message is the ego's own name if set, else the skill's name, else
            // the display name; requireNonNull throws if the skill gives no name.
            String skillName;
            if (instance.getSkill() != null) {
                skillName = instance.hasName()
                                    ? instance.getName()
                                    : Objects.requireNonNull(instance.getSkill().getName())
                                            .getString();
            } else {
                skillName = instance.hasName()
                                    ? instance.getName()
                                    : instance.getDisplayName().getString();
            }
            // Any entity can receive the flag and the skill, but only players get the action-bar
            // message.
            if (user instanceof Player player){
                player.displayClientMessage(Component.translatable("trnightmare.ego.abnormal", skillName)
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
            }
        }
    }

    /**
     * Only a positive drained amount counts; percentage is not read.
     */
    public void onDrain(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, LivingEntity entity, Changeable<Double> amount, Changeable<Boolean> percentage) {
        if (amount.isPresent() && amount.get() > 0) {
                // Speaks only to server players and only while timerDrain is 0, then sets it to 1,
                // so later drains stay silent until onTick resets it.
                if (user instanceof ServerPlayer sp && instance.getOrCreateTag().getInt("timerDrain") == 0){
                instance.getOrCreateTag().putInt("timerDrain", 1);
                EgoVoice.say(sp, instance, Component.translatable
                        ("trnightmare.ego.envy.speech.drain_entity", entity.getName())
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)));
            }
            // SIPHON is satisfied on every positive drain, whether or not a line was spoken.
            EgoDesires.satisfy(instance, user, EgoDesires.SIPHON);
            if (this.egoThreshold(instance, user) >= CONFIG.minorDevelopment)
                instance.gainAdmiration(user);
        }
    }

    /**
     * This override and the ones after it forward to Ego unchanged, so these events keep only the
     * base behaviour.
     */
    @Override
    public boolean onKill(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity entity, LivingEntity user) {
        return super.onKill(instance, skill, source, entity, user);
    }

    @Override
    public void onTameEntity(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, LivingEntity entity, boolean dead) {
        super.onTameEntity(instance, skill, user, entity, dead);
    }

    @Override
    public boolean onDeath(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity user) {
        return super.onDeath(instance, skill, source, user);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(instance, skill, source, subordinate);
    }

    @Override
    public void onSleep(EgoInstance instance, ManasSkillInstance skill, LivingEntity user) {
        super.onSleep(instance, skill, user);
    }

    @Override
    public void onRespawn(EgoInstance instance, ManasSkillInstance skill, LivingEntity user) {
        super.onRespawn(instance, skill, user);
    }

    @Override
    public void onWeatherChange(EgoInstance instance, ManasSkillInstance skill, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(instance, skill, user, level);
    }
}
