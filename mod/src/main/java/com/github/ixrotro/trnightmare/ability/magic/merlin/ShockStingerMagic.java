/*
 * Strikes a chain of enemies with lightning. echo picks the first target, builds the chain
 * greedily with nearestTo, then walks it, sending one bolt FX packet per segment, applying damage,
 * and paralysing each target that the hurt call reports as hit. With no target at all, a single
 * bolt is drawn to the first obstacle along the cast direction and nothing is damaged.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shock Stinger — fulmine a catena: colpisce il bersaglio mirato (o il nemico più vicino al punto mirato),
 * poi salta sui nemici vicini paralizzandoli. La catena è calcolata lato server con colpi immediati,
 * con un fulmine FX per segmento. Senza bersagli, il fulmine va dritto fino all'ostacolo.
 */
public class ShockStingerMagic extends AbstractMerlinMagic {

    @Override
    protected double baseCost() {
        return cfg().shockMagiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().shockCooldown;
    }

    @Override
    protected double castRange() {
        return cfg().shockRange;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        castInstant(instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public void echo(ManasSkillInstance instance, MerlinCast cast) {
        ServerLevel level = (ServerLevel) cast.body().level();
        MerlinMagicConfig config = cfg();
        LivingEntity sl = cast.caster();

        // An aimed entity counts only if it is an enemy; aiming at an ally or at empty space falls
        // back to the nearest enemy within 3 blocks of the aim point.
        LivingEntity first = cast.aimed() instanceof LivingEntity l && MerlinMagicHelper.enemy(sl, l)
                ? l
                : nearestTo(level, sl, cast.aim(), 3.0, Set.of());
        Vec3 from = cast.origin();

        if (first == null) {
            // Without targets, the bolt ends where MerlinMagicHelper.beamEnd stops within
            // shockRange, and it is sent with index 0.
            Vec3 end = MerlinMagicHelper.beamEnd(level, cast.body(), from, cast.direction(), config.shockRange);
            MerlinMagicHelper.fx(level, from, new MerlinFxPacket(4, cast.body().getId(),
                    from, end, BOLT_LIFE, cast.power(), 0, level.getRandom().nextLong()));
            sound(level, end);
            return;
        }

        // The struck set stops the chain from revisiting targets; without it, two close enemies
        // would trade the bolt back and forth until maxTargets was reached.
        Set<LivingEntity> struck = new HashSet<>();
        List<LivingEntity> chain = new ArrayList<>();
        int maxTargets = Math.max(1, config.shockTargets);
        LivingEntity current = first;
        // With shockTargets 3, the chain holds A, then the enemy nearest A, B, then the enemy
        // nearest B other than A or B; it stops early if no enemy is within shockChainRange.
        while (current != null && chain.size() < maxTargets) {
            chain.add(current);
            struck.add(current);
            current = nearestTo(level, sl, current.getBoundingBox().getCenter(), config.shockChainRange, struck);
        }

        // shockStunTicks 40 at power 0.5 gives 20 ticks, with a minimum of 1.
        int stun = Math.max(1, (int) (config.shockStunTicks * cast.power()));
        for (int i = 0; i < chain.size(); i++) {
            LivingEntity hit = chain.get(i);
            Vec3 to = hit.getBoundingBox().getCenter();
            // Each segment carries its chain index and a fresh random seed.
            MerlinMagicHelper.fx(level, from, new MerlinFxPacket(4, cast.body().getId(),
                    from, to, BOLT_LIFE, cast.power(), i, level.getRandom().nextLong()));
            if (MerlinMagicHelper.hurt(this, instance, sl, hit, MerlinElement.LIGHTNING,
                    config.shockDamage * cast.power(), 0.5f)) {
                hit.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        stun, 0, false, false, true), sl);
            }
            // The next bolt starts from this target's centre, so the FX draws a connected zigzag.
            from = to;
        }
        // The sound plays once, at the first target's feet, not at every link.
        sound(level, first.position());
    }

    private static void sound(ServerLevel level, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2f, 1.7f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS,
                0.5f, 1.9f);
    }

    /** Nemico più vicino a {@code at} (non già colpito), entro {@code range}; null se nessuno. */
    private static LivingEntity nearestTo(ServerLevel level, LivingEntity sl, Vec3 at, double range,
                                          Set<LivingEntity> skip) {
        LivingEntity best = null;
        // The search box is a cube with sides of twice the range, and starting bestDist at range
        // squared limits matches to a sphere. Because the test uses <=, a later entity wins ties.
        double bestDist = range * range;
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(range),
                e -> MerlinMagicHelper.enemy(sl, e) && !skip.contains(e))) {
            double d = other.getBoundingBox().getCenter().distanceToSqr(at);
            if (d <= bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    /**
     * Passed unchanged to every bolt packet in this file.
     */
    public static final int BOLT_LIFE = 10;
}
