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

    private int tickEachHit = 20, tickEachSurge = 100;
    private float surgeDamage, secondarySurgeDamage;
    public void setTickEachHit(int ticks) { tickEachHit = ticks; }
    public void setTickEachSurge(int ticks) { tickEachSurge = ticks; }
    public void setSurgeDamage(float damage) { surgeDamage = damage; }
    public void setSecondarySurgeDamage(float damage) { secondarySurgeDamage = damage; }
}
