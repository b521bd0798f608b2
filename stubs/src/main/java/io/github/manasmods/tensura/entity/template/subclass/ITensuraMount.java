// Stand-in for Tensura's ITensuraMount: marks a mount.
package io.github.manasmods.tensura.entity.template.subclass;

public interface ITensuraMount {
}
