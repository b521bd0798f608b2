/*
 * Declares the mod's nation blocks, their block items and the three block entity types that attach
 * to them, all under the trnightmare namespace, and hooks them into registration. Every field is a
 * deferred holder: its supplier runs only after register(IEventBus) has attached the three
 * DeferredRegisters to the mod event bus and the game fires its registry events. Most blocks are
 * NationConditionBlock instances made through block(), which names each after its Kind id; the
 * portcullis is built directly as a PortcullisBlock. items() and the block entity suppliers read
 * the holders with get(), so they work only once registration has bound them.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.nation.DefenseBlockEntity;
import com.github.ixrotro.trnightmare.feature.nation.NationBlockEntity;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlock;
import com.github.ixrotro.trnightmare.feature.nation.PortcullisBlock;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registry fields; the private constructor below prevents instances.
 */
public final class NationBlocks {

	/**
	 * Declared above every block field because static initializers run in textual order; a block
	 * field placed before it would call register on a still-null register.
	 */
	private static final DeferredRegister.Blocks BLOCKS =
			DeferredRegister.createBlocks("trnightmare");
	private static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("trnightmare");
	/**
	 * Uses the generic create with the BLOCK_ENTITY_TYPE registry key, so the entries below come
	 * back as plain Suppliers rather than DeferredBlock or DeferredItem holders.
	 */
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trnightmare");

	/**
	 * The Properties chain is built at once during class loading and captured by block(); only the
	 * NationConditionBlock itself is made later. strength(2.0f, 6.0f) sets destroy time then
	 * explosion resistance, and the lightLevel lambda ignores its state argument, so the block
	 * always emits light level 6.
	 */
	public static final DeferredBlock<NationConditionBlock> SHRINE = block(
			NationConditionBlock.Kind.SHRINE,
			BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2.0f, 6.0f)
					.requiresCorrectToolForDrops().sound(SoundType.STONE).lightLevel(state -> 6).noOcclusion());
	/**
	 * The single-argument strength uses 1.0 for both destroy time and explosion resistance, and
	 * with no requiresCorrectToolForDrops its drops are not gated on using the right tool.
	 */
	public static final DeferredBlock<NationConditionBlock> TRAINING_DUMMY = block(
			NationConditionBlock.Kind.TRAINING_DUMMY,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(1.0f)
					.sound(SoundType.GRASS).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> WATCHTOWER_BRAZIER = block(
			NationConditionBlock.Kind.BRAZIER,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(2.0f, 6.0f)
					.requiresCorrectToolForDrops().sound(SoundType.STONE).lightLevel(state -> 15).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> FORGE_KILN = block(
			NationConditionBlock.Kind.KILN,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(2.5f, 6.0f)
					.requiresCorrectToolForDrops().sound(SoundType.STONE).lightLevel(state -> 13).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> VILLAGE_WELL = block(
			NationConditionBlock.Kind.WELL,
			BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2.0f, 6.0f)
					.requiresCorrectToolForDrops().sound(SoundType.STONE).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> ACADEMY_LECTERN = block(
			NationConditionBlock.Kind.ACADEMY,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f)
					.sound(SoundType.WOOD).lightLevel(state -> 7).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> LIBRARY_SHELF = block(
			NationConditionBlock.Kind.LIBRARY_SHELF,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5f)
					.sound(SoundType.CHISELED_BOOKSHELF).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> DOJO_MAT = block(
			NationConditionBlock.Kind.DOJO,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.8f)
					.sound(SoundType.BAMBOO_WOOD).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> EMBASSY_BANNER = block(
			NationConditionBlock.Kind.EMBASSY,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(2.0f)
					.sound(SoundType.WOOD).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> GUILD_HALL = block(
			NationConditionBlock.Kind.GUILD_HALL,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f)
					.sound(SoundType.WOOD).noOcclusion());
	/**
	 * The only block bound to WARD_PYLON_ENTITY below, so it gets a WardPylonBlockEntity instead
	 * of the shared NationBlockEntity.
	 */
	public static final DeferredBlock<NationConditionBlock> WARD_PYLON = block(
			NationConditionBlock.Kind.WARD_PYLON,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(4.0f, 12.0f)
					.requiresCorrectToolForDrops().sound(SoundType.AMETHYST).lightLevel(state -> 10).noOcclusion());
	/**
	 * A destroy time of -1 makes the block unbreakable by players and the very high resistance
	 * survives explosions; with noLootTable, PushReaction.BLOCK stopping pistons from moving it,
	 * and no BlockItem declared below, it can be neither mined, moved nor found in items(). It
	 * still carries a NationBlockEntity.
	 */
	public static final DeferredBlock<NationConditionBlock> WAR_BANNER = block(
			NationConditionBlock.Kind.WAR_BANNER,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED)
					.strength(-1.0f, 3600000.0f).noLootTable().pushReaction(PushReaction.BLOCK)
					.sound(SoundType.WOOD).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> BALLISTA_TURRET = block(
			NationConditionBlock.Kind.BALLISTA,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(3.0f, 8.0f)
					.sound(SoundType.WOOD).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> ARCANE_CANNON = block(
			NationConditionBlock.Kind.ARCANE_CANNON,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(4.0f, 12.0f)
					.requiresCorrectToolForDrops().sound(SoundType.AMETHYST).lightLevel(state -> 9).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> SPIRIT_LANTERN = block(
			NationConditionBlock.Kind.SPIRIT_LANTERN,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(2.0f, 6.0f)
					.requiresCorrectToolForDrops().sound(SoundType.LANTERN).lightLevel(state -> 14).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> WARHORN = block(
			NationConditionBlock.Kind.WARHORN,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f, 4.0f)
					.sound(SoundType.WOOD).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> SPIKE_PALISADE = block(
			NationConditionBlock.Kind.PALISADE,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f, 4.0f)
					.sound(SoundType.WOOD).noOcclusion());
	/**
	 * noCollission lets entities pass through the block's space; it is the only block in this file
	 * with that setting.
	 */
	public static final DeferredBlock<NationConditionBlock> CALTROPS = block(
			NationConditionBlock.Kind.CALTROPS,
			BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.0f, 3.0f)
					.requiresCorrectToolForDrops().sound(SoundType.CHAIN).noCollission().noOcclusion());
	/**
	 * Registered directly rather than through block() because it is a PortcullisBlock, not a
	 * NationConditionBlock, yet it reuses the PORTCULLIS Kind id as its registry name. Its destroy
	 * time of 25.0 is the highest in this file, and like the war banner it refuses piston pushes.
	 */
	public static final DeferredBlock<PortcullisBlock> GATEHOUSE_PORTCULLIS = BLOCKS.register(
			NationConditionBlock.Kind.PORTCULLIS.id(),
			() -> new PortcullisBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
					.strength(25.0f, 1200.0f).requiresCorrectToolForDrops()
					.pushReaction(PushReaction.BLOCK).sound(SoundType.CHAIN).noOcclusion()));
	public static final DeferredBlock<NationConditionBlock> COUNTER_MORTAR = block(
			NationConditionBlock.Kind.MORTAR,
			BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f, 12.0f)
					.requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion());
	public static final DeferredBlock<NationConditionBlock> MANA_DISRUPTOR = block(
			NationConditionBlock.Kind.DISRUPTOR,
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).strength(4.0f, 12.0f)
					.requiresCorrectToolForDrops().sound(SoundType.AMETHYST).lightLevel(state -> 6).noOcclusion());

	/**
	 * registerSimpleBlockItem names each item after its block and wraps it in a plain BlockItem;
	 * there is one per block except WAR_BANNER.
	 */
	public static final DeferredItem<BlockItem> SHRINE_ITEM = ITEMS.registerSimpleBlockItem(SHRINE);
	public static final DeferredItem<BlockItem> TRAINING_DUMMY_ITEM = ITEMS.registerSimpleBlockItem(TRAINING_DUMMY);
	public static final DeferredItem<BlockItem> WATCHTOWER_BRAZIER_ITEM = ITEMS.registerSimpleBlockItem(WATCHTOWER_BRAZIER);
	public static final DeferredItem<BlockItem> FORGE_KILN_ITEM = ITEMS.registerSimpleBlockItem(FORGE_KILN);
	public static final DeferredItem<BlockItem> VILLAGE_WELL_ITEM = ITEMS.registerSimpleBlockItem(VILLAGE_WELL);
	public static final DeferredItem<BlockItem> ACADEMY_LECTERN_ITEM = ITEMS.registerSimpleBlockItem(ACADEMY_LECTERN);
	public static final DeferredItem<BlockItem> LIBRARY_SHELF_ITEM = ITEMS.registerSimpleBlockItem(LIBRARY_SHELF);
	public static final DeferredItem<BlockItem> DOJO_MAT_ITEM = ITEMS.registerSimpleBlockItem(DOJO_MAT);
	public static final DeferredItem<BlockItem> EMBASSY_BANNER_ITEM = ITEMS.registerSimpleBlockItem(EMBASSY_BANNER);
	public static final DeferredItem<BlockItem> GUILD_HALL_ITEM = ITEMS.registerSimpleBlockItem(GUILD_HALL);
	public static final DeferredItem<BlockItem> WARD_PYLON_ITEM = ITEMS.registerSimpleBlockItem(WARD_PYLON);
	public static final DeferredItem<BlockItem> BALLISTA_TURRET_ITEM = ITEMS.registerSimpleBlockItem(BALLISTA_TURRET);
	public static final DeferredItem<BlockItem> ARCANE_CANNON_ITEM = ITEMS.registerSimpleBlockItem(ARCANE_CANNON);
	public static final DeferredItem<BlockItem> SPIRIT_LANTERN_ITEM = ITEMS.registerSimpleBlockItem(SPIRIT_LANTERN);
	public static final DeferredItem<BlockItem> WARHORN_ITEM = ITEMS.registerSimpleBlockItem(WARHORN);
	public static final DeferredItem<BlockItem> SPIKE_PALISADE_ITEM = ITEMS.registerSimpleBlockItem(SPIKE_PALISADE);
	public static final DeferredItem<BlockItem> CALTROPS_ITEM = ITEMS.registerSimpleBlockItem(CALTROPS);
	public static final DeferredItem<BlockItem> GATEHOUSE_PORTCULLIS_ITEM = ITEMS.registerSimpleBlockItem(GATEHOUSE_PORTCULLIS);
	public static final DeferredItem<BlockItem> COUNTER_MORTAR_ITEM = ITEMS.registerSimpleBlockItem(COUNTER_MORTAR);
	public static final DeferredItem<BlockItem> MANA_DISRUPTOR_ITEM = ITEMS.registerSimpleBlockItem(MANA_DISRUPTOR);

	/**
	 * One block entity type shared by thirteen blocks; the builder's block list decides which
	 * blocks may hold a NationBlockEntity, so a new block that needs one must be added here too.
	 * The get() calls run inside the supplier, during block entity type registration, after the
	 * blocks are registered. build(null) passes no data-fixer type.
	 */
	public static final Supplier<BlockEntityType<NationBlockEntity>> NATION_BLOCK_ENTITY =
			BLOCK_ENTITIES.register("nation_block",
					() -> BlockEntityType.Builder.of(NationBlockEntity::new,
							SHRINE.get(), TRAINING_DUMMY.get(), WATCHTOWER_BRAZIER.get(),
							FORGE_KILN.get(), VILLAGE_WELL.get(), ACADEMY_LECTERN.get(),
							LIBRARY_SHELF.get(), DOJO_MAT.get(), EMBASSY_BANNER.get(),
							GUILD_HALL.get(), WAR_BANNER.get(),
							SPIKE_PALISADE.get(), CALTROPS.get()).build(null));
	public static final Supplier<BlockEntityType<WardPylonBlockEntity>> WARD_PYLON_ENTITY =
			BLOCK_ENTITIES.register("ward_pylon",
					() -> BlockEntityType.Builder.of(WardPylonBlockEntity::new, WARD_PYLON.get()).build(null));
	/**
	 * Seven defence blocks, the PortcullisBlock among them, share DefenseBlockEntity; a block left
	 * out of this list is not accepted as a valid holder of that entity type.
	 */
	public static final Supplier<BlockEntityType<DefenseBlockEntity>> DEFENSE_ENTITY =
			BLOCK_ENTITIES.register("nation_defense",
					() -> BlockEntityType.Builder.of(DefenseBlockEntity::new,
							BALLISTA_TURRET.get(), ARCANE_CANNON.get(), SPIRIT_LANTERN.get(),
							WARHORN.get(), GATEHOUSE_PORTCULLIS.get(),
							COUNTER_MORTAR.get(), MANA_DISRUPTOR.get()).build(null));

	private NationBlocks() {
	}

	/**
	 * Registers a NationConditionBlock under kind.id(); the supplier captures both kind and the
	 * prebuilt properties, so the block is constructed only when the block registry event runs.
	 * Two calls with the same Kind id would register the same name twice.
	 */
	private static DeferredBlock<NationConditionBlock> block(NationConditionBlock.Kind kind,
			BlockBehaviour.Properties properties) {
		return BLOCKS.register(kind.id(), () -> new NationConditionBlock(kind, properties));
	}

	/**
	 * Returns the twenty block items as an immutable list in the order they are declared above;
	 * WAR_BANNER has no item and is absent. Each get() needs the item registry to be filled, so
	 * this must not be called during class loading or before registration has run.
	 */
	public static List<Item> items() {
		return List.of(SHRINE_ITEM.get(), TRAINING_DUMMY_ITEM.get(), WATCHTOWER_BRAZIER_ITEM.get(),
				FORGE_KILN_ITEM.get(), VILLAGE_WELL_ITEM.get(), ACADEMY_LECTERN_ITEM.get(),
				LIBRARY_SHELF_ITEM.get(), DOJO_MAT_ITEM.get(), EMBASSY_BANNER_ITEM.get(),
				GUILD_HALL_ITEM.get(), WARD_PYLON_ITEM.get(), BALLISTA_TURRET_ITEM.get(),
				ARCANE_CANNON_ITEM.get(), SPIRIT_LANTERN_ITEM.get(), WARHORN_ITEM.get(),
				SPIKE_PALISADE_ITEM.get(), CALTROPS_ITEM.get(), GATEHOUSE_PORTCULLIS_ITEM.get(),
				COUNTER_MORTAR_ITEM.get(), MANA_DISRUPTOR_ITEM.get());
	}

	/**
	 * Must be called once during mod construction, before the registry events fire; nothing
	 * declared above is created until these registers are attached to the bus.
	 */
	public static void register(IEventBus modEventBus) {
		// The game fills the block registry before items and block entity types whatever the order
		// of these calls, which the item and block entity suppliers rely on when they call get()
		// on blocks.
		BLOCKS.register(modEventBus);
		ITEMS.register(modEventBus);
		BLOCK_ENTITIES.register(modEventBus);
	}
}
