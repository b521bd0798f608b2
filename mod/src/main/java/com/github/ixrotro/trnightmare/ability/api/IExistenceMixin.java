/*
 * Declares a getter and setter for a LivingEntity; both defaults throw
 * UnsupportedOperationException unless an implementer overrides them.
 */
package com.github.ixrotro.trnightmare.ability.api;

import net.minecraft.world.entity.LivingEntity;

public interface IExistenceMixin {
    default LivingEntity getLivingEntity(){
        throw new UnsupportedOperationException("Not implemented");
    }
    default void setLivingEntity(LivingEntity entity){
        throw new UnsupportedOperationException("Not implemented");
    }
}
