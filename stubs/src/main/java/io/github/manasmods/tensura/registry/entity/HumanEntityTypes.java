// Stand-in for Tensura's HumanEntityTypes: the entity types, registered with the mod bus.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.human.OtherworlderEntity;
import io.github.manasmods.tensura.entity.human.undead.UndeadHumanoidEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class HumanEntityTypes {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.ENTITY_TYPE);

    public static final RegistrySupplier<EntityType<CloneEntity>> CLONE = REGISTRY.register("clone", () -> EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("clone"));
    public static final RegistrySupplier<EntityType<UndeadHumanoidEntity>> ZOMBIE = REGISTRY.register("zombie", () -> EntityType.Builder.<UndeadHumanoidEntity>of(UndeadHumanoidEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("zombie"));
    public static final RegistrySupplier<EntityType<UndeadHumanoidEntity>> SKELETON = REGISTRY.register("skeleton", () -> EntityType.Builder.<UndeadHumanoidEntity>of(UndeadHumanoidEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("skeleton"));
    public static final RegistrySupplier<EntityType<OtherworlderEntity>> FALMUTH_KNIGHT = REGISTRY.register("falmuth_knight", () -> EntityType.Builder.<OtherworlderEntity>of(OtherworlderEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("falmuth_knight"));

    // Otherworlders named by id alone.
    static {
        for (String name : java.util.List.of(
                "folgen", "gazel_dwargo", "hinata_sakaguchi", "kirara_mizutani", "kyoya_tachibana", "mai_furuki", "mark_lauren", "shin_ryusei",
                "shinji_tanimura", "shizu", "shogo_taguchi"))
            REGISTRY.register(name, () -> EntityType.Builder.<OtherworlderEntity>of(OtherworlderEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build(name));
    }

    private HumanEntityTypes() {}
}
