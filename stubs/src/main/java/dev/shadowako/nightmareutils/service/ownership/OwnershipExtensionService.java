// Stand-in for nightmareutils' OwnershipExtensionService: an entity's permanent owners (Tensura's one) and effective ownership.
package dev.shadowako.nightmareutils.service.ownership;

import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;

public final class OwnershipExtensionService {
    private OwnershipExtensionService() {}

    public static List<UUID> getPermanentOwners(IExistence existence, UUID entity) {
        List<UUID> out = new ArrayList<>();
        if (existence != null && existence.getPermanentOwner() != null) out.add(existence.getPermanentOwner());
        return out;
    }

    public static boolean isEffectiveOwner(UUID owner, LivingEntity target) {
        return owner != null && target != null && OwnershipTreeService.collectEffectiveOwners(target).contains(owner);
    }
}
