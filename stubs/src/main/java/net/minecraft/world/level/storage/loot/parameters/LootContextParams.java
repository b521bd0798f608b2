// Stand-in for Minecraft's LootContextParams: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = p("this_entity"), ATTACKING_ENTITY = p("attacking_entity"), DIRECT_ATTACKING_ENTITY = p("direct_attacking_entity");
    public static final LootContextParam<Player> LAST_DAMAGE_PLAYER = p("last_damage_player");
    public static final LootContextParam<DamageSource> DAMAGE_SOURCE = p("damage_source");
    public static final LootContextParam<Vec3> ORIGIN = p("origin");
    public static final LootContextParam<BlockState> BLOCK_STATE = p("block_state");
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = p("block_entity");
    public static final LootContextParam<ItemStack> TOOL = p("tool");
    public static final LootContextParam<Float> EXPLOSION_RADIUS = p("explosion_radius");
    private static <T> LootContextParam<T> p(String n) { return new LootContextParam<>(ResourceLocation.withDefaultNamespace(n)); }
}
