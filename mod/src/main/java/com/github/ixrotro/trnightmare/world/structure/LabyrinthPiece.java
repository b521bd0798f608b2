package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A single labyrinth tile (or a guardian vault), placed at a rotated origin. Resolves its data markers
 * into chests and spawners.
 */
public class LabyrinthPiece extends TemplateStructurePiece implements LabyrinthFloorPiece {
    private final Rotation rotation;
    private final int tier;
    /** The floor's top plane. */
    private final int topPlane;
    private final boolean guardian;
    /**
     * A role of 1 marks a secret-role piece for loot selection.
     */
    private final int role;
    private final int door;
    private final int mask;
    private final int secret;
    /** The rune floor, or -1 for none. */
    private final int rune;
    /** The run palette, or -1 to fall back to the tier's own palette. */
    private final int theme;
    /** The run's floor count. */
    private final int floors;
    /** Floors this piece rises above its home floor; 0 for flat tiles. */
    private final int rise;

    public LabyrinthPiece(StructureTemplateManager templates, ResourceLocation template, BlockPos pos, Rotation rotation, int tier, int topPlane) {
        this(templates, template, pos, rotation, tier, topPlane, false);
    }

    public LabyrinthPiece(StructureTemplateManager templates, ResourceLocation template, BlockPos pos, Rotation rotation, int tier, int topPlane, boolean guardian) {
        // Defaults: no seal, role 0, no door, mask 0, secret 0, no rune.
        this(templates, template, pos, rotation, tier, topPlane, guardian, 0, -1, 0, 0, -1);
    }

    public LabyrinthPiece(StructureTemplateManager templates, ResourceLocation template, BlockPos pos, Rotation rotation,
                          int tier, int topPlane, boolean guardian, int role, int door, int mask, int secret, int rune) {
        // The defaults are no run palette and 10 floors.
        this(templates, template, pos, rotation, tier, topPlane, guardian, role, door, mask, secret, rune, -1, 10);
    }

    public LabyrinthPiece(StructureTemplateManager templates, ResourceLocation template, BlockPos pos, Rotation rotation,
                          int tier, int topPlane, boolean guardian, int role, int door, int mask, int secret, int rune, int theme, int floors) {
        // A rise of 0 makes a flat tile.
        this(templates, template, pos, rotation, tier, topPlane, guardian, role, door, mask, secret, rune, theme, floors, 0);
    }

    /** The full constructor; the template is resolved through {@link LabyrinthTallTemplates} for the given rise. */
    public LabyrinthPiece(StructureTemplateManager templates, ResourceLocation template, BlockPos pos, Rotation rotation,
                          int tier, int topPlane, boolean guardian, int role, int door, int mask, int secret, int rune,
                          int theme, int floors, int rise) {
        // The template is swapped for its rise variant before placement, so the size and rotation
        // pivot come from the variant.
        this(templates, LabyrinthTallTemplates.resolve(templates, template, rise), rise, pos, rotation, tier, topPlane, guardian, role, door, mask, secret, rune, theme, floors);
    }

    private LabyrinthPiece(StructureTemplateManager templates, ResourceLocation template, int rise, BlockPos pos, Rotation rotation,
                           int tier, int topPlane, boolean guardian, int role, int door, int mask, int secret, int rune, int theme, int floors) {
        // The settings are built from the parameters, not the fields, since the fields are not yet
        // assigned during the super call.
        super(LabyrinthStructures.LABYRINTH_PIECE.get(), 0, templates, template, template.toString(),
                settings(templates, template, rotation, tier, theme), pos);
        // A negative rise is stored as 0.
        this.rise = Math.max(0, rise);
        this.rotation = rotation;
        this.tier = tier;
        this.topPlane = topPlane;
        this.guardian = guardian;
        this.role = role;
        this.door = door;
        this.mask = mask;
        this.secret = secret;
        this.rune = rune;
        this.theme = theme;
        this.floors = floors;
    }

    public LabyrinthPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Rotation, tier and theme are read from the tag here because the settings must exist
        // before the fields below are set. Tier is clamped the same way as at the tier field, so
        // the palette processor and the field agree.
        super(LabyrinthStructures.LABYRINTH_PIECE.get(), tag,
                LabyrinthTallTemplates.prepare(ctx.structureTemplateManager(), tag.getString("Template")),
                id -> settings(ctx.structureTemplateManager(), id,
                        readRotation(tag),
                        Math.max(1, tag.getInt("Tier")),
                        readTheme(tag)));
        // An absent Rise reads as 0, matching a save that omits it.
        this.rise = Math.max(0, tag.getInt("Rise"));
        this.rotation = readRotation(tag);
        this.tier = Math.max(1, tag.getInt("Tier"));
        // Without a stored top, the piece's own plane is used.
        this.topPlane = tag.contains("Top") ? tag.getInt("Top") : this.templatePosition.getY();
        this.guardian = tag.getBoolean("Guardian");
        this.role = tag.getInt("Role");
        // No door when absent.
        this.door = tag.contains("Door") ? tag.getInt("Door") : -1;
        this.mask = tag.getInt("Mask");
        this.secret = tag.getInt("Secret");
        this.rune = tag.contains("Rune") ? tag.getInt("Rune") : -1;
        this.theme = readTheme(tag);
        // The default of 10 must match the one the save omits and the one the shorter constructor
        // passes. Otherwise a run that used 10 floors reloads with a different count.
        this.floors = tag.contains("Floors") ? Math.max(1, tag.getInt("Floors")) : 10;
    }

    /** The stored palette ordinal, or -1 when absent. */
    private static int readTheme(CompoundTag tag) {
        return tag.contains("Theme") ? tag.getInt("Theme") : -1;
    }

    /** Floor of world height {@code absY}, counted down from the top plane by this piece's spacing and
     *  clamped to the run's floor count. */
    @Override public int floorAt(int absY) {
        int spacing = spacing();
        // Heights are counted down from six blocks above the top plane, lifted by rise, and
        // floorDiv rounds toward negative infinity. With topPlane 64, rise 0 and a spacing of 8,
        // absY 70 gives floor 1, absY 62 gives floor 2, and anything above 70 gives 0 or less
        // before the clamp.
        int floor = 1 + Math.floorDiv(topPlane + 6 + rise - absY, spacing);
        // The result stays within 1..floors, and a floors value below 1 still yields 1.
        return Math.max(1, Math.min(floors, floor));
    }

    /** Defensive read: a corrupt enum value falls back to NONE instead of throwing during world load. */
    private static Rotation readRotation(CompoundTag tag) {
        try { return Rotation.valueOf(tag.getString("Rot")); }
        catch (IllegalArgumentException e) { return Rotation.NONE; }
    }

    private static StructurePlaceSettings settings(StructureTemplateManager templates, ResourceLocation template, Rotation rotation, int tier, int theme) {
        Vec3i size = templates.getOrCreate(template).getSize();
        return new StructurePlaceSettings()
                .setRotation(rotation)
                .setRotationPivot(new BlockPos(size.getX() / 2, 0, size.getZ() / 2))
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
                // Applies the run's palette (see LabyrinthThemeProcessor).
                .addProcessor(new LabyrinthThemeProcessor(tier, theme))
                // Sanctum templates place no entities.
                .setIgnoreEntities(template.getPath().endsWith("sanctum"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super.addAdditionalSaveData(ctx, tag);
        tag.putString("Rot", this.rotation.name());
        tag.putInt("Tier", this.tier);
        tag.putInt("Top", this.topPlane);
        tag.putBoolean("Guardian", this.guardian);
        tag.putInt("Role", this.role);
        // Door and Rune are always written, -1 included, while load also treats an absent key as
        // -1.
        tag.putInt("Door", this.door);
        tag.putInt("Mask", this.mask);
        tag.putInt("Secret", this.secret);
        tag.putInt("Rune", this.rune);
        if (this.theme >= 0) tag.putInt("Theme", this.theme);
        // Theme, Floors and Rise are left out at their defaults. Their readers must fall back to
        // exactly -1, 10 and 0.
        if (this.floors != 10) tag.putInt("Floors", this.floors);
        if (this.rise > 0) tag.putInt("Rise", this.rise);
    }

    @Override
    public void postProcess(WorldGenLevel level, net.minecraft.world.level.StructureManager sm, ChunkGenerator gen,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The template and its data markers are placed first, so the seal, sanctum and trap passes
        // build on top of them.
        super.postProcess(level, sm, gen, random, chunkBox, chunkPos, pivot);
        // Guardian vaults seal their entrances.
        if (this.guardian) LabyrinthGuardians.seal(level, this, chunkBox, random);
        if (this.templateName.endsWith("labyrinth/sanctum")) LabyrinthGuardians.sanctum(level, this, chunkBox, random);
        // Every piece gets its traps.
        LabyrinthTraps.decorate(level, this, chunkBox);
    }

    /** This piece's origin. */
    public BlockPos templatePos() {
        return this.templatePosition;
    }

    /** The template this piece was cut from. */
    public String templateId() {
        return this.templateName;
    }

    /** The world position a piece-local coordinate lands at, matching where {@link #handleDataMarker} places blocks. */
    public BlockPos local(int x, int y, int z) {
        // This uses the same placement settings as the template, so rotation and pivot match the
        // placed blocks.
        return StructureTemplate.calculateRelativePosition(this.placeSettings, new BlockPos(x, y, z)).offset(this.templatePosition);
    }

    public Rotation rotation() { return this.rotation; }
    /** A hall cell that is not a dead end. */
    public boolean isHall() { return this.templateName.contains("labyrinth/cell_") && !this.templateName.endsWith("dead_end"); }
    public int role() { return this.role; }
    /** The door slot, or -1 for none. */
    public int door() { return this.door; }
    public int mask() { return this.mask; }
    public int secret() { return this.secret; }
    /** The rune floor, or -1 for none. */
    public int rune() { return this.rune; }
    /** The floor's top plane. */
    public int topPlane() { return this.topPlane; }
    public boolean guardianSeal() { return this.guardian; }

    /** One spacing above the piece origin. */
    public int sealPlane() {
        // The seal plane sits one spacing above the origin, so it moves with rise.
        return this.templatePosition.getY() + spacing();
    }
    public int tier() { return this.tier; }
    /** This piece's palette: the run's when set, else the tier's own. */
    public LabyrinthTheme theme() {
        return this.theme >= 0 ? LabyrinthTheme.byOrdinal(this.theme) : LabyrinthTheme.forTier(this.tier);
    }

    /** The run's floor count. */
    public int floors() { return this.floors; }
    /** Floors this piece climbs above its home floor (0 = horizontal tile). */
    public int rise() { return this.rise; }
    /** Plane-to-plane world spacing, derived from rise; see {@link LabyrinthLayout#spacingFor}. */
    public int spacing() { return LabyrinthLayout.spacingFor(this.rise); }

    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
        // Each chunk pass handles only markers inside its own box.
        if (!box.isInside(pos)) return;
        // Markers are named "type" or "type:facing". Any further parts are ignored.
        String[] parts = name.split(":");
        String type = parts[0];
        // Marker facing: missing or vertical readings fall back to north, then it turns with the piece.
        Direction facing = parts.length > 1 ? Direction.byName(parts[1]) : Direction.NORTH;
        if (facing == null || facing.getAxis().isVertical()) facing = Direction.NORTH;
        // Rotation is applied after the north fallback, so a marker with no facing still turns
        // with the piece.
        facing = this.rotation.rotate(facing);

        // Secret-role pieces roll the secret table, others the vault table.
        String vault = "labyrinth_tier" + this.tier + (this.role == 1 ? "_secret" : "_vault");
        switch (type) {
            case "chest_hall" -> chest(level, pos, random, facing, false, "labyrinth_tier" + this.tier + "_hall");
            case "chest_vault" -> chest(level, pos, random, facing, false, vault);
            case "trapped_vault" -> chest(level, pos, random, facing, true, vault);
            case "chest_guardian" -> chest(level, pos, random, facing, false, "labyrinth_guardian");
            case "spawner" -> spawner(level, pos, random);
            // Unknown marker: leave no trace.
            default -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    public static void chest(ServerLevelAccessor level, BlockPos pos, RandomSource random, Direction facing, boolean trapped, String lootTable) {
        BlockState state = (trapped ? Blocks.TRAPPED_CHEST : Blocks.CHEST).defaultBlockState()
                .setValue(ChestBlock.FACING, facing);
        level.setBlock(pos, state, 2);
        // The table resolves to trnightmare:chests/<table>, e.g. tier 2 hall gives
        // chests/labyrinth_tier2_hall.
        RandomizableContainer.setBlockEntityLootTable(level, random, pos,
                ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/" + lootTable)));
    }

    /** Places a spawner for a mob picked from the theme for this floor, and tags its spawns with the floor. */
    private void spawner(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        // Dungeon themes get a trial spawner instead.
        if (theme().dungeon()) {
            trialSpawner(level, pos, random);
            return;
        }
        level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), 2);
        String mob = theme().pickMob(random, floorAt(pos.getY()), floors);
        // An id with no registered entity type falls back to zombie.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(mob)).orElse(EntityType.ZOMBIE);
        // Without a spawner block entity, the block stays with its default spawn settings.
        if (!(level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner)) return;
        spawner.setEntityId(type, random);
        // The block entity exposes no direct setter for spawn data. It is saved, edited as a tag
        // and reloaded.
        CompoundTag tag = spawner.saveWithoutMetadata(level.registryAccess());
        // getCompound returns a detached empty tag when the key is missing, so both levels are put
        // back below rather than edited in place.
        CompoundTag entity = tag.getCompound("SpawnData").getCompound("entity");
        // Stamp the floor's mob tag onto every spawned mob.
        net.minecraft.nbt.ListTag tags = new net.minecraft.nbt.ListTag();
        tags.add(net.minecraft.nbt.StringTag.valueOf(LabyrinthMobBuffs.floorTag(floorAt(pos.getY()))));
        entity.put("Tags", tags);
        CompoundTag spawnData = tag.getCompound("SpawnData");
        // The entity tag is re-attached because it may have been a detached empty tag.
        spawnData.put("entity", entity);
        // Dungeon themes open the light limits to the full 0-15 range.
        if (theme().dungeon()) {
            CompoundTag rules = new CompoundTag();
            CompoundTag any = new CompoundTag(); any.putInt("min_inclusive", 0); any.putInt("max_inclusive", 15);
            rules.put("block_light_limit", any.copy());
            rules.put("sky_light_limit", any);
            spawnData.put("custom_spawn_rules", rules);
        }
        tag.put("SpawnData", spawnData);
        // Only the picked mob spawns.
        tag.remove("SpawnPotentials");
        spawner.loadWithComponents(tag, level.registryAccess());
    }

    /** Places a trial spawner whose normal and ominous configs draw from the theme's mobs for this floor
     *  and eject the tier's hall loot. */
    private void trialSpawner(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        level.setBlock(pos, Blocks.TRIAL_SPAWNER.defaultBlockState(), 2);
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity trial)) return;

        net.minecraft.nbt.NbtOps ops = net.minecraft.nbt.NbtOps.INSTANCE;
        net.minecraft.util.random.SimpleWeightedRandomList.Builder<net.minecraft.world.level.SpawnData> pool =
                net.minecraft.util.random.SimpleWeightedRandomList.builder();
        // Spawn rules allowing any block and sky light level (0-15), copied into every pool entry.
        net.minecraft.nbt.CompoundTag dark = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.CompoundTag zeroLight = new net.minecraft.nbt.CompoundTag();
        zeroLight.putInt("min_inclusive", 0);
        zeroLight.putInt("max_inclusive", 15);
        dark.put("block_light_limit", zeroLight.copy());
        dark.put("sky_light_limit", zeroLight);
        // Up to three distinct mobs, equally weighted.
        java.util.Set<String> seen = new java.util.HashSet<>();
        // There are three draws with duplicates skipped, so the pool holds one to three mobs, each
        // with weight 1.
        for (int i = 0; i < 3; i++) {
            String mob = theme().pickMob(random, floorAt(pos.getY()), floors);
            if (!seen.add(mob)) continue;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(mob)).orElse(EntityType.ZOMBIE);
            net.minecraft.nbt.CompoundTag entity = new net.minecraft.nbt.CompoundTag();
            entity.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            // the floor's mob tag joins the trial spawn
            net.minecraft.nbt.ListTag tags = new net.minecraft.nbt.ListTag();
            tags.add(net.minecraft.nbt.StringTag.valueOf(LabyrinthMobBuffs.floorTag(floorAt(pos.getY()))));
            entity.put("Tags", tags);
            net.minecraft.nbt.CompoundTag spawnData = new net.minecraft.nbt.CompoundTag();
            spawnData.put("entity", entity);
            spawnData.put("custom_spawn_rules", dark.copy());
            // An entry that fails to parse is dropped without error.
            SpawnData.CODEC.parse(ops, spawnData).result().ifPresent(e -> pool.add(e, 1));
        }
        net.minecraft.util.random.SimpleWeightedRandomList<net.minecraft.world.level.SpawnData> wave = pool.build();
        // With nothing parsed, the trial spawner keeps its default configuration.
        if (wave.isEmpty()) return;

        net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> loot =
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/labyrinth_tier" + this.tier + "_hall"));
        net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig normal =
                new net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig(
                        4, 6.0F, 2.0F, 2.0F, 1.0F, 40, wave,
                        net.minecraft.util.random.SimpleWeightedRandomList.single(loot),
                        net.minecraft.world.level.storage.loot.BuiltInLootTables.SPAWNER_TRIAL_ITEMS_TO_DROP_WHEN_OMINOUS);
        net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig ominous =
                new net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig(
                        4, 8.0F, 3.0F, 2.0F, 1.0F, 30, wave,
                        net.minecraft.util.random.SimpleWeightedRandomList.single(loot),
                        net.minecraft.world.level.storage.loot.BuiltInLootTables.SPAWNER_TRIAL_ITEMS_TO_DROP_WHEN_OMINOUS);

        // The trial spawner uses the same save, edit and reload round trip as the plain spawner.
        net.minecraft.nbt.CompoundTag tag = trial.saveWithoutMetadata(level.registryAccess());
        net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig.CODEC.encodeStart(ops, normal)
                .result().ifPresent(t -> tag.put("normal_config", t));
        net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig.CODEC.encodeStart(ops, ominous)
                .result().ifPresent(t -> tag.put("ominous_config", t));
        // The player range is 14 blocks, and the 12000-tick cooldown is ten minutes at 20 ticks
        // per second.
        tag.putInt("required_player_range", 14);
        tag.putInt("target_cooldown_length", 12000);
        trial.loadWithComponents(tag, level.registryAccess());
    }
}
