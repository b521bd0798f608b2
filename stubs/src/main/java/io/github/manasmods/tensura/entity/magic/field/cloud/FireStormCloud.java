// Stand-in for Tensura's FireStormCloud: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field.cloud;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireStormCloud extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    public FireStormCloud(EntityType<? extends FireStormCloud> type, Level level) { super(type, level); }

    public FireStormCloud(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FIRE_STORM_CLOUD.get(), level);
        setOwner(owner);
    }
}
