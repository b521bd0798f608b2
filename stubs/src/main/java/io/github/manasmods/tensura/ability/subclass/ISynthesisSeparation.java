// Stand-in for Tensura's ISynthesisSeparation: marks a skill that synthesises or separates items.
package io.github.manasmods.tensura.ability.subclass;

public interface ISynthesisSeparation {
}
