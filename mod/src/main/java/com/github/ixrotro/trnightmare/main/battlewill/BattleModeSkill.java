/*
 * A lock-on battlewill skill whose only state is the target's UUID, stored in the skill instance's
 * tag. A press releases an existing lock, or else locks onto a valid target and tells the player's
 * client through a packet and an action-bar message. Each server tick checks that the target is
 * still alive, loaded, within lockRange and not concealed beyond the caster's presence sense. It
 * also charges aura once per second, and any failure releases the lock. Each release through
 * unlock sets the cooldown. lockedTarget lets other code fetch the locked entity with its own
 * range and line-of-sight limits.
 */
package com.github.ixrotro.trnightmare.main.battlewill;

import com.github.ixrotro.trnightmare.ability.battlewill.BattlewillHelper;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

public class BattleModeSkill extends Battlewill {
    private static final NightmareBattlewillConfig.BattleMode CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).BattleMode;
    /**
     * Whether a UUID is stored under this key is itself the locked or unlocked state; unlock
     * removes it.
     */
    private static final String TAG_LOCKED_TARGET = "BattleModeTarget";

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // While locked, this amount is drained once every 20 ticks by onTick.
        if (instance.getMastery() < 0)
            return CONFIG.learningAuraCost;
        else
            return CONFIG.auraCostPerSecond;
    }

    /**
     * Ticks unconditionally; onTick itself returns early when nothing is locked.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide())
            return;

        CompoundTag tag = instance.getOrCreateTag();
        // A second press while locked releases the lock and starts the cooldown for the pressed
        // mode.
        if (tag.hasUUID(TAG_LOCKED_TARGET)) {
            unlock(instance, entity, mode, true);
            return;
        }

        LivingEntity target = BattlewillHelper.getTarget(entity, CONFIG.lockRange);
        // An invalid target stores nothing and sets no cooldown.
        if (target == null || target == entity || !target.isAlive() || target.isAlliedTo(entity))
            return;

        tag.putUUID(TAG_LOCKED_TARGET, target.getUUID());
        instance.markDirty();

        if (entity instanceof ServerPlayer sp) {
            // The client is sent the target's runtime entity id, not its UUID.
            PacketDistributor.sendToPlayer(sp, BattleModeLockPacket.lock(target.getId()));
            // Passing true shows the message on the action bar rather than in chat.
            sp.displayClientMessage(Component.translatable("trnightmare.skill.battle_mode.lock_on",
                            target.getDisplayName())
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide())
            return;

        LivingEntity target = resolveLockedTarget(instance, entity);
        // A target that cannot be found in the caster's level also gives null here. The lock then
        // stays stored and no upkeep is charged until the target can be found again.
        if (target == null)
            return;

        // Comparing squared distances avoids a square root; lockRange 16 compares against 256.
        if (!target.isAlive() || target.isRemoved() || target.distanceToSqr(entity) > CONFIG.lockRange * CONFIG.lockRange) {
            unlock(instance, entity, 0, true);
            return;
        }

        // Only a concealment level strictly above the caster's sense breaks the lock; concealment
        // 2 against sense 1 unlocks, while equal levels keep it.
        if (presenceConcealmentLevel(target) > presenceSenseLevel(entity)) {
            unlock(instance, entity, 0, true);
            return;
        }

        // Aura upkeep is paid once per second
        if (entity.tickCount % 20 == 0) {
            double cost = getAuraCost(entity, instance, 0);
            // Running out releases the lock with a cooldown and skips the drain.
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, cost)) {
                unlock(instance, entity, 0, true);
                return;
            }
            EnergyHelper.drainEnergy(entity, null, cost, false,
                    EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);
        }
    }

    /**
     * Returns the locked target only if it is alive, in the owner's level, within range plus half
     * its width plus 0.5, and visible when lineOfSight is set. For example, range 3 with a target
     * 0.6 wide gives a reach of 3.8 (squared 14.44). It returns null on the client, when the skill
     * is not registered, or when the owner lacks the skill.
     */
    @Nullable
    public static LivingEntity lockedTarget(LivingEntity owner, double range, boolean lineOfSight) {
        if (owner == null || owner.level().isClientSide() || !BattlewillArts.BATTLE_MODE.isBound())
            return null;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(BattlewillArts.BATTLE_MODE.get()).orElse(null);
        if (instance == null)
            return null;
        LivingEntity target = resolveLockedTarget(instance, owner);
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != owner.level())
            return null;
        double reach = range + target.getBbWidth() * 0.5 + 0.5;
        if (owner.distanceToSqr(target) > reach * reach)
            return null;
        if (lineOfSight && !owner.hasLineOfSight(target))
            return null;
        return target;
    }

    /**
     * Looks the UUID up only in the owner's server level; an absent or non-living entity gives
     * null, and the stored tag is left untouched.
     */
    private static LivingEntity resolveLockedTarget(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_LOCKED_TARGET) || !(owner.level() instanceof ServerLevel serverLevel))
            return null;
        UUID id = tag.getUUID(TAG_LOCKED_TARGET);
        if (serverLevel.getEntity(id) instanceof LivingEntity living)
            return living;
        return null;
    }

    /**
     * Does nothing when no lock is stored, so repeated failures do not resend the unlock packet or
     * reset the cooldown.
     */
    private static void unlock(ManasSkillInstance instance, LivingEntity owner, int mode, boolean applyCooldown) {
        if (!instance.getOrCreateTag().hasUUID(TAG_LOCKED_TARGET))
            return;
        instance.getOrCreateTag().remove(TAG_LOCKED_TARGET);
        instance.markDirty();

        if (applyCooldown)
            instance.setCoolDown(CONFIG.cooldownSeconds, mode);

        if (owner instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, BattleModeLockPacket.unlock());
            sp.displayClientMessage(Component.translatable("trnightmare.skill.battle_mode.unlocked")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)), true);
        }
    }

    /**
     * Takes the higher of the effect level and the floored attribute value, and never returns less
     * than 0.
     */
    private static int presenceSenseLevel(LivingEntity entity) {
        int effectLevel = getEffectLevel(entity, TensuraMobEffects.PRESENCE_SENSE);
        int attributeLevel = (int) Math.floor(entity.getAttributeValue(TensuraAttributes.PRESENCE_SENSE));
        return Math.max(effectLevel, Math.max(0, attributeLevel));
    }

    /**
     * Takes the higher of the two concealment effects; with neither present the result is 0.
     */
    private static int presenceConcealmentLevel(LivingEntity entity) {
        int concealmentLevel = getEffectLevel(entity, TensuraMobEffects.PRESENCE_CONCEALMENT);
        int completeConcealmentLevel = getEffectLevel(entity, NightmareMobEffects.COMPLETE_CONCEALMENT);
        return Math.max(concealmentLevel, completeConcealmentLevel);
    }

    /**
     * Converts an effect to a level, so amplifier 0 counts as level 1 and an absent effect counts
     * as 0.
     */
    private static int getEffectLevel(LivingEntity entity, RegistrySupplier<MobEffect> effectId) {
        MobEffectInstance effect = entity.getEffect(effectId);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /**
     * Same conversion as the overload above, for effects held through a DeferredHolder.
     */
    private static int getEffectLevel(LivingEntity entity, DeferredHolder<MobEffect, ? extends MobEffect> effectId) {
        MobEffectInstance effect = entity.getEffect(effectId);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }
}
