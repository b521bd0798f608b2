// Stand-in for Tensura's ArchDaemonEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import io.github.manasmods.tensura.entity.variant.DaemonVariant;

public class ArchDaemonEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    private DaemonVariant.Linage variant = DaemonVariant.Linage.RED;

    public ArchDaemonEntity(EntityType<? extends ArchDaemonEntity> type, Level level) { super(type, level); }

    public DaemonVariant.Linage getVariant() { return variant; }
    public void setVariant(DaemonVariant.Linage variant) { this.variant = variant; }
}
