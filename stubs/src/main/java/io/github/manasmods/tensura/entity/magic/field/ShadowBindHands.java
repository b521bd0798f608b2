// Stand-in for Tensura's ShadowBindHands: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShadowBindHands extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public ShadowBindHands(EntityType<? extends ShadowBindHands> type, Level level) { super(type, level); }

    public ShadowBindHands(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SHADOW_BIND_HANDS.get(), level);
        setOwner(owner);
    }
}
