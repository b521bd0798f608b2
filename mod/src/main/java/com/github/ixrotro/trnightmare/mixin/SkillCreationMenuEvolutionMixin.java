package com.github.ixrotro.trnightmare.mixin;

import io.github.manasmods.tensura.menu.SkillCreationMenu;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin on {@code SkillCreationMenu} that currently adds nothing.
 */
@Mixin(value = SkillCreationMenu.class, remap = false)
public abstract class SkillCreationMenuEvolutionMixin {
}
