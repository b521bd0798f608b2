package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinProjectionEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dati di un'incantazione: chi la lancia, dove nasce e verso cosa mira.
 * {@code caster} regge e paga la magia; {@code body} è dove nasce l'effetto (di solito lo stesso, o
 * una proiezione). {@code power} è il moltiplicatore di potenza.
 */
public record MerlinCast(LivingEntity caster, LivingEntity body, Vec3 origin, Vec3 aim, @Nullable Entity aimed,
                         float power, boolean free) {

    /**
     * Incantazione base: {@code body == caster}, origine dalla mano, aim via raggio
     * (si aggancia l'entità viva mirata, se presente).
     */
    public static MerlinCast of(LivingEntity caster, double range, float power, boolean free) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 reach = eye.add(look.scale(range));

        HitResult block = caster.level().clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A missed clip ends at full reach. Otherwise the entity search below stops at the block,
        // so nothing behind a wall can be aimed at.
        Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();

        // The search box is the eye-to-end segment grown by 1 block, and each candidate box is
        // grown by 0.3. Spectators, dead entities and projections are never picked.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(caster.level(), caster, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity l && l.isAlive() && !e.isSpectator()
                        && !(e instanceof MerlinProjectionEntity),
                0.3f);
        Entity aimed = entity == null ? null : entity.getEntity();
        // The aim is the centre of the hit entity's bounding box, not the point where the ray
        // touched it.
        Vec3 aim = aimed == null ? end : aimed.getBoundingBox().getCenter();

        return new MerlinCast(caster, caster, NapalmBurstMagic.hand(caster, 1.0f), aim, aimed, power, free);
    }

    /** Versione da proiezione di questa incantazione: stesso aim, nasce dal {@code body} dato, gratuita. */
    public MerlinCast from(LivingEntity newBody, float scale) {
        // Projection casts are always free, and power multiplies; for example, power 1.0 with
        // scale 0.5 gives 0.5.
        return new MerlinCast(caster, newBody, NapalmBurstMagic.hand(newBody, 1.0f), aim, aimed, power * scale, true);
    }

    /** Copia col potere ridimensionato. */
    public MerlinCast scaled(float scale) {
        return new MerlinCast(caster, body, origin, aim, aimed, power * scale, free);
    }

    /** Direzione di lancio dall'origine verso il punto mirato. */
    public Vec3 direction() {
        Vec3 dir = aim.subtract(origin);
        // If aim and origin are under 0.001 blocks apart (1e-6 is the squared length), normalizing
        // would be meaningless, so the body's look vector is used instead.
        return dir.lengthSqr() < 1.0e-6 ? body.getLookAngle() : dir.normalize();
    }

    /** Entità sotto il mirino, oppure null. */
    public @Nullable Entity aimed() {
        return aimed;
    }
}
