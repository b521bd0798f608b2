// Stand-in for nightmareutils' OwnershipTreeService: every owner up an entity's ownership chain.
package dev.shadowako.nightmareutils.service.ownership;

import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;

public final class OwnershipTreeService {
    private OwnershipTreeService() {}

    /** The direct owners (tamer and permanent owners), then their owners while they are loaded in the same level. */
    public static Set<UUID> collectEffectiveOwners(LivingEntity entity) {
        Set<UUID> owners = new LinkedHashSet<>();
        Deque<LivingEntity> todo = new ArrayDeque<>();
        todo.add(entity);
        while (!todo.isEmpty() && owners.size() < 64) {
            LivingEntity e = todo.poll();
            Set<UUID> direct = new LinkedHashSet<>(OwnershipExtensionService.getPermanentOwners(TensuraStorages.getExistenceFrom(e), e.getUUID()));
            if (e instanceof OwnableEntity o && o.getOwnerUUID() != null) direct.add(o.getOwnerUUID());
            for (UUID id : direct) {
                if (id.equals(entity.getUUID()) || !owners.add(id)) continue;
                if (e.level() instanceof ServerLevel level && level.getEntity(id) instanceof LivingEntity next) todo.add(next);
            }
        }
        return owners;
    }

    public static boolean isOwnedBy(Entity entity, UUID owner) { return entity instanceof LivingEntity l && collectEffectiveOwners(l).contains(owner); }
}
