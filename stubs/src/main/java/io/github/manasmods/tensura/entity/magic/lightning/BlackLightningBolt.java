// Stand-in for Tensura's BlackLightningBolt: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.lightning;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlackLightningBolt extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public BlackLightningBolt(EntityType<? extends BlackLightningBolt> type, Level level) { super(type, level); }

    public BlackLightningBolt(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.BLACK_LIGHTNING_BOLT.get(), level);
        setOwner(owner);
    }

    private int additionalVisual;
    public void setAdditionalVisual(int visual) { additionalVisual = visual; }
}
