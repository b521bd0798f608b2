// Stand-in for NeoForge's PlayerEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayerEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    @Override public Player getEntity() { return (Player) super.getEntity(); }
    public PlayerEvent(Player player) { super(player); }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player entity) { super(entity); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player entity) { super(entity); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;
        public PlayerRespawnEvent(Player entity, boolean endConquered) { super(entity); this.endConquered = endConquered; }
        public boolean isEndConquered() { return endConquered; }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> from;
        private final ResourceKey<Level> to;
        public PlayerChangedDimensionEvent(Player entity, ResourceKey<Level> from, ResourceKey<Level> to) { super(entity); this.from = from; this.to = to; }
        public ResourceKey<Level> getFrom() { return from; }
        public ResourceKey<Level> getTo() { return to; }
    }

    public static class StartTracking extends PlayerEvent {
        private final Entity target;
        public StartTracking(Player entity, Entity target) { super(entity); this.target = target; }
        public Entity getTarget() { return target; }
    }

    public static class StopTracking extends PlayerEvent {
        private final Entity target;
        public StopTracking(Player entity, Entity target) { super(entity); this.target = target; }
        public Entity getTarget() { return target; }
    }

    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;
        public Clone(Player entity, Player original, boolean wasDeath) { super(entity); this.original = original; this.wasDeath = wasDeath; }
        public Player getOriginal() { return original; }
        public boolean isWasDeath() { return wasDeath; }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;
        private final net.minecraft.world.Container inventory;
        public ItemCraftedEvent(Player entity, ItemStack crafting, net.minecraft.world.Container inventory) { super(entity); this.crafting = crafting; this.inventory = inventory; }
        public ItemStack getCrafting() { return crafting; }
        public net.minecraft.world.Container getInventory() { return inventory; }
    }

    public static class ItemSmeltedEvent extends PlayerEvent {
        /**
         * The smelted stack is stored here but has no getter in this stub, unlike NeoForge, whose
         * event returns it from getSmelting.
         */
        private final ItemStack smelting;
        public ItemSmeltedEvent(Player entity, ItemStack smelting) { super(entity); this.smelting = smelting; }
    }

    public static class HarvestCheck extends PlayerEvent {
        private final BlockState targetBlock;
        private final net.minecraft.world.level.BlockGetter level;
        private final BlockPos pos;
        private boolean canHarvest;
        public HarvestCheck(Player entity, BlockState targetBlock, net.minecraft.world.level.BlockGetter level, BlockPos pos, boolean canHarvest) { super(entity); this.targetBlock = targetBlock; this.level = level; this.pos = pos; this.canHarvest = canHarvest; }
        public BlockState getTargetBlock() { return targetBlock; }
        public net.minecraft.world.level.BlockGetter getLevel() { return level; }
        public BlockPos getPos() { return pos; }
        public boolean canHarvest() { return canHarvest; }
        public void setCanHarvest(boolean canHarvest) { this.canHarvest = canHarvest; }
    }

    public static class BreakSpeed extends PlayerEvent implements ICancellableEvent {
        private final BlockState state;
        private final float originalSpeed;
        /**
         * The speed set through setNewSpeed has no getter in this stub, unlike NeoForge, whose
         * getNewSpeed returns it, starting equal to the original speed.
         */
        private float newSpeed;
        private final Optional<BlockPos> position;
        public BreakSpeed(Player player, BlockState state, float original, BlockPos pos) { super(player); this.state = state; this.originalSpeed = original; this.newSpeed = original; this.position = Optional.ofNullable(pos); }
        public BlockState getState() { return state; }
        public float getOriginalSpeed() { return originalSpeed; }
        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
        public Optional<BlockPos> getPosition() { return position; }
    }

    public static class NameFormat extends PlayerEvent {
        private final Component username;
        private Component displayname;
        public NameFormat(Player player, Component username) { super(player); this.username = username; this.displayname = username; }
        public Component getUsername() { return username; }
        public Component getDisplayname() { return displayname; }
        public void setDisplayname(Component displayname) { this.displayname = displayname; }
    }

    public static class TabListNameFormat extends PlayerEvent {
        private Component displayName;
        public TabListNameFormat(Player player) { super(player); }
        public Component getDisplayName() { return displayName; }
        public void setDisplayName(Component displayName) { this.displayName = displayName; }
    }
}
