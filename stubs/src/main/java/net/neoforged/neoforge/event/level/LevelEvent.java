// Stand-in for NeoForge's LevelEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LevelEvent extends Event {
    private final LevelAccessor level;
    public LevelEvent(LevelAccessor level) { this.level = level; }
    public LevelAccessor getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }

    public static class Save extends LevelEvent {
        public Save(LevelAccessor level) { super(level); }
    }

    public static class PotentialSpawns extends LevelEvent implements ICancellableEvent {
        private final BlockPos pos;
        private final List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> spawnerDataList;
        /**
         * The mob category argument is ignored in this stub, unlike NeoForge, whose event keeps it
         * for getMobCategory; the list is copied, so edits through getSpawnerDataList do not
         * change the caller's list.
         */
        public PotentialSpawns(LevelAccessor level, net.minecraft.world.entity.MobCategory category, BlockPos pos, List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> list) { super(level); this.pos = pos; this.spawnerDataList = new java.util.ArrayList<>(list); }
        public BlockPos getPos() { return pos; }
        public List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> getSpawnerDataList() { return spawnerDataList; }
    }
}
