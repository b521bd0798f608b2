/*
 * Keeps a lock from the user onto one living target by storing its UUID in the skill instance's
 * tag, so the lock lasts across ticks and other skills can read it through lockedTarget. A press
 * toggles the lock. While locked, tickEveryTick rechecks the target every tick, charges aura every
 * 20 ticks, and resends the lock packet to players every 40. onTick applies the checks and an
 * energy test to non-player users. All lock loss goes through unlock, which clears the tag, starts
 * the cooldown and notifies a player owner.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.network.play2client.BattleModeLockPacket;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Battle Mode — press to lock onto the target in your crosshair (tracked by UUID); press
 * again while locked to unlock. Aura is paid every second while locked.
 *
 * Overrides canTick so it always runs. The lock drops (and the cooldown starts) when the aura
 * cost can't be paid, when the target dies, leaves the level or the lock range, or when its
 * presence concealment outranks your presence sense.
 */
public class BattleModeSkill extends Battlewill implements EveryTickSkill {

    private static final NightmareBattlewillConfig.BattleMode CFG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).BattleMode;
    /**
     * Having a UUID under this key is the only marker of the locked state.
     */
    private static final String TAG_LOCKED_TARGET = "BattleModeTarget";

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance.getMastery() < 0) return CFG.learningAuraCost;
        // This per-second amount is charged once every 20 ticks in tickEveryTick; non-players are
        // checked against five times it in onTick.
        return CFG.auraCostPerSecond;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        var tag = instance.getOrCreateTag();
        // The unlock branch comes before the cooldown check, so a lock can always be released by
        // hand; releasing it also starts the cooldown.
        if (tag.hasUUID(TAG_LOCKED_TARGET)) {
            unlock(instance, entity, mode, true);
            return;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        LivingEntity target = BattlewillHelper.getTarget(entity, CFG.lockRange);
        if (target == null || target == entity || !target.isAlive() || target.isAlliedTo(entity)) return;

        // Only the UUID is stored, and the entity is resolved again on each use. Mastery grows
        // once per successful lock.
        tag.putUUID(TAG_LOCKED_TARGET, target.getUUID());
        instance.markDirty();
        instance.addMasteryPoint(entity);
        // Only players get the client lock packet and the action-bar message.
        if (entity instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, BattleModeLockPacket.lock(target.getId()));
            sp.displayClientMessage(Component.translatable("trnightmare.skill.battle_mode.lock_on", target.getDisplayName())
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players return here, so their upkeep runs only in tickEveryTick.
        if (entity.level().isClientSide() || entity instanceof Player) return;
        if (!validate(instance, entity)) return;
        double entitlementCost = getAuraCost(entity, instance, 0) * 5;
        if (EnergyHelper.isOutOfEnergy(entity, entitlementCost, 0)) {
            unlock(instance, entity, 0, true);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.getOrCreateTag().hasUUID(TAG_LOCKED_TARGET)) return;
        if (!validate(instance, entity)) return;

        long time = entity.level().getGameTime();
        // The unbraced nested if is the whole body, so the energy check runs only on game ticks
        // divisible by 20. Every locked user pays on the same tick.
        if (time % 20L == 0)
            if (EnergyHelper.isOutOfEnergy(entity, getAuraCost(entity, instance, 0), 0)) {
                unlock(instance, entity, 0, true);
                return;
            }

        // Every 40 ticks the player is sent the target's current network id again.
        if (time % 40L != 0 || !(entity instanceof ServerPlayer sp)) return;
        LivingEntity t = resolveLockedTarget(instance, entity);
        if (t != null)
            PacketDistributor.sendToPlayer(sp, BattleModeLockPacket.lock(t.getId()));
    }

    /**
     * Returns true only while a lock exists and its target passes every check; any failure unlocks
     * with the cooldown in mode 0. Range is compared squared: a lockRange of 16 allows up to 256.
     * Concealment must be strictly greater than sense to break the lock, so equal levels keep it.
     */
    private static boolean validate(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.getOrCreateTag().hasUUID(TAG_LOCKED_TARGET)) return false;
        LivingEntity target = resolveLockedTarget(instance, entity);
        if (target == null
                || !target.isAlive()
                || target.isRemoved()
                || target.level() != entity.level()
                || target.distanceToSqr(entity) > CFG.lockRange * CFG.lockRange
                || presenceConcealmentLevel(target) > presenceSenseLevel(entity)) {
            unlock(instance, entity, 0, true);
            return false;
        }
        return true;
    }

    /** The entity {@code owner} is currently mode-locked on, or null. Checks range and, if asked,
     *  line of sight; the lock persists (other skills only read it). Cheap no-op unless Battle
     *  Mode is learned. Safe to call from any side; only the server holds the lock. */
    @Nullable
    public static LivingEntity lockedTarget(LivingEntity owner, double maxRange, boolean requireLineOfSight) {
        // The lock lives in the server-side tag, so client calls get null.
        if (owner == null || owner.level().isClientSide()) return null;
        // Checking isBound first avoids calling get() on an unregistered entry.
        if (!BattlewillArts.BATTLE_MODE.isBound()) return null;
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(owner).getSkill(BattlewillArts.BATTLE_MODE.get()).orElse(null);
        if (inst == null) return null;
        LivingEntity target = resolveLockedTarget(inst, owner);
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != owner.level()) return null;
        // Reach adds half the target's width plus 0.5; for example, maxRange 4 with width 0.6
        // gives 4.8, compared squared as 23.04. Failing here returns null but leaves the lock in
        // place.
        double reach = maxRange + target.getBbWidth() * 0.5 + 0.5;
        if (owner.distanceToSqr(target) > reach * reach) return null;
        if (requireLineOfSight && !owner.hasLineOfSight(target)) return null;
        return target;
    }

    @Nullable
    private static LivingEntity resolveLockedTarget(ManasSkillInstance instance, LivingEntity entity) {
        var tag = instance.getOrCreateTag();
        // Only a ServerLevel can look the entity up by UUID. The lookup yields null when the
        // entity is not found in that level or is not living.
        if (!tag.hasUUID(TAG_LOCKED_TARGET) || !(entity.level() instanceof ServerLevel server)) return null;
        UUID id = tag.getUUID(TAG_LOCKED_TARGET);
        return server.getEntity(id) instanceof LivingEntity living ? living : null;
    }

    private static void unlock(ManasSkillInstance instance, LivingEntity entity, int mode, boolean cooldown) {
        // This early return makes repeated failures harmless: no second cooldown and no second
        // unlock message.
        if (!instance.getOrCreateTag().hasUUID(TAG_LOCKED_TARGET)) return;
        instance.getOrCreateTag().remove(TAG_LOCKED_TARGET);
        instance.markDirty();
        if (cooldown) instance.setCoolDown(CFG.cooldownSeconds, mode);
        if (entity instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, BattleModeLockPacket.unlock());
            sp.displayClientMessage(Component.translatable("trnightmare.skill.battle_mode.unlocked")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)), true);
        }
    }

    /**
     * Sense is the larger of the effect level and the floored attribute. A negative attribute
     * counts as 0.
     */
    private static int presenceSenseLevel(LivingEntity entity) {
        int effectLevel = getEffectLevel(entity, TensuraMobEffects.PRESENCE_SENSE);
        int attributeLevel = (int) Math.floor(entity.getAttributeValue(TensuraAttributes.PRESENCE_SENSE));
        return Math.max(effectLevel, Math.max(0, attributeLevel));
    }

    /**
     * With neither concealment effect present this is 0, which can never exceed sense.
     */
    private static int presenceConcealmentLevel(LivingEntity entity) {
        int concealmentLevel = getEffectLevel(entity, TensuraMobEffects.PRESENCE_CONCEALMENT);
        int completeConcealmentLevel = getEffectLevel(entity, NightmareMobEffects.COMPLETE_CONCEALMENT);
        return Math.max(concealmentLevel, completeConcealmentLevel);
    }

    /**
     * An effect's level is its amplifier + 1, so amplifier 0 means level 1 and no effect means 0.
     */
    private static int getEffectLevel(LivingEntity entity, RegistrySupplier<MobEffect> effectId) {
        MobEffectInstance effect = entity.getEffect(effectId);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /**
     * Same logic as the overload above, but taking a DeferredHolder instead of a RegistrySupplier.
     */
    private static int getEffectLevel(LivingEntity entity,
                                      DeferredHolder<MobEffect, ? extends MobEffect> effectId) {
        MobEffectInstance effect = entity.getEffect(effectId);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }
}
