package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Objects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Shared machinery behind the Kindness Soul: the death-save subsystem and its guard flag.
 *
 * <ul>
 *   <li><b>Guard flag</b>: while it is set, {@link #holdAlive} keeps body HP at least 1 and
 *       restores existence HP to 1 if it has dropped to 0 or below.
 *   <li><b>Death save</b>: a lethal hit on a guarded entity is saved instead, restoring full
 *       health and spiritual health, part of the aura and magicule, removing harmful effects and
 *       granting a short immortality window.
 * </ul>
 */
public final class KindnessGuard {

    /**
     * All state sits in one compound under the entity's persistent data, so these keys stay apart
     * from other stored values.
     */
    private static final String ROOT = "trnightmare_kindness";
    private static final String GUARDED_UNTIL = "guarded_until";
    private static final String IMMORTAL_UNTIL = "immortal_until";
    private static final String USED_DEATH_TYPES = "used_death_types";
    private static final String DEATH_TYPES_RESET_AT = "death_types_reset_at";

    /** Barrier bypass levels at or above this value pierce the death save. */
    private static final float UNSAVABLE_BARRIER_BYPASS = 3.0F;

    private KindnessGuard() {
    }

    // ---- state storage -------------------------------------------------------

    private static CompoundTag data(LivingEntity entity) {
        // An empty compound is stored first, so the tag returned below is the stored one and
        // writes through it land in the entity's data.
        CompoundTag root = entity.getPersistentData();
        if (!root.contains(ROOT, Tag.TAG_COMPOUND)) {
            root.put(ROOT, new CompoundTag());
        }
        return root.getCompound(ROOT);
    }

    private static long now(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    // ---- guard flag ----------------------------------------------------------

    /** Marks the entity guarded until game time {@code until}, never shortening an existing window. */
    public static void markGuarded(LivingEntity entity, long until) {
        CompoundTag data = data(entity);
        // Taking the max means a shorter mark can't cut a longer window short: existing 500 and
        // new 300 keeps 500.
        data.putLong(GUARDED_UNTIL, Math.max(data.getLong(GUARDED_UNTIL), until));
    }

    /** Removes the guard entirely, returning the owner to normal vulnerability. */
    public static void clearGuard(LivingEntity entity) {
        data(entity).remove(GUARDED_UNTIL);
    }

    public static boolean isGuarded(LivingEntity entity) {
        // Inclusive, so the entity is still guarded on tick `until` itself.
        return data(entity).getLong(GUARDED_UNTIL) >= now(entity);
    }

    /** Whether the entity is still within the immortality window of a death save. */
    public static boolean isImmortal(LivingEntity entity) {
        // Reads without creating the root compound, so a query never adds empty state; a missing
        // key reads as 0.
        return entity.getPersistentData().getCompound(ROOT).getLong(IMMORTAL_UNTIL) >= now(entity);
    }

    // ---- guard tick ----------------------------------------------------------

    /**
     * Clamps body HP to at least 1, and sets existence HP back to 1 if it has dropped to 0 or
     * below.
     */
    public static void holdAlive(LivingEntity entity) {
        entity.setHealth(Math.max(entity.getHealth(), 1.0F));
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        if (ep.getSpiritualHealth() <= 0.0) {
            ep.setSpiritualHealth(1.0);
            ep.markDirty();
        }
    }

    // ---- death save ----------------------------------------------------------

    /**
     * If this hit killed the guarded entity, saves it once per reset window against that damage
     * type and returns {@code true} so the caller cancels the death. Returns {@code false} for
     * anything else - unguarded entities, void and kill-command damage, unsavable hits,
     * self- or owner-inflicted hits, and already-used damage types.
     */
    public static boolean tryDeathSave(LivingEntity entity, DamageSource source) {
        // Acts only once the entity is no longer alive, so only a lethal hit is saved.
        if (!isGuarded(entity) || entity.isAlive()) {
            return false;
        }
        // Void and kill-command damage always go through.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) {
            return false;
        }
        // Tensura damage whose barrier bypass level is 3.0 or higher always goes through.
        if (source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getBarrierBypassLevel() >= UNSAVABLE_BARRIER_BYPASS) {
            return false;
        }
        Entity attacker = source.getEntity();
        // Self- and owner-inflicted hits are not saved. Hits with no attacking entity can still be
        // saved.
        if (attacker != null && (attacker == entity || Objects.equals(
                attacker.getUUID(), SubordinateHelper.getSubordinateOwnerUUID(entity)))) {
            return false;
        }

        CompoundTag data = data(entity);
        long now = now(entity);
        // A missing list reads as empty, which starts a new window.
        ListTag usedTypes = data.getList(USED_DEATH_TYPES, Tag.TAG_STRING);
        // Reset the usage list once its recorded window has elapsed.
        if (!usedTypes.isEmpty() && now >= data.getLong(DEATH_TYPES_RESET_AT)) {
            usedTypes = new ListTag();
        }
        // Each damage type, keyed by message id, is saved at most once per window.
        String msgId = source.getMsgId();
        for (Tag tag : usedTypes) {
            if (msgId.equals(tag.getAsString())) {
                return false;
            }
        }
        // Start the reset timer when the first save of a new window is recorded.
        if (usedTypes.isEmpty()) {
            // The window length is in seconds and is converted to ticks: 300 s becomes 6000 ticks
            // from the first save.
            data.putLong(DEATH_TYPES_RESET_AT, now + KindnessSoulSkill.CONFIG.deathTypeReset * 20L);
        }
        usedTypes.add(StringTag.valueOf(msgId));
        // Stored again because after a reset the list is a new tag that isn't attached yet.
        data.put(USED_DEATH_TYPES, usedTypes);

        revive(entity);
        return true;
    }

    private static void revive(LivingEntity entity) {
        // Seconds to ticks: 5 s gives 100 ticks, used both for invulnerability and the immortality
        // record.
        int immortalTicks = KindnessSoulSkill.CONFIG.deathSaveImmortalSeconds * 20;

        // Full body health and an invulnerability window.
        entity.setHealth(entity.getMaxHealth());
        // Max keeps any longer invulnerability already in place.
        entity.invulnerableTime = Math.max(entity.invulnerableTime, immortalTicks);

        // Strip every harmful effect and reset Tensura effect state.
        TensuraMobEffect.removePredicateEffect(entity,
                effect -> effect.value().getCategory() == MobEffectCategory.HARMFUL);
        TensuraStorages.resetEffect(entity);

        // Full spiritual health; aura and magicule restored to the configured fraction.
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        double restore = KindnessSoulSkill.CONFIG.deathSaveEpRestore;
        // Max means a save never lowers a value that is already higher. With max aura 1000 and
        // restore 0.5, aura ends at least 500.
        ep.setSpiritualHealth(Math.max(ep.getSpiritualHealth(), entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        ep.setAura(Math.max(ep.getAura(), EnergyHelper.getMaxAura(entity) * restore));
        ep.setMagicule(Math.max(ep.getMagicule(), EnergyHelper.getMaxMagicule(entity) * restore));
        ep.markDirty();

        // Record the end of the immortality window.
        data(entity).putLong(IMMORTAL_UNTIL, now(entity) + immortalTicks);

        Level level = entity.level();
        // A null player means the sound goes to everyone nearby, the saved entity included.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE,
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.HAPPY_VILLAGER, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.TOTEM_OF_UNDYING, 2.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 1.0);
    }
}
