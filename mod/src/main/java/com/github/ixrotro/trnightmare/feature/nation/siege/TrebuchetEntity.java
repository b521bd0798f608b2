package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * The trebuchet: a placed siege engine aimed and fired by right-clicking it
 * with an empty hand. After a wind-up its arm swings through a visible release
 * animation and hurls a {@link TrebuchetShotEntity} in a ballistic arc at the
 * aimed point.
 *
 * Ammunition is loaded by right-clicking with cobblestone / stone (boulders) or
 * fire charges / fire pots (fire pots); the oldest loaded shot fires first
 * (FIFO). Firing is limited by a reload timer, a wind-up and a range window.
 */
public class TrebuchetEntity extends SiegeEngineEntity {

    /**
     * Shots held in the queue, mirrored from the server so clients can show the count.
     */
    private static final EntityDataAccessor<Integer> AMMO =
            SynchedEntityData.defineId(TrebuchetEntity.class, EntityDataSerializers.INT);
    /** The kind ({@link TrebuchetShotEntity#BOULDER} / FIRE_POT) that fires next, 0 when empty. */
    private static final EntityDataAccessor<Integer> NEXT_KIND =
            SynchedEntityData.defineId(TrebuchetEntity.class, EntityDataSerializers.INT);
    /** Game tick the wind-up began ({@code -1000} before any shot). */
    private static final EntityDataAccessor<Integer> WINDUP_TICK =
            SynchedEntityData.defineId(TrebuchetEntity.class, EntityDataSerializers.INT);
    /** Game tick the arm released. */
    private static final EntityDataAccessor<Integer> FIRE_TICK =
            SynchedEntityData.defineId(TrebuchetEntity.class, EntityDataSerializers.INT);
    /** Game tick the engine can wind up again (after reload). */
    private static final EntityDataAccessor<Integer> READY_TICK =
            SynchedEntityData.defineId(TrebuchetEntity.class, EntityDataSerializers.INT);

    /** Height of the arm pivot above the entity's position, in blocks. */
    public static final double PIVOT_HEIGHT = 3.5;
    /** Arm length from pivot to sling, in blocks. */
    public static final double ARM_LENGTH = 3.5;
    /** Loading pose, degrees. */
    public static final float REST_ANGLE = 50;
    /** Tense pose at the peak of the wind-up — held while the arm quivers. */
    public static final float TENSE_ANGLE = 58;
    /** Release angle: the arm ends up sweeping forward and down. */
    public static final float RELEASE_ANGLE = -110;
    /** Release swing duration, ticks. */
    public static final float SWING_TICKS = 6;
    /** Time the arm wobbles at the release pose after the snap, before the retract, ticks. */
    public static final float SETTLE_DELAY = 12;
    /** Retract duration, ticks. */
    public static final float SETTLE_TICKS = 40;

    private final List<Integer> queue = new ArrayList<>();
    @Nullable
    private Vec3 target;
    @Nullable
    private UUID gunner;

    public TrebuchetEntity(EntityType<? extends TrebuchetEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public float maxHealth() {
        return (float) Math.max(1, config().trebuchetMaxHealth);
    }

    @Override
    protected Item packItem() {
        return NationSiegeRegistry.TREBUCHET_ITEM.get();
    }

    @Override
    protected boolean dropsItem() {
        return config().trebuchetDropsItem;
    }

    @Override
    protected void defineEngineData(SynchedEntityData.Builder builder) {
        builder.define(AMMO, 0);
        builder.define(NEXT_KIND, TrebuchetShotEntity.NONE);
        builder.define(WINDUP_TICK, -1000);
        builder.define(FIRE_TICK, -1000);
        builder.define(READY_TICK, -1000);
    }

    public int ammo() {
        return entityData.get(AMMO);
    }

    public int nextKind() {
        return entityData.get(NEXT_KIND);
    }

    /** The level's game tick, shared by server and client, for the synced ticks. */
    private int gameTick() {
        return (int) level().getGameTime();
    }

    public boolean winding() {
        // Both ticks start at -1000, so a new engine is not winding. A release sets FIRE_TICK to
        // the current tick, which ends the wind-up.
        return entityData.get(WINDUP_TICK) > entityData.get(FIRE_TICK);
    }

    /** 0..1 reload progress for the HUD (1 = ready to wind up). */
    public float reloadFraction() {
        int ready = entityData.get(READY_TICK);
        int fired = entityData.get(FIRE_TICK);
        // When READY_TICK is not after FIRE_TICK, no reload is pending, as in the initial
        // -1000/-1000 state. The fraction counts from the release, so it includes the swing. For
        // example, firing at tick 100 with a 5 s reload gives ready = 206, and tick 153 shows 0.5.
        int tick = gameTick();
        if (ready <= fired || tick >= ready) return 1;
        return Mth.clamp((tick - fired) / (float) Math.max(1, ready - fired), 0, 1);
    }

    // ==================================================================
    // Arm rig
    // ==================================================================

    /**
     * The arm angle at {@code partialTick}, degrees. During the wind-up the arm
     * cranks from {@link #REST_ANGLE} up to {@link #TENSE_ANGLE} along a
     * {@code k^2} curve, trembling over the last stretch. After release it whips
     * from TENSE to {@link #RELEASE_ANGLE} in {@link #SWING_TICKS}, wobbles for
     * {@link #SETTLE_DELAY}, then eases back to REST over {@link #SETTLE_TICKS}.
     */
    public float armAngle(float partialTick) {
        int tick = gameTick();
        int windup = entityData.get(WINDUP_TICK);
        int fired = entityData.get(FIRE_TICK);
        if (windup > fired) {
            // The wind-up length is floored at 1 tick to avoid dividing by zero. The same floor is
            // used in serverTick, so the arm reaches TENSE exactly when the shot releases.
            float age = tick - windup + partialTick;
            float k = Mth.clamp(age / (float) Math.max(1, config().trebuchetWindupTicks), 0, 1);
            float tremble = k > 0.6f ? 0.6f * Mth.sin(age * 2.7f) : 0;
            return Mth.lerp(k * k, REST_ANGLE, TENSE_ANGLE) + tremble;
        }
        float since = tick - fired + partialTick;
        // Outside the release animation the arm rests.
        if (since < 0 || since > SWING_TICKS + SETTLE_DELAY + SETTLE_TICKS) return REST_ANGLE;
        if (since < SWING_TICKS) {
            float k = since / SWING_TICKS;
            // This is a cubic ease-out, so most of the sweep happens in the first ticks.
            return Mth.lerp(1 - (1 - k) * (1 - k) * (1 - k), TENSE_ANGLE, RELEASE_ANGLE); // whip
        }
        if (since < SWING_TICKS + SETTLE_DELAY) {                                           // wobble
            float bob = (since - SWING_TICKS) / SETTLE_DELAY;
            // One full sine cycle of up to 9 degrees, decaying to zero. It starts and ends at
            // RELEASE_ANGLE, so it joins the swing and retract without a jump.
            return RELEASE_ANGLE + 9 * Mth.sin(bob * Mth.PI * 2) * (1 - bob);
        }
        float k = Mth.clamp((since - SWING_TICKS - SETTLE_DELAY) / SETTLE_TICKS, 0, 1);
        // Smoothstep starts and ends with zero speed.
        return Mth.lerp(k * k * (3 - 2 * k), RELEASE_ANGLE, REST_ANGLE);                   // reel in
    }

    /** Ticks since the last release, partial tick included, for the renderer. */
    public float fireAge(float partialTick) {
        return gameTick() - entityData.get(FIRE_TICK) + partialTick;
    }

    /**
     * The world point of the sling at an arm angle in degrees: the pivot sits
     * {@link #PIVOT_HEIGHT} above the engine, and the sling lies
     * {@link #ARM_LENGTH} away from it, toward the back for positive cosine.
     */
    public Vec3 slingPoint(float angleDegrees) {
        // At 0 degrees the sling is level with the pivot, 3.5 blocks behind it. At 90 degrees it
        // is at the engine's feet. At -80 degrees it is about 6.95 blocks up and 0.61 behind.
        double a = angleDegrees * Mth.DEG_TO_RAD;
        Vec3 back = forward().scale(-1);
        return position().add(0, PIVOT_HEIGHT - ARM_LENGTH * Math.sin(a), 0)
                .add(back.scale(ARM_LENGTH * Math.cos(a)));
    }

    // ==================================================================
    // Loading
    // ==================================================================

    /** 0 = not ammunition, {@link TrebuchetShotEntity#BOULDER} / FIRE_POT. */
    public static int ammoKind(ItemStack stack) {
        // Fire items are checked first, so a stack matching both groups loads as a fire pot.
        if (stack.is(Items.FIRE_CHARGE) || stack.is(NationSiegeRegistry.FIRE_POT_ITEM.get())) {
            return TrebuchetShotEntity.FIRE_POT;
        }
        if (stack.is(Tags.Items.COBBLESTONES)
                || stack.is(Tags.Items.STONES)
                || stack.is(Items.STONE)) {
            return TrebuchetShotEntity.BOULDER;
        }
        return TrebuchetShotEntity.NONE;
    }

    @Override
    protected InteractionResult use(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        int kind = ammoKind(stack);
        if (kind != TrebuchetShotEntity.NONE) {
            if (!level().isClientSide()) load(player, stack, kind);
            // The client also reports success so the hand swings, but only the server changes the
            // queue.
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // Only an empty main hand aims. While the main hand holds any other item, the engine never
        // aims, even if the off hand is empty.
        if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            if (!level().isClientSide()) aim(player);
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return InteractionResult.PASS;
    }

    private void load(Player player, ItemStack stack, int kind) {
        // There is always at least one ammo slot, whatever the config says.
        int max = Math.max(1, config().trebuchetMaxAmmo);
        if (queue.size() >= max) {
            say(player, Component.translatable("trnightmare.nation.msg.trebuchet_full", max)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // New shots go to the tail, and release takes index 0, which keeps the order FIFO.
        queue.add(kind);
        // Creative players load without using up the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        syncAmmo();
        level().playSound(null, blockPosition(),
                kind == TrebuchetShotEntity.FIRE_POT ? SoundEvents.DECORATED_POT_INSERT : SoundEvents.STONE_PLACE,
                SoundSource.BLOCKS, 1, 0.8f);
        say(player, Component.translatable("trnightmare.nation.msg.trebuchet_loaded",
                count(TrebuchetShotEntity.BOULDER), count(TrebuchetShotEntity.FIRE_POT), max)
                .withStyle(ChatFormatting.GOLD));
    }

    private int count(int kind) {
        int n = 0;
        for (int k : queue) if (k == kind) n++;
        return n;
    }

    private void syncAmmo() {
        entityData.set(AMMO, queue.size());
        entityData.set(NEXT_KIND, queue.isEmpty() ? TrebuchetShotEntity.NONE : queue.get(0));
    }

    // ==================================================================
    // Aiming / firing
    // ==================================================================

    private void aim(Player player) {
        double min = Math.max(1, config().trebuchetMinRange);
        // The range window is always at least 1 block wide and starts at 1 or more.
        double max = Math.max(min + 1, config().trebuchetMaxRange);
        // Restrict the aim ray to a bit past the range limit, so the player is
        // told how far out the point is instead of the click passing silently.
        Vec3 point = SiegeImpact.aimPoint(player, max + 32);
        // Only horizontal distance counts, so height differences never put a point out of range.
        double distance = SiegeImpact.horizontalDistance(point, position());
        if (distance < min || distance > max) {
            say(player, Component.translatable("trnightmare.nation.msg.trebuchet_range",
                    Math.round(distance), Math.round(min), Math.round(max)).withStyle(ChatFormatting.RED));
            return;
        }
        // During a wind-up, a new in-range click changes neither the target nor the facing.
        if (winding()) return; // already winding up
        // Turn the engine toward the aimed point.
        Vec3 delta = point.subtract(position());
        // atan2 measures from +X, while yaw 0 faces +Z, hence the -90. A target straight along +Z
        // gives 90 - 90 = 0.
        setYRot((float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90);
        setYHeadRot(getYRot());
        // Facing, target and gunner update even if the checks below refuse to fire.
        target = point;
        gunner = player.getUUID();

        if (queue.isEmpty()) {
            say(player, Component.translatable("trnightmare.nation.msg.trebuchet_empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        int ready = entityData.get(READY_TICK);
        if (gameTick() < ready) {
            say(player, Component.translatable("trnightmare.nation.msg.trebuchet_reloading",
                    Mth.ceil((ready - gameTick()) / 20f)).withStyle(ChatFormatting.GRAY));
            return;
        }
        entityData.set(WINDUP_TICK, gameTick());
        level().playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.2f, 0.5f);
        say(player, Component.translatable("trnightmare.nation.msg.trebuchet_aimed",
                Math.round(distance)).withStyle(ChatFormatting.GOLD));
    }

    // ==================================================================
    // Fire
    // ==================================================================

    @Override
    protected void serverTick(ServerLevel level) {
        int windup = entityData.get(WINDUP_TICK);
        if (windup <= entityData.get(FIRE_TICK)) return; // no pending shot
        int elapsed = gameTick() - windup;
        // The audible winding-up (cranking creaks).
        if (elapsed > 0 && elapsed % 8 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS,
                    0.8f, 0.5f + elapsed * 0.01f);
        }
        if (elapsed < Math.max(1, config().trebuchetWindupTicks)) return;
        release(level);
    }

    private void release(ServerLevel level) {
        // The swing and reload run even if there is nothing to launch. This happens when the queue
        // was emptied by unloading during the wind-up, or when no target is set.
        entityData.set(FIRE_TICK, gameTick());
        // The reload timer starts once the release swing is over.
        entityData.set(READY_TICK, gameTick() + (int) SWING_TICKS
                + Math.max(1, config().trebuchetReloadSeconds) * 20);
        if (queue.isEmpty() || target == null) return;
        int kind = queue.remove(0);
        syncAmmo();

        // The launch point is taken between TENSE_ANGLE and RELEASE_ANGLE, high above the pivot.
        Vec3 from = slingPoint(-80); // launch point of the sling
        TrebuchetShotEntity shot = NationSiegeRegistry.TREBUCHET_SHOT.get().create(level);
        if (shot == null) return;
        // The arc is solved to land on the aimed point.
        int ticks = SiegeImpact.flightTicks(SiegeImpact.horizontalDistance(from, target));
        Vec3 velocity = SiegeImpact.ballisticVelocity(from, target, ticks,
                TrebuchetShotEntity.GRAVITY);
        // If no one has aimed, the shot is credited to whoever placed the engine.
        shot.setup(kind, gunner != null ? gunner : placer, from, velocity);
        level.addFreshEntity(shot);

        // The launch: a whip crack of the arm and the thud of the release.
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.BLOCKS, 2.0f, 0.4f);
        level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.BLOCKS, 1.4f, 0.5f);
    }

    // ==================================================================
    // Persistence / life
    // ==================================================================

    @Override
    protected void readEngine(CompoundTag tag) {
        queue.clear();
        // Unknown kinds are dropped. A missing "Ammo" tag reads as an empty array, which leaves
        // the queue empty.
        for (int kind : tag.getIntArray("Ammo")) {
            if (kind == TrebuchetShotEntity.BOULDER || kind == TrebuchetShotEntity.FIRE_POT) queue.add(kind);
        }
        // Clients need the restored count and next kind.
        syncAmmo();
    }

    @Override
    protected void saveEngine(CompoundTag tag) {
        tag.putIntArray("Ammo", queue.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    protected void destroyed(DamageSource source) {
        // Loaded ammunition spills out.
        for (int kind : queue) {
            // Every boulder comes back as cobblestone, whatever stone was loaded. Every fire-pot
            // shot comes back as a fire pot item, including those loaded from fire charges.
            spawnAtLocation(new ItemStack(kind == TrebuchetShotEntity.FIRE_POT
                    ? NationSiegeRegistry.FIRE_POT_ITEM.get() : Items.COBBLESTONE));
        }
        // Emptied here so the spilled shots cannot also be unloaded or saved.
        queue.clear();
        super.destroyed(source);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Unloading needs a sneaking, empty-handed, same-side player and an undamaged engine. The
        // 0.999 factor tolerates float rounding. super.interact still runs afterwards.
        if (player.isSecondaryUseActive() && player.getItemInHand(hand).isEmpty() && !queue.isEmpty()
                && !level().isClientSide() && health() >= maxHealth() * 0.999f && sameSide(player)) {
            for (int kind : queue) {
                ItemStack back = new ItemStack(kind == TrebuchetShotEntity.FIRE_POT
                        ? NationSiegeRegistry.FIRE_POT_ITEM.get() : Items.COBBLESTONE);
                if (!player.getInventory().add(back)) spawnAtLocation(back);
            }
            queue.clear();
            syncAmmo();
        }
        return super.interact(player, hand);
    }
}
