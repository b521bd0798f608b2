// Stand-in for SmartBrainLib's FirstApplicableBehaviour: runs the first child that can start.
package net.tslat.smartbrainlib.api.core.behaviour;

import net.minecraft.world.entity.LivingEntity;

public class FirstApplicableBehaviour<E extends LivingEntity> extends GroupBehaviour<E> {
    @SafeVarargs
    public FirstApplicableBehaviour(ExtendedBehaviour<? super E>... behaviours) { super(behaviours); }

    @SuppressWarnings("unchecked")
    @Override protected ExtendedBehaviour<? super E> pickBehaviour(E entity) {
        for (ExtendedBehaviour<? super E> b : behaviours) if (((ExtendedBehaviour<E>) b).tryStart(entity)) return b;
        return null;
    }
}
