package com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.EarthstarFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Meteor Drop. Chants for the cast time; on release it aims at a target or
 *  the looked-at point, snaps the impact to the ground and launches a comet
 *  from the sky behind it. After the travel time the comet lands: everything
 *  valid within the impact radius is hurt and knocked away, and a crater is
 *  carved (when griefing is allowed). */
public class MeteorDropMagic extends EarthstarMagic {

    /** One on-hit effect applied at the comet's impact: a damage source plus
     *  amount. */
    public record Hit(DamageSource source, float damage) {}

    /** A comet falling toward {@link #impact}: lands at {@code lands}, then
     *  hurts everything in {@code radius} per {@code hits} and carves a crater.
     *  {@code icy} only re-themes the detonation: the crater shell freezes
     *  into ice, packed ice and snow instead of fused rock. */
    private record Meteor(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                          Vec3 impact, float radius, List<Hit> hits, long lands, boolean icy) {}

    /**
     * The crater is 15% wider than the damage radius: impact radius 6 carves a sphere of 6.9.
     */
    private static final double CRATER_SCALE = 1.15;
    /**
     * Cap on falling-block ejecta per crater.
     */
    private static final int MAX_EJECTA = 18;
    /**
     * Static and shared by every server and level; tickAll filters by server. Entries hold level
     * and owner references until they land, or until another server ticks after theirs stopped.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();

    /** Launches a non-icy comet. */
    public static void launch(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                              Vec3 sky, Vec3 impact, int travel, float radius, List<Hit> hits, long seed) {
        launch(level, owner, instance, sky, impact, travel, radius, hits, seed, false);
    }

    /** Schedules a comet toward a precomputed {@code impact} point with the
     *  caller's on-hit {@link Hit} list, and sends the streak visual to
     *  clients. */
    public static void launch(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                              Vec3 sky, Vec3 impact, int travel, float radius, List<Hit> hits, long seed, boolean icy) {
        // lands is an absolute game tick. List.copyOf detaches the caller's list and rejects null
        // elements.
        METEORS.add(new Meteor(level, owner, instance, impact, radius, List.copyOf(hits), level.getGameTime() + travel, icy));
        send(level, new EarthstarFxPacket(icy ? 2 : 0, sky, impact, travel, radius, seed));
        // The incoming whistle, ground-heard from the start.
        level.playSound(null, impact.x, impact.y, impact.z,
                icy ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.ELYTRA_FLYING,
                SoundSource.PLAYERS, 3.0F, 0.5F);
    }

    public MeteorDropMagic() {}

    private static NightmareTrueDragonMagicConfig.MeteorDrop cfg() {
        return NightmareTrueDragonMagicConfig.get().Earthstar.MeteorDrop;
    }

    public int getDefaultCastTime() {
        // castTime is in seconds: 3 becomes 60 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!entity.level().isClientSide()) applyCastingVisual(instance, entity, heldTicks, mode);
        if (entity.level().isClientSide()) return true;
        // The blocked check runs only on the first held tick; a chant already started is not
        // re-checked.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        // Normal cast-style chant over the configured cast time.
        chant(entity, true, getCastingTime(instance, entity));
        if (heldTicks % 20 == 0) {
            // Pitch rises as the chant goes on: 0.5 at tick 0, 1.0 at tick 160.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.5F + heldTicks / 320.0F);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel sl)) return;
        entity.removeEffect(NightmareMobEffects.EARTHSTAR_CHANT);
        int castTicks = getCastingTime(instance, entity);
        // An early release does nothing and charges nothing.
        if (heldTicks < castTicks) return; // cast interrupted before completion
        // Energy is checked only once the chant completes; if it runs short, no comet launches.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        NightmareTrueDragonMagicConfig.MeteorDrop c = cfg();

        // Aim: a targeted entity within range, else a mob's current target,
        // else the block hit along the look ray (or the ray's end in open air).
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, c.aimRange, 1.5, true, true, true);
        // Mobs with no entity under their look fall back to their current target.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null) target = mob.getTarget();
        Vec3 aim;
        if (target != null) {
            aim = target.position();
        } else {
            Vec3 eye = entity.getEyePosition();
            Vec3 reach = eye.add(entity.getLookAngle().scale(c.aimRange));
            BlockHitResult hit = sl.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // A miss uses the ray end at full aimRange, which may be open air; ground() then picks
            // the impact from it.
            aim = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        Vec3 impact = ground(sl, aim);
        Vec3 flat = new Vec3(impact.x - entity.getX(), 0, impact.z - entity.getZ());
        // Within 0.01 block horizontally the direction is undefined, so +Z is used.
        Vec3 away = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // The comet starts 22 blocks back toward the caster and 48 up, so it comes in from the
        // caster's side.
        Vec3 sky = impact.subtract(away.scale(22.0)).add(0, 48, 0);
        launch(sl, entity, instance, sky, impact, c.travelTicks, c.impactRadius,
                List.of(new Hit(earthSource(entity, TensuraDamageTypes.EARTH_ELEMENTAL, instance, mode), c.damage)),
                entity.getRandom().nextLong());
        instance.addMasteryPoint(entity);
    }

    // ---- delayed impact ----

    /** Lands every comet of this server that has reached its impact tick:
     *  hurts and knocks back nearby targets, carves the crater and plays the
     *  impact sounds. */
    public static void tickAll(MinecraftServer server) {
        // Cheap exit on ticks with no comets in flight.
        if (METEORS.isEmpty()) return;
        for (Iterator<Meteor> it = METEORS.iterator(); it.hasNext(); ) {
            Meteor m = it.next();
            // Comets owned by another running server are left for that server's call; those of
            // a stopped server are dropped.
            if (m.level.getServer() != server) {
                if (!m.level.getServer().isRunning()) it.remove();
                continue;
            }
            if (m.level.getGameTime() < m.lands) continue;
            // Removed before any effect, so each comet lands exactly once.
            it.remove();
            Vec3 c = m.impact;
            List<LivingEntity> targets = m.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(m.radius + 1.0), t -> valid(m.owner, t));
            for (LivingEntity t : targets) {
                // Skip targets whose center lies beyond the radius plus their width.
                if (t.getBoundingBox().getCenter().distanceTo(c) > m.radius + t.getBbWidth()) continue;
                for (Hit hit : m.hits) {
                    // Cleared before each Hit so every entry in the list lands, not only the
                    // first.
                    t.invulnerableTime = 0;
                    t.hurt(hit.source(), hit.damage());
                }
                Vec3 out = t.position().subtract(c);
                // A target at the exact impact point is thrown straight up.
                out = out.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : out.normalize();
                // Adds 1.2 outward plus 0.6 upward to the current velocity.
                t.setDeltaMovement(t.getDeltaMovement().add(out.scale(1.2)).add(0, 0.6, 0));
                t.hurtMarked = true;
            }
            // Entities are hurt and thrown before any block changes.
            crater(m);
            m.level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.5F);
            if (m.icy) {
                // Tinkling ice + a low freeze — the frost blast has no flame.
                m.level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 4.0F, 0.4F);
                m.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 3.0F, 0.5F);
            } else {
                m.level.playSound(null, c.x, c.y, c.z, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.PLAYERS, 3.0F, 0.6F);
            }
        }
    }

    /** Carves the crater: the high-power core is destroyed, with a few solid
     *  blocks flung out as ejecta; the weaker outer shell is fused (or frozen).
     *  A small sphere at the crater floor is then lined with fused rock or ice. */
    private static void crater(Meteor m) {
        ServerLevel sl = m.level;
        // Without griefing permission the impact still deals damage and knockback but leaves no
        // crater.
        if (!TrueDragonGrief.allowed(sl)) return;
        Vec3 c = m.impact;
        double r = m.radius * CRATER_SCALE;
        // Center the sphere one block below the impact point.
        Vec3 center = c.add(0, -1.0, 0);
        // A one-element array lets the lambda count ejecta.
        int[] flung = {0};
        TrueDragonGrief.job(sl, m.owner, m.instance, (ctx, pos, state, power) -> {
            if (state.isAir()) return;
            // Above 0.22 power the block is removed. Between 0.22 and 0.6 an 8% chance instead
            // flings a full, fluid-free, claimed block, up to MAX_EJECTA. At 0.22 or less the
            // block is fused or frozen.
            if (power > 0.22f) {
                if (flung[0] < MAX_EJECTA && power < 0.6f && state.getFluidState().isEmpty()
                        && state.isCollisionShapeFullBlock(ctx.level, pos) && ctx.chance(0.08)
                        && ctx.claim(pos)) {
                    eject(ctx, pos, state, c);
                    flung[0]++;
                } else {
                    ctx.destroy(pos);
                }
            } else if (m.icy) {
                frost(ctx, pos, state);
            } else {
                fuse(ctx, pos, state);
            }
        }).sphere(center, r).submit();
        // Line the crater floor with fused (or frozen) material.
        BlockPos core = BlockPos.containing(center.add(0, -r + 1.2, 0));
        // The floor sphere sits 1.2 blocks above the bottom of the main sphere: r 6.9 puts it 5.7
        // below center. Only air or earth is replaced, in a 50/30/20 split.
        TrueDragonGrief.job(sl, m.owner, m.instance, (ctx, pos, state, power) -> {
                    if (state.isAir() || TrueDragonGrief.isEarth(state)) {
                        double roll = ctx.random.nextDouble();
                        if (m.icy) {
                            ctx.set(pos, roll < 0.5 ? Blocks.PACKED_ICE.defaultBlockState()
                                    : roll < 0.8 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.ICE.defaultBlockState());
                        } else {
                            ctx.set(pos, roll < 0.5 ? Blocks.BLACKSTONE.defaultBlockState()
                                    : roll < 0.8 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState());
                        }
                    }
                }).sphere(Vec3.atCenterOf(core), 1.6).delay(4)
                .submit();
    }

    /** Frost sibling of {@link #fuse}: fragile blocks break, fluids freeze,
     *  earth may turn to packed ice or snow, and snow layers may settle on
     *  solid tops. */
    private static void frost(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state) {
        // Fragile blocks are only broken: no freezing and no snow on top.
        if (TrueDragonGrief.isFragile(state)) { ctx.destroy(pos); return; }
        if (!state.getFluidState().isEmpty()) ctx.set(pos, Blocks.ICE.defaultBlockState());
        else if (TrueDragonGrief.isEarth(state)) {
            // Earth becomes packed ice 30% of the time, snow block 20%, and stays unchanged 50%.
            double roll = ctx.random.nextDouble();
            if (roll < 0.3) ctx.set(pos, Blocks.PACKED_ICE.defaultBlockState());
            else if (roll < 0.5) ctx.set(pos, Blocks.SNOW_BLOCK.defaultBlockState());
        }
        BlockPos above = pos.above();
        // Solidity is read after the change above, so a new ice or snow block can carry the snow
        // layer.
        if (ctx.chance(0.35) && ctx.level.getBlockState(above).isAir()
                && TrueDragonGrief.solidTop(ctx.level, pos, ctx.level.getBlockState(pos)))
            ctx.set(above, Blocks.SNOW.defaultBlockState());
    }

    /** Blast ejecta: one block becomes a falling block thrown outward and
     *  upward from the impact, without dropping an item. */
    private static void eject(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, Vec3 center) {
        // The vanilla fall helper replaces the block at pos with its fluid's block and spawns the
        // entity there.
        FallingBlockEntity flying = FallingBlockEntity.fall(ctx.level, pos, state);
        flying.dropItem = false;
        Vec3 out = new Vec3(pos.getX() + 0.5 - center.x, 0, pos.getZ() + 0.5 - center.z);
        // A block at the exact center gets a random horizontal direction.
        out = out.lengthSqr() < 1.0E-4
                ? new Vec3(ctx.random.nextDouble() - 0.5, 0, ctx.random.nextDouble() - 0.5).normalize()
                : out.normalize();
        // Horizontal speed ranges 0.5 to 1.0 and vertical 0.7 to 1.2.
        double speed = 0.5 + ctx.random.nextDouble() * 0.5;
        flying.setDeltaMovement(out.x * speed, 0.7 + ctx.random.nextDouble() * 0.5, out.z * speed);
        flying.hurtMarked = true;
        ctx.claimed(pos);
    }

    /** Outer crater shell: fragile blocks burn away, sand turns to glass,
     *  earth may become blackstone, magma or obsidian, and fires may start on
     *  solid tops. */
    private static void fuse(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state) {
        // Fragile blocks burn away and may leave fire in their place.
        if (TrueDragonGrief.isFragile(state)) {
            ctx.destroy(pos);
            TrueDragonGrief.ignite(ctx, pos);
            return;
        }
        // Sand always turns to glass.
        if (state.is(BlockTags.SAND)) {
            ctx.set(pos, Blocks.GLASS.defaultBlockState());
        } else if (TrueDragonGrief.isEarth(state)) {
            // Earth becomes blackstone 35%, magma 20%, obsidian 8%, and stays unchanged 37%.
            double roll = ctx.random.nextDouble();
            if (roll < 0.35) ctx.set(pos, Blocks.BLACKSTONE.defaultBlockState());
            else if (roll < 0.55) ctx.set(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
            else if (roll < 0.63) ctx.set(pos, Blocks.OBSIDIAN.defaultBlockState());
        }
        // A 15% chance of fire above; solidity is checked on the block as it is after the change.
        if (ctx.chance(0.15) && TrueDragonGrief.solidTop(ctx.level, pos, ctx.level.getBlockState(pos)))
            TrueDragonGrief.ignite(ctx, pos.above());
    }
}
