// Stand-in for Minecraft's LevelAccessor: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.Holder;
import java.util.List;
import java.util.function.Predicate;

/**
 * Leaves block edits, entity queries and time to the implementing class.
 */
public interface LevelAccessor extends LevelReader {
    RandomSource getRandom();
    MinecraftServer getServer();
    LevelData getLevelData();
    long getGameTime();
    default long dayTime() { return getLevelData().getDayTime(); }
    default Difficulty getDifficulty() { return getLevelData().getDifficulty(); }
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    /**
     * Ignores recursion, unlike Minecraft, which passes the limit on to neighbour shape updates.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) { return setBlock(pos, state, flags); }
    boolean removeBlock(BlockPos pos, boolean moving);
    boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursion);
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity entity) { return destroyBlock(pos, drop, entity, 512); }
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);
    <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter);
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    List<? extends Player> players();
    /**
     * Sounds, particles, level events and game events do nothing here, while Minecraft plays or
     * broadcasts them.
     */
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source) {}
    default void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    default void levelEvent(Player player, int type, BlockPos pos, int data) {}
    default void levelEvent(int type, BlockPos pos, int data) {}
    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context ctx) {}
    default void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {}
    default void gameEvent(Holder<GameEvent> event, net.minecraft.world.phys.Vec3 pos, GameEvent.Context ctx) {}
    default void gameEvent(Entity entity, Holder<GameEvent> event, net.minecraft.world.phys.Vec3 pos) {}
    /**
     * Scheduled ticks are dropped, unlike Minecraft, which queues them.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) {}
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
}
