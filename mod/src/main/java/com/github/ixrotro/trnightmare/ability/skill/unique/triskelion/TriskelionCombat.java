/*
 * Runs the Triskelion skill's server-side combat effects: timed sanctuary domes, a mercy that
 * stops an ally's death, and a short shield afterwards. It also cuts the damage dealt by unholy
 * attackers that a dome has marked. State lives in three static collections: the active dome list,
 * plus two maps from entity UUID to an inclusive expiry game time (shields and weakened
 * attackers). openSanctuary adds domes and the server tick drives them, filling the weakened map;
 * every 100 ticks the tick also prunes expired map entries. The damage and death handlers only
 * read those maps, save writes the shield map, and a server stop clears all three. goddessEyes
 * keeps no state and only sends markers to one player.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.triskelion;

import com.github.ixrotro.trnightmare.config.ability.skill.TriskelionConfig;
import com.github.ixrotro.trnightmare.network.play2client.TriskelionFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class TriskelionCombat {

    /**
     * One active dome. start and end are game-time ticks of its own level. slowed maps a
     * projectile's entity id to the speed cap fixed the first time the dome sees it, so the
     * slowdown does not compound every tick; entries live as long as the dome.
     */
    private static final class Sanctuary {
        final ServerLevel level;
        final LivingEntity owner;
        final Vec3 center;
        final double radius;
        final double power;
        final long start;
        final long end;
        final Map<Integer, Double> slowed = new HashMap<>();

        Sanctuary(ServerLevel level, LivingEntity owner, Vec3 center, double radius, double power, long start, long end) {
            this.level = level;
            this.owner = owner;
            this.center = center;
            this.radius = radius;
            this.power = power;
            this.start = start;
            this.end = end;
        }
    }

    private static final List<Sanctuary> SANCTUARIES = new ArrayList<>();
    /**
     * Inclusive expiry game time per saved entity; while current, both incoming damage and death
     * are cancelled. Written only by save.
     */
    private static final Map<UUID, Long> SHELLS = new HashMap<>();
    /**
     * Inclusive expiry game time per marked attacker; while current, damage that entity deals is
     * cut. Refreshed by each sanctuary pulse.
     */
    private static final Map<UUID, Long> WEAKENED = new HashMap<>();

    private TriskelionCombat() {}

    public static void openSanctuary(ServerLevel level, LivingEntity owner, Vec3 center, double power) {
        TriskelionConfig.SanctuarySettings cfg = TriskelionConfig.get().sanctuary;
        // Config seconds are clamped to at least 1 before converting to ticks, so a configured 0
        // still gives a 20-tick dome; the radius is clamped to at least 1 block.
        int ticks = Math.max(1, cfg.seconds) * 20;
        double radius = Math.max(1.0, cfg.radius);
        long now = level.getGameTime();
        SANCTUARIES.add(new Sanctuary(level, owner, center, radius, power, now, now + ticks));
        TriskelionFxPacket.send(level, owner.getId(), owner.getId(), 3, ticks,
                center, center, (float) radius, (float) power);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.2F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.6F, 0.8F);
    }

    /**
     * Marks every living mob within markRange whose target is this player, sending 1.0 as the last
     * packet value. It then marks the entity under the crosshair within focusRange with 0.0,
     * unless that entity is a mob already marked as a hunter, so no entity gets two markers.
     * Packets go only to this player.
     */
    public static void goddessEyes(ServerPlayer player) {
        TriskelionConfig.GoddessEyesSettings cfg = TriskelionConfig.get().goddessEyes;
        double range = Math.max(1.0, cfg.markRange);
        List<Mob> hunters = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(range),
                m -> m.isAlive() && m.getTarget() == player);
        for (Mob mob : hunters) {
            TriskelionFxPacket.sendTo(player, player.getId(), mob.getId(), 6, 14,
                    mob.position(), mob.getBbHeight(), 1.0F);
        }
        LivingEntity focus = ObjectSelectionHelper.getTargetingEntity(player, Math.max(1.0, cfg.focusRange), false);
        if (focus != null && !(focus instanceof Mob mob && hunters.contains(mob))) {
            TriskelionFxPacket.sendTo(player, player.getId(), focus.getId(), 6, 14,
                    focus.position(), focus.getBbHeight(), 0.0F);
        }
    }

    /**
     * HIGH priority runs this before normal-priority listeners, and an event that is already
     * cancelled is left alone. An active shield simply cancels the death and leaves 1 health,
     * without using a mercy charge.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        if (event.isCanceled()) return;
        if (!(dying.level() instanceof ServerLevel level)) return;

        Long shell = SHELLS.get(dying.getUUID());
        if (shell != null && shell >= level.getGameTime()) {
            event.setCanceled(true);
            dying.setHealth(1.0F);
            return;
        }

        TriskelionConfig.MercySettings cfg = TriskelionConfig.get().mercy;
        double range = Math.max(1.0, cfg.range);
        // The box search is only a broad filter; distanceTo then enforces the true range. The loop
        // returns after the first holder that qualifies, so one death triggers at most one save
        // and one cooldown. The dying player can be its own holder.
        for (Player holder : level.getEntitiesOfClass(Player.class, dying.getBoundingBox().inflate(range))) {
            // A dead holder can only save itself
            if (holder != dying && !holder.isAlive()) continue;
            if (holder.distanceTo(dying) > range) continue;
            ManasSkillInstance instance = TriskelionGrace.instance(holder);
            if (instance == null) continue;
            CompoundTag tag = instance.getOrCreateTag();
            // A holder qualifies only if the skill's tag has the mercy flag set, its cooldown slot
            // 3 is idle, and ally accepts the dying entity (always true for the holder itself).
            if (!tag.getBoolean("triskelionMercyArmed")) continue;
            if (instance.onCoolDown(3)) continue;
            if (!TriskelionGrace.ally(holder, dying)) continue;
            event.setCanceled(true);
            save(level, holder, instance, dying, cfg);
            return;
        }
    }

    /**
     * Leaves the saved entity at 1 health with at least 20 ticks of invulnerability. Spiritual
     * health is raised only when it is at or below 1, to the larger of 1 and 5% of its maximum;
     * for example, a maximum of 200 gives 10.
     */
    private static void save(ServerLevel level, Player holder, ManasSkillInstance instance, LivingEntity saved,
                             TriskelionConfig.MercySettings cfg) {
        int shellTicks = Math.max(1, cfg.shellTicks);
        saved.setHealth(1.0F);
        saved.invulnerableTime = Math.max(saved.invulnerableTime, 20);
        if (saved.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH) != null) {
            IExistence existence = TensuraStorages.getExistenceFrom(saved);
            if (existence != null && existence.getSpiritualHealth() <= 1.0) {
                existence.setSpiritualHealth(Math.max(1.0,
                        saved.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.05));
                existence.markDirty();
            }
        }
        // From here until now + shellTicks, onIncomingDamage cancels all damage to this entity and
        // onDeath cancels its death.
        SHELLS.put(saved.getUUID(), level.getGameTime() + shellTicks);
        // The configured cooldown is clamped to non-negative and put on the same slot 3 that
        // onDeath checks, which keeps the holder from chaining saves.
        instance.setCoolDown(Math.max(0, cfg.cooldownSeconds), 3);
        instance.markDirty();
        TriskelionFxPacket.send(level, holder.getId(), saved.getId(), 4, shellTicks,
                saved.position(), holder.position(), Math.max(saved.getBbWidth(), saved.getBbHeight() * 0.6F), 1.0F);
        level.playSound(null, saved.getX(), saved.getY(), saved.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9F, 1.4F);
        level.playSound(null, saved.getX(), saved.getY(), saved.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 1.8F);
        holder.displayClientMessage(Component.translatable("trnightmare.triskelion.mercy.saved", saved.getDisplayName())
                .withStyle(ChatFormatting.GOLD), true);
        if (saved instanceof Player other && other != holder) {
            other.displayClientMessage(Component.translatable("trnightmare.triskelion.mercy.spared", holder.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * HIGH priority applies the shield cancel and damage cut before normal-priority listeners. The
     * isEmpty checks skip the UUID lookups when no shields or marks exist.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        long now = victim.level().getGameTime();

        if (!SHELLS.isEmpty()) {
            Long shell = SHELLS.get(victim.getUUID());
            if (shell != null && shell >= now) {
                event.setCanceled(true);
                return;
            }
        }

        // getEntity is the responsible entity rather than the direct one, so arrows and other
        // projectiles from a marked shooter are reduced too.
        if (!WEAKENED.isEmpty() && event.getSource().getEntity() instanceof LivingEntity attacker) {
            Long until = WEAKENED.get(attacker.getUUID());
            if (until != null && until >= now) {
                // The cut is clamped to [0, 0.95], so at least 5% of the damage always gets
                // through. For example, a cut of 0.4 turns 10 damage into 6.
                double cut = Math.min(0.95, Math.max(0.0, TriskelionConfig.get().sanctuary.unholyDamageCut));
                event.setAmount((float) (event.getAmount() * (1.0 - cut)));
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickSanctuaries();
        // Every 100 server ticks, drops entries whose expiry is before the overworld's game time.
        // Between prunes, stale entries are harmless because the handlers compare expiry against
        // the current time themselves.
        if (event.getServer().getTickCount() % 100 == 0) {
            long now = event.getServer().overworld().getGameTime();
            SHELLS.values().removeIf(until -> until < now);
            WEAKENED.values().removeIf(until -> until < now);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        SANCTUARIES.clear();
        SHELLS.clear();
        WEAKENED.clear();
    }

    /**
     * Compares squared distances, which avoids a square root; a point exactly on the surface
     * counts as inside.
     */
    private static boolean inside(Sanctuary dome, Vec3 point) {
        return point.distanceToSqr(dome.center) <= dome.radius * dome.radius;
    }

    /**
     * Ends a dome when its end tick is reached or its owner is removed, using the iterator's
     * remove so the list can change during the loop. Projectile slowing runs every tick, but
     * healing and marking run only on whole seconds from the start; a dome started at tick 1000
     * pulses at 1000, 1020, 1040 and so on.
     */
    private static void tickSanctuaries() {
        if (SANCTUARIES.isEmpty()) return;
        TriskelionConfig.SanctuarySettings cfg = TriskelionConfig.get().sanctuary;
        Iterator<Sanctuary> it = SANCTUARIES.iterator();
        while (it.hasNext()) {
            Sanctuary dome = it.next();
            long now = dome.level.getGameTime();
            if (now >= dome.end || dome.owner.isRemoved()) {
                dome.level.playSound(null, dome.center.x, dome.center.y, dome.center.z,
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.6F, 1.2F);
                it.remove();
                continue;
            }
            // A cube of side 2r around the center serves as the broad entity query, and inside()
            // then trims it to the sphere.
            AABB box = AABB.ofSize(dome.center, dome.radius * 2.0, dome.radius * 2.0, dome.radius * 2.0);

            slowProjectiles(dome, box, cfg);

            if ((now - dome.start) % 20L != 0L) continue;

            // Living entities are tested by the center of their bounding box. Allies, the owner
            // included, regain healShare·power of their maximum health and spiritualShare·power of
            // their spirit. Non-allies that count as unholy get 30 ticks of weakness and slowness
            // instead.
            for (LivingEntity living : dome.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && inside(dome, e.getBoundingBox().getCenter()))) {
                if (TriskelionGrace.ally(dome.owner, living)) {
                    TriskelionGrace.heal(living, cfg.healShare * dome.power);
                    TriskelionGrace.restoreSpirit(living, cfg.spiritualShare * dome.power);
                } else if (TriskelionGrace.unholy(living)) {
                    living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30,
                            Math.max(0, cfg.weaknessAmplifier), false, true, true), dome.owner);
                    living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30,
                            Math.max(0, cfg.slownessAmplifier), false, true, true), dome.owner);
                    // Each mark lasts 25 ticks, which is longer than the 20-tick pulse. It
                    // therefore never lapses while the entity stays inside, and it expires within
                    // 25 ticks of leaving.
                    WEAKENED.put(living.getUUID(), now + 25L);
                }
            }
        }
    }

    /**
     * The factor is clamped to [0, 1]. Projectiles shot by the owner or its allies pass untouched.
     * The query box is widened by 2 blocks, but inside() still checks the projectile's position
     * against the sphere.
     */
    private static void slowProjectiles(Sanctuary dome, AABB box, TriskelionConfig.SanctuarySettings cfg) {
        double factor = Math.max(0.0, Math.min(1.0, cfg.projectileSlow));
        for (Projectile projectile : dome.level.getEntitiesOfClass(Projectile.class, box.inflate(2.0),
                p -> p.isAlive() && inside(dome, p.position()))) {
            Entity shooter = projectile.getOwner();
            if (shooter == dome.owner) continue;
            if (shooter instanceof LivingEntity living && TriskelionGrace.ally(dome.owner, living)) continue;
            Vec3 motion = projectile.getDeltaMovement();
            double speed = motion.length();
            // The cap is fixed at first sight as entry speed × factor. For example, a projectile
            // entering at 2.0 with a factor of 0.3 is capped at 0.6, and any later speed-up is
            // scaled back down to 0.6.
            Double cap = dome.slowed.get(projectile.getId());
            if (cap == null) {
                cap = speed * factor;
                dome.slowed.put(projectile.getId(), cap);
            }
            // The 1.0E-4 floor keeps the rescale away from dividing by a near-zero speed.
            // hurtMarked makes the server send the new velocity to clients.
            if (speed > cap && speed > 1.0E-4) {
                projectile.setDeltaMovement(motion.scale(cap / speed));
                projectile.hurtMarked = true;
            }
        }
    }
}
