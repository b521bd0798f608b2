// Stand-in for Mojang's JsonOps: lets codecs write and read Gson JSON trees.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    protected JsonOps() {}
    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createString(String s) { return new JsonPrimitive(s); }
    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    @Override public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
    @Override public JsonElement createList(List<JsonElement> values) { JsonArray a = new JsonArray(); values.forEach(a::add); return a; }
    @Override public JsonElement createMap(Map<String, JsonElement> values) { JsonObject o = new JsonObject(); values.forEach(o::add); return o; }
    @Override public DataResult<String> getStringValue(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? DataResult.success(e.getAsString()) : DataResult.error(() -> "Not a string: " + e);
    }
    @Override public DataResult<Number> getNumberValue(JsonElement e) {
        // Boolean primitives are rejected here, whereas Mojang's JsonOps reads true as 1 and false
        // as 0.
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? DataResult.success(e.getAsNumber()) : DataResult.error(() -> "Not a number: " + e);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement e) {
        // A number is tested by its int value, so 256 gives true, whereas Mojang's JsonOps tests
        // the byte value, where 256 gives false.
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? DataResult.success(e.getAsBoolean()) : getNumberValue(e).map(n -> n.intValue() != 0);
    }
    @Override public DataResult<List<JsonElement>> getList(JsonElement e) {
        return e.isJsonArray() ? DataResult.success(e.getAsJsonArray().asList()) : DataResult.error(() -> "Not a list: " + e);
    }
    @Override public DataResult<Map<String, JsonElement>> getMap(JsonElement e) {
        return e.isJsonObject() ? DataResult.success(new LinkedHashMap<>(e.getAsJsonObject().asMap())) : DataResult.error(() -> "Not an object: " + e);
    }
}
