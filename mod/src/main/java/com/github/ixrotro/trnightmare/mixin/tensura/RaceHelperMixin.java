/*
 * Targets RaceHelper as a mixin but adds no fields, methods or injections.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import io.github.manasmods.tensura.race.RaceHelper;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RaceHelper.class, remap = false)
public class RaceHelperMixin {
}
