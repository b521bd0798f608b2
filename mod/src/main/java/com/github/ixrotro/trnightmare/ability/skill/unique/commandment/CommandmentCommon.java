package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Shared infrastructure for the Ten Commandment skills: the domain box, the Ten Commandment
 * race check, ally/enemy lines, toggle state and energy restoration.
 */
public final class CommandmentCommon {
    private CommandmentCommon() {}

    /** Nesting depth of {@link #quietly} calls. */
    private static int quiet;

    /**
     * True while any quietly call is running. The counter is static, so it is shared by every
     * holder on the server.
     */
    public static boolean quiet() {
        return quiet > 0;
    }

    /**
     * A counter, not a flag, so a nested call does not end quiet early. finally restores the depth
     * even if the action throws.
     */
    public static void quietly(Runnable action) {
        quiet++;
        try {
            action.run();
        } finally {
            quiet--;
        }
    }

    /** Box of {@code size} horizontally, {@code height} vertically, centred on the holder. */
    public static AABB box(LivingEntity holder, double size, double height) {
        // getY is the holder's feet, so the box reaches height/2 below them. Size 10, height 6
        // spans x ± 5 and y from feet - 3 to feet + 3.
        double half = size * 0.5;
        double halfHeight = height * 0.5;
        return new AABB(holder.getX() - half, holder.getY() - halfHeight, holder.getZ() - half,
                holder.getX() + half, holder.getY() + halfHeight, holder.getZ() + half);
    }

    /** True for holders of the Ten Commandment race. */
    public static boolean isTenCommandment(LivingEntity entity) {
        // An entity with no race is not a Ten Commandment.
        return RaceAPI.getRaceFrom(entity)
                .getRace()
                .map(race -> race.getRace() == NeoNightmareRaces.TEN_COMMANDMENT.get())
                .orElse(false);
    }

    public static boolean toggled(LivingEntity holder, ManasSkill skill) {
        // False when the holder does not have the skill.
        return SkillAPI.getSkillsFrom(holder)
                .getSkill(skill)
                .map(ManasSkillInstance::isToggled)
                .orElse(false);
    }

    public static boolean isAlly(LivingEntity owner, LivingEntity other) {
        return SoulAllies.isAlly(owner, other);
    }

    /**
     * Hostile toward the owner: non-spectator, non-creative players, hostile mobs, and mobs that
     * target or last hurt the owner.
     */
    public static boolean isEnemy(LivingEntity owner, LivingEntity other) {
        // Allies are ruled out before the player check, so an allied player is never an enemy.
        if (other == owner || !other.isAlive() || isAlly(owner, other)) {
            return false;
        }
        if (other instanceof Player player) {
            return !player.isSpectator() && !player.isCreative();
        }
        // && binds tighter than ||: any Enemy counts, but other mobs count only when targeting the
        // owner or last hurting them.
        return other instanceof Enemy
                || other instanceof Mob mob && (mob.getTarget() == owner || owner.getLastHurtByMob() == mob);
    }

    /** Spectators are always spared; creative players are spared only when {@code sparesCreative} is set. */
    public static boolean exempt(LivingEntity entity, boolean sparesCreative) {
        // Parsed as spectator || (sparesCreative && creative).
        return entity instanceof Player player
                && (player.isSpectator() || sparesCreative && player.isCreative());
    }

    /** Restores Magicule by a share of its max, capped at the max. */
    public static void restoreMagicule(LivingEntity entity, double share) {
        // Missing attribute or a share of zero or less does nothing. Max 1000, current 900, share
        // 0.25 gives 1000, not 1150.
        var attribute = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (attribute == null || share <= 0) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(attribute.getValue(), existence.getMagicule() + attribute.getValue() * share));
        existence.markDirty();
    }

    /**
     * Same rule as restoreMagicule, applied to Aura.
     */
    public static void restoreAura(LivingEntity entity, double share) {
        var attribute = entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (attribute == null || share <= 0) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setAura(Math.min(attribute.getValue(), existence.getAura() + attribute.getValue() * share));
        existence.markDirty();
    }

    /** Resolves a living entity from any level by uuid, across dimensions. */
    @Nullable
    public static LivingEntity findLiving(MinecraftServer server, UUID id) {
        // Returns the first living match across loaded levels. Null when none is loaded or the
        // match is not living.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }
}
