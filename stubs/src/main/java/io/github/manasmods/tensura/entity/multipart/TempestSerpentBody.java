// Stand-in for Tensura's TempestSerpentBody: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.multipart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TempestSerpentBody extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public TempestSerpentBody(EntityType<? extends TempestSerpentBody> type, Level level) { super(type, level); }
}
