// Stand-in for SmartBrainLib's SetRandomLookTarget: chooses a random spot to look at (no look memory kept here).
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class SetRandomLookTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {}
