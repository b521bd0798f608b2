/*
 * Holds the server-side state of a nation defense block, with one block entity type serving seven
 * fortification kinds. serverTick checks ownership and then hands each tick to a per-kind routine,
 * while use, useItem and feed handle players. Several fields are shared across kinds rather than
 * owned by one: readyAt cools down the ballista, mortar and cannon; target caches a ballista or
 * cannon hostile, or a mortar's engine; radius serves both lantern and disruptor; charge feeds
 * both cannon and disruptor. Ammunition is taken from the block's own buffers first, then from the
 * owning nation's loaded storehouses. changed() is called where clients must see new state, such
 * as recoil; setChanged() is called where only saved data moved.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.SiegeGolemEntity;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;
import com.github.ixrotro.trnightmare.feature.nation.siege.BatteringRamEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.DefenseShotEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeCircleEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeEngineEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeImpact;
import com.github.ixrotro.trnightmare.feature.nation.siege.TurretSeatEntity;
import com.github.ixrotro.trnightmare.registry.NationBlocks;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * The server-side state of one nation defense block. Each {@link NationConditionBlock.Kind} keeps
 * its own state here and is driven from {@link #serverTick}:
 * <ul>
 *   <li><b>Ballista</b> — fires bolts. A player sits in the block's hidden {@link TurretSeatEntity}
 *       and swings to fire along their gaze; a friendly subordinate can instead be assigned as
 *       gunner and will aim and fire at hostile targets on its own.</li>
 *   <li><b>Mortar</b> — lobs shells on a ballistic arc at enemy siege engines, golems and rams
 *       between a minimum and maximum range.</li>
 *   <li><b>Arcane Cannon</b> — fires element shots from a loaded tome at visible hostiles, spending
 *       charge per shot; nearby friendly crew who know the tome's magic raise the damage.</li>
 *   <li><b>Spirit Lantern</b> — reveals concealed outsiders in a radius, widened by the nation's
 *       {@link NationOperators.Kind#SYLPHIDE} or {@link NationOperators.Kind#AKASH} operators.</li>
 *   <li><b>Disruptor</b> — spends charge to apply Magic Interference to hostile casters and to
 *       disrupt enemy {@link SiegeCircleEntity}s in its radius.</li>
 *   <li><b>Portcullis</b> and <b>Warhorn</b> — a gate that slams shut on enemies, and a horn rung
 *       by members.</li>
 * </ul>
 * {@link #owner} is the nation whose territory the block sits in; every kind except the cannon is
 * tinted with that nation's colour, the cannon by its tome's element instead.
 */
public class DefenseBlockEntity extends NationBlockEntity {

    /** Sentinel for "never fired / never triggered" timestamps. */
    public static final long NEVER = Long.MIN_VALUE / 4;
    /** Ballista bolt gravity in blocks/tick^2, used when leading a target. */
    private static final double BOLT_GRAVITY = 0.02;
    /**
     * Cap on the ballista's arrow buffer. useItem loads at most MAX_AMMO minus the current ammo,
     * and pullArrows clamps its per-pull target to this value.
     */
    private static final int MAX_AMMO = 512;
    /** How often (ticks) the Arcane Cannon rescans the storehouses for a tome. */
    private static final int STORE_SCAN_TICKS = 100;
    /**
     * Minimum gap in ticks between entity-box searches for an existing seat when seat(level,
     * false) has none cached. This keeps an empty ballista from querying entities every tick.
     */
    private static final int SEAT_SCAN_TICKS = 10;
    /**
     * Separate cap for each of powder and stone in the mortar. A hand load fills only the counter
     * matching the item, up to this value.
     */
    private static final int MAX_SHELL_PARTS = 256;
    /** Retry delay for an auto-manned ballista whose ammo runs dry. */
    private static final int JAM_TICKS = 40;

    /** The fortified nation whose settlement this sits in; refreshed lazily from position. */
    @Nullable private UUID owner;
    /**
     * Earliest tick at which the ballista, mortar or cannon may fire again. Each firing check
     * treats the weapon as cooling only while readyAt lies within a bounded window ahead: 1200
     * ticks for the ballista, 2400 for mortar and cannon. A value further out does not lock the
     * weapon.
     */
    private long readyAt = NEVER;
    /** Last tick this block actually fired anything; drives the client-side recoil animation. */
    private long firedAt = NEVER;
    /** Current and last synced aim (degrees). */
    private float yaw, pitch, syncedYaw, syncedPitch;
    /**
     * Tick of the last aim push to clients. aim() waits at least 2 ticks between pushes.
     */
    private long syncedAt = NEVER;
    /**
     * Arrows in the ballista buffer, kept within 0..MAX_AMMO by useItem. Each bolt fired takes
     * one.
     */
    private int ammo;
    /** The friendly subordinate auto-manning this ballista, or null while the seat is empty/manual. */
    @Nullable private UUID gunner;
    /** Cached auto-aim target, kept alive between rescans. */
    @Nullable private UUID target;
    /**
     * The seated player's swing state from the previous tick. A shot fires only on the rising edge
     * of a swing, not on every tick the swing lasts.
     */
    private boolean wasSwinging;
    /**
     * Cached hidden mount. seat() drops it once it is removed or sits in another level, then finds
     * or creates a new one.
     */
    @Nullable private TurretSeatEntity seat;
    /**
     * Tick of the last entity-box search for the seat, used to throttle searches to
     * SEAT_SCAN_TICKS.
     */
    private long seatScanAt = NEVER;

    // ---- Arcane Cannon charge + crew ----
    private double charge;
    /**
     * element is the ordinal of the loaded tome's Element, or -1 with no tome. crew is the count
     * of nearby friendly non-player entities who know the tome's magic, capped at cannonMaxCrew
     * and recomputed once per second.
     */
    private int element = -1, crew;
    /**
     * Registry name of the loaded magic as a string. It is saved, unlike magic, so armed() still
     * answers correctly right after a reload.
     */
    @Nullable private String magicId;
    /** Cached tome magic (rebuilt from the BOOK slot or the storehouses); never serialized. */
    @Nullable private Magic magic;
    /** The Arcane Cannon's storehouse-found tome while its buffer slot is empty (cached, not serialized). */
    @Nullable private Magic stored;
    /** Last game time the storehouse was rescanned for a tome. */
    private long storedAt = NEVER;
    /**
     * Last tick the Spirit Lantern revealed at least one concealed outsider, exposed through
     * revealedAt() for rendering.
     */
    private long revealedAt = NEVER;

    // ---- Spirit Lantern ----
    /** Current lantern or disruptor radius (blocks), 0 while unowned. */
    private float radius;
    /**
     * How many entities the last lantern pass revealed. The chime plays only when this rises from
     * 0.
     */
    private int revealed;

    // ---- Flag horn / portcullis ----
    private long rungAt = NEVER;
    /**
     * Last tick the portcullis moved, written by markMoved.
     */
    private long movedAt = NEVER;
    /** Who last moved the portcullis, looked up as a nation in {@link #tickGate}. */
    @Nullable private UUID openedBy;
    /** Last time an out-of-ammo notice was sent. */
    private long noticeAt = NEVER;

    // ---- Mortar munitions ----
    private int powder, stone;

    // ---- Disruptor audio/visual feedback ----
    /** Entities currently jammed by the disruptor (0 = idle), used for the client particle ring. */
    private int jammed;
    /**
     * Last tick the disruptor jammed at least one caster or circle.
     */
    private long jammedAt = NEVER;
    /** Whether the charge buffer holds anything; drives client feedback. */
    private boolean powered;
    /**
     * The block is offline before this tick: serverTick returns at once and use refuses every kind
     * except the portcullis. It is not written by saveAdditional, so a reload clears it back to
     * NEVER.
     */
    private long disabledUntil = NEVER;

    /**
     * Sets the starting aim from the block's FACING rotation, or 0 when the state lacks that
     * property. syncedYaw is set to the same value, so the first aim() measures change against the
     * real facing rather than 0.
     */
    public DefenseBlockEntity(BlockPos pos, BlockState state) {
        super(NationBlocks.DEFENSE_ENTITY.get(), pos, state);
        float facing = state.hasProperty(NationConditionBlock.FACING)
                ? state.getValue(NationConditionBlock.FACING).toYRot() : 0.0F;
        this.yaw = this.syncedYaw = facing;
    }

    /**
     * Shorthand for the shared nation config. It is looked up at each use rather than kept in a
     * field.
     */
    static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** Whether a defense of this kind can be loaded with {@code stack}. */
    public static boolean accepts(NationConditionBlock.Kind kind, ItemStack stack) {
        // Only the three ammunition-using kinds accept anything. A cannon takes any stack from
        // which NationDefenses can read tome magic.
        return switch (kind) {
            case BALLISTA -> stack.is(ItemTags.ARROWS);
            case MORTAR -> stack.is(Items.GUNPOWDER) || stack.is(Items.COBBLESTONE);
            case ARCANE_CANNON -> NationDefenses.tomeMagic(stack) != null;
            default -> false;
        };
    }

    // ---- accessors for client / renderer ----

    /** This fortification's kind, or null if the block is not a {@link NationConditionBlock}. */
    @Nullable
    public NationConditionBlock.Kind kind() {
        // Returns null when the block at this entity's position is not a NationConditionBlock.
        // Every entry point returns early in that case.
        return getBlockState().getBlock() instanceof NationConditionBlock b ? b.kind() : null;
    }

    @Nullable
    public UUID gunner() { return gunner; }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }

    public long firedAt() { return firedAt; }

    public int element() { return element; }

    public int crew() { return crew; }

    public float radius() { return radius; }

    public long revealedAt() { return revealedAt; }

    public long rungAt() { return rungAt; }

    public long movedAt() { return movedAt; }

    public int jammed() { return jammed; }

    public long jammedAt() { return jammedAt; }

    public boolean powered() { return powered; }

    /**
     * True while a tome's magic id is recorded. This holds even before the magic itself has been
     * re-resolved after loading.
     */
    public boolean armed() { return magicId != null; }

    /**
     * Reports false when the entity has no level yet.
     */
    public boolean disabled() {
        return level != null && level.getGameTime() < disabledUntil;
    }

    /** Knock the fortification offline for the given number of ticks. */
    public void disable(int ticks) {
        // A missing level or a non-positive duration does nothing.
        if (level == null || ticks <= 0) return;
        // Example: at game time 1000, disable(200) sets the window to end at 1200. A later
        // disable(50) at 1100 would end at 1150, so it is ignored.
        long until = level.getGameTime() + ticks;
        /* Only ever extends the disable window, never shortens it. */
        if (until > disabledUntil) {
            disabledUntil = until;
            // The sound plays only when the window actually grows, so repeated short hits on an
            // already disabled block stay silent.
            level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2F, 1.6F);
        }
    }

    /** Record a portcullis move and who made it. */
    public void markMoved(long now, @Nullable UUID opener) {
        // Stores the move time and opener together; tickGate later looks the opener up to decide
        // whether to slam the gate shut.
        this.movedAt = now;
        this.openedBy = opener;
        // changed() rather than setChanged() so clients also learn the new move time.
        changed();
    }

    // ---- server tick dispatch ----

    public void serverTick(ServerLevel level) {
        // Non-condition blocks carry no kind and do no work.
        NationConditionBlock.Kind kind = kind();
        if (kind == null) return;
        long now = level.getGameTime();
        // While disabled, every kind halts, including the ownership refresh below.
        if (now < disabledUntil) return;
        // Once-a-second flag, shifted by the low 4 bits of the packed position so neighbouring
        // blocks spread their per-second work over different ticks. Example: an offset of 5 makes
        // it true whenever now % 20 == 15.
        boolean second = (now + (worldPosition.asLong() & 15)) % 20 == 0;
        /* Ownership refresh shared by every kind. */
        if (second || owner == null && now % 20 == 0) refreshOwner(level, kind);
        // home is null both when nothing owns the spot and when the owner id is no longer known to
        // the nation data.
        Nation home = owner == null ? null : NationService.data(level.getServer()).byId(owner);
        // Ballista, mortar and cannon run every tick; lantern, portcullis and disruptor run only
        // on the once-a-second tick.
        switch (kind) {
            case BALLISTA -> tickBallista(level, now, home);
            case MORTAR -> tickMortar(level, now, home);
            case ARCANE_CANNON -> tickCannon(level, now, home, second);
            case SPIRIT_LANTERN -> { if (second) tickLantern(level, now, home); }
            case PORTCULLIS -> { if (second) tickGate(level, home); }
            case DISRUPTOR -> { if (second) tickDisruptor(level, now, home); }
            case WARHORN -> { /* purely reactive — rung from use(), never ticks */ }
        }
    }

    /**
     * Resolves the owning nation from position and acts only when it differs from the cached
     * owner, so repeated calls cost one lookup and no writes.
     */
    private void refreshOwner(ServerLevel level, NationConditionBlock.Kind kind) {
        Nation owning = NationDefenses.ownerAt(level, worldPosition);
        UUID found = owning == null ? null : owning.id();
        if (!Objects.equals(found, owner)) {
            owner = found;
            /* The cannon tints by its tome in refreshMagic; other kinds tint by owning nation. */
            if (kind != NationConditionBlock.Kind.ARCANE_CANNON) {
                // Passes -1 when the spot has no owning nation.
                setColor(found == null ? -1 : NationEmbassies.colorOf(found));
            }
            // setChanged persists the new owner without a client push; any client-visible change
            // goes through setColor.
            setChanged();
        }
    }

    // ---- player interaction ----

    public void use(ServerLevel level, ServerPlayer player, BlockState state) {
        // Right-click entry point. Each kind either acts or prints a status line.
        NationConditionBlock.Kind kind = kind();
        if (kind == null) return;
        /* The portcullis is toggled before the disabled and owner checks below. */
        if (kind == NationConditionBlock.Kind.PORTCULLIS) {
            NationDefenses.togglePortcullis(level, worldPosition, state, player);
            return;
        }
        if (disabled()) {
            player.displayClientMessage(Component.translatable("trnightmare.electromaster.burst.defense_disabled")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        // Refreshes ownership right away rather than waiting for the next once-a-second tick, so a
        // block on freshly claimed land answers correctly.
        refreshOwner(level, kind);
        Nation home = owner == null ? null : NationService.data(level.getServer()).byId(owner);
        // Only the portcullis works on unclaimed ground.
        if (home == null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.defense_unclaimed")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        switch (kind) {
            case BALLISTA -> useBallista(level, player, home);
            // The first argument, min(powder, stone), is the number of complete shells, since each
            // shell needs one of each. The range shown is floored at 4 to match tickMortar.
            case MORTAR -> player.displayClientMessage(Component.translatable("trnightmare.nation.msg.mortar_status",
                    Math.min(powder, stone), powder, stone,
                    String.format(Locale.ROOT, "%.0f", Math.max(4.0, config().mortarRange))).withStyle(ChatFormatting.GOLD), false);
            case ARCANE_CANNON -> useCannon(level, player, home);
            case WARHORN -> ring(level, player, home);
            // Reports the raw charge with one decimal, the current jammed count, and the
            // configured radius floored at 1. tickDisruptor separately clamps that radius to
            // 1..96.
            case DISRUPTOR -> player.displayClientMessage(Component.translatable("trnightmare.nation.msg.disruptor_status",
                    String.format(Locale.ROOT, "%.1f", charge), jammed, String.format(Locale.ROOT, "%.0f", Math.max(1.0, config().disruptorRadius)))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            // Shows the larger of the last synced radius and a freshly computed one, so the status
            // reads sensibly before the first lantern tick.
            case SPIRIT_LANTERN -> player.displayClientMessage(Component.translatable("trnightmare.nation.msg.lantern_status",
                    String.format(Locale.ROOT, "%.0f", Math.max(radius, (float) lanternRadius(home))), revealed).withStyle(ChatFormatting.AQUA), false);
            case PORTCULLIS -> {} /* handled above, before the owner/disabled gate */
        }
    }

    /** Loads arrows into the ballista, gunpowder or cobblestone into the mortar, or a tome into the arcane cannon. */
    public void useItem(ServerLevel level, ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // A null kind, or any kind without ammunition, falls through every branch and does
        // nothing.
        NationConditionBlock.Kind kind = kind();
        if (kind == NationConditionBlock.Kind.BALLISTA) {
            // Example: with 500 arrows loaded and a stack of 64, room is 12. Twelve are moved and
            // 52 stay in the hand.
            int room = MAX_AMMO - ammo;
            if (room <= 0) {
                player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_loaded", 0, ammo)
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            int moved = Math.min(room, stack.getCount());
            ammo += moved;
            // Creative players load without spending items.
            if (!player.getAbilities().instabuild) stack.shrink(moved);
            setChanged();
            level.playSound(null, worldPosition, SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.BLOCKS, 1.0F, 0.8F);
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_loaded", moved, ammo)
                    .withStyle(ChatFormatting.GOLD), true);
        } else if (kind == NationConditionBlock.Kind.MORTAR) {
            // Any stack that is not gunpowder is counted as stone in this branch.
            boolean gunpowder = stack.is(Items.GUNPOWDER);
            int room = MAX_SHELL_PARTS - (gunpowder ? powder : stone);
            // The outer max(0, …) stops an over-full counter from giving a negative move.
            int moved = Math.max(0, Math.min(room, stack.getCount()));
            if (moved > 0) {
                if (gunpowder) powder += moved; else stone += moved;
                if (!player.getAbilities().instabuild) stack.shrink(moved);
                setChanged();
                level.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.7F);
            }
            // The status is sent even when nothing moved, so loading a full mortar still reports
            // its contents.
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.mortar_loaded",
                    Math.min(powder, stone), powder, stone).withStyle(ChatFormatting.GOLD), true);
        } else if (kind == NationConditionBlock.Kind.ARCANE_CANNON) {
            // Stacks that carry no readable tome magic are ignored without being consumed.
            Magic tome = NationDefenses.tomeMagic(stack);
            if (tome == null) return;
            /* One tome in, one out: swap the buffer slot. */
            ItemStack old = book().copy();
            // Only a single tome is loaded; the rest of the stack stays with the player.
            ItemStack in = stack.copyWithCount(1);
            if (!player.getAbilities().instabuild) stack.shrink(1);
            setBook(in);
            // The returned tome goes to the inventory, or is dropped at the player when the
            // inventory is full.
            if (!old.isEmpty() && !player.getInventory().add(old)) player.drop(old, false);
            // Resetting storedAt lets the next refreshMagic scan the storehouses at once instead
            // of waiting up to STORE_SCAN_TICKS.
            storedAt = NEVER;
            level.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0F, 0.8F);
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.cannon_loaded",
                    SubordinateLearning.name(tome)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            // Refreshes immediately so the colour, element and armed state change on the same
            // interaction.
            refreshMagic(level, NationDefenses.ownerAt(level, worldPosition), level.getGameTime());
        }
    }

    /**
     * A charge crystal fed into the Arcane Cannon or Disruptor by hand. {@link #pullCrystal}
     * refills the same buffer from the nation's storehouses.
     */
    public void feed(ServerPlayer player, ItemStack stack) {
        // Items worth no charge are left in the hand. Charge has no upper bound here; refuel only
        // stops pulling once the configured reserve is reached.
        double gain = NationSiege.crystalCharge(stack);
        if (gain <= 0.0) return;
        charge += gain;
        if (!player.getAbilities().instabuild) stack.shrink(1);
        setChanged();
        String message = kind() == NationConditionBlock.Kind.DISRUPTOR
                ? "trnightmare.nation.msg.disruptor_fed" : "trnightmare.nation.msg.cannon_fed";
        /* The first charge powers the block for the particle/status feedback. */
        if (!powered && charge > 0) { powered = true; changed(); }
        player.displayClientMessage(Component.translatable(message,
                String.format(Locale.ROOT, "%.1f", charge)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        // The level can be null on an entity not yet placed, so the sound is skipped then.
        if (level != null) level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.2F);
    }

    /** Break-time cleanup: dismiss the gunner and drop the seat mount. */
    public void removed(ServerLevel level) {
        // Passing a possibly null entity is fine: dismiss clears gunner and target either way, and
        // only removes the persistent tag when the entity is loaded.
        if (gunner != null) dismiss(level.getEntity(gunner));
        // Looks up the seat without creating one, so breaking a ballista that never had a seat
        // spawns nothing.
        TurretSeatEntity s = seat(level, false);
        if (s != null) {
            // Riders are ejected before the seat is discarded so nobody stays mounted on a removed
            // entity.
            s.ejectPassengers();
            s.discard();
        }
    }

    // ---- Ballista ----

    private void useBallista(ServerLevel level, ServerPlayer player, Nation home) {
        // Only players friendly to the home nation may sit at or assign the ballista.
        if (!NationSiege.friendly(home, player)) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.defense_not_member",
                    home.name()).withStyle(ChatFormatting.RED), true);
            return;
        }
        // Sneak-use switches to gunner assignment instead of seating the player.
        if (player.isSecondaryUseActive()) {
            toggleGunner(level, player);
            return;
        }
        // Creates the seat on demand for the first rider.
        TurretSeatEntity s = seat(level, true);
        if (s == null) return;
        if (!s.getPassengers().isEmpty()) {
            Entity occupant = s.getFirstPassenger();
            // Using the ballista while already seated does nothing.
            if (occupant == player) return;
            Component who = occupant == null ? Component.literal("?") : occupant.getDisplayName();
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_occupied", who, ammo)
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Forced mounting. wasSwinging is set only when mounting succeeds.
        if (player.startRiding(s, true)) {
            wasSwinging = true; /* swinging into the seat must not fire */
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_seated", ammo)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * If a gunner is assigned, dismisses it; otherwise assigns the nearest eligible subordinate of
     * this player.
     */
    private void toggleGunner(ServerLevel level, ServerPlayer player) {
        if (gunner != null) {
            Entity g = level.getEntity(gunner);
            Component who = g == null ? Component.translatable("trnightmare.nation.ballista.gunner") : g.getDisplayName();
            dismiss(g);
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_dismissed", who)
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        /* Pick the nearest eligible subordinate within the assign range. */
        double range = Math.max(2.0, config().ballistaAssignRange);
        // Distances are measured from the block centre, while the search box is the block's own
        // box inflated by the range.
        Vec3 center = Vec3.atCenterOf(worldPosition);
        // Eligible entities are alive, not players, not already manning another turret,
        // subordinates of this player, and in a role that canHandle.
        List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class, new AABB(worldPosition).inflate(range),
                e -> !(e instanceof Player) && e.isAlive() && !NationDefenses.manning(e)
                        && OwnershipCompatHelper.isSubordinate(player, e) && SubordinateRoles.of(e).canHandle());
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : found) {
            double d = e.distanceToSqr(center);
            // The search box is a cube, so the squared-distance test trims its corners to a sphere
            // of the assign range.
            if (d < bestDist && d <= range * range) {
                bestDist = d;
                best = e;
            }
        }
        if (best == null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_no_gunner",
                    String.format(Locale.ROOT, "%.0f", range)).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Assignment only records the gunner. callGunner later walks it to the seat and mounts it.
        gunner = best.getUUID();
        // Tags the entity with this block's packed position under a persistent-data key; dismiss
        // removes the same key.
        best.getPersistentData().putLong("trnightmare_manning_turret", worldPosition.asLong());
        setChanged();
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_assigned",
                best.getDisplayName(), LeaderJobExperience.rankName(LeaderJobExperience.rank(best, LeaderJob.PATROL)))
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Releases the gunner: clears the tag and unseats it only if it rides a turret seat, and
     * clears the cached target so a new gunner starts fresh.
     */
    private void dismiss(@Nullable Entity g) {
        if (g instanceof LivingEntity le) {
            le.getPersistentData().remove("trnightmare_manning_turret");
            if (le.getVehicle() instanceof TurretSeatEntity) le.stopRiding();
        }
        gunner = null;
        target = null;
        setChanged();
    }

    /** The hidden mount, found by scanning just around this block, or created on demand. */
    @Nullable
    private TurretSeatEntity seat(ServerLevel level, boolean create) {
        // A stale reference is dropped first, so the rest of the method only ever returns a live
        // seat in this level.
        if (seat != null && (seat.isRemoved() || seat.level() != level)) seat = null;
        long now = level.getGameTime();
        // create forces a search. Otherwise a search runs at most every SEAT_SCAN_TICKS, and now <
        // seatScanAt handles game time moving backwards.
        if (seat == null && (create || now - seatScanAt >= SEAT_SCAN_TICKS || now < seatScanAt)) {
            seatScanAt = now;
            List<TurretSeatEntity> found = level.getEntitiesOfClass(TurretSeatEntity.class,
                    new AABB(worldPosition).inflate(0.25, 1.0, 0.25));
            seat = found.isEmpty() ? null : found.get(0);
        }
        // Creates a seat only when asked and none was found.
        if (seat == null && create) seat = TurretSeatEntity.place(level, worldPosition);
        return seat;
    }

    /**
     * A seated player always takes precedence over an assigned gunner.
     */
    private void tickBallista(ServerLevel level, long now, @Nullable Nation home) {
        TurretSeatEntity s = seat(level, false);
        Entity occupant = s == null ? null : s.getFirstPassenger();
        // Aim tracks the player's head every tick, whether or not firing is possible.
        if (occupant instanceof ServerPlayer player) { /* player mode: the rider's view aims; swing fires */
            aim(now, player.getYHeadRot(), player.getXRot());
            boolean swinging = player.swinging;
            // Firing also needs an owning nation, because bolts carry the home id.
            if (swinging && !wasSwinging && home != null) fireManual(level, now, player, home);
            wasSwinging = swinging;
            return;
        }
        // Cleared so a player who sits down later starts from a clean swing state.
        wasSwinging = false;
        if (gunner == null || home == null) return;
        // Auto-fire runs only when the rider is the assigned gunner. Any other non-player rider
        // just occupies the seat.
        if (occupant instanceof LivingEntity le && le.getUUID().equals(gunner)) autoFire(level, now, home, le);
        else if (occupant == null && (now + (worldPosition.asLong() & 7)) % 10L == 0) {
            callGunner(level, home);
        }
    }

    /**
     * Brings the assigned gunner to the seat: it mounts when close and walks otherwise.
     */
    private void callGunner(ServerLevel level, Nation home) {
        Entity g = level.getEntity(gunner);
        // An unloaded gunner is kept assigned; this returns and tries again on a later call.
        if (!(g instanceof LivingEntity le)) return; /* unloaded — wait */
        // A dead gunner, or one no longer friendly to the home nation, loses the assignment.
        if (!le.isAlive() || !NationSiege.friendly(home, le)) {
            dismiss(le);
            return;
        }
        // A gunner riding something else is left alone rather than pulled off.
        if (le.isPassenger()) return;
        // The target point is one block above the block's bottom centre, where the seat sits.
        Vec3 seatPos = Vec3.atBottomCenterOf(worldPosition).add(0, 1.0, 0);
        // Within 2.5 blocks the gunner mounts directly, provided the seat is empty.
        if (le.distanceToSqr(seatPos) <= 2.5 * 2.5) {
            TurretSeatEntity s = seat(level, true);
            if (s != null && s.getPassengers().isEmpty()) le.startRiding(s, true);
        } else if (le instanceof Mob m) {
            // Only Mob entities can be pathed; other living gunners just wait until they wander
            // into range.
            m.getNavigation().moveTo(seatPos.x, worldPosition.getY() + 1.0, seatPos.z, 1.2);
        }
    }

    /** Launch point just ahead of the mount along the horizontal aim. */
    private Vec3 muzzle(Vec3 view) {
        // Uses only the horizontal part of the view. When looking almost straight up or down, the
        // offset collapses to zero and the bolt starts directly above the block.
        Vec3 flat = new Vec3(view.x, 0, view.z);
        flat = flat.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flat.normalize();
        // Example: looking due east gives (1, 0, 0), so the muzzle is 1.1 blocks east of the block
        // centre and 1.05 above its base.
        return Vec3.atBottomCenterOf(worldPosition).add(0, 1.05, 0).add(flat.scale(1.1));
    }

    /** Sighting point above the block used for targeting and lead. */
    private Vec3 eye() {
        // Fixed at 1.1 above the base regardless of aim, so targeting and lead never depend on the
        // current rotation.
        return Vec3.atBottomCenterOf(worldPosition).add(0, 1.1, 0);
    }

    /**
     * Yaw is wrapped to -180..180 and pitch clamped to ±60 degrees before comparing with the last
     * synced values.
     */
    private void aim(long now, float newYaw, float newPitch) {
        this.yaw = Mth.wrapDegrees(newYaw);
        this.pitch = Mth.clamp(newPitch, -60.0F, 60.0F);
        // Changes of 1.5 degrees or less are not pushed. Example: synced yaw 10, new yaw 11.2
        // stays local; 12 triggers a push if 2 ticks have passed.
        if (Math.abs(Mth.wrapDegrees(this.yaw - syncedYaw)) > 1.5F || Math.abs(this.pitch - syncedPitch) > 1.5F) {
            if (now - syncedAt >= 2 || now < syncedAt) { /* throttle syncs */
                syncedYaw = this.yaw;
                syncedPitch = this.pitch;
                syncedAt = now;
                changed();
            }
        }
    }

    /** Vanilla yaw/pitch from a direction. */
    private void aimAlong(long now, Vec3 dir) {
        // Converts a direction to Minecraft's yaw and pitch: (0, 0, 1) gives yaw 0, (-1, 0, 0)
        // gives yaw 90, and an upward y gives a negative pitch. dir.y is clamped to -1..1 first so
        // asin stays defined.
        aim(now, (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG),
                (float) (-Math.asin(Mth.clamp(dir.y, -1.0, 1.0)) * Mth.RAD_TO_DEG));
    }

    /**
     * Manual firing, called on the rising edge of a swing.
     */
    private void fireManual(ServerLevel level, long now, ServerPlayer player, Nation home) {
        // JAM_TICKS * 30 makes a 1200-tick window.
        if (now < readyAt && readyAt - now < JAM_TICKS * 30L) return; /* cooling down; a readyAt implausibly far ahead is ignored */
        if (!takeAmmo(level, home, player)) {
            // A dry ballista allows another attempt after 10 ticks.
            readyAt = now + 10L;
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_no_ammo")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        Vec3 dir = player.getLookAngle();
        fireBolt(level, now, muzzle(dir), dir, home, player);
        // The manual cooldown is floored at 4 ticks.
        readyAt = now + Math.max(4, config().ballistaManualCooldownTicks);
    }

    /**
     * Picks a target, leads it, and aims every tick; it fires only when off cooldown and ammo is
     * available.
     */
    private void autoFire(ServerLevel level, long now, Nation home, LivingEntity gunnerEntity) {
        NightmareExtraSkillConfig.Nation cfg = config();
        // Targets are sought from eye() within the configured range, floored at 4 blocks.
        Entity foe = target(level, home, Math.max(4.0, cfg.ballistaRange), eye());
        if (foe == null) return;
        double bolt = Math.max(0.5, cfg.ballistaBoltSpeed);
        // The lead point includes the bolt's drop under BOLT_GRAVITY, so the aim rises with
        // distance.
        Vec3 dir = lead(eye(), foe, bolt, BOLT_GRAVITY).subtract(eye());
        if (dir.lengthSqr() < 1.0e-6) return;
        dir = dir.normalize();
        aimAlong(now, dir); /* track the target even mid-reload */
        // Aiming happens before this cooldown check, so the turret keeps tracking while reloading.
        if (now < readyAt && readyAt - now < JAM_TICKS * 30L) return; /* cooling down; a readyAt implausibly far ahead is ignored */
        if (!takeAmmo(level, home, null)) {
            // A dry auto-gunner waits JAM_TICKS before retrying.
            readyAt = now + JAM_TICKS;
            // The out-of-ammo notice goes out at most once per 1200 ticks. now < noticeAt covers
            // game time moving backwards.
            if (now - noticeAt >= 1200L || now < noticeAt) {
                noticeAt = now;
                // Only the gunner's owner, and only when online, is told that this ballista is
                // dry.
                UUID ownerId = NationOperators.ownerOf(gunnerEntity);
                ServerPlayer master = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
                if (master != null) {
                    master.displayClientMessage(Component.translatable("trnightmare.nation.msg.ballista_dry",
                            worldPosition.getX(), worldPosition.getZ()).withStyle(ChatFormatting.GRAY), false);
                }
            }
            return;
        }
        // The gunner's PATROL rank drives both accuracy and rate of fire.
        int rank = LeaderJobExperience.rank(gunnerEntity, LeaderJob.PATROL);
        // Spread shrinks linearly with rank. Example: a spread of 4 degrees with rank accuracy 0.2
        // at rank 3 gives 4 × (1 − 0.6) = 1.6 degrees; rank 5 or higher reaches 0.
        double jitter = Math.max(0.0, cfg.ballistaSpreadDegrees)
                * Math.max(0.0, 1.0 - Math.max(0.0, cfg.ballistaRankAccuracy) * rank);
        // Scatter is added after the aim is set, so the turret visibly points at the lead point
        // but the bolt may not.
        dir = jitter(dir, jitter, level.random);
        fireBolt(level, now, muzzle(dir), dir, home, gunnerEntity);
        // Example: a fire-rate bonus of 0.1 at rank 3 gives scale 0.7, so a 40-tick cooldown
        // becomes round(28) = 28 ticks. The scale never drops below 0.2, and the cooldown never
        // below 5 ticks.
        double scale = Math.max(0.2, 1.0 - Math.max(0.0, cfg.ballistaRankFireRate) * rank);
        readyAt = now + Math.max(5, Math.round(Math.max(1, cfg.ballistaCooldownTicks) * scale));
        // Every fired auto-shot earns the gunner 2 PATROL experience.
        LeaderJobExperience.addXp(gunnerEntity, LeaderJob.PATROL, 2);
    }

    /**
     * Spawns one bolt carrying the shooter's and nation's ids, then updates aim, recoil time and
     * sound.
     */
    private void fireBolt(ServerLevel level, long now, Vec3 from, Vec3 dir, Nation home, Entity shooter) {
        NightmareExtraSkillConfig.Nation cfg = config();
        DefenseShotEntity bolt = NationSiegeRegistry.DEFENSE_SHOT.get().create(level);
        if (bolt == null) return;
        // Velocity is the direction scaled by the bolt speed. Callers pass unit vectors: the look
        // angle, or a normalized jittered lead.
        bolt.setupBolt(shooter.getUUID(), home.id(), from, dir.scale(Math.max(0.5, cfg.ballistaBoltSpeed)),
                (float) Math.max(0.0, cfg.ballistaDamage), (float) Math.max(0.0, cfg.ballistaEngineDamage));
        level.addFreshEntity(bolt);
        // Re-aims along the actual shot direction, including any jitter, so the rendered barrel
        // matches the bolt.
        aimAlong(now, dir);
        firedAt = now;
        changed(); /* push the recoil tick to clients */
        level.playSound(null, worldPosition, SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS, 1.6F, 0.55F);
        level.playSound(null, worldPosition, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.6F);
    }

    /** Creative players fire free; otherwise buffer, then storehouse pull, then the shooter's own arrows, else dry. */
    private boolean takeAmmo(ServerLevel level, Nation home, @Nullable ServerPlayer player) {
        // Creative players fire without touching any buffer.
        if (player != null && player.getAbilities().instabuild) return true;
        // The storehouses are tried only once the buffer is empty.
        if (ammo <= 0) pullArrows(level.getServer(), home);
        // The shooter's own arrows are the last resort, and only for manual fire, since auto-fire
        // passes no player.
        if (ammo <= 0 && player != null) {
            /* Fall back to arrows carried in the shooter's own inventory. */
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack s = player.getInventory().getItem(i);
                if (s.is(ItemTags.ARROWS)) {
                    s.shrink(1);
                    // The arrow taken from the inventory enters the buffer and is spent just
                    // below, so the buffer ends where it started.
                    ammo++;
                    break;
                }
            }
        }
        if (ammo <= 0) return false;
        ammo--;
        setChanged();
        return true;
    }

    /**
     * Refills the empty buffer up to want, taken from the first arrow stacks found across loaded
     * storehouses. Example: ballistaArrowsPerPull = 16 and stacks of 10 and 20 take 10, then 6.
     */
    private void pullArrows(MinecraftServer server, Nation home) {
        // want is clamped to 1..MAX_AMMO, so a zero or oversized config value still pulls
        // something sensible.
        int want = Math.max(1, Math.min(MAX_AMMO, config().ballistaArrowsPerPull));
        for (Container chest : NationEconomy.loadedStorehouses(server, home, null)) {
            for (int i = 0; i < chest.getContainerSize() && ammo < want; i++) {
                ItemStack s = chest.getItem(i);
                if (s.is(ItemTags.ARROWS)) {
                    ItemStack taken = chest.removeItem(i, want - ammo);
                    ammo += taken.getCount();
                    chest.setChanged();
                }
            }
            // Stops after the first chest that completes the pull.
            if (ammo >= want) return;
        }
    }

    /** Kept-alive nearest visible hostile in range. */
    @Nullable
    private Entity target(ServerLevel level, Nation home, double range, Vec3 eye) {
        // A cached target is kept while it stays loaded, in range, hostile and visible, without
        // waiting for a rescan.
        if (target != null) { /* cheap keepalive between the 10-tick rescans */
            Entity e = level.getEntity(target);
            if (e != null && e.distanceToSqr(eye) <= range * range && NationDefenses.hostile(home, e) && sees(level, eye, e)) return e;
            target = null;
        }
        // Fresh searches happen only every 10 ticks, offset by the low 3 bits of the position. On
        // other ticks with no valid cache this returns null.
        if ((level.getGameTime() + (worldPosition.asLong() & 7)) % 10L != 0) return null;
        Entity best = null;
        // The search starts at range squared, so entities in the corners of the search cube but
        // outside the sphere are rejected.
        double nearest = range * range;
        for (Entity e : level.getEntities((Entity) null, new AABB(worldPosition).inflate(range),
                e -> NationDefenses.hostile(home, e))) {
            double d = e.distanceToSqr(eye);
            if (d < nearest && sees(level, eye, e)) {
                nearest = d;
                best = e;
            }
        }
        // Caches the result; a null result clears the cache so the next scan starts clean.
        target = best == null ? null : best.getUUID();
        return best;
    }

    /**
     * Line of sight runs from eye to the centre of the target's bounding box against block
     * colliders only, ignoring fluids.
     */
    private static boolean sees(ServerLevel level, Vec3 eye, Entity e) {
        Vec3 at = e.getBoundingBox().getCenter();
        BlockHitResult hit = level.clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A block hit still counts as visible when it lies within 1 squared block of the target's
        // distance. Example: a target at distance² 100 stays visible with a hit at distance² 99.2.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(eye) >= at.distanceToSqr(eye) - 1.0;
    }

    /** Single-step lead toward the shot's ETA with the target's current velocity. */
    private static Vec3 lead(Vec3 from, Entity e, double speed, double gravity) {
        // Uses two estimates. Flight time from the current centre sets a horizontal shift by the
        // target's velocity; flight time is then recomputed to the shifted point and the aim
        // raised by half gravity times time squared.
        Vec3 at = e.getBoundingBox().getCenter();
        Vec3 v = e.getDeltaMovement();
        double t = from.distanceTo(at) / speed;
        at = at.add(v.x * t, 0, v.z * t);
        t = from.distanceTo(at) / speed;
        // Example: 20 blocks at speed 2 gives t = 10, so a target moving 0.1 per tick is led by 1
        // block. With gravity 0.02, the aim is raised about 0.5 × 0.02 × 100 = 1 block.
        return at.add(0, 0.5 * gravity * t * t, 0);
    }

    /** Per-axis gaussian scatter. */
    private static Vec3 jitter(Vec3 dir, double degrees, RandomSource random) {
        // A zero or negative spread returns the direction untouched.
        if (degrees <= 0.0) return dir;
        double s = Math.toRadians(degrees) * 0.5; /* axis sigma is half the spread angle */
        // Normalizing after the offset keeps the result a unit vector for fireBolt's speed
        // scaling.
        return dir.add(random.nextGaussian() * s, random.nextGaussian() * s, random.nextGaussian() * s).normalize();
    }

    // ---- Arcane Cannon ----

    private void useCannon(ServerLevel level, ServerPlayer player, Nation home) {
        // Unloading needs sneaking, a loaded tome and a player friendly to the home nation. Anyone
        // else who sneaks just sees the status line.
        if (player.isSecondaryUseActive() && !book().isEmpty() && NationSiege.friendly(home, player)) {
            /* Hand the tome back, with no replacement. */
            ItemStack old = book().copy();
            // Empties the slot before returning the tome, so the cannon cannot fire the removed
            // magic.
            setBook(ItemStack.EMPTY);
            if (!player.getInventory().add(old)) player.drop(old, false);
            // Forcing a rescan lets a storehouse tome take over as soon as the slot is emptied.
            storedAt = NEVER;
            refreshMagic(level, home, level.getGameTime());
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.cannon_unloaded")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Refreshes before reporting, so the status reflects the current slot and storehouses.
        refreshMagic(level, home, level.getGameTime());
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.cannon_status",
                NationDefenses.skillName(magic), String.format(Locale.ROOT, "%.1f", charge), crew)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /**
     * The buffer slot's tome wins while present. With an empty buffer, and if the config allows it,
     * the nation's loaded storehouses are searched for a tome, at most every
     * {@link #STORE_SCAN_TICKS}.
     */
    private void refreshMagic(ServerLevel level, @Nullable Nation home, long now) {
        // A null return means no usable tome in the buffer slot.
        Magic found = NationDefenses.tomeMagic(book());
        if (found == null && home != null && config().cannonReadsStorehouses) {
            // The storehouse search is throttled by storedAt. now < storedAt covers game time
            // moving backwards.
            if (now - storedAt >= STORE_SCAN_TICKS || now < storedAt) {
                storedAt = now;
                // Cleared before searching, so a tome taken out of the storehouses is forgotten on
                // the next scan.
                stored = null;
                outer:
                for (Container chest : NationEconomy.loadedStorehouses(level.getServer(), home, null)) {
                    // Stops at the first slot holding a tome.
                    for (int i = 0; i < chest.getContainerSize() && stored == null; i++) {
                        stored = NationDefenses.tomeMagic(chest.getItem(i));
                    }
                    if (stored != null) break outer;
                }
            }
            // Between scans the cached storehouse tome is reused.
            found = stored;
        }
        magic = found;
        ResourceLocation key = found == null ? null : found.getRegistryName();
        String id = key == null ? null : key.toString();
        Element ele = NationDefenses.element(found);
        // element stays -1 when nothing is loaded, matching the value loadAdditional restores by
        // default.
        int e = found == null ? -1 : ele.ordinal();
        // Colour and client state change only when the element or magic id changes.
        if (e != element || !Objects.equals(id, magicId)) {
            element = e;
            magicId = id;
            // The cannon's tint follows the tome's element, unlike every other kind, and clears
            // with -1 when nothing is loaded.
            setColor(found == null ? -1 : NationDefenses.elementColor(ele));
            changed();
        }
    }

    /**
     * Once a second it refreshes the tome, refuels and recounts crew. Every tick it may fire.
     */
    private void tickCannon(ServerLevel level, long now, @Nullable Nation home, boolean second) {
        if (home == null) return;
        NightmareExtraSkillConfig.Nation cfg = config();
        if (second) {
            refreshMagic(level, home, now);
            /* Sweep home charge crystals into the buffer before firing spends it. */
            refuel(level.getServer(), home, cfg.cannonChargeBuffer);
            // Crew is pushed to clients only when the count changes.
            int found = countCrew(level, home, cfg);
            if (found != crew) {
                crew = found;
                changed();
            }
        }
        Magic loaded = magic;
        // An unarmed cannon does nothing. The cooldown window is 2400 ticks.
        if (loaded == null || now < readyAt && readyAt - now < 2400L) return;
        double cost = Math.max(0.0, cfg.cannonChargePerShot);
        // A cost of 0 means the cannon fires with no charge at all.
        if (charge < cost) return; /* starved of crystals */
        Vec3 from = Vec3.atBottomCenterOf(worldPosition).add(0, 1.3, 0);
        // Aims from 1.3 above the base and shares the ballista's target cache, including its
        // 10-tick rescan rhythm.
        Entity foe = target(level, home, Math.max(4.0, cfg.cannonRange), from);
        if (foe == null) return;
        /* Arcane shots fly without gravity. */
        double speed = Math.max(0.3, cfg.cannonShotSpeed);
        // Gravity 0 here, so lead only shifts the point horizontally.
        Vec3 dir = lead(from, foe, speed, 0.0).subtract(from);
        if (dir.lengthSqr() < 1.0e-6) return;
        DefenseShotEntity spell = NationSiegeRegistry.DEFENSE_SHOT.get().create(level);
        // Spawning is checked before charge is spent, so a failed create costs nothing.
        if (spell == null) return;
        charge -= cost;
        Element ele = NationDefenses.element(loaded);
        // Example: base damage 10, crew bonus 0.25 and 2 crew give 10 × 1.5 = 15.
        float burst = (float) (Math.max(0.0, cfg.cannonDamage)
                * (1.0 + Math.max(0.0, cfg.cannonCrewBonus) * crew)); /* trained hands harness more */
        // The shot starts 0.6 blocks out from the firing point along the aim.
        Vec3 muzzle = from.add(dir.normalize().scale(0.6));
        spell.setupArcane(home.id(), muzzle, dir.normalize().scale(speed), burst,
                (float) Math.max(0.5, cfg.cannonBlastRadius), ele.ordinal(), NationDefenses.elementColor(ele));
        level.addFreshEntity(spell);
        // The cooldown is in seconds: 1.5 becomes 30 ticks. The seconds are floored at 0.25 and
        // the result at 5 ticks.
        readyAt = now + Math.max(5, Math.round(Math.max(0.25, cfg.cannonCooldownSeconds) * 20.0));
        firedAt = now;
        aimAlong(now, dir.normalize());
        changed();
        level.playSound(null, worldPosition, SoundEvents.EVOKER_CAST_SPELL, SoundSource.BLOCKS, 1.4F, 0.7F);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.2F, 0.6F);
    }

    /**
     * Top the charge buffer up from the nation's loaded storehouses until it reaches the reserve,
     * taking at most two crystals per call.
     */
    private void refuel(MinecraftServer server, Nation home, double reserve) {
        // Example: reserve 10, charge 3 and crystals worth 4 each give 7, then 11, and it stops.
        // With crystals worth 2, two pulls reach only 7 and it stops at the two-pull limit.
        double target = Math.max(0.0, reserve);
        for (int pulled = 0; charge < target && pulled < 2; pulled++) {
            if (!pullCrystal(server, home)) break;
        }
    }

    /** Grab one crystal item from any loaded storehouse and fold its value into the buffer. */
    private boolean pullCrystal(MinecraftServer server, Nation home) {
        // Takes the first crystal found, searching chests and slots in order, and reports false
        // when none exist.
        for (Container chest : NationEconomy.loadedStorehouses(server, home, null)) {
            for (int i = 0; i < chest.getContainerSize(); i++) {
                double gain = NationSiege.crystalCharge(chest.getItem(i));
                if (gain <= 0.0) continue;
                // Exactly one item is taken, whatever the stack size.
                chest.removeItem(i, 1);
                chest.setChanged();
                charge += gain;
                setChanged();
                return true;
            }
        }
        return false;
    }

    // ---- Mortar ----

    private void tickMortar(ServerLevel level, long now, @Nullable Nation home) {
        // An unowned mortar neither aims nor fires.
        if (home == null) return;
        NightmareExtraSkillConfig.Nation cfg = config();
        // Fresh target scans happen every 10 ticks, offset by the low 3 bits of the position.
        boolean scan = (now + (worldPosition.asLong() & 7)) % 10L == 0;
        // Without a cached target, nothing happens between scans. A cached target is tracked every
        // tick.
        if (!scan && target == null) return;
        Entity foe = engineTarget(level, home, cfg, scan);
        if (foe == null) return;
        /* Arcing lob — indirect fire, so no line-of-sight check. */
        Vec3 from = Vec3.atBottomCenterOf(worldPosition).add(0, 1.1, 0);
        // Flight time comes from horizontal distance alone, so the lead and the shell share one
        // time estimate.
        double horizontal = SiegeImpact.horizontalDistance(from, foe.position());
        int ticks = SiegeImpact.flightTicks(horizontal);
        Vec3 v = foe.getDeltaMovement();
        // The target point is shifted horizontally by the target's velocity over the whole flight.
        Vec3 lead = foe.position().add(v.x * ticks, 0, v.z * ticks);
        // Solves for a launch velocity reaching the lead point in that many ticks with gravity
        // 0.05.
        Vec3 aim = SiegeImpact.ballisticVelocity(from, lead, ticks, 0.05);
        if (aim.lengthSqr() < 1.0e-6) return;
        // The barrel is aimed along the launch velocity, so it tilts up for the lob.
        aimAlong(now, aim.normalize());
        if (now < readyAt && readyAt - now < 2400L) return; /* cooling down; a readyAt implausibly far ahead is ignored */
        if (!takeShell(level, home)) {
            // A dry mortar waits 60 ticks before trying again.
            readyAt = now + 60L;
            if (now - noticeAt >= 1200L || now < noticeAt) {
                noticeAt = now;
                // The dry notice goes to the whole home nation, at most once per 1200 ticks.
                NationService.broadcast(level.getServer(), home,
                        Component.translatable("trnightmare.nation.msg.mortar_dry", worldPosition.getX(), worldPosition.getZ())
                                .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        DefenseShotEntity shell = NationSiegeRegistry.DEFENSE_SHOT.get().create(level);
        // Shell parts are already spent if create fails here.
        if (shell == null) return;
        /* A little lateral scatter on every round. */
        RandomSource random = level.random;
        // Each shot lands up to a few blocks off the lead point: gaussian noise with a 0.6-block
        // sigma on each horizontal axis. The launch velocity is re-solved for that point with the
        // same flight time.
        Vec3 shot = lead.add(random.nextGaussian() * 0.6, 0, random.nextGaussian() * 0.6);
        Vec3 velocity = SiegeImpact.ballisticVelocity(from, shot, ticks, 0.05);
        shell.setupShell(home.id(), from, velocity,
                (float) Math.max(0.0, cfg.mortarDamage), (float) Math.max(0.0, cfg.mortarEngineDamage),
                (float) Math.max(0.5, cfg.mortarBlastRadius));
        level.addFreshEntity(shell);
        // Cooldown is seconds × 20, with the seconds floored at 0.5 and the result at 10 ticks.
        readyAt = now + Math.max(10, Math.round(Math.max(0.5, cfg.mortarCooldownSeconds) * 20.0));
        firedAt = now;
        changed();
        level.playSound(null, worldPosition, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.2F, 1.6F);
        level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.5F);
    }

    /** Kept-alive nearest enemy siege engine, golem or ram between the mortar's minimum and maximum horizontal range. */
    @Nullable
    private Entity engineTarget(ServerLevel level, Nation home, NightmareExtraSkillConfig.Nation cfg, boolean scan) {
        // The maximum range is floored at 4.
        double max = Math.max(4.0, cfg.mortarRange);
        /* Minimum range, kept below the maximum. */
        double min = Math.max(0.0, Math.min(cfg.mortarMinRange, max - 1.0));
        // Range is measured from the block's base, horizontally only.
        Vec3 eye = Vec3.atBottomCenterOf(worldPosition);
        if (target != null) {
            Entity e = level.getEntity(target);
            // A cached target is kept while it is still a live enemy engine inside the range band.
            if (e != null && enemyEngine(home, e) && inBand(eye, e, min, max)) return e;
            target = null;
        }
        // Without a scan tick, a lost target yields null until the next scan.
        if (!scan) return null;
        Entity best = null;
        double nearest = Double.MAX_VALUE;
        // The search box reaches 32 blocks up and down, much less than the horizontal range.
        for (Entity e : level.getEntities((Entity) null, new AABB(worldPosition).inflate(max, 32, max),
                e -> enemyEngine(home, e))) {
            // The closest qualifying engine by horizontal distance wins.
            double d = SiegeImpact.horizontalDistance(eye, e.position());
            if (d < nearest && inBand(eye, e, min, max)) {
                nearest = d;
                best = e;
            }
        }
        target = best == null ? null : best.getUUID();
        return best;
    }

    /**
     * Both ends of the band are inclusive.
     */
    private static boolean inBand(Vec3 eye, Entity e, double min, double max) {
        double d = SiegeImpact.horizontalDistance(eye, e.position());
        return d >= min && d <= max;
    }

    /**
     * Only siege engines, siege golems and battering rams of a nation at war with home qualify.
     * Removed or dead entities never do.
     */
    private static boolean enemyEngine(Nation home, Entity e) {
        if (!e.isAlive() || e.isRemoved()) return false;
        if (e instanceof SiegeEngineEntity se) return NationDiplomacy.atWar(home, se.attackerNation());
        if (e instanceof SiegeGolemEntity sg) return NationDiplomacy.atWar(home, sg.attackerNation());
        return e instanceof BatteringRamEntity r && NationDiplomacy.atWar(home, r.attackerNation());
    }

    /** Mortar ammo: one gunpowder and one cobblestone per shell, pulled from storehouses when short. */
    private boolean takeShell(ServerLevel level, Nation home) {
        // A pull is attempted when either part runs out.
        if (powder <= 0 || stone <= 0) pullShells(level.getServer(), home);
        if (powder <= 0 || stone <= 0) return false;
        powder--;
        stone--;
        setChanged();
        return true;
    }

    /**
     * Example: mortarShellsPerPull = 8 with 2 powder and 0 stone in the buffer, and plenty in
     * store, takes 6 powder and 8 stone.
     */
    private void pullShells(MinecraftServer server, Nation home) {
        // The pull size is clamped to 1..64.
        int want = Math.max(1, Math.min(64, config().mortarShellsPerPull));
        List<Container> found = NationEconomy.loadedStorehouses(server, home, null);
        // Amounts are capped by what the storehouses actually hold, so takeFrom is only asked for
        // what exists.
        int xPowder = Math.min(Math.max(0, want - powder), countIn(found, Items.GUNPOWDER));
        int xStone = Math.min(Math.max(0, want - stone), countIn(found, Items.COBBLESTONE));
        // If even after the pull one part would still be zero, nothing is taken, because no shell
        // could be built.
        if (Math.min(powder + xPowder, stone + xStone) <= 0) return;
        powder += takeFrom(found, Items.GUNPOWDER, xPowder);
        stone += takeFrom(found, Items.COBBLESTONE, xStone);
        setChanged();
    }

    /**
     * Totals the item across every given container, for sizing a pull before any removal.
     */
    private static int countIn(List<Container> found, Item item) {
        int n = 0;
        for (Container chest : found) {
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack s = chest.getItem(i);
                if (s.is(item)) n += s.getCount();
            }
        }
        return n;
    }

    /**
     * Removes up to wanted items across containers in order and returns how many it actually got.
     */
    private static int takeFrom(List<Container> found, Item item, int wanted) {
        int got = 0;
        for (Container chest : found) {
            for (int i = 0; i < chest.getContainerSize() && got < wanted; i++) {
                if (chest.getItem(i).is(item)) {
                    // removeItem may return fewer than asked, so the loop keeps going through
                    // later slots.
                    got += chest.removeItem(i, wanted - got).getCount();
                    chest.setChanged();
                }
            }
            if (got >= wanted) break;
        }
        return got;
    }

    // ---- Disruptor ----

    private void tickDisruptor(ServerLevel level, long now, @Nullable Nation home) {
        // An unowned disruptor clears its radius and powered flag once, then stays idle.
        if (home == null) {
            if (radius != 0 || powered) {
                radius = 0;
                powered = false;
                changed();
            }
            return;
        }
        NightmareExtraSkillConfig.Nation cfg = config();
        /* Keep the charge buffer topped up like the cannon does. */
        refuel(level.getServer(), home, cfg.disruptorChargeBuffer);
        // The radius is clamped to 1..96 blocks.
        double range = Mth.clamp(cfg.disruptorRadius, 1.0, 96.0);
        Vec3 eye = Vec3.atCenterOf(worldPosition);
        AABB field = new AABB(worldPosition).inflate(range);
        // A local count for this pass; it is compared with the field below to decide whether to
        // push.
        int jammed = 0;
        /* Magic Interference on hostile casters in range. */
        double cost = Math.max(0.0, cfg.disruptorChargePerTarget);
        // The cube query is trimmed to a sphere of the radius.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, field,
                e -> e.isAlive() && e.distanceToSqr(eye) <= range * range)) {
            // Stops as soon as the buffer cannot pay for another target. Entities after that point
            // are skipped this pass.
            if (charge <= 0 || charge < cost) break;
            // Only hostile entities that pass the caster test are charged for and jammed.
            if (!NationDefenses.hostile(home, entity) || !caster(entity, cfg)) continue;
            charge -= cost;
            // Magic Interference lasts 40 ticks, twice the once-a-second tick, so a caster kept in
            // range stays covered. The flags make it non-ambient with visible particles and icon.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                    40, Math.max(0, cfg.disruptorAmplifier), false, true, true));
            jammed++;
        }
        /* Disrupt siege circles of nations at war with this one. */
        double circleCost = Math.max(0.0, cfg.disruptorChargePerCircle);
        // Siege circles use the same sphere and a separate per-circle cost.
        for (SiegeCircleEntity circle : level.getEntitiesOfClass(SiegeCircleEntity.class, field,
                e -> e.isAlive() && e.distanceToSqr(eye) <= range * range)) {
            if (charge <= 0 || charge < circleCost) break;
            if (!NationDiplomacy.atWar(home, circle.attackerNation())) continue;
            // Drains the circle by the configured per-second amount; the return value is how much
            // was taken.
            double took = circle.disrupt(Math.max(0.0, cfg.disruptorCircleDrainPerSecond));
            // Charge is paid only for a circle that actually lost something. !(took > 0) also
            // skips a NaN result.
            if (!(took > 0)) continue;
            charge -= circleCost;
            jammed++;
        }
        // Floors the buffer at zero.
        charge = Math.max(0.0, charge);
        boolean dirty = false;
        // The radius is pushed only when the clamped config value changes.
        if ((float) range != radius) {
            radius = (float) range;
            dirty = true;
        }
        // powered follows whether charge is left after this pass.
        if (powered != charge > 0) {
            powered = charge > 0;
            dirty = true;
        }
        // The deactivation sound plays only when jamming starts after an idle pass.
        if (jammed > 0) {
            jammedAt = now;
            dirty = true;
            if (this.jammed == 0) {
                level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.4F, 0.6F);
            }
        }
        if (jammed != this.jammed) {
            this.jammed = jammed;
            dirty = true; /* idle→0 must push at least one 0 so the client ring stops */
        }
        if (dirty) changed();
    }

    /** Blanket magic-user test: a player, an operative, or inherently magicule-loud. */
    private static boolean caster(LivingEntity entity, NightmareExtraSkillConfig.Nation cfg) {
        // Every player counts as a caster, as does any entity with an operator owner.
        if (entity instanceof Player) return true;
        if (NationOperators.ownerOf(entity) != null) return true;
        // Other entities count only when their maximum magicules reach the configured threshold.
        return EnergyHelper.getMaxMagicule(entity) >= Math.max(0.0, cfg.disruptorCasterMagicules);
    }

    // ---- Arcane Cannon crew ----

    private int countCrew(ServerLevel level, Nation home, NightmareExtraSkillConfig.Nation cfg) {
        // Counts friendly non-player entities near the cannon who know the loaded magic.
        ManasSkill loaded = magic;
        int cap = Math.max(0, cfg.cannonMaxCrew);
        // No tome, or a cap of 0, means no crew.
        if (loaded == null || cap <= 0) return 0;
        double radius = Math.max(1.0, cfg.cannonCrewRadius);
        Vec3 center = Vec3.atCenterOf(worldPosition);
        int found = 0;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, new AABB(worldPosition).inflate(radius),
                e -> !(e instanceof Player) && e.isAlive() && e.distanceToSqr(center) <= radius * radius)) {
            if (!NationSiege.friendly(home, living) || !SubordinateLearning.knows(living, loaded)) continue;
            // Counting stops at the cap, so crew never exceeds cannonMaxCrew.
            if (++found >= cap) break;
        }
        return found;
    }

    // ---- Spirit Lantern ----

    /** Reveal radius: the configured base, widened by {@link NationOperators.Kind#SYLPHIDE}/{@link NationOperators.Kind#AKASH} operators. */
    private double lanternRadius(Nation home) {
        // Example: base 24 with a multiplier of 1.5 and a SYLPHIDE operator gives 36. The result
        // is always clamped to 2..96.
        NightmareExtraSkillConfig.Nation cfg = config();
        boolean reaching = NationOperators.has(home, NationOperators.Kind.SYLPHIDE)
                || NationOperators.has(home, NationOperators.Kind.AKASH);
        // The multiplier is floored at 1, so an operator never shrinks the radius.
        double r = cfg.lanternRadius * (reaching ? Math.max(1.0, cfg.lanternOperatorMultiplier) : 1.0);
        return Mth.clamp(r, 2.0, 96.0);
    }

    /**
     * Once a second, reveals every concealed outsider in range and syncs the radius and reveal
     * time.
     */
    private void tickLantern(ServerLevel level, long now, @Nullable Nation home) {
        // Unowned, the lantern shows radius 0 and reveals nothing.
        if (home == null) {
            if (radius != 0) {
                radius = 0;
                changed();
            }
            return;
        }
        NightmareExtraSkillConfig.Nation cfg = config();
        double span = lanternRadius(home);
        Vec3 center = Vec3.atCenterOf(worldPosition);
        // Count of entities revealed in this pass.
        int now2 = 0;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(worldPosition).inflate(span),
                e -> e.isAlive() && !e.isSpectator() && e.distanceToSqr(center) <= span * span)) {
            // Only concealed entities are considered.
            if (!NationDefenses.concealed(entity)) continue;
            // Skips friends of home and anyone who is not an outsider to it.
            if (NationSiege.friendly(home, entity) || !NationSiege.outsider(home, entity)) continue;
            NationDefenses.reveal(entity, cfg);
            now2++;
        }
        boolean dirty = false;
        if ((float) span != radius) {
            radius = (float) span;
            dirty = true;
        }
        // revealedAt is updated only on passes that revealed someone.
        if (now2 > 0) {
            revealedAt = now;
            dirty = true;
            // The chime marks the start of a reveal streak, not every pass.
            if (revealed == 0) {
                level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.6F, 1.4F);
            }
        }
        // Written every pass without a push; only radius or reveal changes trigger changed().
        revealed = now2;
        if (dirty) changed();
    }

    // ---- Flag Horn ----

    private void ring(ServerLevel level, ServerPlayer player, Nation home) {
        // Only members of the home nation may ring the horn.
        if (!NationDefenses.member(home, player)) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.defense_not_member",
                    home.name()).withStyle(ChatFormatting.RED), true);
            return;
        }
        long now = level.getGameTime();
        // The cooldown is in ticks, floored at 0.
        long cd = Math.max(0, config().warhornCooldownSeconds) * 20L;
        // now >= rungAt keeps a horn rung after a backwards time jump from blocking forever. The
        // remaining time is rounded up: 499 ticks become (499 + 19) / 20 = 25 seconds.
        if (rungAt != NEVER && now >= rungAt && now - rungAt < cd) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.warhorn_cooldown",
                    (cd - (now - rungAt) + 19) / 20).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The ring time is stamped and pushed before the horn sounds.
        rungAt = now;
        changed();
        NationDefenses.soundHorn(level, worldPosition, home, player);
    }

    // ---- Portcullis ----

    /** Slam an open portcullis shut when its opener's nation is at war with the home, or, while the home is at war, when an enemy is inside the lock radius. */
    private void tickGate(ServerLevel level, @Nullable Nation home) {
        // Acts only on an owned, open portcullis.
        BlockState s = getBlockState();
        if (home == null || !s.hasProperty(PortcullisBlock.OPEN) || !s.getValue(PortcullisBlock.OPEN)) return;
        NationWorldData data = NationService.data(level.getServer());
        Nation opener = openedBy == null ? null : data.byId(openedBy);
        // The gate locks at once if whoever opened it belongs to a different nation at war with
        // home.
        boolean lock = opener != null && opener != home && NationDiplomacy.atWar(home, opener);
        // Otherwise the radius is scanned for enemies, but only while home has at least one war.
        if (!lock && !NationWars.warsOf(level.getServer(), home).isEmpty()) {
            double radius = Math.max(1.0, config().portcullisLockRadius);
            lock = !level.getEntities((Entity) null, new AABB(worldPosition).inflate(radius),
                    e -> enemy(home, e)).isEmpty();
        }
        if (lock) {
            // Closes the gate with no opener recorded, then tells the nation where it happened.
            NationDefenses.moveGate(level, worldPosition, false, null);
            NationService.broadcast(level.getServer(), home,
                    Component.translatable("trnightmare.nation.msg.portcullis_slammed",
                            worldPosition.getX(), worldPosition.getZ()).withStyle(ChatFormatting.RED));
        }
    }

    /** An enemy for the portcullis: a siege engine or member of a nation at war with the home, or a raider. */
    private static boolean enemy(Nation home, Entity e) {
        // Dead entities are never enemies.
        if (!e.isAlive()) return false;
        if (e instanceof SiegeEngineEntity se) return NationDiplomacy.atWar(home, se.attackerNation());
        if (NationRaids.isRaider(e)) return true; /* raiders always count */
        Nation theirs = NationDefenses.nationOf(e);
        return theirs != null && NationDiplomacy.atWar(home, theirs);
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The parent's data is written first; this class's keys are added on top.
        super.saveAdditional(tag, registries);
        // Nullable UUIDs are written only when set; loadAdditional maps a missing key back to
        // null.
        if (owner != null) tag.putUUID("Owner", owner);
        // Timestamps are saved as raw game times, with NEVER written as is.
        tag.putLong("FiredAt", firedAt);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putInt("Ammo", ammo);
        if (gunner != null) tag.putUUID("Gunner", gunner);
        tag.putDouble("Charge", charge);
        tag.putInt("Element", element);
        if (magicId != null) tag.putString("Magic", magicId);
        tag.putInt("Crew", crew);
        tag.putLong("RevealedAt", revealedAt);
        tag.putFloat("Radius", radius);
        tag.putInt("Revealed", revealed);
        tag.putLong("RungAt", rungAt);
        tag.putLong("MovedAt", movedAt);
        if (openedBy != null) tag.putUUID("OpenedBy", openedBy);
        tag.putInt("Powder", powder);
        tag.putInt("Stone", stone);
        tag.putInt("Jammed", jammed);
        tag.putLong("JammedAt", jammedAt);
        tag.putBoolean("Powered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The parent's data is read first, then this class's fields.
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A missing timestamp key restores NEVER rather than 0, so an old or empty tag does not
        // look like a recent event.
        firedAt = tag.contains("FiredAt") ? tag.getLong("FiredAt") : NEVER;
        // With no saved Yaw, the aim keeps the facing set by the constructor.
        if (tag.contains("Yaw")) {
            yaw = tag.getFloat("Yaw");
            pitch = tag.getFloat("Pitch");
            syncedYaw = yaw; /* never re-push a restored rotation */
            syncedPitch = pitch;
        }
        // Missing int, double and float keys read as 0 with CompoundTag, which empties the
        // ballista buffer.
        ammo = tag.getInt("Ammo");
        gunner = tag.hasUUID("Gunner") ? tag.getUUID("Gunner") : null;
        charge = tag.getDouble("Charge");
        // A missing Element key restores -1, meaning no tome, rather than ordinal 0.
        element = tag.contains("Element") ? tag.getInt("Element") : -1;
        magicId = tag.contains("Magic") ? tag.getString("Magic") : null;
        /* magic itself re-resolves from the BOOK slot on the next refresh. */
        crew = tag.getInt("Crew");
        revealedAt = tag.contains("RevealedAt") ? tag.getLong("RevealedAt") : NEVER;
        radius = tag.getFloat("Radius");
        revealed = tag.getInt("Revealed");
        rungAt = tag.contains("RungAt") ? tag.getLong("RungAt") : NEVER;
        movedAt = tag.contains("MovedAt") ? tag.getLong("MovedAt") : NEVER;
        openedBy = tag.hasUUID("OpenedBy") ? tag.getUUID("OpenedBy") : null;
        powder = tag.getInt("Powder");
        stone = tag.getInt("Stone");
        jammed = tag.getInt("Jammed");
        jammedAt = tag.contains("JammedAt") ? tag.getLong("JammedAt") : NEVER;
        // A missing key reads as false, leaving the disruptor unpowered until its next tick
        // recomputes it.
        powered = tag.getBoolean("Powered");
    }
}
