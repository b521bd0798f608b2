/*
 * Charges a flame spell while the skill is held, then on release spends part of the caster's
 * health and queues one pending flame in the static FLAMES list, aimed at a point fixed at that
 * moment. Nothing explodes on release. Only tickAll detonates flames, once the level's game time
 * reaches each flame's landing time, so tickAll must be called every server tick. A detonation
 * damages and ignites nearby non-allied entities. The fireball form also knocks them back, and the
 * burst form can break and ignite blocks through TrueDragonGrief.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.FireSpiritFxPacket;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lord-grade flame spell. BRILLIANT FLAME.
 *
 * <p>Hold to charge, then release: a share of the caster's current health is
 * sacrificed and a flame is launched at the looked-at target (or along the look
 * line). Releasing while sneaking throws a FIREBALL that knocks victims back;
 * otherwise the flame lands as a BURST that can also break and ignite blocks
 * when {@link TrueDragonGrief} allows it.
 */
public class BrilliantFlameMagic extends SpiritualMagic {
    /**
     * Speeds are used only to turn distance into travel ticks in release; no entity actually
     * moves.
     */
    private static final double BURST_SPEED = 1.4;       // blocks per tick
    private static final double FIREBALL_SPEED = 2.0;    // blocks per tick
    /**
     * Blocks whose explosion resistance is at or above this value are never destroyed by a burst.
     */
    private static final float BLAST_PROOF = 1200f;

    /**
     * Shared by every instance and every server; entries leave only through tickAll, once they
     * have landed.
     */
    private static final List<Flame> FLAMES = new ArrayList<>();

    /**
     * lands is an absolute game time of level, and damage is fixed at release, so later health or
     * config changes do not affect a flame already in flight.
     */
    private record Flame(ServerLevel level, LivingEntity caster, ManasSkillInstance instance,
                         DamageSource source, float damage, Vec3 impact, boolean burst, long lands) {}

    public BrilliantFlameMagic() {
        super(Element.FLAME, SpiritLevel.LORD);
    }

    private static NightmareFireMagicConfig.BrilliantFlame cfg() {
        return ConfigRegistry.getConfig(NightmareFireMagicConfig.class).BrilliantFlame;
    }

    // shared placeholder icon
    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // Converts the configured seconds into ticks at 20 per second, e.g. 3 becomes 60.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // The blocked check runs only on the first held tick, so a cast that has started is not
        // cut off by it later.
        if (ticksHeld == 0 && isCastingBlocked(instance, entity)) return false;
        // On the client the hold simply continues; charging, release and cost are handled on the
        // server only.
        if (!(entity.level() instanceof ServerLevel level)) return true;

        int castTicks = getCastingTime(instance, entity);
        // Shifts the circle from eye level down to three quarters of the body height.
        Vec3 offset = new Vec3(0, entity.getBbHeight() * (3f / 4f) - entity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(2.5f, 25, MagicCircleVariant.FLAME, entity,
                instance.getOrCreateTag(), 0.5f, offset, instance, mode,
                Pair.of(0d, getMagiculeCost(entity, instance, mode)));
        // Keeps channeling below castTicks; the first tick at or past it releases once and returns
        // false to end the hold.
        if (ticksHeld < castTicks) {
            applyCastingVisual(instance, entity, ticksHeld, mode);
            // Max(1, …) guards against dividing by zero when the cast time is 0.
            if (ticksHeld % 4 == 0)
                FireSpiritFxPacket.send(level, entity.position(), new FireSpiritFxPacket(
                        0, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO,
                        0, (float) ticksHeld / Math.max(1, castTicks), entity.getId()));
            // Pitch climbs over the charge, e.g. castTicks 60 at tick 40 gives 0.6 + 40/120 ≈
            // 0.93.
            if (ticksHeld % 20 == 0)
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.SPIRIT_FLAME_AMBIENT.get(), SoundSource.PLAYERS,
                        1f, 0.6f + (float) ticksHeld / Math.max(1, castTicks * 2));
            return true; // keep channeling
        }
        // released: fireball while sneaking, burst otherwise
        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode))
            release(level, entity, instance, mode, entity.isShiftKeyDown());
        // The hold ends even when release was skipped for lack of energy.
        return false;
    }

    private void release(ServerLevel level, LivingEntity entity, ManasSkillInstance instance,
                         int mode, boolean fireball) {
        NightmareFireMagicConfig.BrilliantFlame cfg = cfg();
        // a share of current health is sacrificed as fuel
        float hpSpent = (float) (entity.getHealth() * cfg.healthShare);
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, mode);
        // Clearing hit immunity lets the self-damage apply even if the caster was just hurt.
        entity.invulnerableTime = 0;
        // The flame later deals hpSpent plus the bonus, whatever amount of this self-hit actually
        // got through.
        entity.hurt(source, hpSpent);

        // aim: where the caster looks, within reach -- no target needed
        Vec3 origin = entity.getEyePosition()
                .add(entity.getLookAngle().scale(1.0))
                .add(0, -0.4, 0); // gushes from the chest
        var tracked = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity,
                cfg.spellRadius, 1.5, true, true, true);
        // A mob with no looked-at target falls back to its current attack target, if that target
        // is within spellRadius.
        if (tracked == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.getTarget().distanceTo(entity) <= cfg.spellRadius)
            tracked = mob.getTarget();
        Vec3 impact;
        if (tracked != null) {
            // The impact point is frozen at release; a target that moves away during travel
            // escapes.
            impact = tracked.getBoundingBox().getCenter();
        } else {
            // cast the look line; detonate where it lands (or at full reach)
            Vec3 eye = entity.getEyePosition();
            Vec3 end = eye.add(entity.getLookAngle().scale(cfg.spellRadius));
            var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
            // A miss detonates at the end of the look line, a full spellRadius away.
            impact = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? end : hit.getLocation();
        }

        // E.g. 21 blocks takes ceil(21/1.4) = 15 ticks as a burst or ceil(10.5) = 11 as a
        // fireball; travel is clamped to 4–50 ticks.
        int travel = Mth.clamp(Mth.ceil(
                        origin.distanceTo(impact) / (fireball ? FIREBALL_SPEED : BURST_SPEED)), 4, 50);
        FLAMES.add(new Flame(level, entity, instance, source, hpSpent + cfg.bonusDamage,
                impact, !fireball, level.getGameTime() + travel));

        // The sign of the radius field tells the client which form was cast: negative for a
        // fireball, positive for a burst.
        FireSpiritFxPacket.send(level, origin, new FireSpiritFxPacket(
                1, entity.getId(),
                tracked == null ? -1 : tracked.getId(), origin, impact, travel,
                fireball ? -cfg.fireballRadius : cfg.burstRadius, entity.getRandom().nextLong()));

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1.5f, 0.7f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.6f);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.cooldown, mode);
    }

    /** Advance every in-flight flame; detonate on arrival. */
    public static void tickAll(net.minecraft.server.MinecraftServer server) {
        if (FLAMES.isEmpty()) return;
        Iterator<Flame> it = FLAMES.iterator();
        while (it.hasNext()) {
            Flame f = it.next();
            if (f.level.getServer() != server) continue;
            if (f.level.getGameTime() < f.lands) continue;
            it.remove();
            detonate(f);
        }
    }

    private static void detonate(Flame f) {
        NightmareFireMagicConfig.BrilliantFlame cfg = cfg();
        ServerLevel level = f.level;
        Vec3 at = f.impact;
        float radius = f.burst ? cfg.burstRadius : cfg.fireballRadius;

        // -- damage --
        var victims = level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(radius),
                e -> e.isAlive() && e != f.caster && !e.isAlliedTo(f.caster)
                        && e.distanceToSqr(at) <= radius * radius + e.getBbWidth());
        // Victims lie inside the radius cube and within a squared distance of radius² plus their
        // width, e.g. radius 4 and width 0.6 allow about 4.07 blocks.
        for (LivingEntity victim : victims) {
            // Cleared on each victim so overlapping flames all deal their damage.
            victim.invulnerableTime = 0;
            victim.hurt(f.source, f.damage);
            if (!f.burst) { // fireball: blast back + airborne
                Vec3 out = victim.position().subtract(at);
                out = new Vec3(out.x, 0, out.z);
                // A victim standing at the impact point is pushed along the caster's horizontal
                // look instead.
                if (out.lengthSqr() < 1.0e-4) out = f.caster.getLookAngle().multiply(1, 0, 1);
                out = out.normalize().scale(cfg.fireballKnockback);
                // Adds lift on top of the horizontal push, e.g. knockback 2 gives 0.4 + 0.3 = 0.7
                // upward.
                victim.setDeltaMovement(victim.getDeltaMovement().add(out.x, 0.4 + cfg.fireballKnockback * 0.15, out.z));
                // Marks the velocity change so it is sent to clients.
                victim.hurtMarked = true;
            }
            victim.igniteForSeconds(5f);
        }

        // -- grief: the burst only, no terrain damage on fireball blasts --
        if (f.burst) {
            // only when TrueDragonGrief permits block damage in this level
            if (TrueDragonGrief.allowed(level)) {
                // For each block in a sphere of 0.6 × radius, air is set alight with chance
                // 0.08·dist, and a solid block below BLAST_PROOF breaks with chance 0.35 +
                // 0.65·dist.
                TrueDragonGrief.job(level, f.caster, f.instance, (l, p, state, dist) -> {
                    if (state.isAir()) {
                        if (l.chance(0.08 * dist)) TrueDragonGrief.ignite(l, p);
                    } else if (state.getBlock().getExplosionResistance() < BLAST_PROOF
                            && l.chance(0.35 + 0.65 * dist)) {
                        l.destroy(p);
                    }
                }).sphere(at, radius * 0.6).submit();
            }
            // The burst plays louder and lower than the fireball blast.
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 4f, 0.6f);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 2f, 1.1f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 2f, 0.7f);
        }
    }
}
