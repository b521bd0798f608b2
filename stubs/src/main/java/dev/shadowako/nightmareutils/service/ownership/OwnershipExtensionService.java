// Stand-in for nightmareutils' OwnershipExtensionService: extra permanent owners per entity, on top of Tensura's one.
package dev.shadowako.nightmareutils.service.ownership;

import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class OwnershipExtensionService {
    private static final Map<UUID, List<UUID>> EXTRA = new ConcurrentHashMap<>();

    private OwnershipExtensionService() {}

    public static void addPermanentOwner(UUID entity, UUID owner) {
        List<UUID> list = EXTRA.computeIfAbsent(entity, k -> new ArrayList<>());
        if (!list.contains(owner)) list.add(owner);
    }

    public static void removePermanentOwner(UUID entity, UUID owner) { EXTRA.getOrDefault(entity, new ArrayList<>()).remove(owner); }

    public static List<UUID> getPermanentOwners(IExistence existence, UUID entity) {
        List<UUID> out = new ArrayList<>();
        if (existence != null && existence.getPermanentOwner() != null) out.add(existence.getPermanentOwner());
        for (UUID id : EXTRA.getOrDefault(entity, List.of())) if (!out.contains(id)) out.add(id);
        return out;
    }

    public static boolean isEffectiveOwner(UUID owner, LivingEntity target) {
        return owner != null && target != null && OwnershipTreeService.collectEffectiveOwners(target).contains(owner);
    }
}
