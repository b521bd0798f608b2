/*
 * Lets mod code call MinionEntity.getLordID by casting a minion to this interface and using the
 * prefixed invoker.
 */
package com.github.ixrotro.trnightmare.mixin;

import de.teamlapen.vampirism.entity.minion.MinionEntity;

import java.util.Optional;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MinionEntity.class)
public interface MinionEntityInvoker {

    @Invoker(value = "getLordID", remap = false)
    Optional<UUID> trnightmare$getLordId();
}
