package com.github.ixrotro.trnightmare.entity.necro;

import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What every Necronomicon summon shares: who it follows, who it may attack, and how that follows from
 * the {@linkplain Command command} it was given.
 * <p>
 * The marker lives in the entity's tags and the command in its {@code persistentData}.
 */
public final class NecroUndead {
    /** Marks an entity as a Necronomicon summon. */
    public static final String TAG = "trnightmare_necro_undead";
    /**
     * Holds the command's ordinal, so reordering Command changes what saved summons obey.
     */
    public static final String KEY_COMMAND = "trnightmareNecroCommand";
    public static final String KEY_EXPIRE = "trnightmareNecroExpire";
    public static final String KEY_SUMMONER = "trnightmareNecroSummoner";

    /** How recently the owner must have been struck for the attacker to still count, in ticks. */
    private static final int OWNER_ATTACK_MEMORY = 200;
    /** How far a summon searches on its own for a target. */
    private static final double SEEK_RANGE = 20.0;

    private NecroUndead() {}

    // --- command ---

    /** The orders a summon can be given. */
    public enum Command {
        NEUTRAL,
        PASSIVE,
        AGGRESSIVE,
        END_ALL_LIFE;

        /**
         * Wraps any id into range: 4 gives NEUTRAL and -1 gives END_ALL_LIFE, so a stored value
         * never throws.
         */
        public static Command of(int id) {
            Command[] all = values();
            return all[Math.floorMod(id, all.length)];
        }

        /**
         * Cycles in declaration order, and END_ALL_LIFE wraps back to NEUTRAL.
         */
        public Command next() {
            return of(ordinal() + 1);
        }

        public String key() {
            return "trnightmare.skill.necronomicon.command." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static boolean isNecro(Entity entity) {
        return entity.getTags().contains(TAG);
    }

    /**
     * A summon with no stored command reads 0 and so behaves as NEUTRAL.
     */
    public static Command command(Entity entity) {
        return Command.of(entity.getPersistentData().getInt(KEY_COMMAND));
    }

    /** Stamps a summon with its marker and its first orders. */
    public static void enlist(Mob mob, Command command) {
        mob.addTag(TAG);
        setCommand(mob, command);
    }

    public static void setCommand(Mob mob, Command command) {
        mob.getPersistentData().putInt(KEY_COMMAND, command.ordinal());
        // Drop a target chosen under the old order if the new one no longer allows it.
        LivingEntity target = mob.getTarget();
        LivingEntity owner = owner(mob);
        // With no owner to judge against, any current target is dropped.
        if (target != null && (owner == null || !mayTarget(mob, owner, target, command))) {
            mob.setTarget(null);
        }
    }

    public static void release(Mob mob) {
        mob.removeTag(TAG);
        CompoundTag data = mob.getPersistentData();
        // Only the command is removed. With the tag gone isNecro is false, and command() would
        // read NEUTRAL.
        data.remove(KEY_COMMAND);
        mob.setTarget(null);
    }

    // --- allegiance ---

    /** The owner as recorded by Tensura's {@code SubordinateHelper}. */
    @Nullable
    public static UUID ownerId(LivingEntity entity) {
        return SubordinateHelper.getSubordinateOwnerUUID(entity);
    }

    @Nullable
    public static LivingEntity owner(LivingEntity entity) {
        return SubordinateHelper.getSubordinateOwner(entity);
    }

    /**
     * Is {@code other} on the owner's side? True for the owner, its subordinates, anything allied either
     * way, and anything owned by the owner.
     */
    public static boolean friendly(LivingEntity owner, LivingEntity other) {
        if (other == owner) {
            return true;
        }
        if (SubordinateHelper.isSubordinate(owner, other)
                || owner.isAlliedTo(other)
                || other.isAlliedTo(owner)) {
            return true;
        }
        // An ownable entity whose recorded owner is this owner counts as friendly even when no
        // alliance links them.
        return other instanceof OwnableEntity ownable && owner.getUUID().equals(ownable.getOwnerUUID());
    }

    // --- AI ---

    /** May the summon attack {@code target} under {@code command}? */
    public static boolean mayTarget(Mob self, LivingEntity owner, @Nullable LivingEntity target, Command command) {
        // These refusals hold under every command, before the command is looked at.
        if (target == null || !target.isAlive() || target == self || target instanceof ArmorStand) {
            return false;
        }
        if (friendly(owner, target)) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return switch (command) {
            case PASSIVE -> false;
            case AGGRESSIVE -> true;
            // Only the owner's recent attacker, as ownerAttacker decides; anything else is off
            // limits.
            case NEUTRAL -> target == ownerAttacker(owner);
            // Everything living that is not undead, including neutral and passive creatures.
            case END_ALL_LIFE -> !RaceUtils.isUndead(target);
        };
    }

    /** Whatever last hurt the owner, if it is alive and did so recently enough. */
    @Nullable
    public static LivingEntity ownerAttacker(LivingEntity owner) {
        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker == null || !attacker.isAlive()) {
            return null;
        }
        // 200 ticks is ten seconds at the normal 20 ticks per second; older attacks are forgotten.
        return owner.tickCount - owner.getLastHurtByMobTimestamp() <= OWNER_ATTACK_MEMORY ? attacker : null;
    }

    /**
     * The next thing the summon should attack, or null. NEUTRAL only answers the owner's attacker;
     * otherwise the nearest permitted target in sight is taken.
     */
    @Nullable
    public static LivingEntity pickTarget(Mob self, LivingEntity owner, Command command) {
        if (command == Command.PASSIVE) {
            return null;
        }
        if (command == Command.NEUTRAL) {
            LivingEntity attacker = ownerAttacker(owner);
            // mayTarget is false for a null attacker, so distanceTo only runs on a real one. The
            // owner's attacker is answered out to 40 blocks, twice the seek range.
            return mayTarget(self, owner, attacker, command) && attacker.distanceTo(self) < SEEK_RANGE * 2
                    ? attacker
                    : null;
        }
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The search box is a cube reaching 20 blocks from the summon's block, so its corners
        // reach further than 20.
        for (LivingEntity other : self.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(self.blockPosition()).inflate(SEEK_RANGE),
                e -> mayTarget(self, owner, e, command))) {
            // Squared distances keep the ordering without a square root.
            double d = other.distanceToSqr(self);
            // Line of sight is only tested for candidates that would beat the current best.
            if (d < bestDist && self.getSensing().hasLineOfSight(other)) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    /** Keeps a summon within {@code near} of its owner, teleporting it once it falls too far behind. */
    public static void follow(Mob mob, LivingEntity owner, double near, double speed) {
        double dist = mob.distanceTo(owner);
        // Beyond 40 blocks in the same level it teleports; a summon in another level is never
        // teleported here.
        if (dist > SEEK_RANGE * 2 && mob.level() == owner.level()) {
            // Too far to walk back: put it just behind the owner.
            Vec3 at = owner.position().add(owner.getLookAngle().scale(-2.0));
            // The look vector includes pitch, so the offset shrinks horizontally when the owner
            // looks up or down; Y comes from the owner's feet instead.
            mob.teleportTo(at.x, owner.getY(), at.z);
            mob.getNavigation().stop();
            return;
        }
        // Within near it is left where it is, and any path it already has is not stopped.
        if (dist > near) {
            mob.getNavigation().moveTo(owner, speed);
        }
    }
}
