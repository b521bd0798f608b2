// Stand-in for Tensura's HumanEntityTypes: the entity types, registered with the mod bus.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.human.OtherworlderEntity;
import io.github.manasmods.tensura.entity.human.undead.UndeadHumanoidEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HumanEntityTypes {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "tensura");

    public static final DeferredHolder<EntityType<?>, EntityType<CloneEntity>> CLONE = REGISTRY.register("clone", () -> EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("clone"));
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadHumanoidEntity>> ZOMBIE = REGISTRY.register("zombie", () -> EntityType.Builder.<UndeadHumanoidEntity>of(UndeadHumanoidEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("zombie"));
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadHumanoidEntity>> SKELETON = REGISTRY.register("skeleton", () -> EntityType.Builder.<UndeadHumanoidEntity>of(UndeadHumanoidEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("skeleton"));
    public static final DeferredHolder<EntityType<?>, EntityType<OtherworlderEntity>> FALMUTH_KNIGHT = REGISTRY.register("falmuth_knight", () -> EntityType.Builder.<OtherworlderEntity>of(OtherworlderEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("falmuth_knight"));

    private HumanEntityTypes() {}
}
