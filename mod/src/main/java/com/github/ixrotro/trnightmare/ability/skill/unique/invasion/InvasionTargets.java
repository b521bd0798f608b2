package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittIllusionEntity;
import com.github.ixrotro.trnightmare.network.play2client.InvasionFxPacket;

import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Target queries and checks for Invasion's abilities.
 */
public final class InvasionTargets {
    /** NBT compound on the target: by = user, until = game time. */
    private static final String MARK = "trnightmare_invaded";

    private InvasionTargets() {
    }

    @Nullable
    public static LivingEntity look(LivingEntity user) {
        // Picks within invasion range. Returns null for the user itself or a dead target.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class,
                user, InvasionConfig.get().invasion.range, 0.5, false, true, false);
        return target == null || target == user || !target.isAlive() ? null : target;
    }

    /**
     * May this target be invaded? A target still marked by the user is always open;
     * otherwise its max EP must not exceed the user's max EP times the configured ratio.
     */
    public static boolean canInvade(LivingEntity user, LivingEntity target) {
        return canInvade(user, target, InvasionTier.BASE);
    }

    public static boolean canInvade(LivingEntity user, LivingEntity target, InvasionTier tier) {
        // An unexpired mark by this user skips the EP check. The call also deletes an expired
        // mark.
        if (invaded(target, user.getUUID(), user.level().getGameTime())) {
            return true;
        }
        // Negative values clamp to 0. A config ratio of 0.5 with BASE (1) lets a user with 1000
        // max EP invade targets up to 500 max EP.
        double ratio = Math.max(0, InvasionConfig.get().invasion.epRatio) * Math.max(0, tier.epRatio());
        return EnergyHelper.getMaxEP(target) <= EnergyHelper.getMaxEP(user) * ratio;
    }

    /** Whether the other entity is the owner itself, an ally, the owner's illusion or a subordinate. */
    public static boolean friendly(LivingEntity owner, LivingEntity other) {
        // The owner counts as friendly to itself. Callers that want others only must exclude it.
        return other == owner
                || owner.isAlliedTo(other)
                || (other instanceof HerrittIllusionEntity illusion && illusion.ownedBy(owner))
                || SubordinateHelper.isAlly(owner, other)
                || SubordinateHelper.isSubordinate(owner, other);
    }

    public static boolean playerBlocked(LivingEntity target) {
        return target instanceof Player && !InvasionConfig.get().invasion.affectPlayers;
    }

    /**
     * Reading an expired mark removes it. A live mark from another user returns false and stays.
     */
    public static boolean invaded(LivingEntity target, UUID by, long now) {
        CompoundTag root = target.getPersistentData();
        if (!root.contains(MARK)) {
            return false;
        }
        CompoundTag mark = root.getCompound(MARK);
        if (now >= mark.getLong("until")) {
            root.remove(MARK);
            return false;
        }
        return mark.hasUUID("by") && mark.getUUID("by").equals(by);
    }

    /**
     * Marks the target as invaded by the given entity for the configured seconds,
     * counts the hit toward level-five progress and makes the target glow.
     */
    public static void mark(LivingEntity target, LivingEntity by) {
        // At least one second; 5 seconds gives a 100-tick mark and glow. A new mark replaces any
        // earlier one, including another user's.
        int seconds = Math.max(1, InvasionConfig.get().herritt.markSeconds);
        CompoundTag mark = new CompoundTag();
        mark.putUUID("by", by.getUUID());
        mark.putLong("until", target.level().getGameTime() + seconds * 20L);
        target.getPersistentData().put(MARK, mark);
        LevelFiveProgress.add(by, "trnightmare_invasion_arrow_hits", 1);
        // Glowing with no ambient flag and no particles, but with an icon.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                seconds * 20, 0, false, false, true), by);
        // Client effect on the marked target for the mark's duration.
        InvasionFxPacket.send(target, 6, seconds * 20, 1f);
    }
}
