/*
 * Registers a fire-immune monster entity type with a spawn egg, plus a separate projectile type,
 * using one entity register and one item register for the trnightmare namespace. register attaches
 * both registers and two listeners to the mod bus. The attributes listener gives the monster its
 * default attribute set, and the creativeTabs listener lists its egg. The projectile type appears
 * only in the entity register, with no item or listener of its own.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.cath.CathPalugEntity;
import com.github.ixrotro.trnightmare.entity.cath.ChaosSpellEntity;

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

/**
 * Cath Palug entity, its spawn egg and its chaos spell projectile.
 */
public final class CathPalugRegistration {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * Hitbox is 2.4 × 3.0 blocks with eyes at 2.4, below the default 3.0 × 0.85 = 2.55. It is
     * tracked by clients within 16 chunks and takes no fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CathPalugEntity>> CATH_PALUG =
            ENTITIES.register("cath_palug", () -> EntityType.Builder
                    .of(CathPalugEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 3.0F).eyeHeight(2.4F).clientTrackingRange(16).fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "cath_palug").toString()));

    /**
     * The factory resolves CATH_PALUG through its holder, so the entity type must be registered
     * before this item is built. The two ints are the egg's base and spot colors.
     */
    public static final DeferredItem<SpawnEggItem> CATH_PALUG_SPAWN_EGG = ITEMS.registerItem(
            "cath_palug_spawn_egg",
            p -> new SpawnEggItem(CATH_PALUG.get(), 0x8E93C4, 0xFFD24A, p));

    /** The chaos spell projectile. */
    public static final DeferredHolder<EntityType<?>, EntityType<ChaosSpellEntity>> CHAOS_SPELL =
            ENTITIES.register("chaos_spell", () -> EntityType.Builder
                    .<ChaosSpellEntity>of(ChaosSpellEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(10).updateInterval(1).fireImmune()
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "chaos_spell").toString()));

    private CathPalugRegistration() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(CathPalugRegistration::attributes);
        modBus.addListener(CathPalugRegistration::creativeTabs);
    }

    /**
     * Only the monster gets an attribute set here; without it the Cath Palug type cannot create
     * living instances.
     */
    private static void attributes(EntityAttributeCreationEvent e) {
        e.put(CATH_PALUG.get(), CathPalugEntity.createAttributes().build());
    }

    /**
     * Called once per creative tab. The key check limits the egg to the spawn-egg tab, and the
     * projectile has no item to add.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            e.accept(CATH_PALUG_SPAWN_EGG.get());
        }
    }
}
