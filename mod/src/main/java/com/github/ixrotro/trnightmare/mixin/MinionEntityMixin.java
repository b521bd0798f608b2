/*
 * Widens the capability tags a Vampirism minion may keep by appending storage keys to the list
 * that getAllowedCapTags returns.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.teamlapen.vampirism.entity.minion.MinionEntity;

import java.util.ArrayList;
import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = MinionEntity.class, remap = false)
public abstract class MinionEntityMixin {

    /**
     * Adds the Tensura storage capabilities and the ManasCore skill storage to the capability tags a minion may keep.
     */
    @ModifyReturnValue(method = "getAllowedCapTags", at = @At("RETURN"))
    private Collection<String> trnightmare$addTensuraMinionCaps(Collection<String> original) {
        // Copying into a new list leaves the original collection unmodified. Tags are appended
        // unconditionally, so a tag already present would appear twice.
        final var out = new ArrayList<>(original);
        out.add("tensura:existence_storage");
        out.add("tensura:ability_storage");
        out.add("tensura:effect_storage");
        out.add("tensura:spirit_storage");
        out.add("manascore_skill:skill_storage");
        return out;
    }

}
