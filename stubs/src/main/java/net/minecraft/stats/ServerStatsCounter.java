// Stand-in for Minecraft's ServerStatsCounter: a server player's statistic values, kept in its stats file
// (JSON: {"stats": {stat type id: {stat value id: count}}}).
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ServerStatsCounter extends StatsCounter {
    // The game's stat types are registered before a saved file is read, as its bootstrap does.
    static { Stats.CUSTOM.getRegistry(); }

    /** Writes every value under its stat type's id and its value's id. */
    public void save(Path file) throws IOException {
        JsonObject types = new JsonObject();
        stats.forEach((stat, value) -> {
            String type = BuiltInRegistries.STAT_TYPE.getKey(stat.getType()).toString();
            if (!types.has(type)) types.add(type, new JsonObject());
            types.getAsJsonObject(type).addProperty(valueId(stat).toString(), value);
        });
        JsonObject root = new JsonObject();
        root.add("stats", types);
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString());
    }

    /** Reads the saved values back (none if there is no file); ids no longer registered are skipped. */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) return;
        JsonObject types = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("stats");
        for (String type : types.keySet()) {
            StatType<?> statType = BuiltInRegistries.STAT_TYPE.get(ResourceLocation.parse(type));
            if (statType != null) types.getAsJsonObject(type).entrySet().forEach(e -> read(statType, e.getKey(), e.getValue().getAsInt()));
        }
    }

    private <T> void read(StatType<T> type, String id, int value) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (type.getRegistry().containsKey(key)) stats.put(type.get(type.getRegistry().get(key)), value);
    }

    private static <T> ResourceLocation valueId(Stat<T> stat) { return stat.getType().getRegistry().getKey(stat.getValue()); }
}
