/*
 * Optional accessor pair for a linked living entity; both default methods throw
 * UnsupportedOperationException unless an implementing class overrides them.
 */
package com.github.ixrotro.trnightmare.main.interfaces;

import net.minecraft.world.entity.LivingEntity;

public interface IExistenceMixin {
    default LivingEntity getLivingEntity(){
        throw new UnsupportedOperationException("Not implemented");
    }

    default void setLivingEntity(LivingEntity nightmare){
        throw new UnsupportedOperationException("Not implemented");
    }
}
