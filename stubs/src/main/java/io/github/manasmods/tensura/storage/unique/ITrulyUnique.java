// Stand-in for Tensura's ITrulyUnique: which truly unique skills are taken in a world.
package io.github.manasmods.tensura.storage.unique;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public interface ITrulyUnique {
    Map<ResourceLocation, UUID> getOwners();
    default boolean hasSkill(ResourceLocation skill) { return getOwners().containsKey(skill); }
    default void addSkill(ResourceLocation skill, UUID owner) { getOwners().put(skill, owner); }
    default void removeSkill(ResourceLocation skill) { getOwners().remove(skill); }

    static ITrulyUnique create() {
        Map<ResourceLocation, UUID> owners = new HashMap<>();
        return () -> owners;
    }
}
