/*
 * Appends the vampire magic-ore-shard collection task to each vampire minion's available tasks,
 * after the original getAvailableTasks returns.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.vampirism.TRMinionTasks;

import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import de.teamlapen.vampirism.entity.minion.VampireMinionEntity;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VampireMinionEntity.class, remap = false)
public class VampireMinionEntityMixin {

    @Inject(method = "getAvailableTasks", at = @At("RETURN"), remap = false)
    private void trnightmare$addMagicOreTask(CallbackInfoReturnable<List<IMinionTask<?, ?>>> cir) {
        List<IMinionTask<?, ?>> base = cir.getReturnValue();
        // Appending to a fresh copy keeps the original return value unchanged. The task is added
        // on every call, with no check for an existing entry.
        List<IMinionTask<?, ?>> with = new ArrayList<>(base);
        with.add(TRMinionTasks.COLLECT_MAGIC_ORE_SHARD.get());
        cir.setReturnValue(with);
    }
}
