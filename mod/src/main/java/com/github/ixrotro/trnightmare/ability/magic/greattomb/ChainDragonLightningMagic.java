/*
 * Casts a chained lightning spell through the base class's hold-and-release flow: release is
 * refused with a message unless an enemy is aimed at within range, and the cast then strikes that
 * enemy and hops to further enemies one at a time. Each hop runs in jump, which strikes its
 * target, finds the nearest enemy near it that has not yet been hit, and schedules the next hop
 * after a delay with reduced damage. One set of struck UUIDs is shared by all hops of a cast, so
 * no entity is hit twice in the same chain.
 */
package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Great Tomb — Chain Dragon Lightning. A bolt to the aimed target that then arcs to further enemies
 *  in range, with damage dropping each hop. Tuning on {@link NightmareGreatTombMagicConfig#ChainDragonLightning}. */
public class ChainDragonLightningMagic extends AbstractGreatTombMagic {
    public ChainDragonLightningMagic() {
        super("chain_dragon_lightning", AspectualMagic.AspectualType.LIGHTNING);
    }

    private static NightmareGreatTombMagicConfig.ChainDragonLightning cfg() {
        return config().ChainDragonLightning;
    }

    /**
     * Cast length comes straight from the config; the base class may shorten it when the staff is
     * held.
     */
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int magicCount) {
        return cfg().magiculeCost;
    }

    @Override
    protected MagicCircleVariant circleVariant() {
        return MagicCircleVariant.LIGHTNING;
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        // Only checks that an aimed enemy exists; cast looks the target up again rather than
        // reusing this result.
        if (MiscSpellTargets.aimedEnemy(caster, cfg().range) != null) return true;
        fail(caster, "trnightmare.magic.great_tomb.no_target");
        return false;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        NightmareGreatTombMagicConfig.ChainDragonLightning c = cfg();
        LivingEntity first = MiscSpellTargets.aimedEnemy(caster, c.range);
        // The cooldown is set before the null check, so a cast that finds no target here still
        // spends it.
        instance.setCoolDown(c.cooldown, magicCount);
        caster.swing(InteractionHand.MAIN_HAND, true);
        if (first == null) return;
        DamageSource source = this.createSource(instance, caster, TensuraDamageTypes.LIGHTNING_ELEMENTAL, magicCount);
        // The first bolt starts 0.8 blocks ahead of the eyes along the look direction and 0.3
        // lower; later hops start from the previous target's centre.
        Vec3 origin = caster.getEyePosition().add(caster.getLookAngle().scale(0.8)).add(0.0, -0.3, 0.0);
        // A fresh set per cast keeps separate casts from blocking each other's targets; maxTargets
        // below 1 still gives one strike.
        jump(level, caster, source, origin, first, c.damage, Math.max(1, c.maxTargets), new HashSet<>(), caster.getRandom().nextLong(), c);
    }

    /** One lightning leap: strike {@code target}, then — if hops remain — schedule a jump to the nearest
     *  fresh enemy. Recursion via delayed tasks keeps the chain visibly unfolding across ticks. */
    private static void jump(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 from, LivingEntity target, float damage, int remaining, Set<UUID> struck, long seed, NightmareGreatTombMagicConfig.ChainDragonLightning c) {
        struck.add(target.getUUID());
        Vec3 at = target.getBoundingBox().getCenter();
        // The seed is offset by the remaining hop count so each hop gets a different value from
        // the single random seed.
        GreatTomb.fx(level, at, new GreatTombFxPacket(0, caster.getId(), target.getId(), from, at, 0, 1.0f, seed + remaining * 7919L));
        // Pitch rises 0.05 per hop: with maxTargets 5, the first strike plays at 1.0 and the fifth
        // at 1.2.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 1.0f, 1.0f + (c.maxTargets - remaining) * 0.05f);
        GreatTomb.strike(target, source, damage);
        // remaining counts strikes left including this one, so a chain makes at most maxTargets
        // strikes.
        if (remaining <= 1) return;
        double jumpRange = Math.max(1.0, c.jumpRange);
        // The box is square, so the distanceTo check trims it to a sphere; line of sight is taken
        // from the current target, and the closest candidate by squared distance is chosen.
        LivingEntity next = level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(jumpRange), e -> DarknessMagic.enemy(caster, e) && !struck.contains(e.getUUID()) && e.distanceTo(target) <= jumpRange && target.hasLineOfSight(e)).stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(target))).orElse(null);
        if (next == null) return;
        // With damage 20 and damageLossPerJump 0.25, hops deal 20, 15, 11.25; a loss of 1 or more
        // makes later hops deal 0.
        float nextDamage = damage * (float) Math.max(0.0, 1.0 - c.damageLossPerJump);
        GreatTomb.schedule(Math.max(1, c.jumpDelay), () -> {
            // The target may die or change level during the delay; in that case the chain just
            // ends.
            if (next.isAlive() && next.level() == level) jump(level, caster, source, at, next, nextDamage, remaining - 1, struck, seed, c);
        });
    }
}
