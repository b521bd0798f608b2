/*
 * Casts demon arts on the server. perform dispatches each art either to an immediate effect or,
 * for breath, void ray and dark burn, to a Step queued in the static TASKS list. onServerTick
 * advances every queued Step once per server tick and drops it when it finishes or its caster dies
 * or is removed. Damage goes through the shared hostile filter and segment or cone hit tests, and
 * block damage passes through mayGrief or skillBlast. Each cast also sends a DemonArtFxPacket so
 * nearby clients can draw it.
 */
package com.github.ixrotro.trnightmare.ability.magic.demon;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.HellfireArtsConfig;
import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;
import com.github.ixrotro.trnightmare.config.mob.GreyDemonConfig;
import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.config.mob.RedDemonConfig;
import com.github.ixrotro.trnightmare.entity.demon.DeadEndEntity;
import com.github.ixrotro.trnightmare.entity.demon.GokuenchoEntity;
import com.github.ixrotro.trnightmare.entity.demon.GreyDemonSpellEntity;
import com.github.ixrotro.trnightmare.entity.demon.KaijinryuEntity;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.network.play2client.DemonArtFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The server-side casting engine for the demon arts.
 *
 * <p>Damage is resolved on the server directly; the client only replays the matching
 * {@link DemonArtFxPacket} visual. Sustained arts (breath, void beam, dark burn) are run by the
 * {@link ServerTickEvent} scheduler over several ticks rather than blocking.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DemonArts {
    /** Tracking radius for spawning the client-side FX packet. */
    private static final double FX_RANGE = 128.0;

    /**
     * Only static members are used, so the constructor is private and no instance is ever made.
     */
    private DemonArts() {
    }

    // ---------------------------------------------------------------------------
    //  Sustained-cast scheduler
    // ---------------------------------------------------------------------------

    private static final List<Task> TASKS = new ArrayList<>();

    /**
     * Pairs a caster with its per-tick Step. age starts at 0 and is passed to the step before it
     * is incremented, so a step sees 0, 1, 2 and so on.
     */
    private static final class Task {
        private final LivingEntity caster;
        private final Step step;
        private int age;

        private Task(LivingEntity caster, Step step) {
            this.caster = caster;
            this.step = step;
        }
    }

    /**
     * The int a step receives is its task's age, so each art measures its own duration and pulse
     * timing in ticks from its first run.
     */
    @FunctionalInterface
    private interface Step {
        /** Advances one tick; returns {@code false} when the art has finished. */
        boolean run(int tick);
    }

    /**
     * Runs once per server tick after the tick's other work. Removal goes through the iterator
     * because removing from TASKS directly during the loop would throw
     * ConcurrentModificationException. For the same reason a step must not call schedule from
     * inside run.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Iterator<Task> it = TASKS.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            // The liveness checks come first and short-circuit, so a step whose caster is dead or
            // removed is dropped without running again and without advancing its age.
            if (!task.caster.isAlive() || task.caster.isRemoved() || !task.step.run(task.age++)) {
                it.remove();
            }
        }
    }

    /**
     * A new task takes its first step, with tick 0, at the next post-tick pass, not inside the
     * current call.
     */
    private static void schedule(LivingEntity caster, Step step) {
        TASKS.add(new Task(caster, step));
    }

    // ---------------------------------------------------------------------------
    //  Dispatch
    // ---------------------------------------------------------------------------

    /** Fires {@code art}. Always returns true. */
    public static boolean perform(DemonArt art, ServerLevel level, LivingEntity caster,
                                  ManasSkillInstance skill) {
        // Breath, void ray and dark burn only play their opening effects here and schedule the
        // rest. The other arts finish within this call or hand off to a spawned entity.
        switch (art) {
            case INFERNAL_BREATH -> breath(level, caster, skill);
            case DARK_SNOW -> {
                // Dark snow launches near the top of the caster's hitbox (95% of its height), and
                // dark nebula from mid-body (60%).
                Vec3 launch = caster.position().add(0, caster.getBbHeight() * 0.95, 0);
                GreyDemonSpellEntity.snow(caster, launch, skill);
                sound(level, caster, SoundEvents.ILLUSIONER_CAST_SPELL, 2, 0.5f);
            }
            case DARK_NEBULA -> {
                Vec3 launch = caster.position().add(0, caster.getBbHeight() * 0.6, 0);
                GreyDemonSpellEntity.nebula(caster, launch, skill);
                sound(level, caster, SoundEvents.WARDEN_SONIC_CHARGE, 2.5f, 0.6f);
            }
            case GREY_RAY -> greyRay(level, caster, skill);
            case VOID_RAY -> voidRay(level, caster, skill);
            case DARK_BURN -> darkBurn(level, caster);
            case DEAD_END -> deadEnd(level, caster, skill);
            case GOKUENCHO -> gokuencho(level, caster, skill);
            case KAIJINRYU -> kaijinryu(level, caster, skill);
        }
        return true;
    }

    // ---------------------------------------------------------------------------
    //  Shared helpers
    // ---------------------------------------------------------------------------

    private static void fx(ServerLevel level, DemonArt art, LivingEntity caster, Vec3 start,
                           Vec3 end, float radius) {
        // The seed is drawn on the server and sent in the packet, so every client that receives it
        // can drive the art's random visuals from the same value.
        long seed = caster.getRandom().nextLong();
        // The art is sent as its ordinal, so the client maps the number back to the enum.
        // Reordering DemonArt constants changes which visual an id selects.
        DemonArtFxPacket packet = new DemonArtFxPacket(art.ordinal(), caster.getId(), start, end,
                radius, seed);
        // Passing null as the excluded player means every player within FX_RANGE of start receives
        // the packet, including the caster.
        PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, FX_RANGE,
                packet);
    }

    private static void sound(ServerLevel level, LivingEntity caster, SoundEvent sound,
                              float volume, float pitch) {
        // A null player makes the sound audible to everyone nearby, the caster included, at the
        // caster's feet.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), sound,
                SoundSource.PLAYERS, volume, pitch);
    }

    /** A living entity the caster can harm (not itself, not an ally, not its pet, not a creative player). */
    public static boolean hostile(@Nullable LivingEntity caster, Entity entity) {
        // Non-living entities, the caster itself, dead entities and spectators are rejected before
        // any relationship test.
        if (!(entity instanceof LivingEntity living) || living == caster || !living.isAlive()
                || living.isSpectator()) {
            return false;
        }
        if (living instanceof Player player && player.getAbilities().instabuild) {
            return false;
        }
        // With no caster, any living, non-spectator, non-creative entity counts as hostile. The
        // ally and pet checks below need a caster.
        if (caster == null) {
            return true;
        }
        if (caster.isAlliedTo(living) || living.isAlliedTo(caster)) {
            return false;
        }
        // Only pets owned by this caster are spared. A tamed entity owned by someone else still
        // counts as hostile.
        return !(living instanceof OwnableEntity pet && pet.getOwner() == caster);
    }

    private static DamageSource element(ServerLevel level, LivingEntity caster,
                                        ResourceKey<DamageType> type) {
        // The damage source carries the caster as attacker, so kills and retaliation are credited
        // to it.
        return TensuraDamageTypes.getEntityDamageSource(level, type, caster);
    }

    // ---------------------------------------------------------------------------
    //  Grief policy
    // ---------------------------------------------------------------------------

    /**
     * Whether a demon skill cast by {@code actor} may edit {@code pos}.
     *
     * <p>The skill-grief game rule is the master switch. On top of it the position must be loaded,
     * {@link TrueDragonGrief#editable} must allow the block, and
     * {@link TensuraEventCompat#isSkillGriefPreVetoed} must not veto the edit.
     */
    public static boolean mayGrief(ServerLevel level, ManasSkillInstance skill,
                                   @Nullable Entity actor, BlockPos pos) {
        // The && chain stops at the first failure, so the block state is only read once the
        // position is known to be loaded.
        return TensuraGameRules.canSkillGrief(level) && level.isLoaded(pos)
                && TrueDragonGrief.editable(level, pos, level.getBlockState(pos))
                && !TensuraEventCompat.isSkillGriefPreVetoed(skill, level, actor, pos);
    }

    /**
     * The {@link ExplosionDamageCalculator} for grief-permitted demon-skill bursts: it confines
     * destruction to blocks that are editable and not vetoed, and optionally strips the
     * entity-damage half of the explosion.
     */
    public static ExplosionDamageCalculator skillBlast(ManasSkillInstance skill,
                                                       @Nullable Entity actor, boolean hurtEntities) {
        // Blocks are filtered per position during the explosion. The reader must be a Level,
        // otherwise nothing breaks, and the vanilla super check still applies on top of the grief
        // checks.
        return new ExplosionDamageCalculator() {
            @Override
            public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader, BlockPos pos,
                                              BlockState state, float power) {
                return reader instanceof Level level
                        && TrueDragonGrief.editable(level, pos, state)
                        && !TensuraEventCompat.isSkillGriefPreVetoed(skill, level, actor, pos)
                        && super.shouldBlockExplode(explosion, reader, pos, state, power);
            }

            @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                // With hurtEntities false the explosion can only break blocks.
                return hurtEntities && super.shouldDamageEntity(explosion, entity);
            }
        };
    }

    // ---------------------------------------------------------------------------
    //  Explosion / line helpers
    // ---------------------------------------------------------------------------

    /**
     * Detonates a non-fire blast at {@code at}: blocks are only broken when skill griefing is
     * allowed, and then only those {@link #skillBlast} permits.
     */
    private static void blast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster,
                              Vec3 at, float power) {
        // The block position is taken before exploding because it is needed afterwards for the
        // post-grief event.
        BlockPos pos = BlockPos.containing(at);
        boolean grief = TensuraGameRules.canSkillGrief(level);
        // Without skill grief there is no calculator and the interaction is NONE, so the blast
        // still hurts entities but breaks no blocks. With grief it uses TNT-style destruction
        // filtered by skillBlast. The false argument means no fire is spawned.
        level.explode(caster, null, grief ? skillBlast(skill, caster, true) : null,
                at.x, at.y, at.z, power, false,
                grief ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        if (grief) {
            // The post event fires once for the blast centre, not once for each block the
            // explosion breaks.
            TensuraEventCompat.fireSkillGriefPost(skill, level, caster, pos);
        }
    }

    /** The origin point for the breath and beam: slightly in front of the caster's face. */
    private static Vec3 mouth(LivingEntity caster) {
        // The origin is 0.6 blocks along the look direction and 0.2 below eye level, so beams
        // start just in front of the face.
        return caster.getEyePosition().add(caster.getLookAngle().scale(0.6)).add(0, -0.2, 0);
    }

    /** Clips a ray out to {@code length}, stopping at solid blocks. */
    private static Vec3 rayEnd(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double length) {
        // Fluids are ignored and the caster is the context entity. On a hit the end is the block
        // face, otherwise the full-length point.
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(length)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(length)) : hit.getLocation();
    }

    /** Strikes every hostile living entity within {@code radius} of the segment {@code from}->{@code end}. */
    private static void strikeLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 end,
                                   double radius, DamageSource source, float damage, double knock,
                                   @Nullable Set<UUID> hit) {
        // Each target's hitbox centre is projected onto the segment and clamped to it, then
        // compared with radius plus half the target's width. Example: from (0,0,0), end (10,0,0),
        // radius 1.3 and a 0.6-wide target centred at (4,1,0) give along 4 and distance 1 ≤ 1.6,
        // so it is hit. Centred at (12,0,0), along clamps to 10 and distance 2 > 1.6, so it is
        // missed.
        Vec3 seg = end.subtract(from);
        double len = seg.length();
        // A near-zero segment would divide by zero when normalising below, so nothing is struck.
        if (len < 1.0E-4) {
            return;
        }
        Vec3 dir = seg.scale(1.0 / len);
        // The broad-phase box is padded by radius plus one block so entities whose centres lie
        // just outside the segment's bounds are still tested.
        AABB box = new AABB(from, end).inflate(radius + 1.0);
        for (Entity entity : level.getEntities(caster, box, e -> hostile(caster, e))) {
            LivingEntity target = (LivingEntity) entity;
            if (hit != null && hit.contains(target.getUUID())) {
                continue;
            }
            Vec3 center = target.getBoundingBox().getCenter();
            double along = Mth.clamp(center.subtract(from).dot(dir), 0.0, len);
            Vec3 closest = from.add(dir.scale(along));
            if (center.distanceTo(closest) > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            if (hit != null) {
                hit.add(target.getUUID()); // each target takes the beam's damage exactly once
            }
            // Clearing invulnerableTime lets repeated pulses land even within the target's normal
            // post-hit immunity window.
            target.invulnerableTime = 0;
            // Knockback is applied only if the hit actually dealt damage. It pushes along the beam
            // plus 0.3 upward, and hurtMarked sends the new velocity to clients.
            if (target.hurt(source, damage) && knock > 0) {
                target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(knock)).add(0, 0.3, 0));
                target.hurtMarked = true;
            }
        }
    }

    // ---------------------------------------------------------------------------
    //  Infernal breath
    // ---------------------------------------------------------------------------

    private static void breath(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
        // The cone half-angle is clamped to 1–80 degrees and the pulse interval to at least 2
        // ticks. The FX packet carries the half-angle in end.x and the range as radius. Over the
        // 40-tick duration an interval of 5 gives 8 pulses, at ticks 0, 5 and so on up to 35.
        RedDemonConfig config = RedDemonConfig.get();
        double range = config.breathRange;
        double halfAngle = Mth.clamp(config.breathAngle, 1.0, 80.0);
        int interval = Math.max(2, config.breathPulseInterval);
        fx(level, DemonArt.INFERNAL_BREATH, caster, caster.position(), new Vec3(halfAngle, 0, 0), (float) range);
        sound(level, caster, SoundEvents.BLAZE_SHOOT, 2, 0.5f);

        final int duration = 40;
        // The cone's radius at depth d is d × tangent. With a 30° half-angle (tangent ≈ 0.577) and
        // range 10, the search box is inflated by 10 × 0.577 + 1.5 ≈ 7.27.
        final double tangent = Math.tan(Math.toRadians(halfAngle));
        schedule(caster, tick -> {
            if (tick >= duration) {
                return false;
            }
            if (tick % interval == 0) {
                // Origin and direction are re-read on every pulse, so the breath follows the
                // caster's aim while it lasts.
                Vec3 origin = mouth(caster);
                Vec3 dir = caster.getLookAngle();
                DamageSource fire = element(level, caster, TensuraDamageTypes.FLAME_BREATH);
                AABB box = new AABB(origin, origin.add(dir.scale(range))).inflate(range * tangent + 1.5);
                for (Entity entity : level.getEntities(caster, box, e -> hostile(caster, e))) {
                    LivingEntity target = (LivingEntity) entity;
                    Vec3 rel = target.getBoundingBox().getCenter().subtract(origin);
                    double depth = rel.dot(dir);
                    // Targets behind the mouth, or deeper than the range plus their width, are
                    // skipped.
                    if (depth < 0 || depth > range + target.getBbWidth()) {
                        continue;
                    }
                    Vec3 side = rel.subtract(dir.scale(depth));
                    // The allowed sideways offset grows with depth. At depth 6 with tangent 0.577
                    // and a 0.6-wide target it is 3.46 + 0.3 + 0.75 ≈ 4.51 blocks.
                    double spread = depth * tangent + target.getBbWidth() * 0.5 + 0.75;
                    if (side.length() > spread) {
                        continue;
                    }
                    target.invulnerableTime = 0;
                    target.hurt(fire, (float) config.breathPulseDamage);
                    target.igniteForSeconds(config.breathBurnSeconds);
                }
                // Now and then set fire where the breath meets a block, if griefing is allowed there.
                if (config.breathIgnitesBlocks && TensuraGameRules.canSkillGrief(level)
                        && caster.getRandom().nextInt(3) == 0) {
                    // This clip runs on roughly one pulse in three, and fire is only placed if the
                    // ray reaches a block within range.
                    BlockHitResult hit = level.clip(new ClipContext(origin, origin.add(dir.scale(range)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                    if (hit.getType() == HitResult.Type.BLOCK) {
                        // Fire goes into the block adjoining the struck face and needs that spot
                        // to be air, fire-placeable and grief-permitted.
                        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
                        if (level.getBlockState(at).isAir()
                                && BaseFireBlock.canBePlacedAt(level, at, hit.getDirection())
                                && mayGrief(level, skill, caster, at)) {
                            level.setBlockAndUpdate(at, BaseFireBlock.getState(level, at));
                            TensuraEventCompat.fireSkillGriefPost(skill, level, caster, at);
                        }
                    }
                }
            }
            // The crackle sound plays at ticks 5, 15, 25 and 35, offset from the damage pulses.
            if (tick % 10 == 5) {
                sound(level, caster, SoundEvents.FIRECHARGE_USE, 1.2f, 0.5f);
            }
            return true;
        });
    }

    // ---------------------------------------------------------------------------
    //  Grey ray
    // ---------------------------------------------------------------------------

    private static void greyRay(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
        // Resolves in one pass, so no hit set is needed. The range is at least 4 blocks, the
        // strike radius is 1.3 and the knockback is 1.2.
        GreyDemonConfig config = GreyDemonConfig.get();
        Vec3 origin = mouth(caster);
        Vec3 dir = caster.getLookAngle();
        Vec3 end = rayEnd(level, caster, origin, dir, Math.max(4.0, config.beamRange));
        strikeLine(level, caster, origin, end, 1.3,
                element(level, caster, TensuraDamageTypes.DARKNESS_ELEMENTAL),
                (float) config.beamDamage, 1.2, null);
        // A beamExplosion of zero or less disables the blast. Otherwise it detonates at the beam's
        // end, whether that is a block face or the full-range point.
        if (config.beamExplosion > 0) {
            blast(level, skill, caster, end, (float) config.beamExplosion);
        }
        // The 0.55 radius only sizes the visual and has no effect on the 1.3 damage radius.
        fx(level, DemonArt.GREY_RAY, caster, origin, end, 0.55f);
        sound(level, caster, SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 1.3f);
    }

    // ---------------------------------------------------------------------------
    //  Void ray
    // ---------------------------------------------------------------------------

    private static void voidRay(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
        // The range is at least 8 blocks. The line is re-aimed and tested on each of the 46 ticks.
        BarujaConfig config = BarujaConfig.get();
        double range = Math.max(8.0, config.beamRange);
        // One set is shared across all ticks of the cast, so each target takes the beam's damage
        // once per cast however long it stays in the beam.
        Set<UUID> hit = new HashSet<>();
        fx(level, DemonArt.VOID_RAY, caster, caster.position(), Vec3.ZERO, (float) range);
        sound(level, caster, SoundEvents.WARDEN_SONIC_CHARGE, 2.5f, 0.5f);

        final int duration = 46;
        schedule(caster, tick -> {
            if (tick >= duration) {
                return false;
            }
            Vec3 origin = mouth(caster);
            Vec3 end = rayEnd(level, caster, origin, caster.getLookAngle(), range);
            strikeLine(level, caster, origin, end, 1.2,
                    element(level, caster, TensuraDamageTypes.SPACE_ELEMENTAL),
                    (float) config.beamDamage, 1.4, hit);
            // Blast where the beam meets a block, every 10 ticks.
            if (config.beamExplosion > 0 && tick % 10 == 0 && end.distanceTo(origin) < range - 0.5) {
                blast(level, skill, caster, end, (float) config.beamExplosion);
            }
            // The hum plays at ticks 0, 8 and so on up to 40.
            if (tick % 8 == 0) {
                sound(level, caster, SoundEvents.BEACON_AMBIENT, 2, 0.5f);
            }
            return true;
        });
    }

    // ---------------------------------------------------------------------------
    //  Dark burn
    // ---------------------------------------------------------------------------

    private static void darkBurn(ServerLevel level, LivingEntity caster) {
        // The range is at least 2 blocks. Over 24 ticks with a pulse every 4, damage lands at
        // ticks 0, 4, 8, 12, 16 and 20: six pulses.
        HendricksonConfig config = HendricksonConfig.get();
        double range = Math.max(2.0, config.hellblazeRange);
        Holder<MobEffect> burn = TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN);
        fx(level, DemonArt.DARK_BURN, caster, caster.position(), Vec3.ZERO, (float) range);
        sound(level, caster, SoundEvents.BLAZE_SHOOT, 1.8f, 0.35f);

        final int duration = 24;
        schedule(caster, tick -> {
            if (tick >= duration) {
                return false;
            }
            if (tick % 4 == 0) {
                Vec3 origin = mouth(caster);
                Vec3 dir = caster.getLookAngle();
                DamageSource dark = element(level, caster, TensuraDamageTypes.FIRE_ELEMENTAL);
                // A dot product of 0.8 allows a sideways offset of up to 0.6 of the distance, so
                // the box widens by that much at full range plus a margin.
                AABB box = new AABB(origin, origin.add(dir.scale(range))).inflate(range * 0.6 + 1);
                for (Entity entity : level.getEntities(caster, box, e -> hostile(caster, e))) {
                    LivingEntity target = (LivingEntity) entity;
                    Vec3 rel = target.getBoundingBox().getCenter().subtract(origin);
                    double dist = rel.length();
                    // Targets farther than the range plus half their width are skipped.
                    if (dist > range + target.getBbWidth() * 0.5) {
                        continue;
                    }
                    // Within one block a target is hit from any direction. Beyond that its
                    // direction must have a cosine of at least 0.8 with the look vector, about a
                    // 37° half-angle.
                    if (dist > 1.0 && rel.normalize().dot(dir) < 0.8) {
                        continue; // outside the cone beyond point-blank range
                    }
                    target.invulnerableTime = 0;
                    target.hurt(dark, (float) config.hellblazeDamage);
                    // Black burn lasts 100 ticks with its amplifier floored at 0, is visible with
                    // an icon, and is credited to the caster. Four seconds of ordinary fire are
                    // added on top.
                    target.addEffect(new MobEffectInstance(burn, 100, Math.max(0, config.hellblazeBurnLevel),
                            false, true, true), caster);
                    target.igniteForSeconds(4);
                }
                sound(level, caster, SoundEvents.FIRECHARGE_USE, 1.2f, 0.5f);
            }
            return true;
        });
    }

    // ---------------------------------------------------------------------------
    //  Gokuencho / Kaijinryu — lock-on targeting + cast
    // ---------------------------------------------------------------------------

    /** The hostile target under the cursor, or else the best-facing one in a cone within {@code range}. */
    @Nullable
    public static LivingEntity lockOn(ServerLevel level, LivingEntity caster, double range) {
        // The first pass is a cursor pick along the look ray with 0.3 inflation, and any hostile
        // it finds wins outright. Only if that misses does the cone scan run.
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        // The pick's search box sweeps the caster's hitbox along the full look ray, padded by 2
        // blocks.
        AABB box = caster.getBoundingBox().expandTowards(look.scale(range)).inflate(2.0);
        EntityHitResult sight = ProjectileUtil.getEntityHitResult(level, caster, eye, end, box,
                e -> hostile(caster, e), 0.3f);
        if (sight != null && sight.getEntity() instanceof LivingEntity living) {
            return living;
        }
        LivingEntity best = null;
        double bestScore = 0;
        for (Entity entity : level.getEntities(caster, caster.getBoundingBox().inflate(range),
                e -> hostile(caster, e))) {
            Vec3 rel = entity.getBoundingBox().getCenter().subtract(eye);
            double dist = rel.length();
            // A near-zero distance would divide by zero when normalising, and anything beyond
            // range is out.
            if (dist < 1.0e-3 || dist > range) {
                continue;
            }
            double facing = rel.scale(1.0 / dist).dot(look);
            // A facing cosine of 0.9 and an unobstructed line of sight are both required.
            if (facing < 0.9 || !caster.hasLineOfSight(entity)) {
                continue; // rough 25° cone
            }
            // The score favours targets near the crosshair, with a small distance penalty. With
            // range 20, a target at facing 0.99 and distance 16 scores 0.79, while one at facing
            // 0.95 and distance 4 scores 0.90 and wins. Every accepted score is at least 0.65.
            double score = facing - dist / (range * 4.0);
            if (best == null || score > bestScore) {
                best = (LivingEntity) entity;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The swing is broadcast to watchers. The lock-on result, which may be null when nothing
     * qualifies, is passed to the launch as is.
     */
    private static void gokuencho(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
        HellfireArtsConfig config = HellfireArtsConfig.get();
        caster.swing(InteractionHand.MAIN_HAND, true);
        GokuenchoEntity.launch(caster, lockOn(level, caster, config.gokuenchoRange), skill);
    }

    /**
     * With 1000 magicule and a drain of 0.25, 250 is spent and 750 remains. A drain of 0 or an
     * empty pool spends nothing.
     */
    private static void kaijinryu(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
        HellfireArtsConfig config = HellfireArtsConfig.get();
        // Drains a share of the caster's magicule (HellfireArtsConfig#kaijinryuDrain) on cast.
        IExistence existence = TensuraStorages.getExistenceFrom(caster);
        double magicule = existence.getMagicule();
        double spent = magicule * Mth.clamp(config.kaijinryuDrain, 0.0, 1.0);
        // The storage is only written and marked dirty when something was actually spent.
        if (spent > 0) {
            existence.setMagicule(magicule - spent);
            existence.markDirty();
        }
        // Damage scales with the drained magicule plus the art's own cost, capped at the configured maximum.
        double provided = spent + DemonArt.KAIJINRYU.cost();
        // Example with base 20, 0.1 per magicule, max 100 and, say, a cost of 50: provided is 300
        // and damage is min(100, 20 + 30) = 50.
        float damage = (float) Math.min(config.kaijinryuMaxDamage,
                config.kaijinryuDamage + provided * config.kaijinryuDamagePerMagicule);
        // Power rescales the damage into 0–1 between base and max: (50 − 20) / 80 = 0.375 in that
        // example. The max(1, …) keeps the divisor positive when max ≤ base.
        float power = (float) Mth.clamp(
                (damage - config.kaijinryuDamage) / Math.max(1.0, config.kaijinryuMaxDamage - config.kaijinryuDamage),
                0.0, 1.0);
        caster.swing(InteractionHand.MAIN_HAND, true);
        KaijinryuEntity.summon(caster, lockOn(level, caster, config.kaijinryuRange), damage, power, skill);
    }

    // ---------------------------------------------------------------------------
    //  Dead End
    // ---------------------------------------------------------------------------

    private static void deadEnd(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
        // Uses the same kind of cursor pick as lockOn, without the cone fallback. A miss leaves
        // the missile with a null target.
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        // Aim a long ray so the missile commits to whatever the caster is looking at.
        double range = 48.0;
        Vec3 end = eye.add(look.scale(range));
        AABB box = caster.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        EntityHitResult aim = ProjectileUtil.getEntityHitResult(level, caster, eye, end, box,
                e -> hostile(caster, e), 0.3f);
        LivingEntity target = (aim != null && aim.getEntity() instanceof LivingEntity living)
                ? living : null;

        // The missile spawns 1.2 blocks ahead of the eyes, with the look direction scaled to 0.9
        // as its starting velocity.
        Vec3 start = eye.add(look.scale(1.2));
        DeadEndEntity.launch(caster, start, look.scale(0.9), target, skill);
        sound(level, caster, SoundEvents.ENDER_DRAGON_SHOOT, 2, 0.4f);
        sound(level, caster, SoundEvents.WARDEN_HEARTBEAT, 2, 0.6f);
    }
}
