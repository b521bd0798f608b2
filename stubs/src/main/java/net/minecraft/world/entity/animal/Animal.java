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
    public void setInLove(net.minecraft.world.entity.player.Player p) { inLove = 600; }
    public void setInLoveTime(int t) { inLove = t; }
    public void resetLove() { inLove = 0; }
    @Override public void aiStep() { super.aiStep(); if (inLove > 0) inLove--; }
}
