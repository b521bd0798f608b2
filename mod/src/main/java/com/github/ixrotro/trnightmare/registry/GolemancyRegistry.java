/*
 * Declares the golemancy entity types and items in NeoForge deferred registers and supplies
 * attribute sets for eleven of the thirteen entity types. The entity types are static holders
 * whose builder lambdas run only when the registry event fires, while the core and frame items are
 * created in loops over their enums during class initialization and kept in EnumMaps. The mod must
 * call register with its event bus so both registers and the attribute listener attach. Calling
 * get() on any holder, or calling items(), only works once that registration has happened.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.ArchDollEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.BattleDollEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.CasterDollEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.CrystalGolemEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.DollBoltEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.DollFrameEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.DollFrameItem;
import com.github.ixrotro.trnightmare.feature.golemancy.DollType;
import com.github.ixrotro.trnightmare.feature.golemancy.EarthGolemEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreItem;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemShardEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.MagisteelGolemEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.SentinelGolemEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.ServantDollEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.SiegeGolemEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.StoneGolemEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All golemancy content: the construct and doll entities, the golem-shard and doll-bolt entities,
 * the tiered {@link GolemCoreItem} cores and the doll frames. Hooked into the mod via {@link #register(IEventBus)}.
 */
public final class GolemancyRegistry {

    /**
     * Entity entries under the "trnightmare" namespace queue up here and are only created after
     * register(IEventBus) attaches this register to the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Must stay declared above CORES and DOLL_FRAMES. Static fields initialize in text order, so
     * the register loops would otherwise find this field still null.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The Builder lambda is deferred: sized gives hitbox width then height in blocks (1.4 by 2.7
     * here), and eyeHeight 2.3 sits below the 2.7 top. The tracking range of 10 is shared by every
     * type here except the bolt.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StoneGolemEntity>> STONE_GOLEM =
            ENTITIES.register("stone_golem", () -> EntityType.Builder
                    .of(StoneGolemEntity::new, MobCategory.MISC)
                    .sized(1.4F, 2.7F)
                    .eyeHeight(2.3F)
                    .clientTrackingRange(10)
                    .build("stone_golem"));

    public static final DeferredHolder<EntityType<?>, EntityType<MagisteelGolemEntity>> MAGISTEEL_GOLEM =
            ENTITIES.register("magisteel_golem", () -> EntityType.Builder
                    .of(MagisteelGolemEntity::new, MobCategory.MISC)
                    .sized(1.5F, 2.85F)
                    .eyeHeight(2.45F)
                    .clientTrackingRange(10)
                    .build("magisteel_golem"));

    public static final DeferredHolder<EntityType<?>, EntityType<CrystalGolemEntity>> CRYSTAL_GOLEM =
            ENTITIES.register("crystal_golem", () -> EntityType.Builder
                    .of(CrystalGolemEntity::new, MobCategory.MISC)
                    .sized(1.2F, 2.5F)
                    .eyeHeight(2.1F)
                    .clientTrackingRange(10)
                    .build("crystal_golem"));

    /**
     * The largest hitbox in the file, 1.9 wide by 3.3 tall, so it needs more open space to fit
     * than the other golems.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeGolemEntity>> SIEGE_GOLEM =
            ENTITIES.register("siege_golem", () -> EntityType.Builder
                    .of(SiegeGolemEntity::new, MobCategory.MISC)
                    .sized(1.9F, 3.3F)
                    .eyeHeight(2.85F)
                    .clientTrackingRange(10)
                    .build("siege_golem"));

    public static final DeferredHolder<EntityType<?>, EntityType<SentinelGolemEntity>> SENTINEL_GOLEM =
            ENTITIES.register("sentinel_golem", () -> EntityType.Builder
                    .of(SentinelGolemEntity::new, MobCategory.MISC)
                    .sized(1.2F, 3.0F)
                    .eyeHeight(2.6F)
                    .clientTrackingRange(10)
                    .build("sentinel_golem"));

    /**
     * The smallest golem, at 0.9 by 1.5 with an eye height of 1.25.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EarthGolemEntity>> EARTH_GOLEM =
            ENTITIES.register("earth_golem", () -> EntityType.Builder
                    .of(EarthGolemEntity::new, MobCategory.MISC)
                    .sized(0.9F, 1.5F)
                    .eyeHeight(1.25F)
                    .clientTrackingRange(10)
                    .build("earth_golem"));

    /**
     * The shard is given an attribute set in attributes(), which the event only accepts for
     * living-entity types, so this type has to stay a living entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GolemShardEntity>> GOLEM_SHARD =
            ENTITIES.register("golem_shard", () -> EntityType.Builder
                    .of(GolemShardEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .eyeHeight(0.4F)
                    .clientTrackingRange(10)
                    .build("golem_shard"));

    // Doll entities: all four use the humanoid hitbox 0.6×1.8.
    public static final DeferredHolder<EntityType<?>, EntityType<ArchDollEntity>> ARCH_DOLL =
            ENTITIES.register("arch_doll", () -> EntityType.Builder
                    .of(ArchDollEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build("arch_doll"));

    public static final DeferredHolder<EntityType<?>, EntityType<BattleDollEntity>> BATTLE_DOLL =
            ENTITIES.register("battle_doll", () -> EntityType.Builder
                    .of(BattleDollEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build("battle_doll"));

    public static final DeferredHolder<EntityType<?>, EntityType<CasterDollEntity>> CASTER_DOLL =
            ENTITIES.register("caster_doll", () -> EntityType.Builder
                    .of(CasterDollEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build("caster_doll"));

    public static final DeferredHolder<EntityType<?>, EntityType<ServantDollEntity>> SERVANT_DOLL =
            ENTITIES.register("servant_doll", () -> EntityType.Builder
                    .of(ServantDollEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build("servant_doll"));

    /**
     * No eyeHeight is set, so the builder's default applies. This type is also absent from
     * attributes(), unlike the four dolls above it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DollFrameEntity>> DOLL_FRAME =
            ENTITIES.register("doll_frame", () -> EntityType.Builder
                    .of(DollFrameEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.95F).clientTrackingRange(10)
                    .build("doll_frame"));

    // Doll bolt projectile.
    public static final DeferredHolder<EntityType<?>, EntityType<DollBoltEntity>> DOLL_BOLT =
            ENTITIES.register("doll_bolt", () -> EntityType.Builder
                    .<DollBoltEntity>of(DollBoltEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F).clientTrackingRange(8).updateInterval(1)
                    .build("doll_bolt"));

    // Items: frames (dolls) + base cores (golems).
    public static final Map<GolemCoreTier, DeferredItem<GolemCoreItem>> CORES = registerCores();
    /**
     * Built after CORES because of text order. Both maps are filled during class loading, before
     * register(IEventBus) is called, so their entries reach the item registry.
     */
    public static final Map<DollType, DeferredItem<DollFrameItem>> DOLL_FRAMES = registerFrames();

    /**
     * Private so the class is used only through its static members.
     */
    private GolemancyRegistry() {}

    /**
     * Registers one frame item per DollType, named from the type's id, so an id of "x" yields
     * "x_doll_frame". Each item stacks to 16 and receives its own type through the lambda.
     */
    private static Map<DollType, DeferredItem<DollFrameItem>> registerFrames() {
        Map<DollType, DeferredItem<DollFrameItem>> map = new EnumMap<>(DollType.class);
        // The EnumMap ends up with a key for every DollType, which items() relies on when it looks
        // each type up.
        for (DollType type : DollType.values()) {
            map.put(type, ITEMS.registerItem(type.id() + "_doll_frame",
                    props -> new DollFrameItem(type, props.stacksTo(16))));
        }
        return map;
    }

    private static Map<GolemCoreTier, DeferredItem<GolemCoreItem>> registerCores() {
        Map<GolemCoreTier, DeferredItem<GolemCoreItem>> map = new EnumMap<>(GolemCoreTier.class);
        for (GolemCoreTier tier : GolemCoreTier.values()) {
            // Picks the first threshold the tier reaches, checking from the top. For example, tier
            // 6 fails the check at 7, passes at 5 and becomes RARE, while tier 2 passes none and
            // becomes COMMON. It is computed outside the lambda so the value can be captured.
            Rarity rarity = tier.tier() >= 7 ? Rarity.EPIC
                    : tier.tier() >= 5 ? Rarity.RARE
                    : tier.tier() >= 3 ? Rarity.UNCOMMON
                    : Rarity.COMMON;
            // Registry names are "golem_core_" followed by the tier id. Like the frames, cores
            // stack to 16 but also carry the chosen rarity.
            map.put(tier, ITEMS.registerItem("golem_core_" + tier.id(),
                    props -> new GolemCoreItem(tier, props.stacksTo(16).rarity(rarity))));
        }
        return map;
    }

    /** Items this registry owns. */
    public static List<Item> items() {
        // Lists every core in GolemCoreTier order, then every frame in DollType order. Each get()
        // resolves the registered item, so this must not run before item registration has
        // completed.
        List<Item> list = new ArrayList<>();
        // The map lookup cannot return null because registerCores added a key for every tier
        // value.
        for (GolemCoreTier tier : GolemCoreTier.values()) list.add(CORES.get(tier).get());
        for (DollType type : DollType.values()) list.add(DOLL_FRAMES.get(type).get());
        return list;
    }

    public static void register(IEventBus modEventBus) {
        // Attaching the two registers makes the queued entity and item suppliers run when their
        // registry events fire.
        ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);
        // The attribute event is posted on the mod bus, so the listener has to be added here and
        // not on the game bus.
        modEventBus.addListener(GolemancyRegistry::attributes);
    }

    /**
     * Each put gets a freshly built attribute set. Every golem and doll shares the construct
     * builder, while the shard uses its own. DOLL_FRAME and DOLL_BOLT get no entry here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(STONE_GOLEM.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(MAGISTEEL_GOLEM.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(CRYSTAL_GOLEM.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(SIEGE_GOLEM.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(SENTINEL_GOLEM.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(EARTH_GOLEM.get(), AbstractConstructEntity.createConstructAttributes().build());
        // The only type here that uses an attribute builder other than the construct one.
        event.put(GOLEM_SHARD.get(), GolemShardEntity.createShardAttributes().build());
        // The four doll types reuse the same construct attributes as the golems even though their
        // hitboxes differ.
        event.put(ARCH_DOLL.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(BATTLE_DOLL.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(CASTER_DOLL.get(), AbstractConstructEntity.createConstructAttributes().build());
        event.put(SERVANT_DOLL.get(), AbstractConstructEntity.createConstructAttributes().build());
    }
}
