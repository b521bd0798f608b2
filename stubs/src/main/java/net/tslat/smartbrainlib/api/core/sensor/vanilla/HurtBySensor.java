// Stand-in for SmartBrainLib's HurtBySensor: notes who last hurt the entity (the entity already keeps it).
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

public class HurtBySensor<E extends LivingEntity> extends ExtendedSensor<E> {}
