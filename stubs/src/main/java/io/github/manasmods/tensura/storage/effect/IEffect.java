// Stand-in for Tensura's IEffect: lasting effect data (severance, camera shake) of an entity.
package io.github.manasmods.tensura.storage.effect;

public interface IEffect {
    void markDirty();
    float getSeveranceAmount();
    void setSeveranceAmount(float amount);
    default void increaseSeveranceAmount(float amount) { setSeveranceAmount(getSeveranceAmount() + amount); }
    int getSeveranceRemoveTime();
    void setSeveranceRemoveTime(int time);
    float getLockedXRot();
    void setLockedXRot(float rot);
    float getLockedYRot();
    void setLockedYRot(float rot);
    boolean isOnBlackFlame();
    void setOnBlackFlame(boolean onBlackFlame);
}
