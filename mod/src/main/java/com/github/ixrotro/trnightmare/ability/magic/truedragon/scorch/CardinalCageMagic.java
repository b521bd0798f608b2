/*
 * Traps living entities in a ground-level cylinder around an aimed target, holds the caster still,
 * then detonates. A cast creates one Cage per caster in the static CAGES map, keyed by caster
 * UUID, and a second cast asks that cage to erupt. tickAll advances every cage each server tick:
 * opening fire bursts, upkeep once per second, automatic eruption, and pushing escapees back
 * inside the wall. SHELL_TICKS after eruption it deals the final damage, converts blocks and ends.
 * Each stage sends a CardinalCageFxPacket to nearby players, and when a cage ends tickAll removes
 * the caster's ROOT modifier.
 */
package com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.CardinalCageFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.magic.ScorchMagics;
import com.github.ixrotro.trnightmare.util.SkillMagmaMeltHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

public class CardinalCageMagic extends ScorchMagic {
    /**
     * Looked up in the skill registry by meetsRequirements; if nothing is registered under this
     * id, that requirement fails.
     */
    private static final ResourceLocation SPATIAL_DOMINATION =
            ResourceLocation.fromNamespaceAndPath("tensura", "spatial_domination");
    /** Attribute modifier id that pins the caster in place while the cage stands. */
    private static final ResourceLocation ROOT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cardinal_cage_root");

    /**
     * Cage ages in ticks at which every trapped entity takes burstDamage, giving four opening
     * bursts.
     */
    private static final int[] BURST_TICKS = {0, 3, 6, 9};
    /**
     * Ticks between eruption and the final blast; containment keeps running during this gap.
     */
    private static final int SHELL_TICKS = 24;
    /**
     * Blocks around the cage center within which players receive cage packets.
     */
    private static final double FX_RANGE = 160.0;

    /**
     * Static, so it holds cages from every level and server; tickAll filters them by server.
     */
    private static final Map<UUID, Cage> CAGES = new HashMap<>();
    /**
     * Gives each cage the id carried in its packets, so clients can match the erupt and end
     * packets to the creation packet.
     */
    private static int nextId = 1;

    private static final class Cage {
        final int id = nextId++;
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final int mode;
        final Vec3 center;
        final List<LivingEntity> trapped;
        /**
         * Game time of the last wall burn per trapped entity UUID, used for the wall cooldown.
         */
        final Map<UUID, Long> lastWallHit = new HashMap<>();
        final long start;
        /**
         * Sent in every packet for this cage.
         */
        final long seed;
        /**
         * The config section is fetched once here; radius is copied so the cage's size is fixed
         * for its life.
         */
        final NightmareTrueDragonMagicConfig.CardinalCage cfg;
        final float radius;
        /**
         * -1 means not yet erupted; otherwise the game time of eruption.
         */
        long eruptAt = -1;

        Cage(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                Vec3 center, List<LivingEntity> trapped, long start, long seed) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.mode = mode;
            this.center = center;
            this.trapped = trapped;
            this.start = start;
            this.seed = seed;
            this.cfg = cfg();
            this.radius = cfg.radius;
        }
    }

    private static NightmareTrueDragonMagicConfig.CardinalCage cfg() {
        return NightmareTrueDragonMagicConfig.get().Scorch.CardinalCage;
    }

    /**
     * All three must hold: Burning Embrace mastered, the spatial domination skill owned, and
     * Raguel or Cthugha owned.
     */
    public static boolean meetsRequirements(LivingEntity entity) {
        var skills = SkillAPI.getSkillsFrom(entity);
        boolean embrace = skills.getSkill(ScorchMagics.BURNING_EMBRACE.get())
                .map(i -> i.isMastered(entity)).orElse(false);
        ManasSkill spatial = SkillAPI.getSkillRegistry().get(SPATIAL_DOMINATION);
        boolean space = spatial != null && skills.getSkill(spatial).isPresent();
        boolean break_ = skills.getSkill(UltimateSkills.RAGUEL.get()).isPresent()
                || skills.getSkill(UltimateSkills.CTHUGHA.get()).isPresent();
        return embrace && space && break_;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Adds these skill requirements to the base Scorch blessing check.
        return super.canLearnSkill(instance, entity) && meetsRequirements(entity);
    }

    public int getDefaultCastTime() {
        return 0;
    }

    /**
     * Flat cost from config, whatever the mode.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().castCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Everything below runs on the server only.
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (isCastingBlocked(instance, entity)) return;

        Cage existing = CAGES.get(entity.getUUID());
        if (existing != null) {
            // Casting again is the detonation trigger, once the minimum life has been served.
            long age = level.getGameTime() - existing.start;
            // A press that comes too early or after eruption does nothing; with minEruptAgeTicks
            // 20, a press at age 15 is ignored and creates no second cage.
            if (existing.eruptAt < 0 && age >= existing.cfg.minEruptAgeTicks) erupt(existing, level.getGameTime());
            return;
        }

        float radius = cfg().radius;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, cfg().targetRange, 1.5, true, true, true);
        // Without a valid target the cast stops here, before any energy check or mastery gain.
        if (target == null || !valid(entity, target)) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.skill.cardinal_cage.no_target")
                        .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        instance.addMasteryPoint(entity);

        // The cage is centered on the ground below the target, so a target in the air still gets a
        // cage at ground level.
        Vec3 center = ground(level, target.position());
        List<LivingEntity> trapped = new ArrayList<>();
        // The box spans the radius horizontally, 4 blocks down and 4 + radius up; with radius 6, y
        // runs from center.y - 4 to center.y + 10. The flat distance check below then trims the
        // corners to a circle.
        AABB box = new AABB(center, center).inflate(radius, 4, radius).expandTowards(0, radius, 0);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box, t -> valid(entity, t))) {
            if (flatDistance(other.position(), center) <= radius) trapped.add(other);
        }
        // The aimed target is always caged.
        if (!trapped.contains(target)) trapped.add(target);

        // Creation time and a random seed are fixed here; the cage's age is always measured from
        // start.
        Cage cage = new Cage(level, entity, instance, mode, center, trapped, level.getGameTime(), entity.getRandom().nextLong());
        CAGES.put(entity.getUUID(), cage);

        // The caster stays rooted until tickAll ends the cage.
        root(entity, true);
        send(cage, 0);

        // Marks the wall line with a ring 0.7 blocks either side of the radius.
        if (TrueDragonGrief.allowed(level))
            TrueDragonGrief.job(level, entity, instance, CardinalCageMagic::brand)
                    .surfaceRing(center, cage.radius - 0.7, cage.radius + 0.7, 3, 4)
                    .submit();

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.5f, 1.3f);
    }

    // ---------------------------------------------------------------- block conversions

    private static void brand(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float power) {
        // Wall ring conversion: plants above are cleared, fragile blocks are destroyed, meltable
        // blocks turn to magma, and anything else gets fire set above it.
        if (TrueDragonGrief.isPlant(ctx.level.getBlockState(pos.above()))) ctx.destroy(pos.above());
        if (TrueDragonGrief.isFragile(state)) ctx.destroy(pos);
        else if (SkillMagmaMeltHelper.canMelt(ctx.level, pos, state)) ctx.set(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
        else TrueDragonGrief.ignite(ctx, pos.above());
    }

    /**
     * Blast disc conversion. A fragile top block is destroyed and the block beneath it is
     * converted in its place.
     */
    private static void pit(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float power) {
        if (TrueDragonGrief.isFragile(state)) {
            ctx.destroy(pos);
            pos = pos.below();
            state = ctx.level.getBlockState(pos);
        }
        if (TrueDragonGrief.isPlant(ctx.level.getBlockState(pos.above()))) ctx.destroy(pos.above());
        // Blocks that are neither meltable nor earth fall back to the shared sear with no melting.
        if (!SkillMagmaMeltHelper.canMelt(ctx.level, pos, state) && !TrueDragonGrief.isEarth(state)) {
            sear(ctx, pos, state, power, 0, false);
            return;
        }
        // Above power 0.3 the block becomes lava over a magma floor when the block beneath can
        // melt; at or below 0.3 it only becomes magma.
        if (power > 0.3f) {
            ctx.set(pos, Blocks.LAVA.defaultBlockState());
            BlockPos below = pos.below();
            if (SkillMagmaMeltHelper.canMelt(ctx.level, below, ctx.level.getBlockState(below)))
                ctx.set(below, Blocks.MAGMA_BLOCK.defaultBlockState());
        } else {
            ctx.set(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
        }
    }

    private static void seal(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float power) {
        // After the blast, magma and earth on the wall ring harden to blackstone; other blocks are
        // left alone.
        if (state.is(Blocks.MAGMA_BLOCK) || TrueDragonGrief.isEarth(state))
            ctx.set(pos, Blocks.BLACKSTONE.defaultBlockState());
    }

    // ---------------------------------------------------------------- helpers

    /** The pillar stands on the ground, not on whatever was aimed at. */
    private static Vec3 ground(ServerLevel level, Vec3 from) {
        // Casts from 0.5 above to 16 below; if nothing solid is hit in that span, the original
        // position is kept.
        BlockHitResult down = level.clip(new ClipContext(
                from.add(0, 0.5, 0), from.add(0, -16, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return down.getType() == HitResult.Type.MISS ? from : down.getLocation();
    }

    /**
     * Horizontal distance only, so the cage acts as a vertical cylinder.
     */
    private static double flatDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void root(LivingEntity entity, boolean rooted) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (rooted) {
            // ADD_MULTIPLIED_TOTAL with -1 scales the final value by (1 - 1) = 0. The fixed ROOT
            // id makes a repeat call update the modifier rather than stack it, and lets removal
            // find it.
            AttributeModifier modifier = new AttributeModifier(ROOT, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            if (speed != null) speed.addOrUpdateTransientModifier(modifier);
            if (jump != null) jump.addOrUpdateTransientModifier(modifier);
        } else {
            if (speed != null) speed.removeModifier(ROOT);
            if (jump != null) jump.removeModifier(ROOT);
        }
    }

    private static void send(Cage cage, int action) {
        // Only entities still trapped at send time are listed. Action 0 marks creation, 1 eruption
        // and 2 an early end.
        int[] ids = cage.trapped.stream().mapToInt(Entity::getId).toArray();
        PacketDistributor.sendToPlayersNear(cage.level, null, cage.center.x, cage.center.y, cage.center.z,
                FX_RANGE, new CardinalCageFxPacket(cage.id, action, cage.owner.getId(),
                        cage.center, cage.radius, ids, cage.seed));
    }

    // ---------------------------------------------------------------- detonation

    private static void erupt(Cage cage, long now) {
        // Setting eruptAt stops the bursts, upkeep and auto-erupt checks in tick; the final blast
        // follows SHELL_TICKS later.
        cage.eruptAt = now;
        send(cage, 1);
        cage.level.playSound(null, cage.center.x, cage.center.y, cage.center.z,
                SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, 3.0f, 0.5f);
        cage.level.playSound(null, cage.center.x, cage.center.y, cage.center.z,
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 3.0f, 0.4f);
    }

    public static void tickAll(MinecraftServer server) {
        if (CAGES.isEmpty()) return;
        Iterator<Cage> iterator = CAGES.values().iterator();
        while (iterator.hasNext()) {
            Cage cage = iterator.next();
            // Cages owned by a different server are not ticked here.
            if (cage.level.getServer() != server) {
                // A cage left behind by a server that has stopped is dropped.
                if (!cage.level.getServer().isRunning()) iterator.remove();
                continue;
            }
            // When a cage ends, its caster's movement is restored before the entry is removed.
            if (!tick(cage)) {
                root(cage.owner, false);
                iterator.remove();
            }
        }
    }

    /** @return false once the cage has ended. */
    private static boolean tick(Cage cage) {
        long now = cage.level.getGameTime();
        long age = now - cage.start;
        LivingEntity owner = cage.owner;

        // If the caster dies, is removed or changes level, the cage ends without the final blast.
        if (!owner.isAlive() || owner.isRemoved() || owner.level() != cage.level) {
            send(cage, 2);
            return false;
        }

        // Hold the caster in place; only falling is allowed.
        owner.setDeltaMovement(0, Math.min(0, owner.getDeltaMovement().y), 0);
        // Flags the zeroed velocity for sending to the client.
        owner.hurtMarked = true;

        // Dead, removed or departed entities leave the cage and take no further damage.
        cage.trapped.removeIf(t -> !t.isAlive() || t.isRemoved() || t.level() != cage.level);

        if (cage.eruptAt < 0) {
            // Opening bursts of fire on the scheduled ticks.
            for (int burst : BURST_TICKS) {
                // Bursts match exact ages, so each burst fires only on the tick whose age equals
                // it.
                if (age == burst) {
                    for (LivingEntity target : cage.trapped) {
                        // Clearing invulnerability frames lets each burst land even right after a
                        // previous hit.
                        target.invulnerableTime = 0;
                        target.hurt(ScorchMagic.scorchSource(owner, TensuraDamageTypes.FIRE_ELEMENTAL,
                                cage.instance, cage.mode), cage.cfg.burstDamage);
                    }
                    cage.level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                            SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.7f);
                }
            }

            // Upkeep is debited once per second. Creative pays nothing.
            boolean free = owner instanceof Player player && player.isCreative();
            // age > 0 skips the cast tick; upkeep is then charged at ages 20, 40, 60 and so on.
            if (age > 0 && age % 20 == 0 && !free
                    && EnergyHelper.isOutOfEnergy(owner, cage.cfg.upkeepPerSecond, 0)) {
                if (owner instanceof Player player)
                    player.displayClientMessage(Component.translatable("trnightmare.skill.cardinal_cage.exhausted")
                            .withStyle(ChatFormatting.RED), true);
                send(cage, 2);
                return false;
            }

            // Eruption happens on its own after eruptAfterTicks even without a second cast.
            if (age >= cage.cfg.eruptAfterTicks) erupt(cage, now);
        } else if (now - cage.eruptAt >= SHELL_TICKS) {
            for (LivingEntity target : cage.trapped) {
                target.invulnerableTime = 0;
                target.hurt(ScorchMagic.scorchSource(owner, TensuraDamageTypes.FIRE_ELEMENTAL,
                        cage.instance, cage.mode), cage.cfg.finalFireDamage);
                // The heat wave hits only entities that survived the fire damage.
                if (target.isAlive()) {
                    target.invulnerableTime = 0;
                    target.hurt(ScorchMagic.scorchSource(owner, TensuraDamageTypes.HEAT_WAVE,
                            cage.instance, cage.mode), cage.cfg.finalHeatDamage);
                }
            }

            cage.level.playSound(null, cage.center.x, cage.center.y, cage.center.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0f, 0.6f);

            // The disc reaches to radius - 0.8, inside the wall ring, and seal then works on the
            // ring.
            if (TrueDragonGrief.allowed(cage.level)) {
                TrueDragonGrief.job(cage.level, owner, cage.instance, CardinalCageMagic::pit)
                        .surfaceDisc(cage.center, cage.radius - 0.8, 3, 4)
                        .submit();
                TrueDragonGrief.job(cage.level, owner, cage.instance, CardinalCageMagic::seal)
                        .surfaceRing(cage.center, cage.radius - 0.7, cage.radius + 0.7, 3, 4)
                        .submit();
            }
            // The cage ends after the blast; tickAll restores the caster's movement.
            return false;
        }

        contain(cage, now);
        return true;
    }

    // ---------------------------------------------------------------- containment

    private static void contain(Cage cage, long now) {
        // An entity counts as outside past radius - 0.4 horizontally, more than 2 below the
        // center, or more than radius + 1 above it.
        for (LivingEntity trappedEntity : cage.trapped) {
            Vec3 pos = trappedEntity.position();
            double dist = flatDistance(pos, cage.center);
            boolean outside = dist > cage.radius - 0.4
                    || pos.y < cage.center.y - 2 || pos.y > cage.center.y + cage.radius + 1;
            if (!outside) continue;

            Vec3 flat = new Vec3(pos.x - cage.center.x, 0, pos.z - cage.center.z);
            // An entity right on the center axis can only be outside by height, so it gets a fixed
            // direction.
            Vec3 dir = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
            // Put escapees back inside the wall and push them toward the center.
            Vec3 inside = cage.center.add(dir.scale(Math.max(0.5, Math.min(dist, cage.radius - 1.5))));
            // Height is clamped to the range from center.y to center.y + radius - 1.
            trappedEntity.teleportTo(inside.x, Math.max(cage.center.y, Math.min(pos.y, cage.center.y + cage.radius - 1)), inside.z);
            // Velocity along -dir points toward the center.
            trappedEntity.setDeltaMovement(dir.scale(-0.6));
            trappedEntity.hurtMarked = true;

            Long last = cage.lastWallHit.get(trappedEntity.getUUID());
            // With a cooldown of 10 ticks, an entity pushed back at times 100 and 105 is burned
            // only at 100; it is pushed back both times.
            if (last != null && now - last < cage.cfg.wallCooldownTicks) continue;
            cage.lastWallHit.put(trappedEntity.getUUID(), now);

            // Touching the wall burns, at most once per cooldown.
            trappedEntity.invulnerableTime = 0;
            trappedEntity.hurt(ScorchMagic.scorchSource(cage.owner, TensuraDamageTypes.FIRE_ELEMENTAL,
                    cage.instance, cage.mode), cage.cfg.wallDamage);
            cage.level.playSound(null, inside.x, inside.y, inside.z,
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, 0.6f);
        }
    }
}
