/*
 * Casts a two-mode lightning spell. The beam hurts living targets near a ray from the eyes and
 * runs grief jobs along it. The smite queues one or more PendingSmite entries in a static list
 * that every instance shares. tickPending removes each entry whose fire time has come and hands it
 * to strike, which deals area damage, runs a blast job and a delayed fulgurite job, and then
 * broadcasts FX and sounds. onPressed picks the mode, and cfg() and fxVariant() let subclasses
 * swap the settings and the FX.
 */
package com.github.ixrotro.trnightmare.ability.magic.truedragon.storm;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Dark Lightning — storm bolts with two modes:
 * <ul>
 *   <li><b>Beam</b> — a line along your gaze: hits every foe along the path, breaks fragile
 *       blocks along it, and blasts the block it hits.</li>
 *   <li><b>Smite</b> — a column from the sky onto a marked point: damages everything around
 *       the mark, blasts the ground and sinks a short glass fulgurite below it.</li>
 * </ul>
 */
public class DarkLightningMagic extends StormMagic {

    /**
     * Only MODE_SMITE is tested for in getMagiculeCost and onPressed, so any other mode value
     * costs and casts as a beam.
     */
    public static final int MODE_BEAM = 0;
    public static final int MODE_SMITE = 1;

    /** A smite reaches down from this high above the mark. */
    private static final double SMITE_HEIGHT = 32.0;

    /** Queued smite strikes, fired by {@link #tickPending}. */
    private static final List<PendingSmite> PENDING = new ArrayList<>();

    /**
     * strike is static and cannot call the overridable cfg() or fxVariant(), so each entry carries
     * the config and FX index read at cast time.
     */
    private record PendingSmite(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                                int mode, Vec3 ground, long fireAt, int fx,
                                NightmareTrueDragonMagicConfig.Lightning cfg) {}

    // --- subclass hooks -----------------------------------------------------------------

    protected NightmareTrueDragonMagicConfig.Lightning cfg() {
        // Read through get() on every call rather than cached, and overridden by subclasses to
        // point at their own config section.
        return NightmareTrueDragonMagicConfig.get().Storm.DarkLightning;
    }
    /** Base FX kind index for the storm FX packet: +0 beam, +1 smite. */
    protected int fxVariant() { return 0; }

    // ---------------------------------------------------------------------------------

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost follows the same rule as onPressed: smite for mode 1, beam for everything else.
        return mode == MODE_SMITE ? cfg().smiteCost : cfg().beamCost;
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 2; }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The key ends in the raw mode number, for example
        // "trnightmare.magic.dark_lightning.mode.0" for the beam.
        return Component.translatable("trnightmare.magic.dark_lightning.mode." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With only two modes, reverse makes no difference: 0 goes to 1 and every other value goes
        // back to 0.
        return mode == MODE_BEAM ? MODE_SMITE : MODE_BEAM;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Casting happens only on the server; the blocked check comes before the energy check.
        if (!(entity.level() instanceof ServerLevel level) || isCastingBlocked(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // Mastery is awarded only after both the blocked check and the energy check have passed.
        instance.addMasteryPoint(entity);
        if (mode == MODE_SMITE) smite(level, instance, entity, mode);
        else beam(level, instance, entity, mode);
    }

    // --- beam -------------------------------------------------------------------------

    private void beam(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareTrueDragonMagicConfig.Lightning c = cfg();
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        // start is used only for the grief capsule and the FX. Hit testing and the damage
        // projection measure from eye.
        Vec3 start = eye.add(look.scale(0.6)).add(0, -0.2, 0); // hand height, past the player

        // Blocks are clipped by collision shape and fluids are ignored, so the beam passes through
        // water.
        BlockHitResult block = level.clip(new ClipContext(eye, eye.add(look.scale(c.beamRange)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // On a miss the beam runs its full beamRange; otherwise it stops at the block face it hit.
        Vec3 end = block.getType() == HitResult.Type.MISS ? eye.add(look.scale(c.beamRange)) : block.getLocation();

        // Line damage: entities whose centre lies close enough to the beam segment.
        AABB box = new AABB(eye, end).inflate(c.beamHitRadius + 1.0);
        // The inflated box is only a coarse filter, and the loop below does the exact line test.
        // Example: eye at origin, look (1,0,0), centre (5,1,0) gives along 5 and closest (5,0,0),
        // which is 1 away, so it hits if 1 ≤ beamHitRadius + width/2.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> DarkLightningMagic.valid(entity, t))) {
            Vec3 center = target.getBoundingBox().getCenter();
            double along = center.subtract(eye).dot(look);
            // Targets behind the caster, or past the end point by more than their own width, are
            // skipped.
            if (along < 0 || along > eye.distanceTo(end) + target.getBbWidth()) continue;
            Vec3 closest = eye.add(look.scale(along));
            if (closest.distanceTo(center) > c.beamHitRadius + target.getBbWidth() * 0.5) continue;
            target.invulnerableTime = 0; // reset i-frames so the bolt always lands
            target.hurt(stormSource(entity, TensuraDamageTypes.LIGHTNING_ELEMENTAL, instance, mode), c.beamDamage);
        }

        // Grief: fragile blocks along the beam break, and the block that was hit gets blasted.
        if (TrueDragonGrief.allowed(level)) {
            // crimson is true only when a subclass's fxVariant() returns 2; it selects the colour
            // variants in blast.
            boolean crimson = fxVariant() == 2;
            TrueDragonGrief.job(level, entity, instance,
                    (ctx, pos, state, power) -> {
                        // Along the 0.75-radius capsule only fragile blocks break, so solid
                        // terrain along the path is left alone.
                        if (TrueDragonGrief.isFragile(state)) ctx.destroy(pos);
                    })
                    .capsule(start, end, 0.75)
                    .submit();
            // The 2.2-radius blast runs only when the clip actually struck a block, never at a
            // beam end that missed.
            if (block.getType() == HitResult.Type.BLOCK) {
                TrueDragonGrief.job(level, entity, instance,
                        (ctx, pos, state, power) -> DarkLightningMagic.blast(ctx, pos, state, power, 0.3F, crimson))
                        .sphere(block.getLocation(), 2.2)
                        .submit();
            }
        }

        // The FX kind is fxVariant() + 0 for the beam, matching the "+0 beam" offset.
        sendFx(level, fxVariant() + MODE_BEAM, start, end, entity.getRandom().nextLong());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.5F, 1.4F);
        level.playSound(null, end.x, end.y, end.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    // --- smite ------------------------------------------------------------------------

    private void smite(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareTrueDragonMagicConfig.Lightning c = cfg();
        // Mark: the looked-at entity's floor, else the block under the gaze, capped by range.
        Vec3 ground = groundAt(level, aimPoint(level, entity, c.smiteRange));

        // The primary strike is due now, so the tickPending call at the end of smite fires it at
        // once.
        long now = level.getGameTime();
        PENDING.add(new PendingSmite(level, entity, instance, mode, ground, now, fxVariant(), c));
        if (instance.isMastered(entity)) {
            // Mastered: extra strikes around the mark, staggered a few ticks apart.
            for (int i = 1; i <= c.masteredExtraSmites; i++) {
                // Each extra strike lands at a random angle, 3 to 6 blocks from the mark. It is
                // lifted 4 blocks and then snapped down, so it follows the terrain. With
                // smiteStaggerTicks 5, strikes 1 and 2 fire at now+5 and now+10.
                double angle = entity.getRandom().nextDouble() * Math.PI * 2;
                double dist = 3.0 + entity.getRandom().nextDouble() * 3.0;
                Vec3 offset = ground.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
                PENDING.add(new PendingSmite(level, entity, instance, mode,
                        groundAt(level, offset.add(0, 4.0, 0)), now + (long) i * c.smiteStaggerTicks,
                        fxVariant(), c));
            }
        }
        // Only entries due by now fire here; later staggered strikes wait for a later call of
        // tickPending.
        tickPending(level.getServer()); // fire anything scheduled for this very tick
    }

    /**
     * Returns the feet position of the first valid living entity crossed before the block limit,
     * or else the block hit, or else the point at full range.
     */
    private static Vec3 aimPoint(ServerLevel level, LivingEntity entity, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getLookAngle().normalize().scale(range));
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, entity, eye, limit,
                new AABB(eye, limit).inflate(1.5), e -> e instanceof LivingEntity le && valid(entity, le), 0.5F);
        return entityHit != null ? entityHit.getEntity().position() : limit;
    }

    /** Snap a point to the floor below it (searching up to 24 blocks down). */
    private static Vec3 groundAt(ServerLevel level, Vec3 from) {
        // The ray starts 0.5 above the point and ends 24 below, so a mark resting on a surface
        // still finds that surface.
        BlockHitResult down = level.clip(new ClipContext(from.add(0, 0.5, 0), from.add(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // When nothing lies within reach below, the mark stays where it was and the strike lands
        // in mid-air.
        return down.getType() == HitResult.Type.MISS ? from : down.getLocation();
    }

    // --- deferred strikes -------------------------------------------------------------

    public static void tickPending(MinecraftServer server) {
        // Entries belonging to a different server are kept; dead owners' entries are removed
        // whether due or not.
        if (PENDING.isEmpty()) return;
        Iterator<PendingSmite> it = PENDING.iterator();
        // Due strikes are gathered and fired only after the loop, so nothing runs while the
        // iterator is still walking PENDING.
        List<PendingSmite> due = new ArrayList<>();
        while (it.hasNext()) {
            PendingSmite smite = it.next();
            if (smite.level.getServer() != server) continue; // belongs to another server
            if (!smite.owner.isAlive()) { it.remove(); continue; } // a dead caster's strikes are dropped
            // Uses the entry's own level clock, so an entry whose fireAt has already passed fires
            // on the next call.
            if (smite.level.getGameTime() >= smite.fireAt) {
                due.add(smite);
                it.remove();
            }
        }
        due.forEach(DarkLightningMagic::strike);
    }

    private static void strike(PendingSmite smite) {
        ServerLevel level = smite.level;
        Vec3 ground = smite.ground;
        NightmareTrueDragonMagicConfig.Lightning c = smite.cfg;
        double radius = c.smiteRadius;

        // Damage everything the column touches.
        AABB box = new AABB(ground, ground).inflate(radius, radius + 2.0, radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> DarkLightningMagic.valid(smite.owner, t))) {
            if (target.getBoundingBox().getCenter().distanceTo(ground) > radius + target.getBbWidth() + 1.0) continue;
            // Clearing invulnerability lets staggered strikes that land close together each deal
            // damage.
            target.invulnerableTime = 0;
            target.hurt(stormSource(smite.owner, TensuraDamageTypes.LIGHTNING_ELEMENTAL, smite.instance, smite.mode),
                    c.smiteDamage);
        }

        if (TrueDragonGrief.allowed(level)) {
            boolean crimson = smite.fx == 2;
            // A blast sphere centred just below the mark.
            TrueDragonGrief.job(level, smite.owner, smite.instance,
                    (ctx, pos, state, power) -> blast(ctx, pos, state, power, 0.4F, crimson))
                    .sphere(ground.add(0, -0.3, 0), radius * 0.85)
                    .submit();
            // Fulgurite: a short shaft below the mark where sand, dirt, gravel and stone turn to glass.
            BlockState glass = crimson ? Blocks.RED_STAINED_GLASS.defaultBlockState()
                    : Blocks.TINTED_GLASS.defaultBlockState();
            TrueDragonGrief.Job fulgurite = TrueDragonGrief.job(level, smite.owner, smite.instance,
                    (ctx, pos, state, power) -> {
                        // Only sand, dirt, gravel and stone turn to glass; any other block in the
                        // shaft is left as it is.
                        if (state.is(BlockTags.SAND) || state.is(BlockTags.DIRT)
                                || state.is(Blocks.GRAVEL) || TrueDragonGrief.isStone(state)) {
                            ctx.set(pos, glass);
                        }
                    });
            BlockPos base = BlockPos.containing(ground);
            // depth is 3 to 5. The shaft starts two blocks below the mark, so depth 3 covers
            // below(2) to below(4).
            int depth = 3 + level.random.nextInt(3);
            for (int i = 2; i < 2 + depth; i++) fulgurite.add(base.below(i), 1.0F);
            fulgurite.delay(1).submit(); // one tick after the blast
        }

        // The column runs from SMITE_HEIGHT above the mark down to it, using the FX index stored
        // at cast time.
        sendFx(level, MODE_SMITE + smite.fx, sky(ground), ground, level.getRandom().nextLong());
        level.playSound(null, ground.x, ground.y, ground.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0F, 0.7F);
        level.playSound(null, ground.x, ground.y, ground.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0F, 0.6F);
    }

    /**
     * The sky point sits straight above the mark, which makes every smite column vertical.
     */
    private static Vec3 sky(Vec3 ground) { return ground.add(0, SMITE_HEIGHT, 0); }
}
