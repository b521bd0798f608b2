// Stand-in for Tensura's EvilCentipedeBody: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.multipart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EvilCentipedeBody extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public EvilCentipedeBody(EntityType<? extends EvilCentipedeBody> type, Level level) { super(type, level); }
}
