// Stand-in for Minecraft's ItemEntity: a dropped item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    private UUID thrower, target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z); setDeltaMovement(dx, dy, dz); setItem(stack);
    }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack s) { item = s; }
    public int getAge() { return age; }
    public void setPickUpDelay(int d) { pickupDelay = d; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = -32768; }
    public void setThrower(Entity e) { thrower = e == null ? null : e.getUUID(); }
    public void setTarget(UUID id) { target = id; }
    /**
     * Only players are found in this stub; Minecraft looks up any entity by its UUID on the
     * server.
     */
    public Entity getOwner() { return thrower == null ? null : level().getPlayerByUUID(thrower); }
    @Override protected double getDefaultGravity() { return 0.04; }
    @Override public void tick() {
        if (item.getItem().onEntityItemUpdate(item, this)) return; // NeoForge's hook: true skips the entity's own tick
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        applyGravity();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // Minecraft also reverses and halves a downward speed on the ground; this stub does not
        // bounce.
        double slow = onGround() ? level().getBlockState(getOnPos()).getBlock().getFriction() * 0.98 : 0.98; // air drag, on the ground the block's friction too
        setDeltaMovement(getDeltaMovement().multiply(slow, 0.98, slow));
        if (age != -32768) age++;
        if (!level().isClientSide && age >= lifespan) discard();
    }
    /**
     * A player touching the item takes what fits in its inventory once the pickup delay is over (and the item is not meant for
     * another player), unless a pickup listener forbids it; a listener's TRUE allows it at once. Post follows a pickup.
     */
    @Override public void playerTouch(Player player) {
        if (level().isClientSide) return;
        TriState can = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (can == TriState.FALSE || can == TriState.DEFAULT && (pickupDelay > 0 || target != null && !target.equals(player.getUUID()))) return;
        ItemStack original = item.copy();
        player.getInventory().add(item);
        if (item.getCount() == original.getCount()) return;
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
        if (item.isEmpty()) discard();
    }
    /**
     * Only age, delay and item are saved; Minecraft also saves health, thrower and owner.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("PickupDelay", (short) pickupDelay); if (!item.isEmpty()) tag.put("Item", item.save(registryAccess())); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); pickupDelay = tag.getShort("PickupDelay"); if (tag.contains("Item")) item = ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY); }
}
