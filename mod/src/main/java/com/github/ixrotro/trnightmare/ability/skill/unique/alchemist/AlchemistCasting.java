/*
 * Server-side transmutation flow built on static, server-wide state keyed by player UUID. select
 * stores the chosen method's ordinal in the skill instance tag and records the selection time, so
 * release can swallow the menu's own key-up. cast checks, in order, that a method is armed,
 * unlocked, off cooldown, not already charging and affordable; it then aims, plays the clip and
 * circle, and either fires at once or parks a Pending that tick fires later. fire tries a combo,
 * then the per-method dispatch in perform, and only on success sets the cooldown and adds a
 * mastery point. sync, run from tick, mirrors unlocks, rings, gate, inscription proximity and the
 * MP multiplier into the tag that the client-side readers use, while schedule, runTasks and
 * flushTasks manage the deferred task list.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.skill.unique.AlchemistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The transmutation core: method selection through the radial menu plus a
 * settings button, the availability checks, the charge circle, cast
 * validation, and the deferred effect queue the rest of this package
 * schedules onto.
 */
public final class AlchemistCasting {
    public static final ResourceLocation MENU =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "alchemist");

    // Animation clip ids.
    public static final String CLIP_CLAP = "alchemist_clap";
    /**
     * Played by cast for ground methods under the gate, and by fire once a non-gate ground method
     * succeeds.
     */
    public static final String CLIP_SLAM = "alchemist_slam";
    /**
     * Runs for chant + 4 ticks during a non-gate ground charge; fire stops it on success and also
     * when nothing happened.
     */
    public static final String CLIP_CHANT = "alchemist_chant";

    /** NBT keys mirrored to the client so the radial menu can gray out the
     *  locked, mark the armed, and show exact charge costs. */
    public static final String TAG_UNLOCK = "AlchemyUnlock";   // bitmask of unlocked methods
    /**
     * Bit index is the AlchemyType ordinal (1 << ordinal), written only by sync.
     */
    public static final String TAG_RINGS = "AlchemyRings";     // bitmask of open types
    /**
     * Holds AlchemyMethod.ordinal() and is read back through byOrdinal, so reordering the enum
     * constants changes what a stored selection means.
     */
    public static final String TAG_ARMED = "AlchemyArmed";     // ordinal, or absent
    /**
     * Written by sync alongside the other mirrors; this class never reads it back.
     */
    public static final String TAG_GATE = "AlchemyGate";
    /**
     * Per method id: e is the absolute game tick the cooldown ends, and l is its full length in
     * ticks, which cooldownFraction needs to derive the remaining share.
     */
    public static final String TAG_COOLDOWN = "AlchemyCd";     // compound: id → {e,l}
    /**
     * Stored rounded to three decimals by sync; while absent, clientMpMultiplier reports 1.0.
     */
    public static final String TAG_MP_MUL = "AlchemyMpMul";    // realized MP multiplier (EE)
    public static final String TAG_NEAR = "AlchemyNear";       // standing near an inscription

    /**
     * Inner id that select routes to settings instead of arming; the outer id then carries
     * "source_<mode id>" or "size_<number>".
     */
    public static final String SETTINGS = "settings";
    // Ledger reason codes for AlchemistFxPacket.ledger — each names WHY a
    // cast did not happen.
    public static final int FAIL_MP = 1;        // balance below cost
    public static final int FAIL_FALLBACK = 2;  // miss, nothing salvageable
    public static final int FAIL_GROUND = 3;    // not standing on walkable earth
    public static final int FAIL_TARGET = 4;    // no valid target/surface at range
    public static final int FAIL_ROOM = 5;      // no headroom/clear room
    public static final int FAIL_PROTECTED = 6; // protected ground
    public static final int FAIL_BLOCKS = 7;    // no usable materials nearby
    public static final int FAIL_COOLDOWN = 8;  // method not ready
    public static final int FAIL_LOCKED = 9;    // method not learned

    /** Game time of each player's last menu selection: a release within 100
     *  ticks of it is the selection's own key-up, not a cast. */
    private static final Map<UUID, Long> SKIP_RELEASE = new HashMap<>();
    /** Charge circles currently spinning: caster → cast due-time and aim. */
    private static final List<Task> TASKS = new ArrayList<>();
    /** Pending casts per caster. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * fireAt is an absolute level game time (game time at cast plus chant ticks). aim is the
     * snapshot taken at cast time, which tick passes through refresh before firing.
     */
    private record Pending(AlchemyMethod method, long fireAt, Aim aim) {}
    /**
     * at counts in server tick count, not level game time. server is kept so runTasks can discard
     * tasks queued under a different server instance.
     */
    private record Task(MinecraftServer server, long at, Runnable action) {}

    /** Everything a method effect needs about how it was aimed: the entity
     *  under the crosshair (if any), the terrain point, where its GROUND is,
     *  and the horizontal facing. */
    public record Aim(Vec3 point, @Nullable LivingEntity entity, @Nullable BlockPos block, Vec3 ground, Vec3 flat) {
        @Nullable public LivingEntity entity() { return entity; }
        @Nullable public BlockPos block() { return block; }
    }

    /** The snapshot carried through a cast and into its deferred tail. */
    public record Ctx(AlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player,
                      ServerLevel level, AlchemyMethod method, Aim aim, boolean gate) {
        /**
         * Reads the current config at call time rather than snapshotting it with the rest of the
         * context.
         */
        public AlchemistConfig cfg() { return AlchemistConfig.get(); }
    }

    private AlchemistCasting() {}

    // --- availability ------------------------------------------------------

    public static boolean gate(Player player) {
        // Owning the gate node changes several paths: casts use gateCastTicks with no circle,
        // cooldowns take gateCooldownMultiplier, and the inscription chant shortening is skipped.
        return RacialProgressionService.owns(player, AlchemistSkill.TREE, "gate_of_truth");
    }

    public static boolean hasMaterialCreation(Player player) {
        // The MATERIAL ring depends on holding the intrinsic skill, not on any node in the
        // Alchemist tree.
        return SkillAPI.getSkillsFrom(player).getSkill(IntrinsicSkills.MATERIAL_CREATION.get()).isPresent();
    }

    /** Whether a method's RING is open at all. */
    public static boolean ringOpen(Player player, AlchemyType type) {
        // Only these three types are gated; every other type falls to default and is always open.
        return switch (type) {
            case MATERIAL -> hasMaterialCreation(player);
            case BUILD -> RacialProgressionService.owns(player, AlchemistSkill.TREE, "architect");
            case FORBIDDEN -> gate(player);
            default -> true;
        };
    }

    /** Ring open AND (where it has one) the node unlocked. */
    public static boolean unlocked(Player player, AlchemyMethod method) {
        // A null node means the ring alone decides; otherwise both the ring and the method's own
        // tree node are required.
        return ringOpen(player, method.type())
                && (method.node() == null
                || RacialProgressionService.owns(player, AlchemistSkill.TREE, method.node()));
    }

    /** Client-side reads of the NBT mirrors written by sync. */
    public static boolean clientUnlocked(ManasSkillInstance instance, AlchemyMethod method) {
        // Reads the bitmask written by sync, so it can lag the server by up to one sync interval
        // of 20 ticks.
        return (instance.getOrCreateTag().getInt(TAG_UNLOCK) & method.bit()) != 0;
    }

    public static boolean clientRing(ManasSkillInstance instance, AlchemyType type) {
        // This hard-coded list must match the gated cases in ringOpen, or the menu and the server
        // disagree on which rings are open.
        if (type != AlchemyType.MATERIAL && type != AlchemyType.FORBIDDEN && type != AlchemyType.BUILD) {
            return true; // always-open rings
        }
        // Example: a type with ordinal 3 tests mask bit 8.
        return (instance.getOrCreateTag().getInt(TAG_RINGS) & (1 << type.ordinal())) != 0;
    }

    /** The realized MP multiplier — synced from Equivalent Exchange so the
     *  menu can stamp exact costs. */
    public static double clientMpMultiplier(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Before the first sync the key is absent, so the menu shows base costs.
        return tag.contains(TAG_MP_MUL) ? tag.getDouble(TAG_MP_MUL) : 1.0;
    }

    public static boolean clientNear(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_NEAR);
    }

    @Nullable
    public static AlchemyMethod armed(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // An absent key means nothing is armed; cast then only prints none_armed.
        return tag.contains(TAG_ARMED) ? AlchemyMethod.byOrdinal(tag.getInt(TAG_ARMED)) : null;
    }

    // --- cooldowns ---------------------------------------------------------

    /** Fraction (0-1) of the last scheduled cooldown still left. */
    public static float cooldownFraction(ManasSkillInstance instance, AlchemyMethod method, long now) {
        // A missing entry reads as an empty compound, so e and l both come back 0 and the fraction
        // is 0.
        CompoundTag cd = instance.getOrCreateTag().getCompound(TAG_COOLDOWN).getCompound(method.id());
        long end = cd.getLong("e");
        int len = cd.getInt("l");
        // A non-positive length or an end at or before now means the method is ready.
        if (len <= 0 || end <= now) return 0;
        // Example: l = 200 and end - now = 50 gives 0.25. The clamp caps the result at 1 if end
        // lies further out than the recorded length.
        return Mth.clamp((end - now) / (float) len, 0, 1);
    }

    private static long cooldownEnd(ManasSkillInstance instance, AlchemyMethod method) {
        CompoundTag cd = instance.getOrCreateTag().getCompound(TAG_COOLDOWN).getCompound(method.id());
        // 0 when never set, so any positive game time counts as past the end.
        return cd.getLong("e");
    }

    public static void setCooldown(ManasSkillInstance instance, ServerPlayer player,
                                   AlchemyMethod method, double seconds) {
        // A negative config multiplier is treated as 0, which makes ticks 0, so nothing is
        // recorded.
        double mul = gate(player) ? Math.max(0, AlchemistConfig.get().gateCooldownMultiplier) : 1;
        // Example: 4 seconds with a gate multiplier of 0.5 gives 2 seconds, which rounds to 40
        // ticks.
        int ticks = (int) Math.round(Math.max(0, seconds * mul) * 20);
        // Creative players and zero-length cooldowns write nothing, so any earlier entry for this
        // method is left as it was.
        if (ticks <= 0 || player.getAbilities().instabuild) return;
        CompoundTag tag = instance.getOrCreateTag();
        // getCompound hands back a detached empty compound when the key is missing, which is why
        // the map is put back into the tag below.
        CompoundTag all = tag.getCompound(TAG_COOLDOWN);
        CompoundTag cd = new CompoundTag();
        cd.putLong("e", player.level().getGameTime() + ticks);
        cd.putInt("l", ticks);
        all.put(method.id(), cd);
        tag.put(TAG_COOLDOWN, all);
        instance.markDirty();
    }

    // --- feedback ----------------------------------------------------------

    public static void message(Player player, Component text) {
        // The true flag sends the text to the action bar rather than the chat log.
        player.displayClientMessage(text, true);
    }

    /** A failed cast's "why": the action-bar message plus a ledger payload
     *  carrying the reason code. */
    public static void fail(ServerPlayer player, int reason, Component text) {
        message(player, text);
        ledger(player, reason, 0);
    }

    public static void ledger(ServerPlayer player, int reason, double amount) {
        AlchemistFxPacket.ledger(player, reason, amount);
    }

    // --- settings (equivalent exchange) ------------------------------------

    private static void settings(ServerPlayer player, ManasSkillInstance instance, String outer) {
        CompoundTag tag = instance.getOrCreateTag();
        // The suffix after "source_" must match a Mode id; an unknown id returns silently with no
        // sound.
        if (outer.startsWith("source_")) {
            AlchemistSupply.Mode mode = AlchemistSupply.Mode.byId(
                    outer.substring("source_".length()));
            if (mode == null) return;
            // The mode is stored by ordinal under AlchemySource.
            tag.putInt("AlchemySource", mode.ordinal());
            instance.markDirty();
            message(player, Component.translatable("trnightmare.alchemist.source.set",
                    Component.translatable(mode.langKey()).withStyle(ChatFormatting.AQUA)));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5F, 1.6F);
        } else if (outer.startsWith("size_")) {
            int size;
            try {
                // A non-numeric suffix returns silently with no sound.
                size = Integer.parseInt(outer.substring("size_".length()));
            } catch (NumberFormatException e) {
                return;
            }
            boolean known = false;
            // A size is accepted only if it appears in AlchemistSupply.SIZES; an unlisted size
            // stores nothing, but the click below still plays. An outer id with neither prefix
            // does nothing.
            for (int allowed : AlchemistSupply.SIZES) known |= allowed == size;
            if (known) {
                tag.putInt("AlchemySize", size);
                instance.markDirty();
                message(player, Component.translatable("trnightmare.alchemist.size.set", size)
                        .withStyle(ChatFormatting.AQUA));
            }
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    // --- arming (superiors) ------------------------------------------------

    /** Superior-screen selection handler: arm the chosen method (validated),
     *  or apply a settings choice for the settings button. Every choice ALSO
     *  suppresses the next release: a menu selection is the menu's key-up,
     *  not a cast. */
    public static void select(ServerPlayer player, String inner, String outer, boolean commit) {
        ManasSkillInstance instance = AlchemistSkill.instance(player);
        // With no Alchemist instance, nothing is recorded, not even the release skip.
        if (instance == null) return;
        // Recorded before the commit check, so an uncommitted selection also swallows the next
        // release.
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!commit) return;
        if (SETTINGS.equals(inner)) {
            settings(player, instance, outer);
            return;
        }
        AlchemyMethod method = AlchemyMethod.byId(outer);
        // The inner id must equal the method's own type id; a method picked under another ring's
        // id is ignored.
        if (method == null || !method.type().id().equals(inner)) return;
        if (!unlocked(player, method)) {
            // A locked pick at selection time gets only the message; unlike cast, it sends no
            // ledger code.
            message(player, Component.translatable("trnightmare.alchemist.locked",
                    Component.translatable(method.langKey())).withStyle(ChatFormatting.RED));
            return;
        }
        instance.getOrCreateTag().putInt(TAG_ARMED, method.ordinal());
        instance.markDirty();
        message(player, Component.translatable("trnightmare.alchemist.armed",
                Component.translatable(method.langKey()).withStyle(ChatFormatting.AQUA)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.6F);
    }

    // --- the chord ---------------------------------------------------------

    /** The chord activation handler: either the fresh-press release right
     *  after a menu selection (swallowed), or a real cast. */
    public static void release(AlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player) {
        // The entry is removed whether or not it applies, so only the first release after a
        // selection is tested. Example: a selection at tick 1000 swallows a release at 1080, but a
        // release at 1150 casts.
        Long skip = SKIP_RELEASE.remove(player.getUUID());
        if (skip != null && player.level().getGameTime() - skip <= 100) return;
        cast(skill, instance, player);
    }

    /** Drop a player's in-flight state: release skip, pending circle and
     *  combo memory. */
    public static void clear(Player player) {
        SKIP_RELEASE.remove(player.getUUID());
        // Dropping the pending entry cancels a charging cast without firing it or setting a
        // cooldown.
        PENDING.remove(player.getUUID());
        AlchemistCombos.forget(player.getUUID());
    }

    // --- cast validation ----------------------------------------------------

    /** Effective reach of a method: base × inscription curve × EE bonus. */
    public static double range(AlchemyMethod method, Player player) {
        AlchemistConfig cfg = AlchemistConfig.get();
        // Equivalent Exchange's earth-range bonus for the earth methods.
        double instinctRange = 1.0 + Math.max(0, EquivalentExchange.flag(player, "earth_range"));
        // No default branch, so adding an AlchemyMethod constant fails to compile until it gets a
        // reach here.
        double base = switch (method) {
            case SPIKE_LINE -> cfg.spikeRange * instinctRange;
            case PILLAR_LAUNCH -> cfg.pillarRange * instinctRange;
            case BRIDGE -> cfg.bridgeLength + 2; // self-origin: its own reach
            // The wall's aim reach is never below 6, whatever the configured distance.
            case WALL -> Math.max(6, cfg.wallDistance + 4);
            case CAGE -> cfg.cageRange * instinctRange;
            case PIT -> cfg.pitRange * instinctRange;
            case SHATTER_GEAR -> cfg.shatterRange;
            case UNMAKE_CONSTRUCT -> cfg.unmakeRange;
            case DISARM -> cfg.disarmRange;
            case REBUILD -> 32;
            case FORTIFY -> 24;
            case REFINE -> cfg.refineRange;
            case MASS -> 32;
            case CANNON -> 64;
            case INSCRIBE -> 8;
            case BUILD_WALL, BUILD_FLOOR, BUILD_PILLAR, BUILD_STAIRS,
                 BUILD_BRIDGE, BUILD_DOME, BUILD_TOWER -> Math.max(4, cfg.buildRange);
            case AUTOMAIL_SPEAR, IRON_FIST, ARM_BLADE, REPAIR, ANALYZE, MANIFEST -> 6;
        };
        // Inscription extends the reach of every method but itself.
        if (player instanceof ServerPlayer sp && method != AlchemyMethod.INSCRIBE) {
            base *= AlchemistInscription.rangeMultiplier(sp);
        }
        return base;
    }

    public static double baseMagicules(AlchemyMethod method) {
        AlchemistConfig cfg = AlchemistConfig.get();
        return switch (method) {
            case SPIKE_LINE -> cfg.spikeMagicules;
            case PILLAR_LAUNCH -> cfg.pillarMagicules;
            case BRIDGE -> cfg.bridgeMagicules;
            case WALL -> cfg.wallMagicules;
            case CAGE -> cfg.cageMagicules;
            case PIT -> cfg.pitMagicules;
            case SHATTER_GEAR -> cfg.shatterMagicules;
            case UNMAKE_CONSTRUCT -> cfg.unmakeMagicules;
            case DISARM -> cfg.disarmMagicules;
            case MASS -> cfg.massMagicules;
            case CANNON -> cfg.cannonMagicules;
            case FORTIFY -> cfg.fortifyMagicules;
            case INSCRIBE -> cfg.inscriptionMagicules;
            case AUTOMAIL_SPEAR -> cfg.spearMagicules;
            case IRON_FIST -> cfg.ironFistMagicules;
            // A base of 0 normally leaves cast skipping the afford check, since that check only
            // runs when the derived cost is above 0.
            default -> 0; // methods without a base cost
        };
    }

    public static double cooldownSeconds(AlchemyMethod method) {
        AlchemistConfig cfg = AlchemistConfig.get();
        // Exhaustive like range; setCooldown still applies the gate multiplier to whatever value
        // this returns.
        return switch (method) {
            case SPIKE_LINE -> cfg.spikeCooldownSeconds;
            case PILLAR_LAUNCH -> cfg.pillarCooldownSeconds;
            case BRIDGE -> cfg.bridgeCooldownSeconds;
            case WALL -> cfg.wallCooldownSeconds;
            case CAGE -> cfg.cageCooldownSeconds;
            case PIT -> cfg.pitCooldownSeconds;
            case SHATTER_GEAR -> cfg.shatterCooldownSeconds;
            case UNMAKE_CONSTRUCT -> cfg.unmakeCooldownSeconds;
            case DISARM -> cfg.disarmCooldownSeconds;
            case REBUILD -> cfg.rebuildCooldownSeconds;
            case FORTIFY -> cfg.fortifyCooldownSeconds;
            case REFINE -> cfg.refineCooldownSeconds;
            case MASS -> cfg.massCooldownSeconds;
            case CANNON -> cfg.cannonCooldownSeconds;
            case INSCRIBE -> cfg.inscriptionCooldownSeconds;
            case BUILD_WALL, BUILD_FLOOR, BUILD_PILLAR, BUILD_STAIRS,
                 BUILD_BRIDGE, BUILD_DOME, BUILD_TOWER -> cfg.buildCooldownSeconds;
            case AUTOMAIL_SPEAR -> cfg.spearCooldownSeconds;
            case IRON_FIST -> cfg.ironFistCooldownSeconds;
            case ARM_BLADE -> cfg.armBladeCooldownSeconds;
            case REPAIR -> cfg.repairCooldownSeconds;
            case ANALYZE, MANIFEST -> 1;
        };
    }

    // --- aiming ------------------------------------------------------------

    /** The aim ray: the closest valid living entity along the crosshair,
     *  clipped by terrain. */
    public static Aim aim(ServerPlayer player, double range) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        Vec3 end = eye.add(look.scale(range));
        // COLLIDER with Fluid.NONE stops the ray at solid collision shapes and lets it pass
        // through water and lava.
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss the ray runs to the full range; otherwise it stops at the block face, so
        // entities behind terrain are never candidates.
        Vec3 reach = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        LivingEntity entity = null;
        double best = Double.MAX_VALUE;
        for (Entity candidate : level.getEntities(player,
                new AABB(eye, reach).inflate(1.5), e -> ElectromasterWorld.valid(player, e))) {
            // Each box grows by 0.35 to make aiming forgiving, and the candidate whose hit point
            // lies nearest the eye wins.
            Optional<Vec3> hitSpot = candidate.getBoundingBox().inflate(0.35).clip(eye, reach);
            if (hitSpot.isPresent()) {
                double d = hitSpot.get().distanceToSqr(eye);
                if (d < best) {
                    best = d;
                    entity = (LivingEntity) candidate;
                }
            }
        }
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal part, so facing falls back to +Z.
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        // With an entity, the point is its feet position, not where the ray touched it.
        Vec3 point = entity != null ? entity.position() : reach;
        // block stays null on a miss even though point then sits at the ray's end.
        BlockPos block = hit.getType() == HitResult.Type.MISS ? null : hit.getBlockPos();
        return new Aim(point, entity, block, groundUnder(level, point), flat);
    }

    /** The surface under a point — where its GROUND is, whatever height the
     *  aim carries. With no surface found the point comes back as-is. */
    public static Vec3 groundUnder(ServerLevel level, Vec3 point) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int surface = AlchemistTerrain.surface(level, x, z, Mth.floor(point.y), 1, 12);
        // MIN_VALUE is the no-surface sentinel; otherwise the result stands on top of the surface
        // block. Example: a surface at y 63 gives y 64.
        return surface == Integer.MIN_VALUE ? point : new Vec3(point.x, surface + 1.0, point.z);
    }

    /** Follow the aimed mob: its position and ground now, while it is alive,
     *  in the caster's level and within 96 blocks. */
    private static Aim refresh(ServerPlayer player, Aim aim) {
        LivingEntity entity = aim.entity();
        // A dead target, one in another level, or one 96 or more blocks away keeps the cast-time
        // aim unchanged.
        if (entity == null || !entity.isAlive() || entity.level() != player.level()
                || entity.distanceToSqr(player) >= 96 * 96) return aim;
        // Only point, entity and ground follow the mob; the struck block and facing stay as they
        // were at cast time.
        return new Aim(entity.position(), entity, aim.block(),
                groundUnder(player.serverLevel(), entity.position()), aim.flat());
    }

    // --- the cast ----------------------------------------------------------

    public static void cast(AlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player) {
        AlchemyMethod method = armed(instance);
        if (method == null) {
            message(player, Component.translatable("trnightmare.alchemist.none_armed").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!unlocked(player, method)) {
            fail(player, FAIL_LOCKED, Component.translatable("trnightmare.alchemist.locked",
                    Component.translatable(method.langKey())).withStyle(ChatFormatting.RED));
            return;
        }
        long now = player.level().getGameTime();
        long end = cooldownEnd(instance, method);
        // Cooldown is ignored in creative; otherwise the remaining time is printed in seconds.
        // Example: 35 ticks left prints "1.8".
        if (end > now && !player.getAbilities().instabuild) {
            fail(player, FAIL_COOLDOWN, Component.translatable("trnightmare.alchemist.cooldown",
                    Component.translatable(method.langKey()),
                    String.format("%.1f", (end - now) / 20d)).withStyle(ChatFormatting.RED));
            return;
        }
        // Only one charge per caster at a time; a second cast while one is pending is refused with
        // a plain message and no ledger code.
        if (PENDING.containsKey(player.getUUID())) {
            message(player, Component.translatable("trnightmare.alchemist.busy").withStyle(ChatFormatting.GRAY));
            return;
        }
        double cost = EquivalentExchange.mp(player, instance, baseMagicules(method));
        // An unaffordable cast returns here with no message from this class.
        if (cost > 0 && !EquivalentExchange.afford(player, cost)) {
            return;
        }
        // With the blade already out, the cast fires at once without a charge.
        if (method == AlchemyMethod.ARM_BLADE && AlchemistBody.bladeOn(instance)) {
            fire(skill, instance, player, method, aim(player, range(method, player)));
            return;
        }
        Aim aim = aim(player, range(method, player));
        boolean gate = gate(player);
        AlchemistConfig cfg = AlchemistConfig.get();
        // A negative configured chant becomes 0, which fires at once.
        int chant = Math.max(0, gate ? cfg.gateCastTicks : cfg.chantTicks);
        // Standing near an inscription shortens the chant by the configured
        // fraction.
        if (!gate && AlchemistInscription.near(player)) {
            // The multiplier is clamped to 0..1, so it can only shorten the chant. Example: 40
            // ticks × 0.5 = 20.
            chant = (int) Math.round(chant * Mth.clamp(cfg.inscriptionChantMultiplier, 0, 1));
        }
        ServerLevel level = player.serverLevel();

        if (gate) {
            // Gate casting: a clap or slam with a burst at the hands, no
            // circle.
            ArtSupport.playClip(player, method.ground() ? CLIP_SLAM : CLIP_CLAP);
            AlchemistFxPacket.send(level, player.getId(), 12, hands(player),
                    player.getViewVector(1), 1, 10, 0);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.9F, 1.7F);
        } else {
            ArtSupport.playClip(player, method.ground() ? CLIP_CHANT : CLIP_CLAP,
                    method.ground() ? chant + 4 : 0);
            // The circle lives 10 ticks longer than the chant, so it is still shown when the cast
            // fires.
            circle(level, player, method, aim, chant + 10, false);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6F, 1.7F);
        }
        // A zero chant fires with the cast-time aim; a positive one is fired by tick, which
        // refreshes the aim first.
        if (chant <= 0) {
            fire(skill, instance, player, method, aim);
        } else {
            PENDING.put(player.getUUID(), new Pending(method, now + chant, aim));
        }
    }

    /** Where the glyphs hang: at the casting hand, a step in front of the
     *  body. */
    public static Vec3 hands(Player player) {
        // 0.6 blocks along the view and 0.55 below eye height.
        return player.getEyePosition().add(player.getViewVector(1).scale(0.6)).subtract(0, 0.55, 0);
    }

    /** Ask clients to draw a transmutation circle; its style follows the
     *  method's type, with the gate flag in bit 16. */
    public static void circle(ServerLevel level, ServerPlayer player, AlchemyMethod method,
                              Aim aim, int life, boolean gate) {
        // Circles lie flat by default; only a deconstruct aimed at an entity tilts toward the
        // caster.
        Vec3 up = new Vec3(0, 1, 0);
        AlchemistConfig cfg = AlchemistConfig.get();
        Vec3 center;
        float size;
        switch (method.type()) {
            case EARTH, FORBIDDEN -> {
                // The bridge, the cannon, and a pillar with no target or cast while sneaking all
                // center on the caster rather than the aimed ground.
                boolean underfoot = method == AlchemyMethod.BRIDGE
                        || method == AlchemyMethod.CANNON
                        || (method == AlchemyMethod.PILLAR_LAUNCH
                        && (aim.entity() == null || player.isShiftKeyDown()));
                center = (underfoot ? player.position() : aim.ground()).add(0, 0.02, 0);
                size = switch (method) {
                    case WALL -> 2.5F;
                    // Example: a mass radius of 10 draws a circle of size 7.
                    case MASS -> (float) (cfg.massRadius * 0.7);
                    case CANNON -> 2.0F;
                    case SPIKE_LINE -> 1.6F;
                    default -> 1.4F;
                };
            }
            case BUILD -> {
                // Construct: at the aimed ground.
                center = aim.ground().add(0, 0.02, 0);
                size = 1.4F;
            }
            case DECONSTRUCT -> {
                if (aim.entity() != null) {
                    LivingEntity target = aim.entity();
                    center = target.position().add(0, target.getBbHeight() * 0.5, 0);
                    Vec3 toward = player.position().subtract(target.position());
                    // If the caster stands inside the target, the reversed view vector gives the
                    // facing instead.
                    up = toward.lengthSqr() < 1e-4 ? player.getViewVector(1).scale(-1) : toward.normalize();
                    // The circle is pushed out of the target's box, half its width plus 0.2,
                    // toward the caster.
                    center = center.add(up.scale(target.getBbWidth() * 0.5 + 0.2));
                    // Scaled to target height with a floor of 0.8. Example: a 1.8-high mob gives
                    // 1.08.
                    size = Math.max(0.8F, target.getBbHeight() * 0.6F);
                } else {
                    center = player.position().add(0, 0.02, 0);
                    size = 1.2F;
                }
            }
            case RECONSTRUCT -> {
                center = (method == AlchemyMethod.REPAIR ? player.position() : aim.ground()).add(0, 0.02, 0);
                size = switch (method) {
                    // Capped at 4 whatever the rebuild radius is.
                    case REBUILD -> (float) Math.min(4, cfg.rebuildRadius * 0.6);
                    // A negative inscription radius still yields 0.5.
                    case INSCRIBE -> Math.max(0, cfg.inscriptionRadius) + 0.5F;
                    default -> 1.3F;
                };
            }
            default -> {
                // Other schools circle at the caster's feet.
                center = player.position().add(0, 0.02, 0);
                size = 1.2F;
            }
        }
        // Construct shares the reconstruct style.
        int style = method.type() == AlchemyType.BUILD ? AlchemyType.RECONSTRUCT.ordinal() : method.type().ordinal();
        AlchemistFxPacket.send(level, player.getId(), 0, center, up, size, life,
                style | (gate ? 16 : 0));
    }

    // --- ticking -----------------------------------------------------------

    public static void tick(AlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player) {
        long now = player.level().getGameTime();
        // Sync runs once a second, on the tick whose count ends in 7 modulo 20.
        if (player.tickCount % 20 == 7) sync(instance, player);
        // Circle complete → fire.
        Pending pending = PENDING.get(player.getUUID());
        if (pending != null && now >= pending.fireAt()) {
            // The entry is removed before firing, so the cast neither refires nor stays pending if
            // fire does nothing or throws.
            PENDING.remove(player.getUUID());
            fire(skill, instance, player, pending.method(), refresh(player, pending.aim()));
        }
        // These subsystems tick every tick, whether or not a cast is pending.
        AlchemistBody.tick(instance, player);
        AlchemistMaterial.tick(player);
        AlchemistForbidden.tick(skill, instance, player);
    }

    /** Mirror everything the radial menu renders to the client tag. */
    public static void sync(ManasSkillInstance instance, ServerPlayer player) {
        int unlock = 0;
        for (AlchemyMethod method : AlchemyMethod.values()) {
            if (unlocked(player, method)) unlock |= method.bit();
        }
        int rings = 0;
        for (AlchemyType type : AlchemyType.values()) {
            if (ringOpen(player, type)) rings |= 1 << type.ordinal();
        }
        boolean gate = gate(player);
        boolean near = AlchemistInscription.near(player);
        // Derives the multiplier from a 1000 base and rounds it to three decimals. Example: a
        // derived cost of 850.4 rounds to 850, giving 0.85.
        double mul = Math.round(EquivalentExchange.mp(player, instance, 1000.0)) / 1000.0;
        CompoundTag tag = instance.getOrCreateTag();
        // The tag is written and marked dirty only when some mirrored value changed, not on every
        // sync.
        if (tag.getInt(TAG_UNLOCK) != unlock || tag.getInt(TAG_RINGS) != rings
                || tag.getBoolean(TAG_GATE) != gate || tag.getBoolean(TAG_NEAR) != near
                || !tag.contains(TAG_MP_MUL) || Math.abs(tag.getDouble(TAG_MP_MUL) - mul) > 1e-4) {
            tag.putInt(TAG_UNLOCK, unlock);
            tag.putInt(TAG_RINGS, rings);
            tag.putBoolean(TAG_GATE, gate);
            tag.putBoolean(TAG_NEAR, near);
            tag.putDouble(TAG_MP_MUL, mul);
            instance.markDirty();
        }
    }

    private static void fire(AlchemistSkill skill, ManasSkillInstance instance, ServerPlayer player,
                             AlchemyMethod method, Aim aim) {
        // Rechecked because the caster may die or lose the unlock during the chant; such a cast
        // ends silently with no cooldown.
        if (!player.isAlive() || !unlocked(player, method)) return;
        ServerLevel level = player.serverLevel();
        boolean gate = gate(player);
        Ctx ctx = new Ctx(skill, instance, player, level, method, aim, gate);
        // Combos first; the base method runs when no combo matched or the
        // matched combo allows a fallback.
        AlchemistCombos.Match combo = AlchemistCombos.match(player, method, aim, gate);
        boolean done = combo != null && AlchemistCombos.run(ctx, combo);
        // Example: if a combo matches but its run fails and it allows no fallback, the base method
        // never runs.
        if (!done && (combo == null || combo.combo().fallback())) {
            done = perform(ctx);
        }
        // A cast that did nothing sets no cooldown and earns no mastery point.
        if (!done) {
            // Nothing happened: stop the chant clip.
            ArtSupport.stopClip(player, CLIP_CHANT);
            return;
        }
        if (!gate && method.ground()) {
            ArtSupport.stopClip(player, CLIP_CHANT);
            ArtSupport.playClip(player, CLIP_SLAM);
        }
        // The bridge is the one ground method with no line effect from the caster's feet to the
        // aimed ground.
        if (method.ground() && method != AlchemyMethod.BRIDGE) {
            Vec3 hands = player.position().add(0, 0.1, 0);
            AlchemistFxPacket.send(level, player.getId(), 1, hands,
                    aim.ground().add(0, 0.1, 0), 1, 12, 0);
        }
        // The cooldown starts only here, after a successful effect.
        setCooldown(instance, player, method, cooldownSeconds(method));
        // One fired cast is one mastery point.
        instance.addMasteryPoint(player);
        instance.markDirty();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.5F);
    }

    private static boolean perform(Ctx ctx) {
        // Each branch reports whether the effect actually happened, which decides everything fire
        // does afterward.
        return switch (ctx.method()) {
            case SPIKE_LINE -> AlchemistEarth.spikeLine(ctx);
            case PILLAR_LAUNCH -> AlchemistEarth.pillar(ctx);
            case WALL -> AlchemistEarth.wall(ctx);
            case CAGE -> AlchemistEarth.cage(ctx);
            case PIT -> AlchemistEarth.pit(ctx);
            case BRIDGE -> AlchemistEarth.bridge(ctx);
            case SHATTER_GEAR -> AlchemistDeconstruct.shatter(ctx);
            case UNMAKE_CONSTRUCT -> AlchemistDeconstruct.unmake(ctx);
            case DISARM -> AlchemistDeconstruct.disarm(ctx);
            case REBUILD -> AlchemistReconstruct.rebuild(ctx);
            case FORTIFY -> AlchemistReconstruct.fortify(ctx);
            case REFINE -> AlchemistMaterial.refine(ctx);
            case MASS -> AlchemistForbidden.mass(ctx);
            case CANNON -> AlchemistForbidden.cannon(ctx);
            case INSCRIBE -> AlchemistInscription.inscribe(ctx);
            case BUILD_WALL, BUILD_FLOOR, BUILD_PILLAR, BUILD_STAIRS,
                 BUILD_BRIDGE, BUILD_DOME, BUILD_TOWER -> AlchemistBuild.build(ctx);
            case AUTOMAIL_SPEAR -> AlchemistBody.spear(ctx);
            case IRON_FIST -> AlchemistBody.ironFist(ctx);
            case ARM_BLADE -> AlchemistBody.toggleBlade(ctx);
            case REPAIR -> AlchemistReconstruct.repair(ctx);
            case ANALYZE -> AlchemistMaterial.analyze(ctx);
            case MANIFEST -> AlchemistMaterial.manifest(ctx);
        };
    }

    // --- deferred effects --------------------------------------------------

    public static void schedule(ServerLevel level, int delayTicks, Runnable action) {
        MinecraftServer server = level.getServer();
        // A negative delay becomes 0, so the task runs on the next runTasks call.
        TASKS.add(new Task(server, server.getTickCount() + Math.max(0, delayTicks), action));
    }

    public static void runTasks(MinecraftServer server) {
        if (TASKS.isEmpty()) return;
        long now = server.getTickCount();
        List<Task> due = new ArrayList<>();
        // Due tasks are collected first and run after removeIf finishes, so an action may call
        // schedule without modifying TASKS mid-iteration; anything scheduled now waits for a later
        // call.
        TASKS.removeIf(task -> {
            // Tasks queued under a different server are dropped without running.
            if (task.server() != server) return true; // stale server
            if (task.at() <= now) {
                due.add(task);
                return true;
            }
            return false;
        });
        for (Task task : due) {
            try {
                task.action().run();
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.warn("Alchemist task failed", ex);
            }
        }
    }

    public static void flushTasks(MinecraftServer server) {
        // Clears every static structure in this class plus the combo memory, for all players at
        // once.
        TASKS.clear();
        PENDING.clear();
        SKIP_RELEASE.clear();
        AlchemistCombos.clearAll();
    }
}
