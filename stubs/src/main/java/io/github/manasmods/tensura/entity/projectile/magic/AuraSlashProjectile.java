// Stand-in for Tensura's AuraSlashProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AuraSlashProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public AuraSlashProjectile(EntityType<? extends AuraSlashProjectile> type, Level level) { super(type, level); }

    public AuraSlashProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.AURA_SLASH.get(), level);
        setOwner(owner);
    }
}
