/*
 * Drives a guard's combat each tick and adds a two-phase dive attack for guards that can fly.
 * tick() runs the normal combat at a level derived from patrol rank. When no dive is active and
 * the cooldown and distance allow, it writes the RISE phase into the guard's persistent data and
 * registers a Dive. The server tick handler advances each registered Dive through tickDive: the
 * guard rises, then launches at the target, strikes on contact and sets a cooldown. Phase, phase
 * start time and ready time live in persistent data, while DIVES holds only the dives in progress.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class GuardCombat {
    private static final TagKey<EntityType<?>> DIVERS;
    private static final TagKey<ManasSkill> FLIGHT;
    private static final String TAG_DIVE = "trnightmare_guard_dive";
    private static final String TAG_DIVE_AT = "trnightmare_guard_dive_at";
    private static final String TAG_DIVE_READY = "trnightmare_guard_dive_ready";
    /**
     * Phase values stored under TAG_DIVE; 0 means no dive.
     */
    private static final int RISE = 1;
    private static final int DIVE = 2;
    /**
     * Tick caps on each phase: a rise lasts at most 18 ticks and a dive at most 24, and after a
     * dive ends the next one waits 80 ticks.
     */
    private static final int RISE_TICKS = 18;
    private static final int DIVE_TICKS = 24;
    private static final long DIVE_COOLDOWN = 80L;
    /**
     * The rise ends early once the guard is 5 blocks above the target's feet.
     */
    private static final double DIVE_HEIGHT = 5.0D;
    /**
     * Active dives keyed by guard UUID; an entry is removed when its phase returns to 0 or either
     * entity dies or leaves the dive's level.
     */
    private static final Map<UUID, GuardCombat.Dive> DIVES;

    private GuardCombat() {
    }

    /**
     * Worked example: patrol rank 1 and a custom name give 2 + 1 + 1 = 4 before clampLevel bounds
     * it.
     */
    public static int aiLevel(final LivingEntity guard) {
        int rank = LeaderJobExperience.rank(guard, LeaderJob.PATROL);
        int level = 2 + rank;
        if (guard.hasCustomName()) {
            ++level;
        }

        return SentientAiBehaviorHelper.clampLevel(level);
    }

    /**
     * A guard may dive only when it is not riding and not in water, and either its type is in
     * guard_divers or it has learned a skill in the guard_flight skill tag.
     */
    public static boolean canDive(final LivingEntity guard) {
        if (!guard.isPassenger() && !guard.isInWater()) {
            if (guard.getType().is(DIVERS)) {
                return true;
            } else {
                return SkillAPI.getSkillsFrom(guard).getLearnedSkills().stream().anyMatch((instance) -> {
                    return instance.is(FLIGHT);
                });
            }
        } else {
            return false;
        }
    }

    public static boolean diving(final LivingEntity guard) {
        return guard.getPersistentData().getInt("trnightmare_guard_dive") != 0;
    }

    /**
     * Normal combat runs on every call, including while a dive is in progress; only the dive start
     * is gated.
     */
    public static void tick(final ServerLevel level, final Mob guard, final LivingEntity target) {
        int leveled = aiLevel(guard);
        SentientAiBehaviorHelper.guardCombat(guard, target, leveled);
        if (!DIVES.containsKey(guard.getUUID())) {
            if (canDive(guard)) {
                CompoundTag data = guard.getPersistentData();
                double dist = guard.distanceTo(target);
                // A missing ready time reads as 0, so a guard that never dove can dive at once;
                // the target must also be between 3 and 16 blocks away.
                if (level.getGameTime() >= data.getLong("trnightmare_guard_dive_ready") && dist >= 3.0D
                        && dist <= 16.0D) {
                    data.putInt("trnightmare_guard_dive", RISE);
                    data.putLong("trnightmare_guard_dive_at", level.getGameTime());
                    DIVES.put(guard.getUUID(), new GuardCombat.Dive(level, guard, target));
                    level.playSound(null, guard.blockPosition(), SoundEvents.PHANTOM_FLAP,
                            SoundSource.HOSTILE, 1.0F, 1.2F);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        if (!DIVES.isEmpty()) {
            Iterator<GuardCombat.Dive> iterator = DIVES.values().iterator();

            while (true) {
                while (iterator.hasNext()) {
                    GuardCombat.Dive dive = iterator.next();
                    // Each server only advances dives whose level belongs to it.
                    if (dive.level().getServer() != event.getServer()) {
                        continue;
                    }

                    Mob guard = dive.guard();
                    LivingEntity target = dive.target();
                    if (guard.isAlive() && target.isAlive() && guard.level() == dive.level()
                            && target.level() == dive.level()) {
                        // Once tickDive sets the phase back to 0, the entry is dropped in the same
                        // pass.
                        tickDive(dive.level(), guard, target);
                        if (guard.getPersistentData().getInt("trnightmare_guard_dive") == 0) {
                            iterator.remove();
                        }
                    } else {
                        // Death or a level change ends the dive without setting a ready time, so
                        // it adds no cooldown.
                        guard.getPersistentData().putInt("trnightmare_guard_dive", 0);
                        iterator.remove();
                    }
                }

                return;
            }
        }
    }

    private static void tickDive(final ServerLevel level, final Mob guard, final LivingEntity target) {
        CompoundTag data = guard.getPersistentData();
        long now = level.getGameTime();
        int phase = data.getInt("trnightmare_guard_dive");
        // The fall distance is reset every tick so the drop after the rise does not build up fall
        // damage.
        guard.fallDistance = 0.0F;
        if (phase != 0) {
            // Pathfinding is stopped so navigation does not overwrite the velocity set below.
            guard.getNavigation().stop();
            // Ticks since the current phase began, measured from TAG_DIVE_AT.
            long age = now - data.getLong("trnightmare_guard_dive_at");
            if (phase == RISE) {
                // Horizontal drift toward the target at 0.12 per tick plus a fixed lift of 0.55;
                // when the target is almost straight above or below, the near-zero vector is
                // replaced by zero instead of normalized.
                Vec3 toward = target.position().subtract(guard.position()).multiply(1.0D, 0.0D, 1.0D);
                toward = toward.lengthSqr() < 1.0E-4D ? Vec3.ZERO : toward.normalize().scale(0.12D);
                guard.setDeltaMovement(toward.x, 0.55D, toward.z);
                // hurtMarked makes the server send the new velocity to clients.
                guard.hurtMarked = true;
                level.sendParticles(ParticleTypes.CLOUD, guard.getX(), guard.getY(), guard.getZ(), 2, 0.2D, 0.1D, 0.2D,
                        0.01D);
                // Switching to DIVE also resets TAG_DIVE_AT, so DIVE_TICKS counts from the dive's
                // own start.
                if (guard.getY() >= target.getY() + DIVE_HEIGHT || age >= RISE_TICKS) {
                    data.putInt("trnightmare_guard_dive", DIVE);
                    data.putLong("trnightmare_guard_dive_at", now);
                    level.playSound(null, guard.blockPosition(), SoundEvents.VEX_CHARGE, SoundSource.HOSTILE,
                            1.4F, 0.8F);
                }
            } else {
                // The dive aims from center to center at 1.35 blocks per tick, and skips the
                // update when the centers nearly coincide.
                Vec3 aim = target.getBoundingBox().getCenter().subtract(guard.getBoundingBox().getCenter());
                if (aim.lengthSqr() > 1.0E-4D) {
                    guard.setDeltaMovement(aim.normalize().scale(1.35D));
                    guard.hurtMarked = true;
                    guard.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
                }

                level.sendParticles(ParticleTypes.SWEEP_ATTACK, guard.getX(),
                        guard.getY() + guard.getBbHeight() * 0.5D, guard.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
                // Contact means the guard's box, grown by 0.6, overlaps the target's box.
                boolean reached = guard.getBoundingBox().inflate(0.6D).intersects(target.getBoundingBox());
                if (reached) {
                    LeaderJobWorkHelper.strike(level, guard, target, 6.0F);
                    // The extra hit deals half the guard's attack damage, for example 8 becomes 4,
                    // or 3 when the guard has no attack attribute.
                    double attack = guard.getAttribute(Attributes.ATTACK_DAMAGE) != null
                            ? guard.getAttributeValue(Attributes.ATTACK_DAMAGE)
                            : 6.0D;
                    // Invulnerability ticks are cleared so this second hit lands even though the
                    // target was just struck.
                    target.invulnerableTime = 0;
                    target.hurt(level.damageSources().mobAttack(guard), (float) (attack * 0.5D));
                    // Knockback is 0.8 along the aim direction plus 0.3 upward.
                    Vec3 push = aim.lengthSqr() < 1.0E-4D ? Vec3.ZERO : aim.normalize().scale(0.8D);
                    target.push(push.x, 0.3D, push.z);
                    target.hurtMarked = true;
                    level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                            SoundSource.HOSTILE, 1.4F, 0.7F);
                }

                // The dive ends on a hit, after 24 ticks, or on landing; the age > 3 grace keeps a
                // dive that starts near the ground from ending at once. The cooldown is then set
                // to now + 80, and velocity is cut to 30%.
                if (reached || age >= DIVE_TICKS || guard.onGround() && age > 3L) {
                    data.putInt("trnightmare_guard_dive", 0);
                    data.putLong("trnightmare_guard_dive_ready", now + DIVE_COOLDOWN);
                    guard.setDeltaMovement(guard.getDeltaMovement().scale(0.3D));
                }

            }
        }
    }

    static {
        DIVERS = TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "guard_divers"));
        FLIGHT = TagKey.create(SkillAPI.getSkillRegistryKey(),
                ResourceLocation.fromNamespaceAndPath("trnightmare", "guard_flight"));
        DIVES = new HashMap<>();
    }

    /**
     * Holds references to the level, guard and target captured when the dive started; onServerTick
     * checks each tick that these are still alive and in that level.
     */
    private static record Dive(ServerLevel level, Mob guard, LivingEntity target) {
        private Dive(final ServerLevel level, final Mob guard, final LivingEntity target) {
            this.level = level;
            this.guard = guard;
            this.target = target;
        }

        public ServerLevel level() {
            return this.level;
        }

        public Mob guard() {
            return this.guard;
        }

        public LivingEntity target() {
            return this.target;
        }
    }
}
