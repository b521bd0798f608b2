/*
 * Declares the mod's projectile and effect entity types and registers them with Forge under the
 * "trnightmare" namespace. Every entry is built by the same EntityType.Builder chain inside a
 * supplier, so the types are created only when Forge fires the entity-type registry event, not
 * when this class loads. register must be called with the mod event bus before that event, and the
 * handles resolve only afterward.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.entity.barrier.BlackFlashEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.DarkRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.beam.DeterminationRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.beam.GasterRayProjectile;
import com.github.ixrotro.trnightmare.main.entity.breath.DragonBreathProjectile;
import com.github.ixrotro.trnightmare.main.entity.breath.ScavengerBreathProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.JudgmentCutterProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.WhiteFireBallProjectile;
import com.github.ixrotro.trnightmare.main.entity.projectile.WhiteFireProjectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NightmareEntity {

   /**
    * Declared first because the field initializers below call it in textual order; declared later,
    * it would still be null when they run.
    */
   public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "trnightmare");
    //register the registry object
    public static final RegistryObject<EntityType<DeterminationRayProjectile>> DETERMINATION_RAY = ENTITY_TYPES.register("determination_ray", () -> EntityType.Builder.<DeterminationRayProjectile>m_20704_(DeterminationRayProjectile::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "determination_ray").toString()));

    public static final RegistryObject<EntityType<DarkRayProjectile>> DARK_RAY = ENTITY_TYPES.register("dark_ray", () -> EntityType.Builder.<DarkRayProjectile>m_20704_(DarkRayProjectile::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "dark_ray").toString()));

    public static final RegistryObject<EntityType<GasterRayProjectile>> GASTER_RAY = ENTITY_TYPES.register("gaster_ray", () -> EntityType.Builder.<GasterRayProjectile>m_20704_(GasterRayProjectile::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "gaster_ray").toString()));

    /**
     * The id is "dragon_breaths", plural, though the field is DRAGON_BREATH; both the register
     * argument and the string given to m_20712_ use the plural form.
     */
    public static final RegistryObject<EntityType<DragonBreathProjectile>> DRAGON_BREATH = ENTITY_TYPES.register("dragon_breaths", () -> EntityType.Builder.<DragonBreathProjectile>m_20704_(DragonBreathProjectile::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "dragon_breaths").toString()));

    /**
     * This entry passes 3.0f, 3.0f to m_20699_, where most entries pass 0.5f; the white fireball
     * uses 2.5f and the black flash 1.0f.
     */
    public static final RegistryObject<EntityType<JudgmentCutterProjectile>> JUDGMENT_CUTTER = ENTITY_TYPES.register("judgment_cutter", () -> EntityType.Builder.<JudgmentCutterProjectile>m_20704_(JudgmentCutterProjectile::new, MobCategory.MISC).m_20699_(3.0f, 3.0f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "judgment_cutter").toString()));

    public static final RegistryObject<EntityType<WhiteFireProjectile>> WHITE_BOLT = ENTITY_TYPES.register("white_bolt", () -> EntityType.Builder.<WhiteFireProjectile>m_20704_(WhiteFireProjectile::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "white_bolt").toString()));

    public static final RegistryObject<EntityType<WhiteFireBallProjectile>> WHITE_FIREBALL = ENTITY_TYPES.register("white_fireball", () -> EntityType.Builder.<WhiteFireBallProjectile>m_20704_(WhiteFireBallProjectile::new, MobCategory.MISC).m_20699_(2.5f, 2.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "white_fireball").toString()));

    public static final RegistryObject<EntityType<BlackFlashEntity>> BLACK_FLASH = ENTITY_TYPES.register("black_flash", () -> EntityType.Builder.<BlackFlashEntity>m_20704_(BlackFlashEntity::new, MobCategory.MISC).m_20699_(1.0f, 1.0f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "black_flash").toString()));

    public static final RegistryObject<EntityType<ScavengerBreathProjectile>> SCAVENGER_MIST = ENTITY_TYPES.register("scavenger_mist", () -> EntityType.Builder.<ScavengerBreathProjectile>m_20704_(ScavengerBreathProjectile::new, MobCategory.MISC).m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1).setShouldReceiveVelocityUpdates(true).m_20712_(new ResourceLocation("trnightmare", "scavenger_mist").toString()));

    /**
     * Attaches the register to the bus, after which Forge invokes each supplier above during
     * entity-type registration.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
