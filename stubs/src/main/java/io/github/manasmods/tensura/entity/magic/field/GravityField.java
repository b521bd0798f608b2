// Stand-in for Tensura's GravityField: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GravityField extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public GravityField(EntityType<? extends GravityField> type, Level level) { super(type, level); }
}
