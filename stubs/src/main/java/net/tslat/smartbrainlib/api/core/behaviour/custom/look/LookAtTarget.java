// Stand-in for SmartBrainLib's LookAtTarget: turns toward the look target (no look control here, so it only runs).
package net.tslat.smartbrainlib.api.core.behaviour.custom.look;

import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class LookAtTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {}
