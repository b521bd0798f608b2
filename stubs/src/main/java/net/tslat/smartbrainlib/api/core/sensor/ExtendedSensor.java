// Stand-in for SmartBrainLib's ExtendedSensor: a brain sensor that runs every few ticks.
package net.tslat.smartbrainlib.api.core.sensor;

import net.minecraft.world.entity.LivingEntity;

public abstract class ExtendedSensor<E extends LivingEntity> {
    private int scanRate = 20;
    private int timer;


    public void tick(E entity) {
        if (++timer >= scanRate) {
            timer = 0;
            doTick(entity);
        }
    }

    protected void doTick(E entity) {}
}
