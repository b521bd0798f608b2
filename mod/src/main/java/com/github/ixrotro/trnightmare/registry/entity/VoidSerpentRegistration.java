/*
 * Registers six entity types and one spawn egg under the trnightmare namespace. register attaches
 * both deferred registers to the mod event bus and adds listeners for default attributes and
 * creative tab contents. Only the two serpent types receive attributes. Both are built from
 * VoidSerpentEntity.createAttributes, so they start with the same stats. The four MISC-category
 * types get no attribute entry here.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.voidserpent.GravityWellEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.TrueVoidSerpentEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidAnchorEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidRiftEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidSerpentEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VoidSerpentRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * A 3.6-block cube with eyes at 2.4, immune to fire damage. It is tracked within 20 chunks,
     * the widest range in this class, shared only with TRUE_VOID_SERPENT.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoidSerpentEntity>> VOID_SERPENT =
            ENTITIES.register("void_serpent", () -> EntityType.Builder.of(VoidSerpentEntity::new, MobCategory.MONSTER)
                    .sized(3.6f, 3.6f)
                    .eyeHeight(2.4f)
                    .clientTrackingRange(20)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "void_serpent").toString()));
    /**
     * Same size, eye height, tracking range and fire immunity as VOID_SERPENT, but with its own
     * entity class and no spawn egg.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrueVoidSerpentEntity>> TRUE_VOID_SERPENT =
            ENTITIES.register("true_void_serpent", () -> EntityType.Builder.of(TrueVoidSerpentEntity::new, MobCategory.MONSTER)
                    .sized(3.6f, 3.6f)
                    .eyeHeight(2.4f)
                    .clientTrackingRange(20)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "true_void_serpent").toString()));
    /**
     * Spawns only VOID_SERPENT, and the hex values are the base and spot colours.
     * VOID_SERPENT.get() runs when the item is built, by which time the entity type must be bound.
     */
    public static final DeferredItem<SpawnEggItem> VOID_SERPENT_SPAWN_EGG =
            ITEMS.registerItem("void_serpent_spawn_egg", properties -> new SpawnEggItem(VOID_SERPENT.get(), 0x0e0618, 0xc76bff, properties));
    public static final DeferredHolder<EntityType<?>, EntityType<VoidAnchorEntity>> VOID_ANCHOR =
            ENTITIES.register("void_anchor", () -> EntityType.Builder.of(VoidAnchorEntity::new, MobCategory.MISC)
                    .sized(1.4f, 2.0f)
                    .clientTrackingRange(16)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "void_anchor").toString()));
    /**
     * Flat hitbox, 3.6 wide but only 0.5 tall. updateInterval(20) sends its position once per
     * second at the normal 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoidRiftEntity>> VOID_RIFT =
            ENTITIES.register("void_rift", () -> EntityType.Builder.of(VoidRiftEntity::new, MobCategory.MISC)
                    .sized(3.6f, 0.5f)
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "void_rift").toString()));
    /**
     * A one-block cube whose position is synced to clients every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GravityWellEntity>> GRAVITY_WELL =
            ENTITIES.register("gravity_well", () -> EntityType.Builder.of(GravityWellEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "gravity_well").toString()));
    /**
     * The smallest hitbox here, a 0.5 cube, with the slowest sync: its position reaches clients
     * every 40 ticks, two seconds at the normal tick rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoidFxEntity>> VOID_FX =
            ENTITIES.register("void_fx", () -> EntityType.Builder.of(VoidFxEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(12)
                    .updateInterval(40)
                    .fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "void_fx").toString()));

    private VoidSerpentRegistration() {
    }

    /**
     * Without this call no holder in the class is bound, and any get() on them throws.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(VoidSerpentRegistration::attributes);
        modBus.addListener(VoidSerpentRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(VOID_SERPENT.get(), VoidSerpentEntity.createAttributes().build());
        // TRUE_VOID_SERPENT reuses VoidSerpentEntity's attribute builder, so changing those stats
        // changes both types.
        event.put(TRUE_VOID_SERPENT.get(), VoidSerpentEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the spawn-egg tab is touched, and only one egg is added. The true serpent and the
        // MISC types have none.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(VOID_SERPENT_SPAWN_EGG.get());
        }
    }
}
