// Stand-in for Minecraft's RegistryDataLoader: fills the registries the game reads from data packs (damage
// types, enchantments, dimension types, dimensions, structures) from data/<namespace>/<folder>/*.json, then binds their tags (and the blocks', items', entity types' and fluids') from tags/<folder>/.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class RegistryDataLoader {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private RegistryDataLoader() {}

    /** Loads every data registry, in the order later ones refer to earlier ones. */
    public static void load(ResourceManager manager) {
        load(manager, Registries.DAMAGE_TYPE, "damage_type", RegistryDataLoader::damageType);
        load(manager, Registries.ENCHANTMENT, "enchantment", RegistryDataLoader::enchantment);
        load(manager, Registries.DIMENSION_TYPE, "dimension_type", RegistryDataLoader::dimensionType);
        load(manager, Registries.LEVEL_STEM, "dimension", RegistryDataLoader::levelStem);
        load(manager, Registries.STRUCTURE, "worldgen/structure", RegistryDataLoader::structure);
        bindTags(manager, Registries.BLOCK, "block");
        bindTags(manager, Registries.ITEM, "item");
        bindTags(manager, Registries.ENTITY_TYPE, "entity_type");
        bindTags(manager, Registries.FLUID, "fluid");
    }

    private static <T> void load(ResourceManager manager, ResourceKey<? extends Registry<T>> key, String folder, Function<JsonObject, T> decoder) {
        MappedRegistry<T> registry = (MappedRegistry<T>) BuiltInRegistries.find(key).orElseThrow();
        registry.unfreeze();
        for (Map.Entry<ResourceLocation, JsonElement> e : read(manager, folder).entrySet()) {
            try {
                registry.register(ResourceKey.create(key, e.getKey()), decoder.apply(e.getValue().getAsJsonObject()), RegistrationInfo.BUILT_IN);
            } catch (RuntimeException ex) {
                // Stops at the first entry that fails, unlike Minecraft's registry loader, which
                // gathers the errors of every entry and reports them together before failing.
                throw new IllegalStateException("Couldn't load " + key.location() + " " + e.getKey() + ": " + ex.getMessage(), ex);
            }
        }
        bindTags(manager, key, folder);
        registry.freeze();
    }

    /** Binds the registry's tags from the packs' tags/<folder>/ files (a file lists entry ids, and "#id" for another tag's entries). */
    private static <T> void bindTags(ResourceManager manager, ResourceKey<? extends Registry<T>> key, String folder) {
        MappedRegistry<T> registry = (MappedRegistry<T>) BuiltInRegistries.find(key).orElseThrow();
        // Each tag id comes from one file here, whereas Minecraft's tag loader joins that id's
        // files from all packs unless one of them sets replace.
        Map<ResourceLocation, JsonElement> files = read(manager, "tags/" + folder);
        Map<ResourceLocation, List<Holder<T>>> bound = new java.util.HashMap<>();
        for (ResourceLocation id : files.keySet()) bindTag(registry, key, files, id, bound);
    }

    private static <T> List<Holder<T>> bindTag(MappedRegistry<T> registry, ResourceKey<? extends Registry<T>> key, Map<ResourceLocation, JsonElement> files,
                                               ResourceLocation id, Map<ResourceLocation, List<Holder<T>>> bound) {
        if (bound.containsKey(id)) return bound.get(id);
        TagKey<T> tag = TagKey.create(key, id);
        if (!files.containsKey(id)) throw new IllegalStateException("Missing tag " + tag.location());
        List<Holder<T>> members = new ArrayList<>();
        for (JsonElement value : GsonHelper.getAsJsonArray(files.get(id).getAsJsonObject(), "values")) {
            // Each value must be a plain string in this stub; Minecraft also takes an object with
            // id and required, and skips a missing entry marked not required.
            String entry = value.getAsString();
            List<Holder<T>> add = entry.startsWith("#") ? bindTag(registry, key, files, ResourceLocation.parse(entry.substring(1)), bound)
                    : List.of(registry.getHolder(ResourceLocation.parse(entry)).orElseThrow(() -> new IllegalStateException("Tag " + tag.location() + " names missing " + entry)));
            for (Holder<T> holder : add) if (!members.contains(holder)) members.add(holder);
        }
        for (Holder<T> holder : members) ((Holder.Reference<T>) holder).addTag(tag);
        registry.getOrCreateTag(tag).bind(members);
        bound.put(id, members);
        return members;
    }

    /** The folder's files by id: {@code data/ns/folder/a/b.json} is {@code ns:a/b}; a file that is no JSON is left out with a log line. */
    public static Map<ResourceLocation, JsonElement> read(ResourceManager manager, String folder) {
        Map<ResourceLocation, JsonElement> out = new java.util.TreeMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            try (Reader reader = e.getValue().openAsReader()) {
                out.put(e.getKey().withPath(path.substring(folder.length() + 1, path.length() - 5)), JsonParser.parseReader(reader));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            } catch (JsonParseException ex) {
                // For a registry folder, a file that fails to parse is only logged and left out
                // here, whereas Minecraft's registry loader counts it as an error that fails the
                // load.
                LOGGER.error("Couldn't parse data file {}: {}", e.getKey(), ex.getMessage());
            }
        }
        return out;
    }

    private static DimensionType dimensionType(JsonObject json) {
        // Only these fields are read; Minecraft's dimension type also carries infiniburn,
        // piglin_safe, has_raids and monster spawn settings, which this stub neither reads nor
        // checks.
        return new DimensionType(json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                GsonHelper.getAsBoolean(json, "has_skylight"), GsonHelper.getAsBoolean(json, "has_ceiling"),
                GsonHelper.getAsBoolean(json, "ultrawarm"), GsonHelper.getAsBoolean(json, "natural"),
                GsonHelper.getAsDouble(json, "coordinate_scale"), GsonHelper.getAsBoolean(json, "bed_works"),
                GsonHelper.getAsBoolean(json, "respawn_anchor_works"), GsonHelper.getAsInt(json, "min_y"),
                GsonHelper.getAsInt(json, "height"), GsonHelper.getAsInt(json, "logical_height"),
                ResourceLocation.parse(GsonHelper.getAsString(json, "effects", "minecraft:overworld")),
                GsonHelper.getAsFloat(json, "ambient_light"));
    }

    private static DamageType damageType(JsonObject json) {
        // death_message_type is not read here, though Minecraft's damage type has that optional
        // field.
        return new DamageType(GsonHelper.getAsString(json, "message_id"), DamageScaling.valueOf(GsonHelper.getAsString(json, "scaling").toUpperCase(java.util.Locale.ROOT)),
                GsonHelper.getAsFloat(json, "exhaustion"), DamageEffects.valueOf(GsonHelper.getAsString(json, "effects", "hurt").toUpperCase(java.util.Locale.ROOT)));
    }

    /** An enchantment: its description's key, the items of its supported tag (or the one item named), its weight,
     *  levels, costs and slots; an exclusive set or effects the files name are not read. */
    private static Enchantment enchantment(JsonObject json) {
        // Only one id or one '#tag' string is taken, whereas Minecraft's holder set format also
        // accepts a list of item ids.
        String items = GsonHelper.getAsString(json, "supported_items");
        HolderSet<Item> supported = items.startsWith("#")
                ? ((MappedRegistry<Item>) BuiltInRegistries.ITEM).getOrCreateTag(TagKey.create(Registries.ITEM, ResourceLocation.parse(items.substring(1))))
                : HolderSet.direct(BuiltInRegistries.ITEM.getHolder(ResourceLocation.parse(items)).orElseThrow());
        List<EquipmentSlotGroup> slots = new ArrayList<>();
        for (JsonElement slot : GsonHelper.getAsJsonArray(json, "slots")) {
            slots.add(EquipmentSlotGroup.valueOf(slot.getAsString().toUpperCase(java.util.Locale.ROOT)));
        }
        return new Enchantment(Component.translatable(GsonHelper.getAsString(GsonHelper.getAsJsonObject(json, "description"), "translate")),
                Enchantment.definition(supported, GsonHelper.getAsInt(json, "weight"), GsonHelper.getAsInt(json, "max_level"), cost(json, "min_cost"),
                        cost(json, "max_cost"), GsonHelper.getAsInt(json, "anvil_cost"), slots.toArray(EquipmentSlotGroup[]::new)),
                HolderSet.direct(), DataComponentMap.EMPTY);
    }

    private static Enchantment.Cost cost(JsonObject json, String name) {
        JsonObject cost = GsonHelper.getAsJsonObject(json, name);
        return new Enchantment.Cost(GsonHelper.getAsInt(cost, "base"), GsonHelper.getAsInt(cost, "per_level_above_first"));
    }

    /** A dimension: its type from the dimension type registry; a flat generator keeps its layers, any other stays
     *  null, as the stand-in's levels generate nothing and read their own blocks. */
    private static LevelStem levelStem(JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(GsonHelper.getAsString(json, "type"));
        Holder.Reference<DimensionType> holder = BuiltInRegistries.find(Registries.DIMENSION_TYPE).orElseThrow().getHolder(type)
                .orElseThrow(() -> new IllegalStateException("Unknown dimension type " + type));
        JsonObject generator = GsonHelper.getAsJsonObject(json, "generator", new JsonObject());
        if (!"minecraft:flat".equals(GsonHelper.getAsString(generator, "type", ""))) return new LevelStem(holder, null);
        List<BlockState> layers = new ArrayList<>();
        for (JsonElement layer : GsonHelper.getAsJsonArray(GsonHelper.getAsJsonObject(generator, "settings"), "layers")) {
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(GsonHelper.getAsString(layer.getAsJsonObject(), "block"))).defaultBlockState();
            for (int i = GsonHelper.getAsInt(layer.getAsJsonObject(), "height"); i > 0; i--) layers.add(state);
        }
        return new LevelStem(holder, new FlatLevelSource(layers));
    }

    /** A structure: decoded by the codec of the structure type its {@code type} names. */
    private static Structure structure(JsonObject json) {
        ResourceLocation id = ResourceLocation.parse(GsonHelper.getAsString(json, "type"));
        StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(id);
        if (type == null) throw new IllegalStateException("Unknown structure type " + id);
        Map<String, JsonElement> fields = JsonOps.INSTANCE.getMap(json).getOrThrow();
        fields.remove("type");
        return type.codec().decode(JsonOps.INSTANCE, fields).getOrThrow();
    }
}
