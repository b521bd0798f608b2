/*
 * Runs a smoke test over one namespace's items, entity types, mob effects and skills, with at most
 * one session held in a static field. start builds a sorted probe queue, captures the player's
 * state, installs log capture and applies test mode. tickActive then drives the session on each
 * server tick: it steps probes within a weight budget and wraps every entry in
 * beginEntry/endEntry, which move the player back to the anchor, keep the dummy alive and discard
 * entities that appeared during the entry. A probe step that throws is recorded and its entry is
 * ended while the run continues. end runs once: it aborts any open entry, removes the dummy,
 * restores the player and writes the report.
 */
package com.github.ixrotro.trnightmare.command.smoketest;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.event.TimestopHandler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One in-progress smoke test. Drives a queue of {@link SmokeTestProbe}s from
 * {@link #tickActive(MinecraftServer)}, capturing per-entry log activity and
 * isolating failures.
 *
 * <p>The player's state is captured at start and restored through
 * {@link SmokeTestPlayerState} in {@link #end(String, ServerPlayer)} when the
 * player is online.
 */
public final class SmokeTestSession {

    /** Registry namespace whose items/entities/effects/skills are tested. */
    public static final String NAMESPACE = "trnightmare";

    /** Tag applied to the static dummy. */
    public static final String DUMMY_TAG = "trnightmare_smoketest_dummy";

    /** What a run exercises; filterable from the command. */
    public enum Kind { ITEMS, ENTITIES, EFFECTS, SKILLS }

    /** Probe weight budget spent per server tick. */
    private static final int TICK_BUDGET = 8;
    /** Broadcast a progress line every N finished entries. */
    private static final int PROGRESS_EVERY = 25;
    /** Cleanup radius around the fixed anchor point. */
    private static final double CLEANUP_RADIUS = 64.0;
    /** Dummy distance in front of the player. */
    private static final double DUMMY_DISTANCE = 4.0;
    /** Entity probes spawn this far ahead of the anchor. */
    private static final double ENTITY_DISTANCE = 9.0;
    /** Base max health of the dummy. */
    private static final double DUMMY_HEALTH = 1_000_000.0D;

    /**
     * The session that tickActive drives; start sets it, and end clears it only if it still points
     * at the ending session.
     */
    @Nullable
    private static SmokeTestSession active;

    private final MinecraftServer server;
    private final UUID playerId;
    private final String playerName;
    private final SmokeTestReport report;
    /**
     * Installed in start and uninstalled in end; drained each tick and at every entry end so
     * captured lines are filed under the entry named by setCurrent.
     */
    private final SmokeTestLogCapture capture = new SmokeTestLogCapture();
    private final SmokeTestPlayerState state;
    private final Deque<SmokeTestProbe> queue;
    /**
     * Fixed at construction, while queue shrinks with each poll, so progress lines can show
     * finished against the original count.
     */
    private final int total;
    /**
     * The player's position at start; every entry teleports the player back near it, and the
     * dummy, entity spawns and cleanup box are all placed relative to it.
     */
    private final Vec3 anchor;
    private final Vec3 forward;

    /**
     * The probe being run, or null between entries; beginEntry and endEntry both depend on it
     * being set.
     */
    @Nullable private SmokeTestProbe current;
    /**
     * Compared by identity, so a new ServerPlayer instance, for example after a respawn, gets test
     * mode applied again.
     */
    @Nullable private ServerPlayer modeAppliedTo;
    @Nullable private Husk dummy;
    /**
     * UUIDs of entities near the anchor when the entry began; endEntry discards anything not in
     * this set.
     */
    private Set<UUID> entitiesBefore = new HashSet<>();
    private int finished;
    private boolean stopRequested;
    private boolean ended;
    /**
     * Group prefix of the last finished entry; a change of group forces a progress line.
     */
    private String lastCategory = "";

    private SmokeTestSession(MinecraftServer server, ServerPlayer player, String title, Deque<SmokeTestProbe> queue) {
        this.server = server;
        this.playerId = player.getUUID();
        this.playerName = player.getGameProfile().getName();
        // The report lives under the world root folder, and its title carries the starting
        // player's name.
        this.report = new SmokeTestReport(server.getWorldPath(LevelResource.ROOT), title + " by " + playerName);
        this.state = SmokeTestPlayerState.capture(player);
        this.queue = queue;
        this.total = queue.size();
        this.anchor = player.position();
        Vec3 look = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        // Only the horizontal part of the look vector is kept; looking straight up gives (0,0,0),
        // whose squared length is below 1.0E-4, so +Z is used instead of normalizing a zero
        // vector.
        this.forward = look.lengthSqr() < 1.0E-4 ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
    }

    public static @Nullable SmokeTestSession active() {
        return active;
    }

    /** Entry count for a filter, for a start message that sets expectations. */
    public static int countFor(Set<Kind> kinds, String filter) {
        // Builds the full queue with the same filtering as start, only to count it.
        return buildQueue(kinds, filter).size();
    }

    /**
     * Starts a new run and makes it the active session.
     */
    public static SmokeTestSession start(ServerPlayer player, Set<Kind> kinds, String filter) {
        Deque<SmokeTestProbe> queue = buildQueue(kinds, filter);
        // For a kinds set holding only ITEMS and filter "sword", the title reads [items]
        // filter="sword"; the lowercasing applies to the set's string form.
        String title = kinds.toString().toLowerCase(Locale.ROOT)
                + (filter.isEmpty() ? "" : " filter=\"" + filter + "\"");
        SmokeTestSession session = new SmokeTestSession(player.server, player, title, queue);
        active = session;
        // Capture is installed before test mode is applied, so log output from that setup is
        // already collected.
        session.capture.install();
        session.applyMode(player);
        player.sendSystemMessage(Component.literal("[Smoke test] Started " + title + ": "
                + session.total + " entries. Log capture: " + session.capture.status()
                + ". Report: " + session.report.finalFile()).withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("[Smoke test] Stay put; /trnightmare smoketest stop aborts and restores you.")
                .withStyle(ChatFormatting.GRAY));
        return session;
    }

    /** Stable, id-ordered probe queue for the requested kinds and id filter. */
    private static Deque<SmokeTestProbe> buildQueue(Set<Kind> kinds, String filter) {
        // The filter is lowercased and matched as a substring of the full "namespace:path" string.
        String needle = filter.toLowerCase(Locale.ROOT);
        Deque<SmokeTestProbe> queue = new ArrayDeque<>();
        if (kinds.contains(Kind.ITEMS)) {
            List<ResourceLocation> ids = new ArrayList<>(BuiltInRegistries.ITEM.keySet());
            // Sorting by the string form keeps the run order the same between runs regardless of
            // registry order.
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation id : ids) {
                if (matches(id, needle)) {
                    Item item = BuiltInRegistries.ITEM.get(id);
                    queue.add(new ItemProbe(item, id.toString()));
                }
            }
        }
        if (kinds.contains(Kind.ENTITIES)) {
            List<ResourceLocation> ids = new ArrayList<>(BuiltInRegistries.ENTITY_TYPE.keySet());
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation id : ids) {
                if (matches(id, needle)) {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                    queue.add(new EntityProbe(type, id.toString()));
                }
            }
        }
        if (kinds.contains(Kind.EFFECTS)) {
            // Effects are filtered while streaming the holders and sorted afterwards by the same
            // string form used for items.
            List<Holder.Reference<MobEffect>> holders = new ArrayList<>(BuiltInRegistries.MOB_EFFECT.holders()
                    .filter(h -> matches(h.key().location(), needle)).toList());
            holders.sort(Comparator.comparing(h -> h.key().location().toString()));
            for (Holder.Reference<MobEffect> holder : holders) {
                queue.add(new EffectProbe(holder, holder.key().location().toString()));
            }
        }
        if (kinds.contains(Kind.SKILLS)) {
            List<SkillProbe> probes = new ArrayList<>();
            for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
                // A skill the registry has no id for is skipped, since matching and the report
                // both need the id.
                ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
                if (id != null && matches(id, needle)) {
                    probes.add(new SkillProbe(skill, id));
                }
            }
            // Skills are ordered by category first, so the per-group progress line fires once per
            // category rather than on every entry.
            probes.sort(Comparator.comparing(SkillProbe::category).thenComparing(SkillProbe::id));
            queue.addAll(probes);
        }
        return queue;
    }

    /**
     * For example "trnightmare:iron_blade" matches the needle "blade", while an id from any other
     * namespace is rejected even if its path contains the needle.
     */
    private static boolean matches(ResourceLocation id, String needle) {
        // Only this mod's content is tested; an empty filter matches all of it.
        return NAMESPACE.equals(id.getNamespace()) && (needle.isEmpty() || id.toString().contains(needle));
    }

    public SmokeTestReport report() {
        return report;
    }

    public SmokeTestPlayerState state() {
        return state;
    }

    public @Nullable LivingEntity dummy() {
        // Once the husk is removed this returns null, so aim and cleanup never act on a discarded
        // dummy.
        return dummy != null && !dummy.isRemoved() ? dummy : null;
    }

    public UUID playerId() {
        return playerId;
    }

    public String progress() {
        // Reads like "10/40 entries, 2 failed so far, testing items trnightmare:x"; the last part
        // appears only while an entry is open.
        return finished + "/" + total + " entries, " + report.failed() + " failed so far"
                + (current != null ? ", testing " + current.category() + " " + current.id() : "");
    }

    /** Asks the run to stop on the next tick (command handler). */
    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Keeps the magicule and aura pools full during the run by writing the
     * maxima directly into the player's {@code IExistence}.
     */
    public void topUp(ServerPlayer player) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence == null) {
                return;
            }
            double magiculeMax = EnergyHelper.getMaxMagicule(player);
            double auraMax = EnergyHelper.getMaxAura(player);
            boolean dirty = false;
            // Each pool is only written when below its maximum, and markDirty is called only if at
            // least one write happened.
            if (existence.getMagicule() < magiculeMax) {
                existence.setMagicule(magiculeMax);
                dirty = true;
            }
            if (existence.getAura() < auraMax) {
                existence.setAura(auraMax);
                dirty = true;
            }
            if (dirty) {
                existence.markDirty();
            }
        } catch (Throwable ignored) {
            // Resource top-up is best effort; a failure here must not abort tests.
        }
    }

    /**
     * Moves the dummy back to its spot if it drifted and points the player's
     * eyes at it.
     */
    public void aim(ServerPlayer player) {
        LivingEntity target = dummy();
        if (target == null) {
            return;
        }
        Vec3 spot = dummySpot();
        // Squared distance above 1.0 means the dummy moved more than one block; a 1.5-block drift
        // gives 2.25 and snaps it back. A dummy in another level is left where it is.
        if (target.level() == player.level() && target.position().distanceToSqr(spot) > 1.0D) {
            target.teleportTo(spot.x, spot.y, spot.z);
            target.setDeltaMovement(Vec3.ZERO);
        }
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /** A spot ahead of the anchor, offset sideways from the dummy's line. */
    public BlockPos entitySpawnPos(ServerPlayer player) {
        // Nine blocks ahead plus three blocks along forward turned a quarter turn about Y; with
        // forward (0,0,1) the turned vector is (1,0,0), so the spot is anchor + (3,0,9), one block
        // above the anchor's height.
        Vec3 at = anchor.add(forward.scale(ENTITY_DISTANCE)).add(forward.yRot((float) (Math.PI / 2.0D)).scale(3.0D));
        return BlockPos.containing(at.x, anchor.y + 1.0D, at.z);
    }

    private Vec3 dummySpot() {
        // Four blocks straight ahead of the anchor at the anchor's own height.
        return anchor.add(forward.scale(DUMMY_DISTANCE));
    }

    /**
     * Applies test mode onto a player instance; a no-op while the same
     * instance stays in place.
     */
    private void applyMode(ServerPlayer player) {
        // Identity check: the same instance is not set up twice, but a replaced instance is.
        if (modeAppliedTo == player) {
            return;
        }
        try {
            state.applyTestMode(player);
        } catch (Throwable t) {
            // A failure is only noted; modeAppliedTo is still set below, so the failing setup is
            // not retried on every tick.
            report.note("setup", "player", "could not apply test mode: " + t);
        }
        modeAppliedTo = player;
    }

    // -------------------------------------------------------------------------
    // Tick driver
    // -------------------------------------------------------------------------

    /** Server-tick hook; a no-op unless {@code server} is the one running this session. */
    public static void tickActive(MinecraftServer server) {
        SmokeTestSession session = active;
        // Ticks from any other server are ignored.
        if (session == null || session.server != server) {
            return;
        }
        try {
            session.tick();
        } catch (Throwable t) {
            session.report.fail("runner", "smoketest", "session tick", t);
            ServerPlayer player = server.getPlayerList().getPlayer(session.playerId);
            session.end("aborted by an internal error", player);
        }
    }

    private void tick() {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // Logs are drained before any exit, so output produced since the last tick is filed under
        // the entry that produced it.
        drainLogs();
        if (player == null) {
            end("player is no longer online", null);
            return;
        }
        if (stopRequested) {
            end("stopped by command", player);
            return;
        }
        // While the player is dead no probe runs and the queue waits; test mode is reapplied to
        // the new instance after respawn.
        if (player.isDeadOrDying()) {
            // Wait for the player to respawn before continuing.
            return;
        }
        applyMode(player);
        maintain(player);
        int budget = TICK_BUDGET;
        // Each completed entry costs its weight: with weight 1 up to eight entries finish per
        // tick, and with weight 3 the budget goes 8, 5, 2, -1, so three finish.
        while (budget > 0) {
            if (current == null) {
                current = queue.poll();
                if (current == null) {
                    end("completed", player);
                    return;
                }
                beginEntry(player);
            }
            boolean done;
            try {
                // step returns true when the entry is complete; false keeps current open for the
                // next tick and charges nothing to the budget.
                done = current.step(this, player);
            } catch (Throwable t) {
                report.fail(current.category(), current.id(), "probe step", t);
                // The probe gets a chance to undo partial work before the entry is closed as done.
                safeAbort(player);
                done = true;
            }
            if (!done) {
                break; // probe is mid-sequence; continue next tick
            }
            int weight = current.weight();
            budget -= weight;
            endEntry(player);
            if (weight <= 0) {
                break; // a zero-weight entry ends this tick's batch
            }
        }
    }

    /** Keeps the player and dummy alive between entries so each starts clean. */
    private void maintain(ServerPlayer player) {
        // Run every tick before probes, so each entry starts with full health, food, magicule and
        // aura and no fire.
        if (player.getHealth() < player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        if (player.getFoodData().getFoodLevel() < 20) {
            player.getFoodData().setFoodLevel(20);
        }
        if (player.isOnFire()) {
            player.clearFire();
        }
        topUp(player);
        ensureDummy(player);
    }

    // -------------------------------------------------------------------------
    // Dummy
    // -------------------------------------------------------------------------

    private void ensureDummy(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // A dummy that is gone, dead or in another level than the player is replaced; one still
        // present is discarded first so two dummies never coexist.
        if (dummy == null || dummy.isRemoved() || !dummy.isAlive() || dummy.level() != level) {
            if (dummy != null && !dummy.isRemoved()) {
                try {
                    dummy.discard();
                } catch (Throwable ignored) {
                    // best effort
                }
            }
            dummy = spawnDummy(level);
        }
        if (dummy != null && dummy.getHealth() < dummy.getMaxHealth()) {
            dummy.setHealth(dummy.getMaxHealth());
        }
    }

    private @Nullable Husk spawnDummy(ServerLevel level) {
        try {
            Husk husk = EntityType.HUSK.create(level);
            // Creation can return null; ensureDummy then retries on the next tick because dummy
            // stays null.
            if (husk == null) {
                return null;
            }
            Vec3 spot = dummySpot();
            husk.moveTo(spot.x, spot.y, spot.z, 0.0F, 0.0F);
            // Turns the dummy to face the anchor at roughly player eye height.
            husk.lookAt(EntityAnchorArgument.Anchor.EYES, anchor.add(0.0D, 1.6D, 0.0D));
            husk.setNoAi(true);
            husk.setSilent(true);
            // No AI keeps it in place, and persistence keeps it from despawning during a long run.
            husk.setPersistenceRequired();
            husk.setCustomName(Component.literal("Smoke Test Dummy"));
            husk.setCustomNameVisible(true);
            husk.addTag(DUMMY_TAG);
            AttributeInstance maxHealth = husk.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                // The base max health is raised before setHealth, so the husk starts with the full
                // 1,000,000.
                maxHealth.setBaseValue(DUMMY_HEALTH);
            }
            husk.setHealth(husk.getMaxHealth());
            // Added to the level only after it is fully configured.
            level.addFreshEntity(husk);
            return husk;
        } catch (Throwable t) {
            report.note("setup", "dummy", "could not spawn the test dummy: " + t);
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Entry boundaries
    // -------------------------------------------------------------------------

    private void beginEntry(ServerPlayer player) {
        // Capture is pointed at the new entry before the report opens it, so logs from this
        // entry's setup are filed correctly.
        capture.setCurrent(current.category(), current.id());
        report.begin(current.category(), current.id());
        // Entries start from the fixed anchor point.
        ServerLevel home = server.getLevel(state.dimension());
        // The player is moved back when in another dimension or more than four blocks away: five
        // blocks gives 25, above 16.
        if (home != null && (player.level() != home || player.position().distanceToSqr(anchor) > 16.0D)) {
            try {
                player.teleportTo(home, anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
            } catch (Throwable t) {
                report.note(current.category(), current.id(), "could not move the player back to the start position: " + t);
            }
            player.setDeltaMovement(Vec3.ZERO);
        }
        ensureDummy(player);
        aim(player);
        // Taken after ensureDummy and the teleport, so the dummy and everything already near the
        // anchor are excluded from cleanup.
        entitiesBefore = new HashSet<>();
        for (Entity entity : nearby(player)) {
            entitiesBefore.add(entity.getUUID());
        }
    }

    private void endEntry(ServerPlayer player) {
        SmokeTestProbe probe = current;
        // current is cleared first, so a cleanup error cannot leave the same entry open to be
        // ended twice.
        current = null;
        if (probe == null) {
            return;
        }
        LivingEntity keep = dummy();
        for (Entity entity : nearby(player)) {
            // Only entities that appeared during the entry are removed; the dummy, every player
            // and the pre-entry snapshot are kept.
            if (entity == keep || entity instanceof Player || entitiesBefore.contains(entity.getUUID())
                    || entity.isRemoved()) {
                continue;
            }
            try {
                entity.discard();
            } catch (Throwable t) {
                report.fail(probe.category(), probe.id(), "cleanup "
                        + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), t);
            }
        }
        // Reset timestop state for the server, the player and the dummy.
        try {
            // Timestop is reset after every entry, so one probe's freeze cannot carry into the
            // next.
            TimestopHandler.endAll(server);
            TimestopHandler.endEntityFreeze(player.getUUID());
            if (keep != null) {
                TimestopHandler.endEntityFreeze(keep.getUUID());
            }
        } catch (Throwable t) {
            report.fail(probe.category(), probe.id(), "timestop reset", t);
        }
        try {
            if (player.isUsingItem()) {
                player.stopUsingItem();
            }
            // Closes any menu a probe opened, so the next entry starts from the player's own
            // inventory menu.
            if (player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
            }
        } catch (Throwable t) {
            report.fail(probe.category(), probe.id(), "close menu", t);
        }
        // Drained before finished is counted, so late log lines still land under this entry.
        drainLogs();
        finished++;
        // A category like "skills/unique" groups as "skills"; one without a slash is its own
        // group.
        String group = probe.category().contains("/")
                ? probe.category().substring(0, probe.category().indexOf('/'))
                : probe.category();
        boolean newCategory = !group.equals(lastCategory);
        lastCategory = group;
        // With PROGRESS_EVERY at 25, lines appear at entries 25, 50 and so on, plus at the first
        // entry of each new group.
        if (finished % PROGRESS_EVERY == 0 || newCategory) {
            player.sendSystemMessage(Component.literal("[Smoke test] " + finished + "/" + total
                    + " done, " + report.failed() + " failed so far (last: " + probe.id() + ")")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private List<Entity> nearby(ServerPlayer player) {
        ServerLevel home = server.getLevel(state.dimension());
        ServerLevel level = home != null ? home : player.serverLevel();
        // A box 64 blocks in each direction around the anchor, 128 blocks across.
        AABB box = new AABB(anchor, anchor).inflate(CLEANUP_RADIUS);
        List<Entity> out = new ArrayList<>(level.getEntities((Entity) null, box, entity -> true));
        // If the player is in another level, sweep around the player there too.
        if (player.serverLevel() != level) {
            out.addAll(player.serverLevel().getEntities((Entity) null, player.getBoundingBox().inflate(CLEANUP_RADIUS), entity -> true));
        }
        return out;
    }

    private void safeAbort(ServerPlayer player) {
        // Does nothing between entries; otherwise the probe's abort runs and its failure is
        // recorded rather than thrown.
        if (current == null) {
            return;
        }
        try {
            current.abort(this, player);
        } catch (Throwable t) {
            report.fail(current.category(), current.id(), "abort", t);
        }
    }

    private void drainLogs() {
        for (SmokeTestLogCapture.Captured c : capture.drain()) {
            // Each captured line is filed under the entry it was captured for, with level, logger,
            // thread and message, plus the described throwable.
            report.logged(c.category(), c.id(),
                    c.level() + " from " + c.logger() + " on thread " + c.thread() + ": " + c.message(),
                    SmokeTestReport.describe(c.thrown()));
        }
    }

    /**
     * Called on an entity's death: if it is this run's player or dummy, its
     * health is restored to full and the event is noted in the report.
     */
    public void onLivingDeath(LivingEntity entity, String source) {
        // The player is matched by UUID because respawn replaces the instance; the dummy is
        // matched by identity.
        boolean isPlayer = entity.getUUID().equals(playerId);
        boolean isDummy = dummy != null && entity == dummy;
        if (!isPlayer && !isDummy) {
            return;
        }
        entity.setHealth(entity.getMaxHealth());
        // Notes between entries are filed under "runner" with id "-".
        String cat = current != null ? current.category() : "runner";
        String id = current != null ? current.id() : "-";
        report.note(cat, id, "would have killed the " + (isPlayer ? "player" : "dummy")
                + " (" + source + "); death was cancelled");
    }

    /** Whether the entity is this run's player or dummy. */
    public boolean owns(LivingEntity entity) {
        return entity.getUUID().equals(playerId) || (dummy != null && entity == dummy);
    }

    // -------------------------------------------------------------------------
    // Finalization
    // -------------------------------------------------------------------------

    /** Finalizes the run: restores the player and writes the report. Re-entry safe. */
    public void end(String reason, @Nullable ServerPlayer player) {
        // The ended flag makes a second call a no-op, for example when tickActive calls end after
        // an error thrown by an earlier end.
        if (ended) {
            return;
        }
        ended = true;
        if (active == this) {
            active = null;
        }
        if (player != null) {
            // Aborting and closing the open entry needs an online player; with none, the entry is
            // dropped unclosed.
            safeAbort(player);
            if (current != null) {
                try {
                    endEntry(player);
                } catch (Throwable ignored) {
                    // best effort
                }
            }
        }
        // Cleared in every case, since endEntry is skipped when the player is offline.
        current = null;
        if (dummy != null && !dummy.isRemoved()) {
            try {
                dummy.discard();
            } catch (Throwable ignored) {
                // best effort
            }
        }
        try {
            TimestopHandler.endAll(server);
        } catch (Throwable ignored) {
            // best effort
        }
        drainLogs();
        // Logs are drained once more before capture is removed, so nothing emitted during teardown
        // is lost.
        capture.uninstall();
        if (player != null) {
            // restore returns a list of problems, and each becomes a note in the report.
            for (String problem : state.restore(player, server)) {
                report.note("restore", playerName, problem);
            }
        } else {
            report.note("restore", playerName, "player was offline when the run ended; nothing was restored");
        }
        // The write result decides whether the report path or a failure line is sent.
        boolean written = report.write(reason);
        String summary = "[Smoke test] " + reason + ": " + report.passed() + " passed, "
                + report.failed() + " failed (" + report.failureCount() + " hook failures, "
                + report.loggedCount() + " logged exceptions, " + report.noteCount() + " notes).";
        if (player != null) {
            player.sendSystemMessage(Component.literal(summary).withStyle(
                    report.failed() > 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal(written
                    ? "[Smoke test] Report: " + report.finalFile()
                    : "[Smoke test] Could not write the report file.").withStyle(ChatFormatting.GOLD));
        }
        // The server console always gets the summary, with the report path only when writing
        // succeeded.
        server.sendSystemMessage(Component.literal(summary + (written
                ? " Report: " + report.finalFile() : "")));
    }
}
