// Stand-in for SmartBrainLib's NearbyLivingEntitySensor: scans for living entities around (no world scan here).
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

public class NearbyLivingEntitySensor<E extends LivingEntity> extends ExtendedSensor<E> {}
