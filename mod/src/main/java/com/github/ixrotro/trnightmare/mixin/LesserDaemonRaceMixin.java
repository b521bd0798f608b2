/*
 * Makes LesserDaemonRace report itself as spiritual and appends Material Creation to the intrinsic
 * skills it grants.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.demon.LesserDaemonRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LesserDaemonRace.class, remap = false)
public class LesserDaemonRaceMixin {

    /**
     * Mixin merges this into the target class, so isSpiritual on a LesserDaemonRace returns true.
     */
    public boolean isSpiritual() {
        return true;
    }

    @ModifyReturnValue(method = "getIntrinsicSkills", at = @At("RETURN"), remap = false)
    private List<ManasSkill> trnightmare$injectMaterialCreation(List<ManasSkill> original,
                                                                ManasRaceInstance race,
                                                                LivingEntity entity) {
        // The original list is copied into a new ArrayList before the add, so it is never
        // modified. The skill is appended unconditionally, so it appears twice if the original
        // list already holds it.
        List<ManasSkill> merged = new ArrayList<>(original);
        merged.add(IntrinsicSkills.MATERIAL_CREATION.get());
        return merged;
    }
}
