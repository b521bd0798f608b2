// Stand-in for Minecraft's Animal: a mob that breeds and eats food.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    public boolean isFood(ItemStack stack) { return false; }
    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass() && isInLove() && other.isInLove(); }
    public boolean isInLove() { return inLove > 0; }
    public boolean canFallInLove() { return inLove <= 0; }
    /**
     * The player is ignored; Minecraft records them as the love cause.
     */
    public void setInLove(net.minecraft.world.entity.player.Player p) { inLove = 600; }
    public void setInLoveTime(int t) { inLove = t; }
    public void resetLove() { inLove = 0; }
    protected void usePlayerItem(net.minecraft.world.entity.player.Player p, net.minecraft.world.InteractionHand hand, ItemStack stack) { if (!p.hasInfiniteMaterials()) stack.shrink(1); }
    /** Adds the bred offspring as a baby at this animal; both parents rest for 6000 ticks. */
    public void spawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        // Parents are reset even when no child is made; Minecraft then leaves them untouched.
        setAge(6000); partner.setAge(6000); resetLove(); partner.resetLove();
        if (child == null) return;
        child.setBaby(true); child.moveTo(getX(), getY(), getZ(), 0f, 0f);
        level.addFreshEntity(child);
    }
    @Override public void aiStep() { super.aiStep(); if (inLove > 0) inLove--; }
}
