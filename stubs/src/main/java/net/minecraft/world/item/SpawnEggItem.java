// Stand-in for Minecraft's SpawnEggItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new HashMap<>();
    private final EntityType<?> defaultType; private final int backgroundColor, highlightColor;
    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties); this.defaultType = type; this.backgroundColor = backgroundColor; this.highlightColor = highlightColor; BY_ID.put(type, this);
    }
    public int getColor(int layer) { return layer == 0 ? backgroundColor : highlightColor; }
    /**
     * Ignores the stack; vanilla returns an entity type stored in the stack's entity data before
     * this default.
     */
    public EntityType<?> getType(ItemStack stack) { return defaultType; }
    public static SpawnEggItem byId(EntityType<?> type) { return BY_ID.get(type); }
}
