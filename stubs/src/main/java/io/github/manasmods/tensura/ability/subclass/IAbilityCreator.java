// Stand-in for Tensura's IAbilityCreator: marks a skill that creates new abilities.
package io.github.manasmods.tensura.ability.subclass;

public interface IAbilityCreator {
}
