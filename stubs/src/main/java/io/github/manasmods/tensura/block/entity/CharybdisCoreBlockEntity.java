// Stand-in for Tensura's CharybdisCoreBlockEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.block.entity;

public class CharybdisCoreBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
