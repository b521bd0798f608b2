// Stand-in for Tensura's ICloning: marks a skill that makes clones.
package io.github.manasmods.tensura.ability.subclass;

public interface ICloning {
}
