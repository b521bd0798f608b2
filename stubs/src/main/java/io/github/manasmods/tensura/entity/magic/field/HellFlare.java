// Stand-in for Tensura's HellFlare: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HellFlare extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public HellFlare(EntityType<? extends HellFlare> type, Level level) { super(type, level); }
}
