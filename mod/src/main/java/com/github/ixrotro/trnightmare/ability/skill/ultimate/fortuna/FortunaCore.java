/*
 * Runs the server-side upkeep for two Fortuna modes and the defensive hooks both share. The held
 * domain works through domainHeld, which must run once per hold tick. It stamps the game time into
 * persistent data, and domainActive treats the domain as live only while that stamp is fresh. Each
 * tick it charges energy, keeps the caster from rising or drifting, and pulses damage at hostiles
 * in range. The timed world is an entry in the static WORLDS map, keyed by caster UUID. It is
 * added by openWorld, then drained, swept and clamped each server tick by onServerTick, and torn
 * down through finish. onIncoming cancels dodgeable hits for anyone with either mode active.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.fortuna;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.FortunaSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.FortunaFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shared Fortuna machinery: the per-second drains, domain and world upkeep, the world's space
 * containment and the two defensive hooks ({@link #bypassesFate} for the world's EP rule, and the
 * incoming-damage hook that gives the domain its flat dodge chance and gives an active world a
 * teleport dodge).
 *
 * <p>A trapped foe is confined by a direct movement clamp: horizontally to the world's radius and
 * vertically below its ceiling. There is no floor clamp, so a falling foe lands normally.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FortunaCore {

    /**
     * Persistent-data key holding the game time of the latest domainHeld call; domainReleased
     * removes it.
     */
    private static final String PDATA_DOMAIN_TICK = "trnightmare.fortuna_domain_tick";
    /**
     * Fixed modifier id, so reopening a world replaces the sight bonus instead of stacking it, and
     * finish can remove it by id.
     */
    private static final ResourceLocation WORLD_SIGHT = ResourceLocation.fromNamespaceAndPath("trnightmare", "fortuna_world_sight");

    private static NightmareUltSkillConfig.Fortuna cfg() {
        return FortunaSkill.cfg();
    }

    public static boolean domainActive(LivingEntity caster) {
        long last = caster.getPersistentData().getLong(PDATA_DOMAIN_TICK);
        // A missing key reads as 0, so last > 0 means no domain yet. The stamp counts on its own
        // tick and the next: stamped at 500, it is active at 500 and 501 and inactive at 502.
        return last > 0 && caster.level().getGameTime() - last <= 1L;
    }

    public static boolean worldActive(LivingEntity caster) {
        // A world counts as active exactly while its entry is in WORLDS; onServerTick drops the
        // entry once the world ends.
        return WORLDS.containsKey(caster.getUUID());
    }

    /** True when {@code target} has an active world and its EP is at least the configured ratio of {@code attacker}'s EP. */
    public static boolean bypassesFate(LivingEntity target, LivingEntity attacker) {
        // Example with ratio 0.5: attacker EP 1000 and target EP 500 gives 500 >= 500, so this
        // returns true.
        return worldActive(target) && TensuraStorages.getExistenceFrom(target).getEP()
                >= TensuraStorages.getExistenceFrom(attacker).getEP() * cfg().worldFateEpRatio;
    }

    /**
     * Alliance is checked in both directions, so either side declaring the other allied exempts
     * it.
     */
    private static boolean hostile(LivingEntity caster, LivingEntity other) {
        return other != caster && other.isAlive() && !other.isSpectator()
                && !other.isAlliedTo(caster) && !caster.isAlliedTo(other);
    }

    /* ---------------------------------------------------------- domain of fortune */

    /** Drain, hover and periodic attacks while a domain is held. False to end. */
    public static boolean domainHeld(FortunaSkill skill, ManasSkillInstance instance, LivingEntity caster, int holdTicks) {
        NightmareUltSkillConfig.Fortuna c = cfg();
        // Energy is charged only every 20 hold ticks, at max magicule times the percent over 100.
        // With 2000 max and 1.5 percent that is 30 per second. Failing to pay ends the domain
        // here.
        if (holdTicks % 20 == 0
                && EnergyHelper.isOutOfEnergy(caster, 0, EnergyHelper.getMaxMagicule(caster) * c.domainDrainPercent / 100.0)) {
            domainReleased(caster);
            return false;
        }

        // Restamping every tick is what keeps domainActive true while the hold continues.
        caster.getPersistentData().putLong(PDATA_DOMAIN_TICK, caster.level().getGameTime());
        // Horizontal motion is removed and any upward speed becomes 0, so the caster can only hang
        // in place or sink. hurtMarked pushes the new velocity to the client.
        caster.setDeltaMovement(0, Math.min(0, caster.getDeltaMovement().y), 0);
        caster.hurtMarked = true;

        CompoundTag data = instance.getOrCreateTag();
        // Counts domain ticks in the instance tag, capped at worldDomainSeconds times 20.
        // markDirty fires only on every 100th counted tick, limiting syncs.
        int domainTicks = data.getInt("fortuna_domain_ticks");
        if (domainTicks < c.worldDomainSeconds * 20) {
            data.putInt("fortuna_domain_ticks", domainTicks + 1);
            if (domainTicks % 100 == 0) {
                instance.markDirty();
            }
        }
        // Grants one mastery point per 100 hold ticks; the holdTicks > 0 test skips the first
        // tick.
        if (holdTicks % 100 == 0 && holdTicks > 0) {
            instance.addMasteryPoint(caster);
        }

        if (holdTicks % 10 == 0) {
            FortunaFxPacket.send(caster, 0, caster.position(), Vec3.ZERO, (float) c.domainRadius, 25);
        }

        // Math.max keeps a zero or negative attack interval from causing a modulo by zero; an
        // interval of 1 attacks every tick.
        if (holdTicks % Math.max(1, c.domainAttackTicks) == 0) {
            Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
            // The inflated box is a cube, so the predicate narrows it to a sphere measured from
            // each victim's bounding-box centre.
            List<LivingEntity> close = caster.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(c.domainRadius),
                    e -> hostile(caster, e) && e.getBoundingBox().getCenter().distanceTo(center) <= c.domainRadius);
            for (LivingEntity victim : close) {
                DamageSource source = skill.createSource(instance, caster, TensuraDamageTypes.SPACE_ELEMENTAL, FortunaSkill.MODE_DOMAIN);
                float damage = TensuraDamageHelper.getMainWeaponDamage(caster, victim, source);
                // Clearing invulnerableTime lets every pulse land, even inside the victim's usual
                // hurt cooldown.
                victim.invulnerableTime = 0;
                victim.hurt(source, damage);
            }
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.5f);
        }
        return true;
    }

    public static void domainReleased(LivingEntity caster) {
        // Removing the stamp makes domainActive false at once, instead of one tick later.
        caster.getPersistentData().remove(PDATA_DOMAIN_TICK);
        FortunaFxPacket.send(caster, 1, caster.position(), Vec3.ZERO, 0, 0);
    }

    /* ---------------------------------------------------------- world of fate */

    public static boolean openWorld(ManasSkillInstance instance, LivingEntity caster) {
        NightmareUltSkillConfig.Fortuna c = cfg();
        // The opening cost is checked before any state changes, so a failed payment leaves no
        // world and no modifier.
        if (EnergyHelper.isOutOfEnergy(caster, 0, EnergyHelper.getMaxMagicule(caster) * c.worldOpenPercent / 100.0)) {
            return false;
        }
        // Lifetime is at least 20 ticks: worldSeconds 0 still yields a one-second world ending at
        // now + 20.
        int lifetime = Math.max(20, c.worldSeconds * 20);
        World world = new World(caster, caster.position(), c.worldRadius, c.worldHeight,
                caster.level().getGameTime() + lifetime);
        WORLDS.put(caster.getUUID(), world);

        AttributeInstance negate = caster.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate != null) {
            // Adds 100 to the caster's dodge-negate chance while the world stands; finish removes
            // it.
            negate.addOrReplacePermanentModifier(new AttributeModifier(WORLD_SIGHT, 100.0, AttributeModifier.Operation.ADD_VALUE));
        }

        // The first sweep traps foes already inside on the opening tick, before the periodic
        // sweeps start.
        sweep(world);
        FortunaFxPacket.send(caster, 2, world.center, Vec3.ZERO, (float) world.radius, lifetime);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.4f, 1.5f);
        return true;
    }

    public static void endWorld(LivingEntity caster) {
        // remove returns null when no world exists, so repeat calls do nothing.
        World world = WORLDS.remove(caster.getUUID());
        if (world != null) {
            finish(world);
        }
    }

    private static void finish(World world) {
        AttributeInstance negate = world.owner.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate != null) {
            negate.removeModifier(WORLD_SIGHT);
        }
        FortunaFxPacket.send(world.owner, 3, world.center, Vec3.ZERO, 0, 0);
    }

    private static void sweep(World world) {
        // The box is the radius plus one block horizontally and spans from 3 below the centre up
        // to the world height. The exact test is horizontal distance only.
        double hr = world.radius + 1;
        AABB zone = new AABB(world.center.x - hr, world.center.y - 3, world.center.z - hr,
                world.center.x + hr, world.center.y + world.height, world.center.z + hr);
        for (LivingEntity foe : world.level.getEntitiesOfClass(LivingEntity.class, zone, e -> hostile(world.owner, e))) {
            Vec3 rel = new Vec3(foe.getX() - world.center.x, 0, foe.getZ() - world.center.z);
            if (Vec3.ZERO.distanceTo(rel) <= world.radius) {
                // putIfAbsent keeps existing entries. A trapped foe is only dropped when it dies,
                // is removed or changes level, so walking out never frees it.
                world.trapped.putIfAbsent(foe.getUUID(), foe);
            }
        }
    }

    private static void contain(World world, LivingEntity entity) {
        double dx = entity.getX() - world.center.x;
        double dz = entity.getZ() - world.center.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The limit keeps the whole body inside: radius 10 and width 0.6 give 10 - 0.3 - 0.3 =
        // 9.4.
        double limit = world.radius - entity.getBbWidth() * 0.5 - 0.3;
        double ceilingY = world.center.y + world.height - entity.getBbHeight();

        double y = Math.min(entity.getY(), ceilingY); // clamp below the ceiling only; no floor clamp
        if (dist > limit || y != entity.getY()) {
            // Scaling the offset by limit / dist pulls the entity straight back toward the centre.
            // At distance 12 with limit 9.4, k is about 0.78, which lands it on the 9.4 circle.
            double k = dist > limit ? limit / dist : 1.0;
            // Zeroing velocity after the move stops leftover momentum from carrying the entity
            // straight back out.
            entity.teleportTo(world.center.x + dx * k, y, world.center.z + dz * k);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        }
    }

    /* ---------------------------------------------------------- ticking */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips the removeIf pass entirely when no world exists.
        if (WORLDS.isEmpty()) {
            return;
        }
        // removeIf over the values view deletes ended worlds from WORLDS directly, after finish
        // has cleaned up each one.
        WORLDS.values().removeIf(world -> {
            LivingEntity owner = world.owner;
            long now = world.level.getGameTime();
            // A world ends on its owner's death or removal, a change of level, or reaching its end
            // tick.
            boolean ended = !owner.isAlive() || owner.isRemoved() || owner.level() != world.level || now >= world.end;
            // Drain runs when game time is a multiple of 20, not a set time after opening, so the
            // first charge can come sooner than a full second.
            if (!ended && now % 20 == 0) {
                ended = EnergyHelper.isOutOfEnergy(owner, 0, EnergyHelper.getMaxMagicule(owner) * cfg().worldDrainPercent / 100.0);
            }
            if (ended) {
                finish(world);
                return true;
            }
            // Sweeps every 5 ticks to catch foes that enter after opening.
            if (now % 5 == 0) {
                sweep(world);
            }
            contain(world, owner);
            // Dead, removed or departed entities are pruned before clamping, so contain never
            // moves them.
            world.trapped.values().removeIf(e -> !e.isAlive() || e.isRemoved() || e.level() != world.level);
            world.trapped.values().forEach(e -> contain(world, e));
            return false;
        });
    }

    /* ---------------------------------------------------------- defence */

    private static boolean dodgeable(DamageSource source) {
        // Damage tagged to bypass invulnerability is never dodged.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile) {
            return true;
        }
        // Melee counts only when the attacker struck directly, meaning the direct and causing
        // entities are the same, with a player or mob attack type.
        return direct instanceof LivingEntity && direct == source.getEntity()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
    }

    /** The domain's flat dodge and the world's teleport dodge. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        // Registered at HIGHEST priority, so the cancel happens before lower-priority listeners
        // see the damage.
        boolean domain = domainActive(entity);
        boolean world = worldActive(entity);
        if (!domain && !world) {
            return;
        }
        if (!dodgeable(event.getSource())) {
            return;
        }

        // The domain's flat chance wins when both modes are active. Otherwise the world uses the
        // entity's own projectile or melee auto-dodge attribute. The chance is in percent, so 25
        // cancels when the roll falls below 25.
        double chance = domain ? cfg().domainDodge : entity.getAttributeValue(
                event.getSource().getDirectEntity() instanceof Projectile
                        ? TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE : TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (entity.getRandom().nextFloat() * 100 < chance) {
            event.setCanceled(true);
            // Only a world flickers the target away; a domain-only dodge just cancels.
            if (world) {
                flicker(entity);
            }
        } else if (event.getSource() instanceof TensuraDamageSource tds) {
            // the roll failed: flag the source as bypassing dodge
            tds.tensura$setDodgeBypass();
        }
    }

    private static void flicker(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 from = entity.position();
        // Tries up to 6 random points 2 to 4 blocks away at the same height. A point is rejected
        // if the moved box collides or the block below the feet is air.
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            double dist = 2.0 + entity.getRandom().nextDouble() * 2.0;
            Vec3 to = from.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            if (!level.noCollision(entity, entity.getBoundingBox().move(to.subtract(from)))) {
                continue;
            }
            BlockPos ground = BlockPos.containing(to.x, Mth.floor(to.y) - 1, to.z);
            if (level.getBlockState(ground).isAir()) {
                continue;
            }
            entity.teleportTo(to.x, to.y, to.z);
            entity.hurtMarked = true;
            // Effect 4 carries both ends of the jump for the client.
            FortunaFxPacket.send(entity, 4, from, to, 0, 8);
            return;
        }
        // no free spot found: play the effect in place
        FortunaFxPacket.send(entity, 4, from, from, 0, 8);
    }

    /**
     * One world per caster UUID, shared across the whole server, held in memory only and filled by
     * openWorld.
     */
    private static final Map<UUID, World> WORLDS = new HashMap<>();

    /**
     * A world's centre, radius, height and level are fixed when it opens. The stored level lets
     * onServerTick notice the owner changing dimension.
     */
    private static final class World {
        final LivingEntity owner;
        final Level level;
        final Vec3 center;
        final double radius;
        final double height;
        final long end;
        /**
         * LinkedHashMap keeps insertion order, so trapped foes are clamped in the order they were
         * caught.
         */
        final Map<UUID, LivingEntity> trapped = new LinkedHashMap<>();

        World(LivingEntity owner, Vec3 center, double radius, double height, long end) {
            this.owner = owner;
            this.level = owner.level();
            this.center = center;
            this.radius = radius;
            this.height = height;
            this.end = end;
        }
    }

    /**
     * Only static members exist, so instances are never needed.
     */
    private FortunaCore() {
    }
}
