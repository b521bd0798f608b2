/*
 * Keeps a registry of rooted entities, keyed by UUID. While a bind lasts, an attribute modifier
 * zeroes the target's movement speed and jump strength, its horizontal and upward motion is
 * cancelled on every tickAll call, and movable non-boss targets are pulled back to where they were
 * bound. bind creates or extends an entry and applies the modifiers. tickAll holds targets and
 * expires entries. burn and free end a bind early. Expiry, burn and free all end through release,
 * which removes the modifiers and sends the end effect.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared root-bind registry: no movement and no jumping for the duration.
 * Movable, non-boss targets are also held at the spot where they were bound;
 * bosses get a capped bind and are not anchored.
 */
public final class WoodBinds {
    /**
     * One modifier id serves both attributes, so applying it again replaces it instead of
     * stacking, and release can remove it by id.
     */
    private static final ResourceLocation ROOT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "wood_bind");
    /**
     * At most one bind per UUID. Each entry also keeps the entity object, so an entry left for a
     * different entity with the same UUID is ignored or replaced.
     */
    private static final Map<UUID, Bind> BINDS = new HashMap<>();

    private WoodBinds() {
    }

    private static final class Bind {
        final ServerLevel level;
        final LivingEntity target;
        /**
         * Position at bind time. hold pulls anchored targets back to its x and z but never changes
         * their y.
         */
        final Vec3 anchor;
        final boolean anchored;
        /**
         * Seed shared by the start and end effect packets of this bind.
         */
        final long seed;
        /**
         * Game time at which tickAll expires the bind.
         */
        long until;
        /**
         * Whether burn may end the bind. Once any bind call passes false, it stays false for this
         * entry.
         */
        boolean fireBreaks;

        Bind(ServerLevel level, LivingEntity target, boolean anchored, long seed) {
            this.level = level;
            this.target = target;
            this.anchor = target.position();
            this.anchored = anchored;
            this.seed = seed;
        }
    }

    /**
     * Root an entity in place for up to {@code ticks}. Returns the ticks actually applied
     * (bosses get a capped bind). A stronger re-bind only replaces a shorter one.
     */
    public static int bind(@Nullable LivingEntity caster, LivingEntity target, int ticks,
            boolean fireBreaks, boolean visual) {
        if (!(target.level() instanceof ServerLevel level) || ticks <= 0 || !target.isAlive()
                || target.isSpectator()) {
            return 0;
        }
        boolean boss = WoodMagic.isBoss(target);
        if (boss) {
            // Bosses get at most bossBindTicks. A config value of zero or below means bosses
            // cannot be bound, and bind returns 0.
            ticks = Math.min(ticks, Math.max(0, NightmareWoodMagicConfig.get().WoodBind.bossBindTicks));
        }
        if (ticks <= 0) {
            return 0;
        }
        long now = level.getGameTime();
        Bind bind = BINDS.get(target.getUUID());
        // A re-bind only moves the end time and does not add to it. Example: at game time 100 with
        // until at 150, a 40-tick bind (ending at 140) is ignored and returns 0, while a 60-tick
        // bind sets until to 160 and returns 60.
        if (bind != null && bind.target == target && bind.until >= now + ticks) {
            bind.fireBreaks = bind.fireBreaks && fireBreaks;
            return 0; // already bound at least this long
        }
        // A new entry, or a new entity object under a reused UUID, gets a fresh anchor at its
        // current position and a fresh seed. Extending an entry keeps its original anchor and
        // seed.
        if (bind == null || bind.target != target) {
            bind = new Bind(level, target, !boss && !WoodMagic.immovable(target),
                    target.getRandom().nextLong());
            bind.fireBreaks = fireBreaks;
            BINDS.put(target.getUUID(), bind);
        } else {
            bind.fireBreaks = bind.fireBreaks && fireBreaks;
        }
        bind.until = now + ticks;
        // A -1 amount with ADD_MULTIPLIED_TOTAL multiplies the final value by zero, so both
        // attributes become 0 whatever other modifiers they have.
        modify(target, Attributes.MOVEMENT_SPEED, true);
        modify(target, Attributes.JUMP_STRENGTH, true);
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        if (visual) {
            // The packet's vector carries the target's height and width rather than a direction,
            // along with the number of ticks applied.
            WoodMagic.fx(level, target.position(), new WoodMagicFxPacket(1,
                    caster == null ? -1 : caster.getId(), target.getId(), target.position(),
                    new Vec3(0.0D, target.getBbHeight(), target.getBbWidth()), ticks, 0.0F, bind.seed));
        }
        return ticks;
    }

    /**
     * The identity check means an entry left over from an earlier entity with the same UUID does
     * not count as bound.
     */
    public static boolean bound(LivingEntity target) {
        Bind bind = BINDS.get(target.getUUID());
        return bind != null && bind.target == target;
    }

    /** Fire burns the roots free, if the bind allows it. */
    public static void burn(LivingEntity target) {
        Bind bind = BINDS.get(target.getUUID());
        if (bind != null && bind.target == target && bind.fireBreaks) {
            BINDS.remove(target.getUUID());
            release(bind);
        }
    }

    /** Removes any bind on the target unconditionally. */
    public static void free(LivingEntity target) {
        Bind bind = BINDS.remove(target.getUUID());
        if (bind != null) {
            release(bind);
        }
    }

    public static void tickAll(MinecraftServer server) {
        if (BINDS.isEmpty()) {
            return;
        }
        Iterator<Bind> it = BINDS.values().iterator();
        while (it.hasNext()) {
            Bind bind = it.next();
            // Entries whose level belongs to a different server are discarded.
            if (bind.level.getServer() != server) {
                it.remove();
                continue;
            }
            LivingEntity target = bind.target;
            // A bind expires once game time reaches until: a 40-tick bind made at time 100 is
            // released on the first call at or after 140. Death, removal or a level change end it
            // sooner.
            if (!target.isAlive() || target.isRemoved() || target.level() != bind.level
                    || bind.level.getGameTime() >= bind.until) {
                it.remove();
                release(bind);
                continue;
            }
            hold(bind);
        }
    }

    private static void hold(Bind bind) {
        LivingEntity target = bind.target;
        if (bind.anchored) {
            double dx = target.getX() - bind.anchor.x;
            double dz = target.getZ() - bind.anchor.z;
            // 0.09 is 0.3 squared, so drifting more than 0.3 blocks horizontally from the anchor
            // snaps the target back. The current y is kept, so the target can still fall.
            if (dx * dx + dz * dz > 0.09D) {
                // Players are moved through their connection so that their client position is
                // corrected as well; other entities use teleportTo.
                if (target instanceof ServerPlayer player) {
                    player.connection.teleport(bind.anchor.x, target.getY(), bind.anchor.z,
                            player.getYRot(), player.getXRot());
                } else {
                    target.teleportTo(bind.anchor.x, target.getY(), bind.anchor.z);
                }
            }
        }
        Vec3 v = target.getDeltaMovement();
        // Horizontal and upward motion are cleared while falling speed is kept. hurtMarked makes
        // the server send the new velocity to clients. The small threshold skips the write when
        // the target is already still.
        if (v.x * v.x + v.z * v.z > 1.0E-6D || v.y > 0.0D) {
            target.setDeltaMovement(0.0D, Math.min(0.0D, v.y), 0.0D);
            target.hurtMarked = true;
        }
        // Navigation is stopped on every call so the mob holds no active path while it is bound.
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    private static void release(Bind bind) {
        modify(bind.target, Attributes.MOVEMENT_SPEED, false);
        modify(bind.target, Attributes.JUMP_STRENGTH, false);
        WoodMagic.fx(bind.level, bind.target.position(), new WoodMagicFxPacket(2,
                -1, bind.target.getId(), bind.target.position(), bind.target.position(), 0, 0.0F, bind.seed));
    }

    private static void modify(LivingEntity target, Holder<Attribute> attribute,
            boolean add) {
        AttributeInstance instance = target.getAttribute(attribute);
        // An entity without this attribute is skipped, both when adding and when removing the
        // modifier.
        if (instance == null) {
            return;
        }
        if (add) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(ROOT_ID, -1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            instance.removeModifier(ROOT_ID);
        }
    }
}
