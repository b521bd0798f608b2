// Stand-in for NeoForge's EntityCapability: a named capability whose providers are looked up by entity type.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    /**
     * Each entity type holds one provider here, so a later registration replaces an earlier one;
     * NeoForge keeps a list and answers with the first non-null result.
     */
    final Map<EntityType<?>, ICapabilityProvider<Entity, C, T>> providers = new HashMap<>();

    private EntityCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { this.name = name; this.typeClass = typeClass; this.contextClass = contextClass; }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { return new EntityCapability<>(name, typeClass, contextClass); }
    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) { return create(name, typeClass, Void.class); }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }
    public Class<C> contextClass() { return contextClass; }

    /** What Entity.getCapability answers: the provider registered for the entity's type, or null. */
    public T getCapability(Entity entity, C context) {
        ICapabilityProvider<Entity, C, T> p = providers.get(entity.getType());
        return p == null ? null : p.getCapability(entity, context);
    }
}
