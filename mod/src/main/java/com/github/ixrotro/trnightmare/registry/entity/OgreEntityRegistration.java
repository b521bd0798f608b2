/*
 * Registers nine ogre-family entity types and one spawn egg through NeoForge deferred registers,
 * then hooks in a ground spawn rule and a creative tab entry for the base ogre. Every entity type
 * is built by the shared ogre helper, so all nine share one category, hitbox and tracking range.
 * register must be given the mod event bus, since the holders resolve only after the registers
 * fire on it.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.ogre.DeathOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DivineFighterEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DivineOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.EnlightenedOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.KijinEntity;
import com.github.ixrotro.trnightmare.entity.ogre.MysticOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.SpiritOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.WickedOniEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class OgreEntityRegistration {
    /**
     * Both registers use the "trnightmare" namespace, which key repeats by hand; the two must
     * match for built ids to agree with registered names.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * Joins the namespace and path into a full id string, e.g. key("kijin") gives
     * "trnightmare:kijin", which build uses as the type's id.
     */
    private static String key(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * Gives every type the MONSTER category, a 0.8 by 2.0 block hitbox and a client tracking range
     * of 10 chunks; changing these values here changes all nine types together.
     */
    private static <E extends Entity> EntityType<E> ogre(
            EntityType.EntityFactory<E> factory,
            String registryName
    ) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
            .sized(0.8F, 2.0F)
            .clientTrackingRange(10)
            .build(key(registryName));
    }

    /**
     * The name string appears twice in each registration, once for the register and once for key,
     * and the two copies must be kept identical.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OgreEntity>> OGRE =
        ENTITIES.register("ogre", () -> ogre(OgreEntity::new, "ogre"));

    /**
     * OGRE.get() sits inside the lambda, so the entity type is looked up only when the item
     * registers, not when this class loads.
     */
    public static final DeferredItem<SpawnEggItem> OGRE_SPAWN_EGG =
        ITEMS.registerItem("ogre_spawn_egg", properties -> new SpawnEggItem(OGRE.get(), 0xE8D3C0, 0xAD4177, properties));

    public static final DeferredHolder<EntityType<?>, EntityType<KijinEntity>> KIJIN =
        ENTITIES.register("kijin", () -> ogre(KijinEntity::new, "kijin"));
    public static final DeferredHolder<EntityType<?>, EntityType<EnlightenedOgreEntity>> ENLIGHTENED_OGRE =
        ENTITIES.register("enlightened_ogre", () -> ogre(EnlightenedOgreEntity::new, "enlightened_ogre"));
    public static final DeferredHolder<EntityType<?>, EntityType<MysticOniEntity>> MYSTIC_ONI =
        ENTITIES.register("mystic_oni", () -> ogre(MysticOniEntity::new, "mystic_oni"));
    public static final DeferredHolder<EntityType<?>, EntityType<WickedOniEntity>> WICKED_ONI =
        ENTITIES.register("wicked_oni", () -> ogre(WickedOniEntity::new, "wicked_oni"));
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritOniEntity>> SPIRIT_ONI =
        ENTITIES.register("spirit_oni", () -> ogre(SpiritOniEntity::new, "spirit_oni"));
    public static final DeferredHolder<EntityType<?>, EntityType<DeathOniEntity>> DEATH_ONI =
        ENTITIES.register("death_oni", () -> ogre(DeathOniEntity::new, "death_oni"));
    public static final DeferredHolder<EntityType<?>, EntityType<DivineOniEntity>> DIVINE_ONI =
        ENTITIES.register("divine_oni", () -> ogre(DivineOniEntity::new, "divine_oni"));
    public static final DeferredHolder<EntityType<?>, EntityType<DivineFighterEntity>> DIVINE_FIGHTER =
        ENTITIES.register("divine_fighter", () -> ogre(DivineFighterEntity::new, "divine_fighter"));

    private OgreEntityRegistration() {
    }

    /**
     * Hands both registers to the bus and subscribes the two event handlers; skipping this leaves
     * every holder unresolved.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(OgreEntityRegistration::spawnPlacements);
        modBus.addListener(OgreEntityRegistration::creativeTabs);
    }

    /**
     * Only the base ogre gets a placement rule, on solid ground at the leaf-ignoring heightmap,
     * gated by its own check; REPLACE overrides any rule already registered for that type.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(
            OGRE.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            OgreEntity::checkOgreSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the spawn egg tab receives the ogre egg; other tabs pass through unchanged.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(OGRE_SPAWN_EGG.get());
        }
    }
}
