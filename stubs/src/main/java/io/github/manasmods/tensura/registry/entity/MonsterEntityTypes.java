// Stand-in for Tensura's MonsterEntityTypes: the entity types, registered with the mod bus.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.monster.GreaterDaemonEntity;
import io.github.manasmods.tensura.entity.monster.HoundDogEntity;
import io.github.manasmods.tensura.entity.monster.IfritEntity;
import io.github.manasmods.tensura.entity.monster.LesserDaemonEntity;
import io.github.manasmods.tensura.entity.monster.OrcLordEntity;
import io.github.manasmods.tensura.entity.monster.PegasusEntity;
import io.github.manasmods.tensura.entity.monster.SalamanderEntity;
import io.github.manasmods.tensura.entity.monster.SupermassiveSlimeEntity;
import io.github.manasmods.tensura.entity.template.GreaterSpiritEntity;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class MonsterEntityTypes {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.ENTITY_TYPE);

    public static final RegistrySupplier<EntityType<ArchDaemonEntity>> ARCH_DAEMON = REGISTRY.register("arch_daemon", () -> EntityType.Builder.<ArchDaemonEntity>of(ArchDaemonEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("arch_daemon"));
    public static final RegistrySupplier<EntityType<DirewolfEntity>> DIREWOLF = REGISTRY.register("direwolf", () -> EntityType.Builder.<DirewolfEntity>of(DirewolfEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("direwolf"));
    public static final RegistrySupplier<EntityType<GreaterDaemonEntity>> GREATER_DAEMON = REGISTRY.register("greater_daemon", () -> EntityType.Builder.<GreaterDaemonEntity>of(GreaterDaemonEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("greater_daemon"));
    public static final RegistrySupplier<EntityType<LesserDaemonEntity>> LESSER_DAEMON = REGISTRY.register("lesser_daemon", () -> EntityType.Builder.<LesserDaemonEntity>of(LesserDaemonEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("lesser_daemon"));
    public static final RegistrySupplier<EntityType<PegasusEntity>> PEGASUS = REGISTRY.register("pegasus", () -> EntityType.Builder.<PegasusEntity>of(PegasusEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("pegasus"));
    public static final RegistrySupplier<EntityType<HoundDogEntity>> HOUND_DOG = REGISTRY.register("hound_dog", () -> EntityType.Builder.<HoundDogEntity>of(HoundDogEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("hound_dog"));
    public static final RegistrySupplier<EntityType<TensuraTamableEntity>> MEGALODON = REGISTRY.register("megalodon", () -> EntityType.Builder.<TensuraTamableEntity>of(TensuraTamableEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("megalodon"));
    public static final RegistrySupplier<EntityType<TensuraTamableEntity>> HELL_CATERPILLAR = REGISTRY.register("hell_caterpillar", () -> EntityType.Builder.<TensuraTamableEntity>of(TensuraTamableEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("hell_caterpillar"));
    public static final RegistrySupplier<EntityType<SalamanderEntity>> SALAMANDER = REGISTRY.register("salamander", () -> EntityType.Builder.<SalamanderEntity>of(SalamanderEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("salamander"));
    public static final RegistrySupplier<EntityType<OrcLordEntity>> ORC = REGISTRY.register("orc", () -> EntityType.Builder.<OrcLordEntity>of(OrcLordEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("orc"));
    public static final RegistrySupplier<EntityType<OrcLordEntity>> ORC_LORD = REGISTRY.register("orc_lord", () -> EntityType.Builder.<OrcLordEntity>of(OrcLordEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("orc_lord"));
    public static final RegistrySupplier<EntityType<OrcLordEntity>> ORC_DISASTER = REGISTRY.register("orc_disaster", () -> EntityType.Builder.<OrcLordEntity>of(OrcLordEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("orc_disaster"));

    // Mobs named by id alone.
    static {
        for (String name : java.util.List.of(
                "armorsaurus", "army_wasp", "barghest", "black_spider", "charybdis", "dragon_peacock", "elemental_colossus", "evil_centipede",
                "giant_ant", "giant_bat", "hell_moth", "knight_spider", "leech_lizard", "one_eyed_owl", "phantaspore", "winged_cat"))
            REGISTRY.register(name, () -> EntityType.Builder.<TensuraTamableEntity>of(TensuraTamableEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build(name));
        for (String name : java.util.List.of("akash", "beast_gnome", "sylphide", "undine", "war_gnome"))
            REGISTRY.register(name, () -> EntityType.Builder.<GreaterSpiritEntity>of(GreaterSpiritEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build(name));
        REGISTRY.register("ifrit", () -> EntityType.Builder.<IfritEntity>of(IfritEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("ifrit"));
        REGISTRY.register("supermassive_slime", () -> EntityType.Builder.<SupermassiveSlimeEntity>of(SupermassiveSlimeEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("supermassive_slime"));
    }

    private MonsterEntityTypes() {}
}
