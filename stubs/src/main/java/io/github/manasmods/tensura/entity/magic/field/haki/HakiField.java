// Stand-in for Tensura's HakiField: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field.haki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HakiField extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public HakiField(EntityType<? extends HakiField> type, Level level) { super(type, level); }
}
