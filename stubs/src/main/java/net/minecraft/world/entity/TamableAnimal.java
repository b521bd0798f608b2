// Stand-in for Minecraft's TamableAnimal: an animal with an owner and a sitting order.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    /**
     * Owner, tame and sitting live in plain fields here, whereas Minecraft keeps them in synced
     * entity data.
     */
    private UUID ownerUUID;
    private boolean tame, orderedToSit, inSittingPose;
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public boolean isTame() { return tame; }
    public void setTame(boolean tame, boolean applyBonuses) { this.tame = tame; if (applyBonuses) applyTamingSideEffects(); }
    protected void applyTamingSideEffects() {}
    /**
     * Unlike Minecraft, taming here fires no tame-animal advancement trigger.
     */
    public void tame(Player p) { setTame(true, true); setOwnerUUID(p.getUUID()); }
    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }
    public boolean isOwnedBy(LivingEntity e) { return e == getOwner(); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean b) { orderedToSit = b; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean b) { inSittingPose = b; }
    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) { return true; }
    public boolean unableToMoveToOwner() { return isOrderedToSit() || isPassenger() || isLeashed(); }
    @Override public boolean isAlliedTo(Entity e) { if (isTame()) { LivingEntity o = getOwner(); if (e == o) return true; if (o != null) return o.isAlliedTo(e); } return super.isAlliedTo(e); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); tag.putBoolean("Sitting", orderedToSit); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); tame = true; } orderedToSit = tag.getBoolean("Sitting"); inSittingPose = orderedToSit; }
}
