// Stand-in for Tensura's EffectStorage: severance and camera shake state held in plain fields.
package io.github.manasmods.tensura.storage.effect;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.LivingEntity;

public class EffectStorage implements IEffect {
    protected final LivingEntity entity;
    private float severanceAmount, cameraShake;
    private int severanceRemoveTime, cameraShakeTime, dirtyCount;

    public EffectStorage(LivingEntity entity) { this.entity = entity; }

    @Override public void markDirty() { dirtyCount++; }
    @Override public float getSeveranceAmount() { return severanceAmount; }
    @Override public void setSeveranceAmount(float amount) { severanceAmount = amount; }
    @Override public int getSeveranceRemoveTime() { return severanceRemoveTime; }
    @Override public void setSeveranceRemoveTime(int time) { severanceRemoveTime = time; }

    public static boolean clearSeverance(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        boolean had = effect.getSeveranceAmount() > 0F || effect.getSeveranceRemoveTime() > 0;
        effect.setSeveranceAmount(0F);
        effect.setSeveranceRemoveTime(0);
        effect.markDirty();
        return had;
    }

    public static float getSeveranceMaxHealth(LivingEntity entity) {
        return Math.max(entity.getMaxHealth() - TensuraStorages.getEffectFrom(entity).getSeveranceAmount(), 0);
    }

    public static void setCameraShake(LivingEntity entity, float strength, int ticks) {
        if (TensuraStorages.getEffectFrom(entity) instanceof EffectStorage s) {
            s.cameraShake = strength;
            s.cameraShakeTime = ticks;
            s.markDirty();
        }
    }

    public static void setCameraShake(LivingEntity center, double radius, float strength, int ticks) {
        for (LivingEntity e : center.level().getEntitiesOfClass(LivingEntity.class, center.getBoundingBox().inflate(radius)))
            setCameraShake(e, strength, ticks);
    }

    private float lockedXRot, lockedYRot;
    private boolean onBlackFlame;
    @Override public float getLockedXRot() { return lockedXRot; }
    @Override public void setLockedXRot(float rot) { lockedXRot = rot; }
    @Override public float getLockedYRot() { return lockedYRot; }
    @Override public void setLockedYRot(float rot) { lockedYRot = rot; }
    @Override public boolean isOnBlackFlame() { return onBlackFlame; }
    @Override public void setOnBlackFlame(boolean value) { onBlackFlame = value; }
}
