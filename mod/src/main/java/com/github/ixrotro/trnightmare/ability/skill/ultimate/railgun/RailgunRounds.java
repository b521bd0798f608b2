/*
 * Launches and simulates magnetic-round railgun shots on the server. tryLaunch checks node
 * ownership, the launch cooldown and a grab target (a living minecart, or an anvil, iron storage
 * block or, with the LODESTONE_RIDER upgrade, magisteel), consumes that target and appends a Round
 * to the static ROUNDS list. On each server tick onServerTick moves every queued round forward
 * along its line in half-block samples. At each sample bore carves a spherical tunnel and strike
 * damages living entities near the point, and finish plays the impact effects when the round is
 * blocked or reaches its range. Rounds are dropped without impact effects when their owner dies or
 * changes level, and the list is emptied when the server stops.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun;

import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterMagnetism;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class RailgunRounds {
    /**
     * Key in the skill instance tag holding the game time at which the next launch is allowed.
     */
    private static final String TAG_READY = "RailgunRoundReady";
    /**
     * Spacing in blocks between sample points; a round moving 2 blocks per tick is checked at 4
     * points per tick.
     */
    private static final double STEP = 0.5;
    /**
     * Rounds in flight: tryLaunch appends to it, and onServerTick removes ended rounds through its
     * iterator.
     */
    private static final List<Round> ROUNDS = new ArrayList<>();

    /**
     * One shot on a fixed line from start along dir, where dir is the owner's view vector;
     * travelled grows each tick until it reaches range.
     */
    private static final class Round {
        private final ServerLevel level;
        private final LivingEntity owner;
        private final Skill skill;
        private final ManasSkillInstance instance;
        private final Vec3 start;
        private final Vec3 dir;
        private final double range;
        private final double speed;
        private final float damage;
        /**
         * Ids of entities already struck, so each entity is damaged at most once per round even
         * though nearby sample points overlap.
         */
        private final Set<Integer> hit = new HashSet<>();
        private double travelled;
        /**
         * Blocks destroyed so far by this round, summed across all ticks and checked against
         * roundMaxBlocks.
         */
        private int broken;

        private Round(ServerLevel level, LivingEntity owner, Skill skill, ManasSkillInstance instance,
                Vec3 start, Vec3 dir, double range, double speed, float damage) {
            this.level = level;
            this.owner = owner;
            this.skill = skill;
            this.instance = instance;
            this.start = start;
            this.dir = dir;
            this.range = range;
            this.speed = speed;
            this.damage = damage;
        }
    }

    private RailgunRounds() {}

    /**
     * A block may be grabbed as ammo if it is any anvil or an iron storage block; magisteel counts
     * only when the flag is set.
     */
    private static boolean roundBlock(BlockState state, boolean magisteel) {
        return state.is(BlockTags.ANVIL)
                || state.is(Tags.Blocks.STORAGE_BLOCKS_IRON)
                || (magisteel && state.is(ElectromasterWorld.MAGISTEEL));
    }

    /**
     * Returns false when nothing was attempted (node not owned, client side, cooldown, or no valid
     * grab target) and true once the attempt is handled, even if no round was fired.
     */
    public static boolean tryLaunch(Skill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (!RailgunUlt.has(entity, instance, RailgunUlt.Node.MAGNETIC_ROUND)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        ElectromasterConfig cfg = ElectromasterConfig.get();
        long now = level.getGameTime();
        boolean creative = entity instanceof Player player && player.getAbilities().instabuild;
        // Creative players skip the cooldown; with no stored value getLong gives 0, so the first
        // launch passes.
        if (instance.getOrCreateTag().getLong(TAG_READY) > now && !creative) return false;

        // Grab reach is at least 1 block.
        double reach = Math.max(1.0, cfg.roundGrabReach);
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getViewVector(1.0F);
        // A minecart being looked at takes priority over any block.
        Entity cart = GolemCommands.lookedAt(entity, reach, e -> e instanceof AbstractMinecart && e.isAlive());
        BlockPos block = null;
        Vec3 source;
        if (cart != null) {
            source = cart.getBoundingBox().getCenter();
        } else {
            // Only the first block on the sight line counts, so any other block in front prevents
            // the grab; fluids are ignored.
            BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.BLOCK) return false;
            BlockPos pos = hit.getBlockPos();
            // The block must also be allowed to break for this entity, or the grab fails.
            if (!roundBlock(level.getBlockState(pos),
                    ElectromasterSkill.has(entity, instance, ElectromasterSkill.Upgrade.LODESTONE_RIDER))
                    || !ElectromasterWorld.mayBreak(level, pos, entity)) return false;
            block = pos;
            source = Vec3.atCenterOf(pos);
        }

        // When the magicule cost can't be paid, the attempt counts as handled but nothing is thrown.
        if (EnergyHelper.isOutOfEnergy(entity, 0.0, Math.max(0.0, cfg.roundMagiculeCost))) return true;

        // The ammo is removed only after the energy check passes; the block is destroyed without
        // drops.
        if (block != null) level.destroyBlock(block, false, entity);
        else cart.discard();

        // The round starts at the hand point; source is used only for the grab effect.
        Vec3 from = ElectromasterCombat.handPoint(entity, look);
        // Range has a floor of 4 blocks and speed is clamped to 0.2–8 blocks per tick; range 64 at
        // speed 4 takes 16 ticks.
        double range = Math.max(4.0, cfg.roundRange);
        double speed = Mth.clamp(cfg.roundSpeed, 0.2, 8.0);
        // Damage is fixed at launch, so a Shift ending mid-flight doesn't change it; roundDamage
        // 20 with a Shift multiplier of 2.5 gives 50.
        float damage = (float) Math.max(0.0, cfg.roundDamage) * RailgunUlt.power(instance, entity);
        ROUNDS.add(new Round(level, entity, skill, instance, from, look, range, speed, damage));

        // Cooldown seconds become ticks: 3 seconds sets the ready time to now + 60. It is stored
        // even for creative players.
        instance.getOrCreateTag().putLong(TAG_READY, now + Math.max(0, cfg.roundCooldownSeconds) * 20L);
        instance.markDirty();

        // The second packet's last argument, ceil(range / speed), is the number of ticks the round
        // needs to cover its range; range 64 at speed 3 gives 22.
        ElectromasterFxPacket.send(entity, 9, source, from, 1.0F, 0);
        ElectromasterFxPacket.send(entity, 10, from,
                from.add(look.scale(range)), (float) speed, Mth.ceil(range / speed));
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                1.2F, 0.6F);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 2.0F, 0.8F);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.PLAYERS, 1.6F, 0.4F);
        // Counts the shot toward the Level Five progress counter.
        LevelFiveProgress.add(entity, "trnightmare_railgun_shots", 1);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ROUNDS.isEmpty()) return;
        Iterator<Round> it = ROUNDS.iterator();
        while (it.hasNext()) {
            Round round = it.next();
            // A round is removed when its owner is dead or in another level, or when tick reports
            // that the round has ended.
            if (!round.owner.isAlive() || round.owner.level() != round.level || tick(round)) it.remove();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ROUNDS.clear();
    }

    /**
     * Advances the round by up to speed, sampling every STEP from travelled; the last sample lands
     * exactly on the new target, so travelled 0 and speed 1.2 samples 0.5, 1.0 and 1.2. Returns
     * true when the round ends.
     */
    private static boolean tick(Round round) {
        double target = Math.min(round.range, round.travelled + round.speed);
        for (double d = round.travelled; d < target;) {
            d = Math.min(target, d + STEP);
            Vec3 p = round.start.add(round.dir.scale(d));
            // Blocks are bored before entities are struck, so a round stopped at this point hurts
            // nothing there.
            if (!bore(round, p)) {
                finish(round, p);
                return true;
            }
            strike(round, p);
        }
        round.travelled = target;
        // When the round reaches its range, the impact is placed exactly at the range point.
        if (round.travelled >= round.range) {
            finish(round, round.start.add(round.dir.scale(round.range)));
            return true;
        }
        return false;
    }

    /**
     * Clears solid blocks within the tunnel radius of p and returns false when the round must stop
     * there: the core position is unloaded, or the core block cannot be broken. Unbreakable blocks
     * away from the core are skipped.
     */
    private static boolean bore(Round round, Vec3 p) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        ServerLevel level = round.level;
        BlockPos core = BlockPos.containing(p);
        if (!level.isLoaded(core)) return false;
        // Radius is at least 0.3. With radius 1.5, r is 2, so a 5x5x5 cube is scanned, but only
        // blocks whose centres lie within 1.5 of p are touched.
        double radius = Math.max(0.3, cfg.roundTunnelRadius);
        int r = Mth.ceil(radius);
        // Once round.broken reaches the cap, every later solid block counts as unbreakable, so the
        // round stops at the next solid core block.
        int cap = Math.max(0, cfg.roundMaxBlocks);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    pos.set(core.getX() + dx, core.getY() + dy, core.getZ() + dz);
                    if (Vec3.atCenterOf(pos).distanceToSqr(p) > radius * radius) continue;
                    BlockState state = level.getBlockState(pos);
                    // Air and blocks without a collision shape are passed through untouched and
                    // never stop the round.
                    if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) continue;
                    boolean isCore = pos.equals(core);
                    // Unbreakable (negative hardness), too hard, over the block budget or protected blocks
                    // are left standing; if that block is the core, the round stops there.
                    float hardness = state.getDestroySpeed(level, pos);
                    boolean breakable = hardness >= 0.0F && hardness <= cfg.roundMaxHardness
                            && round.broken < cap
                            && ElectromasterWorld.mayBreak(level, pos.immutable(), round.owner);
                    if (!breakable) {
                        if (isCore) return false;
                        continue;
                    }
                    // Destroyed without drops, with the owner as the breaker.
                    level.destroyBlock(pos.immutable(), false, round.owner);
                    round.broken++;
                }
            }
        }
        return true;
    }

    /**
     * Damages every valid living entity within a box around p that this round hasn't hit yet.
     */
    private static void strike(Round round, Vec3 p) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        // The box half-width is max(0.5, radius) + 0.4, so radius 1.5 gives 1.9; it is a cube, not
        // a sphere.
        double reach = Math.max(0.5, cfg.roundTunnelRadius) + 0.4;
        List<LivingEntity> victims = round.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(p, p).inflate(reach),
                e -> !round.hit.contains(e.getId()) && ElectromasterWorld.valid(round.owner, e));
        for (LivingEntity victim : victims) {
            round.hit.add(victim.getId());
            // A new damage source is built for each victim.
            DamageSource source = round.skill.createSource(round.instance, round.owner,
                    TensuraDamageTypes.LIGHTNING_ELEMENTAL, 0);
            if (source instanceof TensuraDamageSource tensura) {
                // Raises the resistance bypass level to at least levelFiveBypassLevel and never
                // lowers a higher one.
                tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(),
                        (float) Math.max(0.0, cfg.levelFiveBypassLevel)));
            }
            // Resetting the invulnerability timer lets the hit land even if the victim was damaged
            // just before.
            victim.invulnerableTime = 0;
            victim.hurt(source, round.damage);
            // Electronic Intrusion: stalls hostile constructs and disables defenses around the victim.
            RailgunUlt.intrude(round.instance, round.owner, victim);
            if (!victim.isAlive()) {
                // Kills of big targets are counted toward Level Five progress.
                if (ElectromasterCombat.bigTarget(victim)) {
                    LevelFiveProgress.add(round.owner, "trnightmare_railgun_big_kills", 1);
                }
                continue;
            }
            // Survivors are knocked along the line of the shot.
            ElectromasterMagnetism.push(round.owner, round.instance, victim,
                    round.dir.scale(1.6).add(0.0, 0.35, 0.0));
        }
        // One mastery point for each sample point that hits something, not one per victim.
        if (!victims.isEmpty()) round.instance.addMasteryPoint(round.owner);
    }

    /**
     * Only plays the impact effect and sounds at the given point; the caller removes the round.
     */
    private static void finish(Round round, Vec3 at) {
        ElectromasterFxPacket.send(round.owner, 11, at, at.add(round.dir),
                1.0F, 0);
        round.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0F, 0.7F);
        round.level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS,
                1.4F, 0.5F);
    }
}
