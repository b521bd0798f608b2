// Stand-in for NeoForge's FinalizeSpawnEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.ICancellableEvent;

public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private net.minecraft.world.DifficultyInstance difficulty;
    private final net.minecraft.world.entity.MobSpawnType spawnType;
    private net.minecraft.world.entity.SpawnGroupData spawnData;
    private boolean spawnCancelled;
    public FinalizeSpawnEvent(Mob mob, net.minecraft.world.level.ServerLevelAccessor level, double x, double y, double z, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType spawnType, net.minecraft.world.entity.SpawnGroupData spawnData) { super(mob, level, x, y, z); this.difficulty = difficulty; this.spawnType = spawnType; this.spawnData = spawnData; }
    public net.minecraft.world.DifficultyInstance getDifficulty() { return difficulty; }
    public void setDifficulty(net.minecraft.world.DifficultyInstance difficulty) { this.difficulty = difficulty; }
    public net.minecraft.world.entity.MobSpawnType getSpawnType() { return spawnType; }
    public net.minecraft.world.entity.SpawnGroupData getSpawnData() { return spawnData; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
    public void setSpawnCancelled(boolean spawnCancelled) { this.spawnCancelled = spawnCancelled; }
}
