// Stand-in for Minecraft's AgeableMob: a mob with an age (negative while a baby).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    /**
     * This stub returns null, while in the game this method is abstract and each breedable mob
     * supplies its own offspring.
     */
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
    public int getAge() { return age; }
    public void setAge(int a) { age = a; }
    public void ageUp(int seconds) { age = Math.min(0, age + seconds * 20); }
    /**
     * This stub ignores the forced argument, while the game also counts forced growth from it.
     */
    public void ageUp(int seconds, boolean forced) { ageUp(seconds); }
    public static int getSpeedUpSecondsWhenFeeding(int ticksUntilAdult) { return (int) (ticksUntilAdult / 20 * 0.1f); }
    @Override public boolean isBaby() { return age < 0; }
    public void setBaby(boolean b) { age = b ? -24000 : 0; }
    public boolean canBreed() { return false; }
    @Override public void aiStep() { super.aiStep(); if (isAlive()) { if (age < 0) age++; else if (age > 0) age--; } }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("Age", age); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); age = tag.getInt("Age"); }
}
