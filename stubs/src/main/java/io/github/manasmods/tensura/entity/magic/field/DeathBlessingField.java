// Stand-in for Tensura's DeathBlessingField: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DeathBlessingField extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public DeathBlessingField(EntityType<? extends DeathBlessingField> type, Level level) { super(type, level); }
}
