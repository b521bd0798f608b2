/*
 * Charges a beam while the key is held and fires it on release, all on the server. Release picks a
 * target (the look-lock helper first, else a mob's own target within range), traces from the hand
 * position to the first block, then either cuts the beam at that target or sweeps the beam for the
 * nearest entity in it. The hit takes three damage types in a row and is set alight, then one FX
 * packet and sounds mark the shot. The hand position and the chant effect come from
 * NapalmBurstMagic.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire;

import com.github.ixrotro.trnightmare.feature.cosmetic.SpellCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.SpellBeamFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Nuclear Cannon — a single beam of flame from the caster's hand toward the
 * locked target, or along the look vector. Hits the locked target, otherwise
 * the nearest living entity along the beam, with nuclear, heat wave and
 * generic magic damage.
 */
public class NuclearCannonMagic extends Magic {
    /** Fixed 5s (100 tick) charge. */
    private static final int CAST_TICKS = 100;
    /** Magicule cost per cast. */
    private static final double MAGICULE_COST = 750_000.0;

    /**
     * Each amount goes through hurt, which resets invulnerableTime, so all three land in the same
     * tick.
     */
    private static final float NUCLEAR_DAMAGE = 150.0F;
    private static final float HEAT_DAMAGE = 350.0F;
    private static final float MAGIC_DAMAGE = 300.0F;
    /**
     * Serves both as the lock-on reach and as the beam length when no block is hit.
     */
    private static final double RANGE = 48.0;
    /**
     * Used as the lock-on tolerance and as the sweep width: a candidate counts when its center is
     * within this plus half its width of the beam, so 1.8 for a 0.6-wide entity.
     */
    private static final double HIT_RADIUS = 1.5;
    /**
     * Players within this distance of the beam origin receive the FX packet.
     */
    private static final double FX_RANGE = 160.0;

    public NuclearCannonMagic() {
        super(MagicType.ASPECTUAL);
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false; // fixed long charge
    }

    public int getDefaultCastTime() {
        return CAST_TICKS;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The casting visual is applied only on the server; the client returns true on the next
        // line without doing anything else.
        if (!entity.level().isClientSide()) {
            applyCastingVisual(instance, entity, heldTicks, mode);
        }

        if (entity.level().isClientSide()) return true;

        // Checked only on the first held tick, so a block during the charge does not cancel it.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;

        int castTime = getCastingTime(instance, entity);
        // Until ready the amplifier is the cast time in whole seconds, e.g. 100 ticks gives 5,
        // floored at 1 for casts under 20 ticks; CHANT_READY replaces it once charged.
        NapalmBurstMagic.chant(entity, NightmareMobEffects.CANNON_CHANT,
                heldTicks >= castTime ? NapalmBurstMagic.CHANT_READY : Math.max(1, castTime / 20));

        // Equality makes the ready sounds play once, on the exact tick the charge completes.
        if (heldTicks == castTime) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2F, 0.8F);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.0F, 1.3F);
        }
        // Pitch climbs with the charge: 0.6 at tick 0, 1.1 at tick 100.
        if (heldTicks % 20 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BLAZE_BURN, SoundSource.PLAYERS, 1.0F, 0.6F + heldTicks / 200.0F);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Removed before the checks below, so an early or failed release still clears the chant.
        entity.removeEffect(NightmareMobEffects.CANNON_CHANT);

        // A release before the charge completes fires nothing.
        if (heldTicks < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, RANGE, HIT_RADIUS, true, true, true);
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= RANGE) {
            target = mob.getTarget();
        }

        // Fire from the hand (dragon mouth or humanoid guess), not the eye.
        Vec3 origin = NapalmBurstMagic.hand(entity, 1.0F);
        // Kept unit length because it is scaled by distances and used in the dot-product
        // projection of the sweep.
        Vec3 aim = target != null ? target.getBoundingBox().getCenter().subtract(origin).normalize()
                : entity.getLookAngle().normalize();

        BlockHitResult block = level.clip(new ClipContext(origin, origin.add(aim.scale(RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 end = block.getType() == HitResult.Type.MISS ? origin.add(aim.scale(RANGE)) : block.getLocation();

        if (target != null) {
            double toTarget = target.getBoundingBox().getCenter().distanceTo(origin);
            // When the target is nearer than the block hit, the beam is cut at the target;
            // otherwise the target is dropped and the sweep below decides the hit.
            if (toTarget < origin.distanceTo(end)) end = origin.add(aim.scale(toTarget));
            else target = null;
        }

        LivingEntity hit = target;
        if (hit == null) {
            // Nobody locked — sweep for what stands in the beam path.
            double length = origin.distanceTo(end);
            // best holds the smallest distance along the beam so far, so the candidate nearest the
            // origin wins.
            double best = Double.MAX_VALUE;
            // The extra block of padding keeps entities near the segment ends inside the query
            // box.
            AABB box = new AABB(origin, end).inflate(HIT_RADIUS + 1.0);
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != entity && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(entity))) {
                Vec3 center = candidate.getBoundingBox().getCenter();
                // Clamping to the segment makes points behind the origin or past the end measure
                // to the nearest endpoint; e.g. candidates at 10 and 20 along both in reach, 10
                // wins.
                double along = Mth.clamp(center.subtract(origin).dot(aim), 0.0, length);
                if (along < best && origin.add(aim.scale(along)).distanceTo(center)
                        <= HIT_RADIUS + candidate.getBbWidth() * 0.5) {
                    best = along;
                    hit = candidate;
                }
            }
            // The beam is shortened to the point beside the chosen entity.
            if (hit != null) end = origin.add(aim.scale(best));
        }
        if (hit != null) {
            // Applied in order nuclear, heat wave, magic; each later hit is skipped if an earlier
            // one killed the target.
            hurt(hit, source(level, entity, NightmareDamageTypes.NUCLEAR, instance, mode), NUCLEAR_DAMAGE);
            hurt(hit, source(level, entity, TensuraDamageTypes.HEAT_WAVE, instance, mode), HEAT_DAMAGE);
            hurt(hit, createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode), MAGIC_DAMAGE);
            // Only a survivor is set on fire.
            if (hit.isAlive()) hit.igniteForSeconds(5.0F);
        }

        // The random long goes to clients with the endpoints and cosmetic choice.
        PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, FX_RANGE,
                new SpellBeamFxPacket(0, origin, end, 1.0F,
                        SpellCosmetics.get(entity, SpellCosmetics.Spell.NUCLEAR_CANNON),
                        entity.getRandom().nextLong()));

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0F, 0.7F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 2.5F, 0.5F);

        instance.addMasteryPoint(entity);
    }

    /**
     * Attaches the casting instance and mode whenever the source is a TensuraDamageSource; other
     * sources are returned unchanged.
     */
    private static DamageSource source(ServerLevel level, LivingEntity owner, ResourceKey<DamageType> type,
                                       ManasSkillInstance instance, int mode) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, type, owner);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
        }
        return source;
    }

    /**
     * Skips dead targets and clears the hurt cooldown first, so consecutive calls in one tick each
     * deal damage.
     */
    private static void hurt(LivingEntity target, DamageSource source, float amount) {
        if (!target.isAlive()) return;
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }
}
