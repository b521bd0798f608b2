// Stand-in for Tensura's PrayingPathBlockEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.block.entity;

public class PrayingPathBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
