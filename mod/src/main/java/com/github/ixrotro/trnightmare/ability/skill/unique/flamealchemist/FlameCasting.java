/*
 * Runs the server side of the flame alchemist skill and keeps its per-player state in the skill
 * instance's NBT: armed method, fuel mode, per-method cooldowns, and an unlock mask plus gate flag
 * mirrored for the client. select arms a method or fuel mode and records a timestamp, and release
 * checks that timestamp before calling cast. cast validates the request, then either fires at once
 * or stores a Pending entry that tick fires once its time arrives. fire rebuilds the casting
 * context, dispatches to FlameMethods, and charges magicules and cooldown only when the method
 * reports success. The two static maps are keyed by player UUID, shared by all players, and
 * emptied only through release, tick, clear and clearAll.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class FlameCasting {

    public static final ResourceLocation MENU =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "flame_alchemist");

    /**
     * Animation clip name passed to ArtSupport.playClip by cast and fizzle.
     */
    public static final String CLIP_SNAP = "flame_alchemist_snap";
    /** 捏指动画的总长度。 */
    public static final float CLIP_LENGTH = 12.0F;
    /** 指尖点燃 (弹响) 在动画中的时刻。 */
    public static final float CLIP_SNAP_AT = 7.0F;

    /**
     * Progression node id; owning it removes the windup in cast and applies the gate cooldown
     * multiplier in setCooldown.
     */
    public static final String GATE = "gate_of_truth";

    /**
     * Inner ring id that select treats as a fuel choice, with the outer id naming a fuel mode
     * instead of a method.
     */
    public static final String RING_FUEL = "fuel";

    /**
     * Bit mask of unlocked methods, written by sync and read by clientUnlocked.
     */
    public static final String TAG_UNLOCK = "FAUnlock";
    /**
     * Ordinal of the armed FlameMethod; when the key is absent, armed falls back to SNAP_FLAME.
     */
    public static final String TAG_ARMED = "FAArmed";
    /**
     * Boolean copy of gate ownership, written by sync alongside the unlock mask.
     */
    public static final String TAG_GATE = "FAGate";
    /**
     * Compound holding one sub-compound per method id, each with "e" (end game time) and "l"
     * (length in ticks).
     */
    public static final String TAG_COOLDOWN = "FACd";
    /**
     * Ordinal of the selected FlameFuel.Mode.
     */
    public static final String TAG_FUEL = "FAFuel";

    /** 轮盘选择后的时刻；在此后不久的松键不触发施法。 */
    private static final Map<UUID, Long> SKIP_RELEASE = new HashMap<>();

    /** 蓄力中、等待释放的法术。 */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private FlameCasting() {
    }

    /**
     * Reads a numeric progression flag from the flame alchemist tree; callers treat values above
     * zero as enabled or as bonus fractions.
     */
    public static double flag(final Player player, final String flag) {
        return RacialProgressionService.flag(player, FlameAlchemistSkill.TREE, flag);
    }

    public static boolean gate(final Player player) {
        return RacialProgressionService.owns(player, FlameAlchemistSkill.TREE, GATE);
    }

    /**
     * Methods whose node is null need no progression node and count as unlocked for everyone.
     */
    public static boolean unlocked(final Player player, final FlameMethod method) {
        final String node = method.node();
        return node == null || RacialProgressionService.owns(player, FlameAlchemistSkill.TREE, node);
    }

    /**
     * Client-side counterpart of unlocked, reading the mask that sync refreshes about once a
     * second. For example, a mask of 5 with bit 4 gives 5 & 4 = 4, so the method counts as
     * unlocked.
     */
    public static boolean clientUnlocked(final ManasSkillInstance instance, final FlameMethod method) {
        final String node = method.node();
        if (node == null) {
            return true;
        }
        return (instance.getOrCreateTag().getInt(TAG_UNLOCK) & method.bit()) != 0;
    }

    @Nullable
    public static FlameMethod armed(final ManasSkillInstance instance) {
        final CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_ARMED)) {
            return FlameMethod.SNAP_FLAME;
        }
        return FlameMethod.byOrdinal(tag.getInt(TAG_ARMED));
    }

    /**
     * A missing tag reads as 0, which selects the mode with ordinal 0.
     */
    public static FlameFuel.Mode fuelMode(final ManasSkillInstance instance) {
        return FlameFuel.Mode.byOrdinal(instance.getOrCreateTag().getInt(TAG_FUEL));
    }

    /**
     * Remaining cooldown as a 0..1 fraction. Example: end 1100, now 1040, length 120 gives 60 /
     * 120 = 0.5. No entry (length 0) or an expired end gives 0.
     */
    public static float cooldownFraction(final ManasSkillInstance instance, final FlameMethod method,
                                         final long now) {
        final CompoundTag cd = instance.getOrCreateTag().getCompound(TAG_COOLDOWN).getCompound(method.id());
        final long end = cd.getLong("e");
        final int len = cd.getInt("l");
        if (len <= 0 || end <= now) {
            return 0.0F;
        }
        return Mth.clamp((float) (end - now) / (float) len, 0.0F, 1.0F);
    }

    /**
     * Returns 0 when the method has no entry, which is never later than the current game time, so
     * cast treats it as ready.
     */
    private static long cooldownEnd(final ManasSkillInstance instance, final FlameMethod method) {
        return instance.getOrCreateTag().getCompound(TAG_COOLDOWN).getCompound(method.id()).getLong("e");
    }

    /**
     * Converts seconds to ticks after the gate multiplier. Example: 8 s with multiplier 0.5 gives
     * 4 s, or 80 ticks. Creative players and a zero-tick result write nothing, leaving any earlier
     * entry in place.
     */
    public static void setCooldown(final ManasSkillInstance instance, final ServerPlayer player,
                                   final FlameMethod method, final double seconds) {
        final double gate = gate(player) ? Math.max(0.0D, FlameAlchemistConfig.get().gateCooldownMultiplier)
                : 1.0D;
        final int ticks = (int) Math.round(Math.max(0.0D, seconds * gate) * 20.0D);
        if (ticks <= 0 || player.getAbilities().instabuild) {
            return;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        // getCompound hands back a detached empty compound when the key is missing, so the map is
        // put back into the tag below.
        final CompoundTag all = tag.getCompound(TAG_COOLDOWN);
        final CompoundTag cd = new CompoundTag();
        cd.putLong("e", player.level().getGameTime() + ticks);
        cd.putInt("l", ticks);
        all.put(method.id(), cd);
        tag.put(TAG_COOLDOWN, all);
        instance.markDirty();
    }

    /**
     * Passing true shows the text on the action bar rather than in chat.
     */
    public static void message(final Player player, final Component text) {
        player.displayClientMessage(text, true);
    }

    public static void select(final ServerPlayer player, final String inner, final String outer,
                              final boolean commit) {
        final ManasSkillInstance instance = FlameAlchemistSkill.instance(player);
        if (instance == null) {
            return;
        }
        // Stamped before the commit check, so that any menu interaction suppresses the cast on the
        // next key release.
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!commit) {
            return;
        }

        // Fuel ring: an unknown mode id is ignored silently; a valid one is stored by ordinal and
        // confirmed with a message and a sound.
        if (RING_FUEL.equals(inner)) {
            final FlameFuel.Mode mode = FlameFuel.Mode.byId(outer);
            if (mode == null) {
                return;
            }
            instance.getOrCreateTag().putInt(TAG_FUEL, mode.ordinal());
            instance.markDirty();
            message(player, Component.translatable("trnightmare.flame_alchemist.fuel_set",
                    Component.translatable(mode.langKey()).withStyle(ChatFormatting.GOLD)));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.6F, 1.3F);
            return;
        }

        final FlameMethod method = FlameMethod.byId(outer);
        // The outer method must exist and belong to the ring named by inner; mismatched pairs are
        // dropped without feedback.
        if (method == null || !method.ring().id().equals(inner)) {
            return;
        }
        if (!unlocked(player, method)) {
            message(player, Component.translatable("trnightmare.flame_alchemist.locked",
                    Component.translatable(method.langKey())).withStyle(ChatFormatting.RED));
            return;
        }
        instance.getOrCreateTag().putInt(TAG_ARMED, method.ordinal());
        instance.markDirty();
        message(player, Component.translatable("trnightmare.flame_alchemist.armed",
                Component.translatable(method.langKey()).withStyle(ChatFormatting.GOLD)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 1.8F);
    }

    /**
     * Suppresses the cast when the key is released within 100 ticks of a menu selection. Example:
     * selection at 1000 and release at 1050 gives 50 ≤ 100, so no cast. remove consumes the stamp,
     * so only the first release after a selection is checked.
     */
    public static void release(final FlameAlchemistSkill skill, final ManasSkillInstance instance,
                               final ServerPlayer player) {
        final Long skip = SKIP_RELEASE.remove(player.getUUID());
        if (skip != null && player.level().getGameTime() - skip <= 100L) {
            return;
        }
        cast(skill, instance, player);
    }

    /**
     * Also drops this player's state held in FlameMethods, which clearAll does not touch.
     */
    public static void clear(final Player player) {
        SKIP_RELEASE.remove(player.getUUID());
        PENDING.remove(player.getUUID());
        FlameMethods.clear(player.getUUID());
    }

    public static void clearAll() {
        SKIP_RELEASE.clear();
        PENDING.clear();
    }

    /**
     * Example: base cost 1000 with a mastered multiplier of 0.5 gives 500; negative config values
     * are clamped to zero.
     */
    public static double magicules(final Player player, final ManasSkillInstance instance,
                                   final FlameMethod method) {
        final double mastered = instance.isMastered(player)
                ? Math.max(0.0D, FlameAlchemistConfig.get().masteredCostMultiplier) : 1.0D;
        return Math.max(0.0D, method.magicules() * mastered);
    }

    /**
     * Only checks the cost; magicules are taken separately by spend after a successful fire.
     * Creative players always pass.
     */
    public static boolean afford(final ServerPlayer player, final double mp) {
        if (player.getAbilities().instabuild) {
            return true;
        }
        if (TensuraStorages.getExistenceFrom(player).getMagicule() >= mp) {
            return true;
        }
        message(player, Component.translatable("trnightmare.flame_alchemist.no_mp",
                Math.round(mp)).withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Clamps the pool at zero, so an overspend never goes negative; creative players and
     * non-positive costs change nothing.
     */
    public static void spend(final Player player, final double mp) {
        if (player.getAbilities().instabuild || mp <= 0.0D) {
            return;
        }
        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - mp));
        existence.markDirty();
    }

    /**
     * Approximates the right hand: 0.75 forward, 0.32 to the right on the horizontal perpendicular
     * (-z, 0, x), and 0.3 down. Looking straight up or down makes that vector zero-length, so the
     * x axis is used instead.
     */
    public static Vec3 hand(final Player player) {
        final Vec3 look = player.getViewVector(1.0F);
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        right = right.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
        return player.getEyePosition().add(look.scale(0.75D)).add(right.scale(0.32D))
                .subtract(0.0D, 0.3D, 0.0D);
    }

    /**
     * Raycasts blocks up to the method's range, then looks for the living target whose box,
     * inflated by 0.4, is first crossed by the eye-to-reach segment.
     */
    public static Aim aim(final ServerPlayer player, final FlameMethod method) {
        final ServerLevel level = player.serverLevel();
        final double range = method.range();
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getViewVector(1.0F);
        final Vec3 end = eye.add(look.scale(range));
        final BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        final Vec3 reach = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Broad-phase box around the ray, padded by 1.5 so entities near the line are still tested
        // precisely below.
        final AABB box = new AABB(eye, reach).inflate(1.5D);
        for (final Entity entity : level.getEntities(player, box,
                e -> ElectromasterWorld.valid(player, e))) {
            final Optional<Vec3> clip = entity.getBoundingBox().inflate(0.4D).clip(eye, reach);
            if (clip.isPresent()) {
                final double d = clip.get().distanceToSqr(eye);
                if (d < bestDist) {
                    bestDist = d;
                    best = (LivingEntity) entity;
                }
            }
        }

        boolean blind = false;
        // Cone sensing runs only when the ray found nothing, the method allows it and the
        // blind_snap flag is set; blind records that the target came from sensing.
        if (best == null && method.blindable() && flag(player, "blind_snap") > 0.0D) {
            best = sensed(player, range, look);
            blind = best != null;
        }

        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        // Horizontal look direction; it falls back to +z when looking vertically, where the
        // flattened vector vanishes.
        flat = flat.lengthSqr() < 1.0e-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
        // Entity centre if there is a target; otherwise the ray end on a miss, or 0.2 back from a
        // block hit so the point sits in front of the surface rather than inside it.
        final Vec3 point = best != null ? best.getBoundingBox().getCenter()
                : hit.getType() == HitResult.Type.MISS ? reach : reach.subtract(look.scale(0.2D));
        final Vec3 ground = groundUnder(level, best != null ? best.position() : point);
        return new Aim(point, best, ground, look, flat, blind);
    }

    @Nullable
    private static LivingEntity sensed(final ServerPlayer player, final double range, final Vec3 look) {
        final FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        final double cos = Math.cos(Math.toRadians(Mth.clamp(cfg.blindSnapConeDegrees, 1.0D, 90.0D)));
        final Vec3 eye = player.getEyePosition();
        final int sense = senseLevel(player);
        LivingEntity best = null;
        double bestDot = cos;
        for (final LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                e -> ElectromasterWorld.valid(player, e))) {
            final Vec3 to = entity.getBoundingBox().getCenter().subtract(eye);
            final double dist = to.length();
            // The search box is a cube, so this trims it to a sphere of the given range; near-zero
            // distances are skipped to avoid dividing by zero.
            if (dist > range || dist < 1.0e-3D) {
                continue;
            }
            final double dot = to.scale(1.0D / dist).dot(look);
            // With concealment respected, a target is skipped only when its concealment exceeds
            // the caster's sense; equal levels are still seen.
            if (dot < bestDot
                    || (cfg.blindSnapRespectConcealment && concealment(entity) > sense)) {
                continue;
            }
            bestDot = dot;
            best = entity;
        }
        return best;
    }

    /**
     * Converts an effect to a level, with amplifier 0 meaning level 1; an absent effect counts as
     * 0.
     */
    private static int effectLevel(final LivingEntity entity, final Holder<MobEffect> effect) {
        final MobEffectInstance instance = entity.getEffect(effect);
        return instance == null ? 0 : instance.getAmplifier() + 1;
    }

    /**
     * Takes the larger of the effect level and the floored attribute. Example: amplifier 1 gives
     * 2, and attribute 2.7 floors to 2, so the result is 2.
     */
    public static int senseLevel(final LivingEntity entity) {
        final int effect = effectLevel(entity,
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
        final AttributeInstance attribute = entity.getAttribute(TensuraAttributes.PRESENCE_SENSE);
        final int value = attribute == null ? 0 : (int) Math.floor(attribute.getValue());
        return Math.max(effect, Math.max(0, value));
    }

    public static int concealment(final LivingEntity entity) {
        final int presence = effectLevel(entity,
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        final int complete = effectLevel(entity, NightmareMobEffects.COMPLETE_CONCEALMENT);
        return Math.max(presence, complete);
    }

    /**
     * Scans the column from one block above the point down through 15 blocks. The first free block
     * resting on a sturdy top face sets y, while x and z are kept. Example: y 64.5 scans 65 down
     * to 51. Unloaded or out-of-world positions are skipped, and if nothing matches the point is
     * returned unchanged.
     */
    public static Vec3 groundUnder(final ServerLevel level, final Vec3 point) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int x = Mth.floor(point.x);
        final int z = Mth.floor(point.z);
        final int top = Mth.floor(point.y) + 1;
        for (int y = top; y >= top - 14; y--) {
            pos.set(x, y, z);
            if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) {
                continue;
            }
            final BlockState state = level.getBlockState(pos);
            if (!FlameTerrain.free(state)) {
                continue;
            }
            final BlockPos below = pos.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return new Vec3(point.x, y, point.z);
            }
        }
        return point;
    }

    /**
     * Re-centres a delayed aim on a target that is still alive, in the same level and closer than
     * 96 blocks; otherwise the stale aim is kept, and fire rejects dead targets for targeted
     * methods.
     */
    private static Aim refresh(final ServerPlayer player, final Aim aim) {
        final LivingEntity entity = aim.entity();
        if (entity == null || !entity.isAlive() || entity.level() != player.level()
                || entity.distanceToSqr(player) >= 96.0D * 96.0D) {
            return aim;
        }
        return new Aim(entity.getBoundingBox().getCenter(), entity,
                groundUnder(player.serverLevel(), entity.position()), aim.look(), aim.flat(), aim.blind());
    }

    /**
     * Check order: pending spell, then an existing mark, then lock, cooldown, wet gloves,
     * magicules and target. Each failure shows a message or effect and casts nothing.
     */
    public static void cast(final FlameAlchemistSkill skill, final ManasSkillInstance instance,
                            final ServerPlayer player) {
        final ServerLevel level = player.serverLevel();
        if (PENDING.containsKey(player.getUUID())) {
            message(player, Component.translatable("trnightmare.flame_alchemist.busy")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // A placed mark takes priority over the armed method; detonating it here charges no
        // magicules and sets no cooldown, but wet gloves can still fizzle it.
        if (FlameMethods.hasMark(player)) {
            if (fizzle(instance, player)) {
                return;
            }
            snapFx(level, player, 0);
            FlameMethods.detonateMark(player);
            return;
        }

        FlameMethod method = armed(instance);
        if (method == null) {
            method = FlameMethod.SNAP_FLAME;
        }
        if (!unlocked(player, method)) {
            message(player, Component.translatable("trnightmare.flame_alchemist.locked",
                    Component.translatable(method.langKey())).withStyle(ChatFormatting.RED));
            return;
        }
        final long now = level.getGameTime();
        final long end = cooldownEnd(instance, method);
        if (end > now && !player.getAbilities().instabuild) {
            message(player, Component.translatable("trnightmare.flame_alchemist.cooldown",
                    Component.translatable(method.langKey()),
                    String.format("%.1f", (end - now) / 20.0D)).withStyle(ChatFormatting.RED));
            return;
        }
        // Checked before the cost, so wet gloves put the method on the fizzle cooldown without
        // spending magicules.
        if (fizzle(instance, player)) {
            return;
        }
        final double mp = magicules(player, instance, method);
        if (!afford(player, mp)) {
            return;
        }
        final Aim aim = aim(player, method);
        if (method.targeted() && aim.entity() == null) {
            message(player, Component.translatable("trnightmare.flame_alchemist.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        final boolean gate = gate(player);
        // Owning the gate skips the windup entirely; otherwise a negative configured windup is
        // clamped to zero.
        final int delay = gate ? 0 : Math.max(0, FlameAlchemistConfig.get().windupTicks);
        if (delay <= 0) {
            ArtSupport.playClip(player, CLIP_SNAP);
            fire(skill, instance, player, method, aim);
            return;
        }

        // Stretches the clip so its snap frame lands when the spell fires. Example: a 14-tick
        // delay gives 14 × 12 / 7 = 24 ticks.
        final int duration = Math.max(1, Math.round(delay * CLIP_LENGTH / CLIP_SNAP_AT));
        ArtSupport.playClip(player, CLIP_SNAP, duration);
        FlameAlchemyFxPacket.send(level, player.getId(), 2, hand(player), player.getViewVector(1.0F),
                0.42F, delay + 6, 0, 1);
        circle(level, player, method, aim, delay + 8);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.3F, 0.7F);
        // The aim is captured now; tick passes it through refresh before firing.
        PENDING.put(player.getUUID(), new Pending(method, now + delay, aim));
    }

    /**
     * Draws a ground circle for the area methods during the windup, each with its own centre and a
     * capped radius. Example: storm radius 20 gives min(6, 8) = 6. Other methods draw nothing.
     */
    private static void circle(final ServerLevel level, final ServerPlayer player, final FlameMethod method,
                               final Aim aim, final int life) {
        final FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        final Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        switch (method) {
            case FIRE_WALL -> FlameAlchemyFxPacket.send(level, player.getId(), 2,
                    aim.ground().add(0.0D, 0.03D, 0.0D), up, 1.8F, life, 0, 0);
            case FLAME_RING -> FlameAlchemyFxPacket.send(level, player.getId(), 2,
                    player.position().add(0.0D, 0.03D, 0.0D), up,
                    (float) Math.min(3.0D, cfg.ringRadius * 0.5D), life, 0, 0);
            case FLAME_PILLAR -> FlameAlchemyFxPacket.send(level, player.getId(), 2,
                    aim.ground().add(0.0D, 0.03D, 0.0D), up, (float) cfg.pillarRadius, life, 0, 0);
            case MASS_INCINERATION -> FlameAlchemyFxPacket.send(level, player.getId(), 2,
                    aim.ground().add(0.0D, 0.03D, 0.0D), up,
                    (float) Math.min(6.0D, cfg.stormRadius * 0.4D), life, 0, 0);
            default -> {
            }
        }
    }

    /**
     * Acts only when the glove mode is FIZZLE and the gloves are wet. It plays the failed-snap
     * effects and sets the fizzle cooldown on the currently armed method, which may differ from
     * the method being fired. Returning true tells the caller to abort.
     */
    private static boolean fizzle(final ManasSkillInstance instance, final ServerPlayer player) {
        if (FlameGloves.mode() != FlameGloves.WetMode.FIZZLE || !FlameGloves.wet(player)) {
            return false;
        }
        final ServerLevel level = player.serverLevel();
        ArtSupport.playClip(player, CLIP_SNAP);
        FlameAlchemyFxPacket.send(level, player.getId(), 1, hand(player), player.getViewVector(1.0F),
                1.0F, 14, 0, 0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.5F, 1.7F);
        message(player, Component.translatable("trnightmare.flame_alchemist.useless")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        final FlameMethod method = armed(instance);
        if (method != null) {
            setCooldown(instance, player, method, FlameAlchemistConfig.get().fizzleCooldownSeconds);
        }
        return true;
    }

    public static void snapFx(final ServerLevel level, final ServerPlayer player, final int tint) {
        FlameAlchemyFxPacket.send(level, player.getId(), 0, hand(player), player.getViewVector(1.0F),
                1.0F, 8, tint, 0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 1.0F, 1.7F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.8F, 1.9F);
    }

    public static void tick(final FlameAlchemistSkill skill, final ManasSkillInstance instance,
                            final ServerPlayer player) {
        final long now = player.level().getGameTime();
        // Refreshes the client mask once per 20 ticks, on the tick where the remainder is 11.
        if (player.tickCount % 20 == 11) {
            sync(instance, player);
        }
        FlameGloves.tick(player, instance);
        final Pending pending = PENDING.get(player.getUUID());
        if (pending != null && now >= pending.fireAt()) {
            // Removed before firing, so the slot is freed even when fire returns early.
            PENDING.remove(player.getUUID());
            fire(skill, instance, player, pending.method(), refresh(player, pending.aim()));
        }
    }

    /**
     * Marks the instance dirty only when the mask or gate flag actually changed, avoiding a resync
     * every second.
     */
    public static void sync(final ManasSkillInstance instance, final ServerPlayer player) {
        int mask = 0;
        for (final FlameMethod method : FlameMethod.values()) {
            if (unlocked(player, method)) {
                mask |= method.bit();
            }
        }
        final boolean gate = gate(player);
        final CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(TAG_UNLOCK) != mask || tag.getBoolean(TAG_GATE) != gate) {
            tag.putInt(TAG_UNLOCK, mask);
            tag.putBoolean(TAG_GATE, gate);
            instance.markDirty();
        }
    }

    /**
     * Multiplies the flag bonus, the mastery bonus and the fuel multiplier. Example: fire_damage
     * 0.5, bonus 0.4 at 50% mastery, fuel 1.2 gives 1.5 × 1.2 × 1.2 = 2.16. Wet gloves in PENALTY
     * mode scale the result further.
     */
    public static double power(final ServerPlayer player, final ManasSkillInstance instance,
                               final FlameFuel.Burn burn) {
        final FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        final double mastery = instance.getMaxMastery() <= 0 ? 0.0D
                : Mth.clamp(instance.getMastery() / (double) instance.getMaxMastery(), 0.0D, 1.0D);
        double power = (1.0D + Math.max(0.0D, flag(player, "fire_damage")))
                * (1.0D + Math.max(0.0D, cfg.masteryDamageBonus) * mastery)
                * burn.multiplier();
        if (FlameGloves.mode() == FlameGloves.WetMode.PENALTY && FlameGloves.wet(player)) {
            power *= Math.max(0.0D, cfg.wetPenaltyMultiplier);
        }
        return power;
    }

    private static void fire(final FlameAlchemistSkill skill, final ManasSkillInstance instance,
                             final ServerPlayer player, final FlameMethod method, final Aim aim) {
        // Re-checks life, unlock, wet gloves, magicules and target, because any of them can change
        // during the windup.
        if (!player.isAlive() || !unlocked(player, method)) {
            return;
        }
        if (fizzle(instance, player)) {
            return;
        }
        final double mp = magicules(player, instance, method);
        if (!afford(player, mp)) {
            return;
        }
        if (method.targeted() && (aim.entity() == null || !aim.entity().isAlive())) {
            message(player, Component.translatable("trnightmare.flame_alchemist.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        final ServerLevel level = player.serverLevel();
        final FlameAlchemistConfig cfg = FlameAlchemistConfig.get();

        final boolean shield = method == FlameMethod.COMBUSTION_SHIELD;
        final boolean smother = method == FlameMethod.OXYGEN_DEPRIVATION;
        // The shield and oxygen methods always use the AIR burn; all other methods get theirs from
        // FlameFuel.burn, using the fuel mode, the method's fuel items and two progression flags.
        final FlameFuel.Burn burn = (shield || smother) ? FlameFuel.Burn.AIR
                : FlameFuel.burn(player, fuelMode(instance), method.fuelItems(),
                flag(player, "fuel_save"), flag(player, "fuel_bonus"));
        final double power = power(player, instance, burn);
        // Only a configured share of the fuel bonus widens the area. Example: multiplier 1.5 and
        // share 0.4 give 1 + 0.5 × 0.4 = 1.2.
        final double area = 1.0D + (burn.multiplier() - 1.0D)
                * Math.max(0.0D, cfg.fuelAreaShare);
        // Example: flame_duration 0.25 with area 1.2 gives 1.25 × 1.2 = 1.5.
        final double duration = (1.0D + Math.max(0.0D, flag(player, "flame_duration"))) * area;
        final Ctx ctx = new Ctx(skill, instance, player, level, method, aim, burn, power, area, duration);

        // Each handler reports whether the method took effect; the switch covers all ten
        // constants.
        final boolean ok = switch (method) {
            case SNAP_FLAME -> FlameMethods.snapFlame(ctx);
            case FIRE_WALL -> FlameMethods.fireWall(ctx);
            case FLAME_LANCE -> FlameMethods.flameLance(ctx);
            case FLAME_RING -> FlameMethods.flameRing(ctx);
            case FLAME_PILLAR -> FlameMethods.pillar(ctx);
            case BURNING_POINT -> FlameMethods.burningPoint(ctx);
            case MASS_INCINERATION -> FlameMethods.storm(ctx);
            case DETONATION -> FlameMethods.detonation(ctx);
            case COMBUSTION_SHIELD -> FlameMethods.shield(ctx);
            case OXYGEN_DEPRIVATION -> FlameMethods.oxygen(ctx);
        };
        // The snap effect plays even when the method fails, but the costs below apply only on
        // success.
        snapFx(level, player, burn.tint());
        if (!ok) {
            return;
        }

        spend(player, mp);
        setCooldown(instance, player, method, method.cooldownSeconds());
        instance.addMasteryPoint(player);
        instance.markDirty();

        // Shows the fuel name and multiplier when items were used, plus a note if fuel was saved;
        // otherwise a plain-air line.
        Component fuel = burn.used() > 0
                ? Component.translatable("trnightmare.flame_alchemist.fuel_used",
                burn.name(), String.format("%.2f", burn.multiplier()))
                .append(burn.saved()
                        ? Component.translatable("trnightmare.flame_alchemist.fuel_saved")
                        : Component.empty())
                : Component.translatable("trnightmare.flame_alchemist.fuel_air");
        message(player, Component.translatable("trnightmare.flame_alchemist.cast",
                Component.translatable(method.langKey()).withStyle(ChatFormatting.GOLD),
                fuel.copy().withStyle(ChatFormatting.YELLOW)));
    }

    /**
     * A method delayed by the windup, its due game time and the aim captured at cast.
     */
    private record Pending(FlameMethod method, long fireAt, Aim aim) {
    }

    /**
     * Targeting result. point is where the spell lands, entity is an optional target, ground is
     * the standing surface below, and look and flat are the full and horizontal directions. blind
     * is true when the target came from cone sensing.
     */
    public record Aim(Vec3 point, @Nullable LivingEntity entity, Vec3 ground, Vec3 look, Vec3 flat, boolean blind) {

        @Nullable
        public LivingEntity entity() {
            return entity;
        }
    }

    /**
     * Everything a FlameMethods handler needs, built once per fire; cfg() reads the current config
     * on each call.
     */
    public record Ctx(FlameAlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player,
                      ServerLevel level, FlameMethod method, Aim aim, FlameFuel.Burn burn, double power,
                      double area, double duration) {

        public FlameAlchemistConfig cfg() {
            return FlameAlchemistConfig.get();
        }

        public int tint() {
            return burn.tint();
        }
    }
}
