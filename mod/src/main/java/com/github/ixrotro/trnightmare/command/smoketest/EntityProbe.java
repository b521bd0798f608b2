package com.github.ixrotro.trnightmare.command.smoketest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;

/**
 * Smoke tester for registered {@link EntityType}s.
 *
 * <p>Spawns the type for real at the session's entity spawn position, ticks
 * it a few times, then discards it.
 */
public final class EntityProbe implements SmokeTestProbe {

    private static final int TICKS = 3;

    private final EntityType<?> type;
    private final String id;

    public EntityProbe(EntityType<?> type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override public String category() { return "entity"; }
    @Override public String id() { return id; }
    @Override public int weight() { return 4; }

    @Override
    public boolean step(SmokeTestSession session, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = session.entitySpawnPos(player);

        Entity entity;
        try {
            entity = type.spawn(level, pos, MobSpawnType.COMMAND);
        } catch (Throwable t) {
            session.report().fail(category(), id, "spawn", t);
            // Every path returns true, so the whole probe runs within a single step() call.
            return true;
        }
        if (entity == null) {
            // Not necessarily broken -- some types can't exist standalone, or the
            // spawn was cancelled; worth seeing either way.
            session.report().note(category(), id, "spawn returned null (cannot exist standalone, or the spawn was cancelled)");
            return true;
        }

        for (int i = 0; i < TICKS; i++) {
            if (entity.isRemoved()) {
                // Removal before the first tick is noted. A later self-removal just ends the loop
                // without a note.
                if (i == 0) session.report().note(category(), id, "removed itself right after spawning");
                break;
            }
            try {
                // This is the same order a server level uses to tick an entity, so
                // previous-position and age-based logic see a normal tick.
                entity.setOldPosAndRot();
                entity.tickCount++;
                entity.tick();
            } catch (Throwable t) {
                session.report().fail(category(), id, "tick#" + i, t);
                // Stops after the first failure so one broken tick isn't reported up to three
                // times. The entity is still discarded below.
                break;
            }
        }

        // Entities that already removed themselves are not discarded a second time.
        if (!entity.isRemoved()) {
            try {
                entity.discard();
            } catch (Throwable t) {
                session.report().fail(category(), id, "discard", t);
            }
        }
        return true;
    }

    @Override
    public void abort(SmokeTestSession session, ServerPlayer player) {
        // Nothing carried from step() to clean up: the spawned entity is
        // discarded within the same step() call.
    }
}
