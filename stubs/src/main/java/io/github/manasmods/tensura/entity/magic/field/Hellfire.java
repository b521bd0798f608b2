// Stand-in for Tensura's Hellfire: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Hellfire extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public Hellfire(EntityType<? extends Hellfire> type, Level level) { super(type, level); }

    public Hellfire(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.HELLFIRE.get(), level);
        setOwner(owner);
    }
}
