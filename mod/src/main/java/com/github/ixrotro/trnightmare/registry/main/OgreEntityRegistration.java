/*
 * Declares nine ogre and oni entity types on their own deferred entity-type register for the
 * trnightmare namespace, each built by ogre with one shared box size and tracking range. The
 * suppliers run when the entity-type registry event fires after register has attached this
 * register to the mod event bus. This register shares its registry and namespace with the one in
 * NightmareMobEntityTypes, so registry names in the two classes must stay distinct.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.entity.ogre.DeathOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DivineFighterEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DivineOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.EnlightenedOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.KijinEntity;
import com.github.ixrotro.trnightmare.main.entity.ogre.MysticOniEntity;
import com.github.ixrotro.trnightmare.main.entity.ogre.OgreEntity;
import com.github.ixrotro.trnightmare.main.entity.ogre.SpiritOniEntity;
import com.github.ixrotro.trnightmare.main.entity.ogre.WickedOniEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class OgreEntityRegistration {
    /**
     * This register is separate from the entity-type register in NightmareMobEntityTypes. It must
     * be attached to the bus on its own, or none of these nine types is registered.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    private static String key(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path).toString();
    }

    /**
     * Uses the same builder steps as humanoid in NightmareMobEntityTypes but a larger box, 0.8
     * blocks wide and 2.0 tall; clients track these mobs within 10 chunks. For example, path kijin
     * is built with the id trnightmare:kijin.
     */
    private static <E extends Entity> EntityType<E> ogre(
            EntityType.EntityFactory<E> factory, String path) {
        return EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(0.8F, 2.0F)
                .clientTrackingRange(10)
                .build(key(path));
    }

    /**
     * The path string appears twice in each entry, once as the registry name and once as the build
     * id, and the two must match.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OgreEntity>> OGRE =
            ENTITIES.register("ogre", () -> ogre(OgreEntity::new, "ogre"));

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

    private OgreEntityRegistration() {}

    /**
     * Attaches this register to the mod event bus; the ogre holders stay unbound until the
     * entity-type registry event fires afterwards.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
