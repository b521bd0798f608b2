/*
 * Declares nine monster entity types, three each of angel, fallen and phantom, and queues them on
 * one deferred entity-type register under the trnightmare namespace. Each public holder's supplier
 * calls humanoid, which builds the type with a shared box size and tracking range. The suppliers
 * run only after register has attached the register to the mod event bus and the entity-type
 * registry event has fired. Reading a holder's value before then finds nothing bound, so callers
 * must wait until registration has completed.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.entity.angel.ArchAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchPhantomEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterPhantomEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserPhantomEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NightmareMobEntityTypes {

    /**
     * Every holder below is created through this register, so none of them becomes a real registry
     * entry unless register is called with the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Builds the full id string handed to build; for example, path lesser_angel gives
     * trnightmare:lesser_angel.
     */
    private static String key(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * Each type built here is a MONSTER-category mob with a box 0.6 blocks wide and 1.95 tall,
     * sent to clients within 10 chunks. Changing a value here changes all nine types at once.
     */
    private static <E extends Entity> EntityType<E> humanoid(
            EntityType.EntityFactory<E> factory, String path) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.6F, 1.95F)
                .clientTrackingRange(10)
                .build(key(path));
    }

    /**
     * In every entry the name passed to register and the path passed to humanoid are the same
     * string, so the id given to build matches the registry name. Keep the two in step when adding
     * or renaming a type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LesserAngelEntity>> LESSER_ANGEL =
            ENTITIES.register("lesser_angel", () -> humanoid(LesserAngelEntity::new, "lesser_angel"));
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterAngelEntity>> GREATER_ANGEL =
            ENTITIES.register("greater_angel", () -> humanoid(GreaterAngelEntity::new, "greater_angel"));
    public static final DeferredHolder<EntityType<?>, EntityType<ArchAngelEntity>> ARCH_ANGEL =
            ENTITIES.register("arch_angel", () -> humanoid(ArchAngelEntity::new, "arch_angel"));

    public static final DeferredHolder<EntityType<?>, EntityType<LesserFallenEntity>> LESSER_FALLEN =
            ENTITIES.register("lesser_fallen", () -> humanoid(LesserFallenEntity::new, "lesser_fallen"));
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterFallenEntity>> GREATER_FALLEN =
            ENTITIES.register("greater_fallen", () -> humanoid(GreaterFallenEntity::new, "greater_fallen"));
    public static final DeferredHolder<EntityType<?>, EntityType<ArchFallenEntity>> ARCH_FALLEN =
            ENTITIES.register("arch_fallen", () -> humanoid(ArchFallenEntity::new, "arch_fallen"));

    public static final DeferredHolder<EntityType<?>, EntityType<LesserPhantomEntity>> LESSER_PHANTOM =
            ENTITIES.register("lesser_phantom", () -> humanoid(LesserPhantomEntity::new, "lesser_phantom"));
    public static final DeferredHolder<EntityType<?>, EntityType<GreaterPhantomEntity>> GREATER_PHANTOM =
            ENTITIES.register("greater_phantom", () -> humanoid(GreaterPhantomEntity::new, "greater_phantom"));
    public static final DeferredHolder<EntityType<?>, EntityType<ArchPhantomEntity>> ARCH_PHANTOM =
            ENTITIES.register("arch_phantom", () -> humanoid(ArchPhantomEntity::new, "arch_phantom"));

    private NightmareMobEntityTypes() {}

    /**
     * Attaches the register to the mod event bus; until the registry event fires after this call,
     * none of the holders above is bound.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
