package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The movement / projectile / strike vectors: the chaining Vector Dash, the
 * pebble Flick, the Heavy Throw, the stomps (wave, earth pillars and ravine),
 * the Blood Reverse strike and the Bioelectric shock.
 */
public final class AcceleratorVectors {

    private AcceleratorVectors() {
    }

    // Dash runtime state (skill instance tag, ticked while active).
    private static final String TAG_DASH_COUNT = "AcceleratorDashCount";
    private static final String TAG_DASH_LAST = "AcceleratorDashLast";
    private static final String TAG_DASH_LEFT = "AcceleratorDashLeft";
    private static final String TAG_DASH_VEL = "AcceleratorDashVel";
    private static final String TAG_DASH_MODE = "AcceleratorDashMode";
    private static final String TAG_RAMMED = "AcceleratorRammed";

    /**
     * Negative configured costs are charged as zero. The result is true when the owner is not out
     * of energy, so callers stop on false.
     */
    private static boolean pay(LivingEntity owner, double cost) {
        return !EnergyHelper.isOutOfEnergy(owner, 0, Math.max(0, cost));
    }

    // ---- Vector Dash ---------------------------------------------------

    /**
     * Vector Dash. Consecutive presses within the chain window chain; after
     * {@code dashChain} dashes ({@code dashChainUpgraded} with Vector Chain)
     * the cooldown engages. Launches the user along the vision vector; the dash
     * is then carried every tick by {@link #tickDash} and hits anything it rams.
     */
    public static boolean dash(ManasSkillInstance instance, LivingEntity owner, int mode) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        // The chain length is clamped to at least 1. A configured 0 therefore puts every single
        // dash on cooldown.
        int max = Math.max(1, AcceleratorState.has(owner, instance, AcceleratorUpgrade.VECTOR_CHAIN)
                ? cfg.dashChainUpgraded : cfg.dashChain);
        int count = tag.getInt(TAG_DASH_COUNT);
        // The chain window is configured in seconds and compared in ticks, e.g. 1.5 s rounds to 30
        // ticks. A press later than that starts a new chain.
        if (now - tag.getLong(TAG_DASH_LAST) > Math.round(cfg.dashChainWindowSeconds * 20)) {
            count = 0; // chain expired; start fresh
        }
        // Payment is checked before anything is written to the tag, so a failed payment leaves the
        // stored chain count and timestamp untouched.
        if (!pay(owner, cfg.dashMagiculeCost)) {
            return false;
        }
        count++;
        boolean engaging = count >= max;
        Vec3 dir = owner.getViewVector(1f).normalize();
        // The speed has a floor of 0.1, and a small upward lift is added so the launch clears the
        // ground.
        Vec3 vel = dir.scale(Math.max(0.1, cfg.dashSpeed)).add(0, 0.1, 0);

        tag.putInt(TAG_DASH_LEFT, Math.max(1, cfg.dashTicks));
        tag.putDouble(TAG_DASH_VEL + "X", vel.x);
        tag.putDouble(TAG_DASH_VEL + "Y", vel.y);
        tag.putDouble(TAG_DASH_VEL + "Z", vel.z);
        tag.putInt(TAG_DASH_MODE, mode);
        // The ram list is cleared for every new dash, so a mob already hit by the previous dash in
        // a chain can be hit again.
        tag.put(TAG_RAMMED, new IntArrayTag(new int[0]));
        tag.putLong(TAG_DASH_LAST, now);
        // Reaching the chain length resets the stored count to 0 and starts the cooldown. With max
        // 3, presses store 1, 2, then 0 and the third one cools down.
        if (engaging) {
            count = 0;
            AcceleratorState.cool(instance, mode, AcceleratorAction.DASH.cooldownSeconds());
        }
        tag.putInt(TAG_DASH_COUNT, count);

        // This starts at mid-body height, not at the eyes; the ribbon and its block clip both
        // begin here.
        Vec3 eye = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
        owner.setDeltaMovement(vel);
        // This makes the server push the changed motion to the client; without it the launch may
        // not show.
        owner.hurtMarked = true;
        owner.resetFallDistance();
        // A ribbon along the launch vector, cut short at the first block.
        Vec3 ribbonEnd = eye.add(vel.scale(Math.max(1, cfg.dashTicks) * 0.7));
        // The ribbon length is dashTicks × 0.7 steps of the launch velocity. For example, 10 ticks
        // at speed 2 gives a ribbon about 14 blocks long before clipping.
        var hit = owner.level().clip(new ClipContext(
                eye, ribbonEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        AcceleratorFxPacket.send(owner, 1, eye,
                hit.getType() == HitResult.Type.MISS ? ribbonEnd : hit.getLocation(),
                1f, 0, 0);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.BREEZE_JUMP,
                SoundSource.PLAYERS, 1f, 1.3f);

        AcceleratorState.spend(owner, instance, cfg.dashLimitSeconds);
        instance.addMasteryPoint(owner);
        return true;
    }

    /**
     * Per-tick Vector Dash flight (does nothing unless {@code DashLeft > 0}).
     * Bounces the user off walls and hits mobs in the path.
     */
    public static void tickDash(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        int left = tag.getInt(TAG_DASH_LEFT);
        if (left <= 0) {
            return;
        }
        AcceleratorConfig cfg = AcceleratorConfig.get();
        Vec3 vel = new Vec3(tag.getDouble(TAG_DASH_VEL + "X"), tag.getDouble(TAG_DASH_VEL + "Y"),
                tag.getDouble(TAG_DASH_VEL + "Z"));
        AABB box = owner.getBoundingBox();

        // Reflect off whichever axis is blocked this tick.
        boolean ricochet = false;
        // The axes are tested one at a time against the current box, each shifted only along that
        // axis. A corner contact can therefore flip both X and Z in one tick.
        if (!owner.level().noCollision(owner, box.move(vel.x, 0, 0))) {
            vel = new Vec3(-vel.x, vel.y, vel.z);
            ricochet = true;
        }
        if (!owner.level().noCollision(owner, box.move(0, 0, vel.z))) {
            vel = new Vec3(vel.x, vel.y, -vel.z);
            ricochet = true;
        }
        // A floor or ceiling hit reflects Y damped to 60% and does not count as a ricochet, so it
        // neither extends the dash nor plays the wall effects.
        if (!owner.level().noCollision(owner, box.move(0, vel.y, 0))) {
            vel = new Vec3(vel.x, -vel.y * 0.6, vel.z);
        }
        left--;
        // The refill uses integer division, e.g. dashTicks 9 gives at least 4 ticks left. Because
        // every wall bounce refills, a dash between two walls keeps going as long as it keeps
        // bouncing.
        if (ricochet) {
            // A wall bounce keeps at least half the dash duration left.
            left = Math.max(left, cfg.dashTicks / 2);
            Vec3 hitPos = box.getCenter();
            AcceleratorFxPacket.send(owner, 0, hitPos, vel.normalize(), 1.4F, 0, 0);
            owner.level().playSound(null, hitPos.x, hitPos.y, hitPos.z,
                    SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.8F, 1.4F);
            // New ribbon from the impact point along the reflected vector.
            AcceleratorFxPacket.send(owner, 1, hitPos,
                    hitPos.add(vel.scale(left * 0.7)), 1f, 0, 0);
        }
        tag.putInt(TAG_DASH_LEFT, left);
        tag.putDouble(TAG_DASH_VEL + "X", vel.x);
        tag.putDouble(TAG_DASH_VEL + "Y", vel.y);
        tag.putDouble(TAG_DASH_VEL + "Z", vel.z);
        // On the final tick the velocity is cut to 30% so the user does not keep full dash speed
        // after the dash ends. The next tick returns early because left is 0.
        owner.setDeltaMovement(left > 0 ? vel : vel.scale(0.3));
        owner.hurtMarked = true;
        owner.resetFallDistance();

        // Ram mobs: damage on first contact (per-dash ram list), shove them along.
        int[] rammed = tag.getIntArray(TAG_RAMMED);
        // The mode stored by dash() is reused here so ram damage comes from the same mode as the
        // launch.
        int mode = tag.getInt(TAG_DASH_MODE);
        Vec3 push = vel.normalize();
        // The search box is grown by 0.8 and stretched along this tick's velocity, so mobs the
        // user will reach during this tick are caught before it passes them.
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class,
                box.inflate(0.8).expandTowards(vel),
                e -> ElectromasterWorld.valid(owner, e))) {
            // Rammed ids are runtime entity ids kept only for the current dash. Each mob takes ram
            // damage once per dash, but it is still shoved only on that first contact.
            if (Arrays.stream(rammed).anyMatch(id -> id == target.getId())) {
                continue;
            }
            rammed = Arrays.copyOf(rammed, rammed.length + 1);
            rammed[rammed.length - 1] = target.getId();
            // Clearing the hurt cooldown keeps the ram from being swallowed by recent damage taken
            // from another source.
            target.invulnerableTime = 0;
            target.hurt(AcceleratorState.skill(instance).createSource(instance, owner,
                    TensuraDamageTypes.WIND_ELEMENTAL, mode), (float) cfg.dashDamage);
            AcceleratorWorld.push(target, owner, push.scale(1.6).add(0, 0.4, 0));
            AcceleratorFxPacket.send(owner, 2,
                    target.getBoundingBox().getCenter(), push, 0.7F, 0, 0);
        }
        tag.putIntArray(TAG_RAMMED, rammed);
    }

    // ---- Coin / Pebble Rail-Gun ---------------------------------------

    /**
     * Rail-Gun. Fires a stone from inventory (or the block underfoot) along
     * the camera → hit-block line; bodies on the line, nearest first, take
     * impact damage up to the pierce count.
     */
    public static boolean flick(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Only runs on the server. The client side returns false without taking ammo.
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // Ammo: one stone/gravel/cobble block item, or the block underfoot.
        BlockState ammo = takeAmmo(owner);
        // The ammo check comes first so the "nothing to fire" message is shown without any cost.
        if (ammo == null) {
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.flick.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!pay(owner, cfg.pebbleMagiculeCost)) {
            return false;
        }
        // The range has a floor of 4 blocks regardless of config.
        double range = Math.max(4.0, cfg.pebbleRange);
        Vec3 eye = owner.getEyePosition();
        Vec3 dir = owner.getViewVector(1f).normalize();
        Vec3 end = eye.add(dir.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        Vec3 stop = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();

        // Mobs threaded on the line, nearest first.
        List<LivingEntity> line = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stop).inflate(1.0),
                e -> ElectromasterWorld.valid(owner, e) && e.getBoundingBox().inflate(0.3).clip(eye, stop).isPresent()));
        // The box between eye and stop is only a coarse filter. The exact test clips the shot line
        // against each body's box grown by 0.3. Sorting by squared distance from the eye makes the
        // nearest bodies use up the pierce count first.
        line.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        int pierce = AcceleratorState.has(owner, instance, AcceleratorUpgrade.RAIL_PEBBLE)
                ? Math.max(1, cfg.railPebblePierce) : Math.max(1, cfg.pebblePierce);
        // The shot is drawn to the block or range end unless the pierce count runs out on a body.
        Vec3 visibleEnd = stop;
        int pierced = 0;
        for (LivingEntity mob : line) {
            if (pierced >= pierce) {
                break;
            }
            mob.invulnerableTime = 0;
            mob.hurt(AcceleratorState.skill(instance).createSource(instance, owner,
                    TensuraDamageTypes.BULLET, mode), (float) cfg.pebbleDamage);
            pierced++;
            // Once the pierce count is exhausted, bodies further along the line are not hit.
            if (pierced >= pierce) {
                // Last body hit becomes the round's visible endpoint.
                visibleEnd = mob.getBoundingBox().getCenter();
            }
        }
        // The shot starts slightly ahead of and below the eye, tinted by the ammo's map colour.
        Vec3 origin = eye.add(dir.scale(0.6)).subtract(0, 0.25, 0);
        int argb = ammo.getMapColor(level, BlockPos.containing(origin)).col;
        AcceleratorFxPacket.send(owner, 13, origin, visibleEnd, 1f, 0, argb);
        // The block impact effect only plays when the round actually reached the block, meaning no
        // body stopped it.
        if (hit.getType() != HitResult.Type.MISS && pierced < pierce) {
            level.levelEvent(2001, hit.getBlockPos(), Block.getId(ammo));
        }
        owner.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 1f, 1.8f);
        level.playSound(null, visibleEnd.x, visibleEnd.y, visibleEnd.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.4f, 1.9f);
        AcceleratorState.spend(owner, instance, cfg.pebbleLimitSeconds);
        // Mastery is granted only when at least one body was hit. A shot into a wall still costs
        // energy and limit time.
        if (pierced > 0) {
            instance.addMasteryPoint(owner);
        }
        return true;
    }

    /**
     * Consume one cobblestone/gravel/stone block item from a player's inventory
     * (kept in creative); otherwise use the solid block underfoot; null if neither.
     */
    private static BlockState takeAmmo(LivingEntity owner) {
        // Slots are scanned in inventory order and the first matching stack is used. Only block
        // items qualify, because the fired block's state is taken from the item.
        if (owner instanceof Player player) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi
                        && (stack.is(Tags.Items.COBBLESTONES) || stack.is(Tags.Items.GRAVELS)
                        || stack.is(Tags.Items.STONES))) {
                    // In creative (instabuild) the stack is not reduced.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    return bi.getBlock().defaultBlockState();
                }
            }
        }
        // No stone in inventory / non-player: fall back to the surface block.
        BlockState below = owner.level().getBlockState(owner.blockPosition().below());
        // Non-players always use the block underfoot. Air, or a block holding any fluid (including
        // a waterlogged one), gives null, and the caller then refuses to fire.
        return below.isAir() || !below.getFluidState().isEmpty() ? null : below;
    }

    // ---- Heavy Throw ---------------------------------------------------

    /**
     * Mass Projection. Targets the thing you look at within reach: a valid,
     * movable non-boss mob is hurled along the line of sight; otherwise the
     * highlighted block is torn free and hurled as a projectile.
     */
    public static boolean heavyThrow(ManasSkillInstance instance, LivingEntity owner, int mode) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // Reach and speed are floored at 1 and 0.2 so a zero config still throws something.
        double reach = Math.max(1.0, cfg.throwReach);
        Vec3 dir = owner.getViewVector(1f).normalize();
        float damage = (float) (cfg.throwDamage * (AcceleratorState.has(owner, instance, AcceleratorUpgrade.HEAVY_THROW)
                ? cfg.heavyThrowMultiplier : 1.0));
        Vec3 vel = dir.scale(Math.max(0.2, cfg.throwSpeed));

        Entity target = GolemCommands.lookedAt(owner, reach,
                e -> ElectromasterWorld.valid(owner, e));
        // Bosses and NO_FORCED_MOVE mobs are never hurled. Looking at one falls through to the
        // block path, which then tries the block behind it along the same line.
        if (target instanceof LivingEntity living && !living.getType().is(Tags.EntityTypes.BOSSES)
                && !living.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
            if (!pay(owner, cfg.throwMagiculeCost)) {
                return false;
            }
            // Inject the launch velocity, then carry the target.
            if (!AcceleratorWorld.push(living, owner, vel.add(0, 0.25, 0))) {
                return false;
            }
            AcceleratorWorld.throwMob(owner, mode, living, damage);
            finishThrow(instance, owner, cfg, living.getBoundingBox().getCenter(), dir);
            return true;
        }

        if (!cfg.throwBlocks) {
            return false;
        }
        Vec3 eye = owner.getEyePosition();
        // The OUTLINE shape targets the block as highlighted, which includes blocks with no
        // collision box.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(dir.scale(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner));
        if (hit.getType() == HitResult.Type.MISS) {
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.throw.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks. Blocks with a block entity are never torn
        // out. All refusals happen before payment, so a refused throw costs nothing.
        if (state.isAir() || level.getBlockEntity(pos) != null || hardness < 0
                || hardness > cfg.throwMaxHardness
                || !ElectromasterWorld.mayBreak(level, pos, owner)) {
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.throw.stuck")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!pay(owner, cfg.throwMagiculeCost)) {
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients. The state was read before
        // this line, so the thrown block keeps its original state.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // Launch from the block centre.
        Vec3 lift = Vec3.atCenterOf(pos);
        AcceleratorWorld.throwBlock(owner, mode, lift, vel, state, damage);
        finishThrow(instance, owner, cfg, lift, dir);
        return true;
    }

    private static void finishThrow(ManasSkillInstance instance, LivingEntity owner,
                                    AcceleratorConfig cfg, Vec3 at, Vec3 dir) {
        owner.swing(InteractionHand.MAIN_HAND, true);
        AcceleratorFxPacket.send(owner, 0, at, dir, 1f, 0, 0);
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.WIND_CHARGE_THROW,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        AcceleratorState.spend(owner, instance, cfg.throwLimitSeconds);
        instance.addMasteryPoint(owner);
    }

    // ---- Seismic Stomp -------------------------------------------------

    /**
     * Gravitational Wave. Slams the ground at your feet and drives a quake
     * forward along the flattened look direction. Needs ground underfoot.
     */
    public static boolean stomp(ManasSkillInstance instance, LivingEntity owner, int mode) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // The stomp fails only when the user is both airborne and above air, so standing on a
        // block edge still works.
        if (!owner.onGround() && owner.level().getBlockState(owner.blockPosition().below()).isAir()) {
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.stomp.air")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!pay(owner, cfg.stompMagiculeCost)) {
            return false;
        }
        Vec3 look = owner.getViewVector(1f);
        Vec3 forward = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so the quake then runs
        // toward +Z.
        forward = forward.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : forward.normalize();
        AcceleratorWorld.quake(owner, mode, owner.position(), forward, Math.max(2.0, cfg.stompLength),
                Math.max(0.5, cfg.stompWidth), (float) cfg.stompDamage);
        owner.swing(InteractionHand.MAIN_HAND, true);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.PLAYERS, 1.6f, 0.6f);
        AcceleratorState.spend(owner, instance, cfg.stompLimitSeconds);
        instance.addMasteryPoint(owner);
        return true;
    }

    // ---- Earth Pillar stomp (Crustal Authority) ------------------------

    /** Valid mobs within range inside a forward cone of the user's view, nearest first, at most {@code max}. */
    private static List<LivingEntity> ahead(LivingEntity owner, double radius, int max) {
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getViewVector(1f).normalize();
        // The square search box is trimmed to a sphere by distanceTo, measured from the owner's
        // position. A dot above 0.6 against the view keeps bodies within about 53° of the look
        // direction, measured from the eye.
        List<LivingEntity> targets = new ArrayList<>(owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius),
                e -> ElectromasterWorld.valid(owner, e) && e.distanceTo(owner) <= radius
                        && e.getBoundingBox().getCenter().subtract(eye).normalize().dot(look) > 0.6));
        targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(owner)));
        // The returned list may be a view of the sorted list. The callers only read it.
        return targets.size() > max ? targets.subList(0, max) : targets;
    }

    /**
     * Earth Pillar. Each target ahead is struck, launched upward and shown a
     * stone column rising beneath it.
     */
    public static boolean pillars(ManasSkillInstance instance, LivingEntity owner, int mode) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        double range = Math.max(2.0, cfg.pillarRange);
        List<LivingEntity> targets = ahead(owner, range, Math.max(1, cfg.pillarTargets));
        if (targets.isEmpty()) {
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!pay(owner, cfg.pillarMagiculeCost)) {
            return false;
        }
        // One damage source is shared by every target in the volley.
        DamageSource cause = AcceleratorState.skill(instance).createSource(instance, owner,
                TensuraDamageTypes.EARTH_ELEMENTAL, mode);
        for (LivingEntity target : targets) {
            target.invulnerableTime = 0;
            target.hurt(cause, (float) cfg.pillarDamage);
            AcceleratorWorld.push(target, owner, new Vec3(0, Math.max(0, cfg.pillarLaunch), 0));
            // The stone column rises under the target.
            AcceleratorFxPacket.send(owner, 15,
                    target.position(), target.position(), 1f, 0, 0);
            owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.4f, 0.6f);
        }
        // Pillars are charged the stomp's limit time; there is no separate pillar setting.
        AcceleratorState.spend(owner, instance, cfg.stompLimitSeconds);
        instance.addMasteryPoint(owner);
        return true;
    }

    // ---- Ravine stomp (Crustal Authority) ------------------------------

    /**
     * Ravine. Gouges the ground under each target ahead, turning blocks
     * beneath it to air (within a block budget), and deals crushing damage.
     * Only blocks without fluids or block entities, no harder than
     * {@code ravineMaxHardness} and allowed by
     * {@link ElectromasterWorld#mayBreak} are removed.
     */
    public static boolean ravine(ManasSkillInstance instance, LivingEntity owner, int mode) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }
        AcceleratorConfig cfg = AcceleratorConfig.get();
        double range = Math.max(2.0, cfg.ravineRange);
        List<LivingEntity> targets = ahead(owner, range, Math.max(1, cfg.ravineTargets));
        if (targets.isEmpty()) {
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!pay(owner, cfg.ravineMagiculeCost)) {
            return false;
        }
        // The block budget is shared by all targets. Targets come nearest first, so nearer ones
        // are dug first, and once the budget is spent the remaining targets still take damage
        // without any digging.
        int budget = Math.max(0, cfg.ravineMaxBlocks);
        DamageSource cause = AcceleratorState.skill(instance).createSource(instance, owner,
                TensuraDamageTypes.EARTH_ELEMENTAL, mode);
        for (LivingEntity target : targets) {
            // The shaft starts one block below the target's feet and is cleared a full 3×3 layer
            // at a time. Skipped blocks cost no budget. For example, budget 20 with depth 3 clears
            // layers 1 and 2 fully and 2 blocks of layer 3 when every block qualifies.
            BlockPos feet = target.blockPosition();
            // Dig a 3×3 shaft down beneath the target, up to ravineDepth deep.
            for (int depth = 1; depth <= Math.max(1, cfg.ravineDepth) && budget > 0; depth++) {
                for (int dx = -1; dx <= 1 && budget > 0; dx++) {
                    for (int dz = -1; dz <= 1 && budget > 0; dz++) {
                        BlockPos pos = feet.offset(dx, -depth, dz);
                        BlockState state = level.getBlockState(pos);
                        float hardness = state.getDestroySpeed(level, pos);
                        if (state.isAir() || !state.getFluidState().isEmpty() || hardness < 0
                                || hardness > cfg.ravineMaxHardness
                                || level.getBlockEntity(pos) != null
                                || !ElectromasterWorld.mayBreak(level, pos, owner)) {
                            continue;
                        }
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        budget--;
                    }
                }
            }
            // Damage comes after digging, so the target may already be standing over the open
            // shaft.
            target.invulnerableTime = 0;
            target.hurt(cause, (float) cfg.ravineDamage);
            AcceleratorFxPacket.send(owner, 16,
                    target.position(), target.position(), 1f, 0, 0);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.6f, 0.5f);
        }
        // Costs twice the stomp's limit time.
        AcceleratorState.spend(owner, instance, cfg.stompLimitSeconds * 2.0);
        instance.addMasteryPoint(owner);
        return true;
    }

    // ---- Blood Reverse Strike (Blood Manipulation) ---------------------

    /**
     * Blood Reverse Strike (Close Combat). Hits the looked-at target with a
     * {@link TensuraDamageTypes#BLOOD_DRAIN} strike and knocks it back along
     * the facing vector. With Level Five the hit bypasses barriers. When a
     * non-boss target is at or below the health threshold, the hit is a
     * finishing blow that also bypasses resistances.
     *
     * <p>Does no block damage of its own.
     */
    public static boolean bloodReverse(ManasSkillInstance instance, LivingEntity owner, int mode) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        double reach = Math.max(1.0, cfg.strikeReach);
        Entity target = GolemCommands.lookedAt(owner, reach,
                e -> ElectromasterWorld.valid(owner, e));
        Vec3 dir = owner.getViewVector(1f).normalize();
        // The swing plays even when nothing is targeted. A miss shows a short puff and costs
        // nothing.
        owner.swing(InteractionHand.MAIN_HAND, true);
        if (!(target instanceof LivingEntity living)) {
            AcceleratorFxPacket.send(owner, 2,
                    owner.getEyePosition().add(dir.scale(reach * 0.6)), dir, 0.5F, 0, 0);
            return false;
        }
        if (!pay(owner, cfg.strikeMagiculeCost)) {
            return false;
        }
        boolean isBoss = living.getType().is(Tags.EntityTypes.BOSSES);
        // The threshold is a fraction of max health. At 0.25 with 40 max health, the hit becomes a
        // finishing blow at 10 health or less.
        double thresh = AcceleratorState.has(owner, instance, AcceleratorUpgrade.BLOOD_REVERSE)
                ? cfg.bloodReverseUpgradedThreshold : cfg.bloodReverseThreshold;
        // Bosses can never be hollowed — they take ordinary strike damage.
        boolean hollow = !isBoss && living.getHealth() <= living.getMaxHealth() * thresh;

        DamageSource cause = AcceleratorState.skill(instance).createSource(instance, owner,
                TensuraDamageTypes.BLOOD_DRAIN, mode);
        // The bypass levels are raised only when the source is a TensuraDamageSource. Math.max
        // keeps any higher level the source already carries.
        if (cause instanceof TensuraDamageSource tds) {
            if (AcceleratorState.has(owner, instance, AcceleratorUpgrade.LEVEL_FIVE)) {
                tds.tensura$setBarrierBypassLevel(Math.max(tds.tensura$getBarrierBypassLevel(), 1.0F));
            }
            if (hollow) {
                // Raise the resistance bypass level to at least 2 for the finishing hit.
                tds.tensura$setResistanceBypassLevel(Math.max(tds.tensura$getResistanceBypassLevel(), 2.0F));
            }
        }

        Vec3 struck = living.getBoundingBox().getCenter();
        living.invulnerableTime = 0;
        // A finishing blow deals current health plus max health, e.g. 10 + 40 = 50 damage, so the
        // hit is larger than what remains to absorb.
        living.hurt(cause, hollow ? living.getHealth() + living.getMaxHealth() : (float) cfg.strikeDamage);
        // Knock a survivor back along the facing vector with a slight lift.
        if (living.isAlive()) {
            // Only a survivor is pushed, so a finished target is not launched after death.
            AcceleratorWorld.push(living, owner,
                    dir.scale(Math.max(0, cfg.strikeKnockback)).add(0, 0.35, 0));
        }
        AcceleratorFxPacket.send(owner, 2, struck, dir,
                hollow ? 1.6F : 1.2F, 0, hollow ? 1 : 0);
        owner.level().playSound(null, struck.x, struck.y, struck.z,
                SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.2F, 1.2F);
        if (hollow) {
            owner.level().playSound(null, struck.x, struck.y, struck.z,
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2F, 0.6F);
            AcceleratorState.message(owner, Component.translatable("trnightmare.accelerator.blood_reverse")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        AcceleratorState.spend(owner, instance, cfg.strikeLimitSeconds);
        instance.addMasteryPoint(owner);
        return true;
    }

    // ---- Bioelectric Current (Electrokinesis) --------------------------

    /**
     * Bioelectric Current (Electrokinesis). Looks at a valid target within
     * reach, spends Magicule, and hits it with a paralyzing bolt that applies
     * {@link TensuraMobEffects#PARALYSIS}. With
     * {@link AcceleratorUpgrade#NERVE_BURNOUT Nerve Burnout} the bolt deals
     * more damage, the paralysis is stronger, and non-boss targets are held
     * longer and also get Weakness + heavy Slowness.
     */
    public static boolean bioelectric(ManasSkillInstance instance, LivingEntity owner, int mode) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        Entity target = GolemCommands.lookedAt(owner,
                Math.max(1.0, cfg.shockReach),
                e -> ElectromasterWorld.valid(owner, e));
        // The swing plays even on a miss, and a miss returns before any cost is paid.
        owner.swing(InteractionHand.MAIN_HAND, true);
        if (!(target instanceof LivingEntity living)) {
            return false;
        }
        if (!pay(owner, cfg.shockMagiculeCost)) {
            return false;
        }
        boolean burnout = AcceleratorState.has(owner, instance, AcceleratorUpgrade.NERVE_BURNOUT);
        // Bosses take the Nerve Burnout damage and paralysis strength, but only
        // the normal shock duration and none of the extra effects.
        boolean boss = living.getType().is(Tags.EntityTypes.BOSSES);
        living.invulnerableTime = 0;
        living.hurt(AcceleratorState.skill(instance).createSource(
                instance, owner, TensuraDamageTypes.PARALYZING, mode),
                (float) (burnout ? cfg.nerveBurnoutDamage : cfg.shockDamage));
        double seconds = burnout && !boss ? cfg.nerveBurnoutSeconds : cfg.shockParalysisSeconds;
        // Seconds are converted to ticks with a floor of 1 tick, e.g. 2.5 s gives 50 ticks.
        int ticks = Math.max(1, (int) Math.round(seconds * 20));
        // Amplifier 1 with Nerve Burnout gives Paralysis level II, bosses included. Without the
        // upgrade it is level I.
        living.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                ticks, burnout ? 1 : 0, false, true, true), owner);
        if (burnout && !boss) {
            // Nerve Burnout: Weakness III + Slowness V for the same duration.
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 2, false, true, true), owner);
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 4, false, true, true),
                    owner);
        }
        // Crackling bolt from the hand to the target.
        Vec3 origin = owner.getEyePosition().add(owner.getViewVector(1f).scale(0.6)).subtract(0, 0.3, 0);
        AcceleratorFxPacket.send(owner, 17, origin,
                living.getBoundingBox().getCenter(), burnout ? 1.4F : 1.0F, 0, 0);
        owner.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.8F, 1.8F);
        AcceleratorState.spend(owner, instance, cfg.shockLimitSeconds);
        instance.addMasteryPoint(owner);
        return true;
    }
}
