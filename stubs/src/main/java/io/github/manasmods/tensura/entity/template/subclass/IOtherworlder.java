// Stand-in for Tensura's IOtherworlder: marks an otherworlder.
package io.github.manasmods.tensura.entity.template.subclass;

public interface IOtherworlder {
}
