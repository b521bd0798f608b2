// Stand-in for Tensura's ISpiritual: marks a spiritual being (no physical body).
package io.github.manasmods.tensura.entity.template.subclass;

public interface ISpiritual {
}
