// Stand-in for NeoForge's DatapackBuiltinEntriesProvider: a data provider for registry entries built by a RegistrySetBuilder;
// running it writes each entry of the given namespaces as JSON to data/<namespace>/<registry>/<path>.json.
package net.neoforged.neoforge.common.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DatapackBuiltinEntriesProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final RegistrySetBuilder builder;
    private final Set<String> modIds;

    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries, RegistrySetBuilder builder, Set<String> modIds) {
        this.output = output; this.registries = registries; this.builder = builder; this.modIds = modIds;
    }

    /** Runs the builder's bootstraps once the registries are there and writes the entries of this provider's namespaces. */
    @Override public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(lookup -> {
            List<CompletableFuture<?>> writes = new ArrayList<>();
            builder.registerAll(new RegistrySetBuilder.Sink() {
                @Override public <T> Holder.Reference<T> register(Registry<T> registry, ResourceKey<T> key, T value) {
                    if (modIds.contains(key.location().getNamespace())) writes.add(DataProvider.saveStable(cache, toJson(value), path(registry.key().location(), key.location())));
                    return new Holder.Reference<>(key, value);
                }
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    /** Game registries' folders are named by their path alone, other registries' by namespace and path. */
    private Path path(ResourceLocation registry, ResourceLocation id) {
        String folder = registry.getNamespace().equals("minecraft") ? registry.getPath() : registry.getNamespace() + "/" + registry.getPath();
        return output.getOutputFolder().resolve("data").resolve(id.getNamespace()).resolve(folder).resolve(id.getPath() + ".json");
    }

    /** An entry as JSON: records by their components (snake_case; a biome modifier's type first), enums by lower-case name, holders by id, sets as lists. */
    private static JsonElement toJson(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Enum<?> e) return new JsonPrimitive(e.name().toLowerCase(Locale.ROOT));
        if (value instanceof Holder<?> h) return new JsonPrimitive(h.getRegisteredName());
        if (value instanceof Iterable<?> list) {
            JsonArray array = new JsonArray();
            list.forEach(v -> array.add(toJson(v)));
            return array;
        }
        if (value.getClass().isRecord()) {
            JsonObject object = new JsonObject();
            if (value instanceof net.neoforged.neoforge.common.world.BiomeModifier m) // its type first, as the dispatching codec writes it
                object.addProperty("type", net.neoforged.neoforge.registries.NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.getKey(m.codec()).toString());
            for (RecordComponent c : value.getClass().getRecordComponents()) {
                try {
                    object.add(c.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT), toJson(c.getAccessor().invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot write " + value, e);
                }
            }
            return object;
        }
        return new JsonPrimitive(value.toString());
    }

    @Override public String getName() { return "Registries: " + modIds; }
}
