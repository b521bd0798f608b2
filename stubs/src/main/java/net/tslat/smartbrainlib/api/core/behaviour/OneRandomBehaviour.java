// Stand-in for SmartBrainLib's OneRandomBehaviour: runs one child picked at random (tried in shuffled order).
package net.tslat.smartbrainlib.api.core.behaviour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public class OneRandomBehaviour<E extends LivingEntity> extends GroupBehaviour<E> {
    @SafeVarargs
    public OneRandomBehaviour(ExtendedBehaviour<? super E>... behaviours) { super(behaviours); }

    @SuppressWarnings("unchecked")
    @Override protected ExtendedBehaviour<? super E> pickBehaviour(E entity) {
        List<ExtendedBehaviour<? super E>> order = new ArrayList<>(behaviours);
        // This stub shuffles evenly and takes no weights, while SmartBrainLib's version can weight
        // its children.
        Collections.shuffle(order);
        for (ExtendedBehaviour<? super E> b : order) if (((ExtendedBehaviour<E>) b).tryStart(entity)) return b;
        return null;
    }
}
